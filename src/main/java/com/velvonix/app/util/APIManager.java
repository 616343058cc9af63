/*
 * Static gateway for the app's server calls: each method builds form parameters, usually adding
 * the session token from Util.token, appends a fixed path to BASE_URL and posts through one shared
 * AsyncHttpClient. Results reach callers only through the handler they pass; nothing is returned
 * or retried here. Most methods go through post, which sets the shared client's timeout to 300
 * seconds, while uploadOffline, checkVersion and getLateReason use the client directly. Util.token
 * is read at call time, so a call made before it is set sends whatever value it holds then.
 */
package com.velvonix.app.util;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class APIManager {
    public static final String BASE_URL = "https://server.example:8012";
    /**
     * Shared by every method; its timeout is a client-wide setting, so the last value set applies
     * to all later requests until it is changed again.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    /**
     * Login sends no token; the password is passed through Util.encrypt before posting, while the
     * name goes unchanged.
     */
    public static void longin(String name, String pwd, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("loginName", name);
        params.put("pwd", Util.encrypt(pwd));
        String url = BASE_URL + "/UserMobile/LoginOn";
        post(url, params, handler);
    }

    public static void startOfDay(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        String url = BASE_URL + "/StartOfdayMobile/BeginStartOfDay";
        post(url, params, handler);
    }

    /**
     * Posts caller-built params as they are; nothing, not even the token, is added here, so the
     * caller must include everything the endpoint needs.
     */
    public static void answerStartOfDay(RequestParams params, AsyncHttpResponseHandler handler) {
        String url = BASE_URL + "/StartOfdayMobile/AnswerStartOfDay";
        post(url, params, handler);
    }

    public static void getAllLoads(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        String url = BASE_URL + "/LoadMobile/GetAllLoads";
        post(url, params, handler);
    }

    /**
     * The load ID is sent as a string under loadID, together with the token.
     */
    public static void getAllDeliveries(String id, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("loadID", id);
        params.put("token", Util.token);
        String url = BASE_URL + "/DeliveryMobile/GetAllDeliveriesByToken";
        post(url, params, handler);
    }


    /**
     * Only loadNo and the token are sent; no checklist ID parameter is posted.
     */
    public static void getQuestionsByCheckListID(String loadNo, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("loadNo", loadNo);
        params.put("token", Util.token);

        String url = BASE_URL + "/CheckListMobile/GetCheckListByLoadNoAndToken";
        post(url, params, handler);
    }

    /**
     * Posts caller-built params unchanged; the token must already be among them.
     */
    public static void answerCheckList(RequestParams params, AsyncHttpResponseHandler handler) {
        String url = BASE_URL + "/CheckListMobile/AnswerCheckList";
        post(url, params, handler);
    }

    /**
     * Requests the AxleMobile question set for loadNo along with the token.
     */
    public static void getDeliveryType(String loadNo, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("loadNo", loadNo);
        params.put("token", Util.token);
        String url = BASE_URL + "/AxleMobile/GetQuestionsByLoadNoAndToken";
        post(url, params, handler);
    }

    /**
     * Sends token, loadNo and userName to the UpdateFinish endpoint.
     */
    public static void closeLoad(String loadNo, String username, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        params.put("loadNo", loadNo);
        params.put("userName", username);
        String url = BASE_URL + "/LoadMobile/UpdateFinish";
        post(url, params, handler);
    }

    public static void sendLocation(String loadNo, String lat, String lng, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        params.put("Lat", lat);
        params.put("Lng", lng);
        params.put("LoadNo", loadNo);
        // The request is posted only when the token is non-null and non-empty and loadNo is
        // non-empty; otherwise the method returns silently and the handler is never called, so
        // callers must not wait on it. loadNo itself must not be null, since isEmpty is called on
        // it.
        if (Util.token != null && !Util.token.isEmpty() && !loadNo.isEmpty()) {
            String url = BASE_URL + "/MapMobile/SubmitMapLatLng";
            post(url, params, handler);
        }

    }

    /**
     * Posts caller-built params unchanged to the AxleMobile SubmitCheckList endpoint.
     */
    public static void submitWeighbridge(RequestParams params, AsyncHttpResponseHandler handler) {
        String url = BASE_URL + "/AxleMobile/SubmitCheckList";
        post(url, params, handler);
    }

    public static void getBreaks(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        String url = BASE_URL + "/BreakMobile/GetByToken";
        post(url, params, handler);
    }

    /**
     * Only start, end and index vary between calls; loadNo is always an empty string and breakID
     * always 0.
     */
    public static void submitBreaks(Boolean start, Boolean end, int index, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("start", start);
        params.put("end", end);
        params.put("index", index);
        params.put("loadNo", "");
        params.put("token", Util.token);
        params.put("breakID", 0);
        String url = BASE_URL + "/BreakMobile/AnswerBreak";
        post(url, params, handler);
    }

    /**
     * Every argument is posted exactly as given, with no checks, under its own key, most of them
     * capitalised; the token is added from Util.token.
     */
    public static void submitPODSign(String deliveryID, String notes, String name,
                                     String signature,
                                     String dryChep,
                                     String dryLoscam,
                                     String chilledChep,
                                     String dryPallets,
                                     String chilledPallets,
                                     String frozenPallets,
                                     String freshPallets,
                                     String dryCartons,
                                     String chilledCartons,
                                     String frozenCartons,
                                     String delTotes,
                                     String retTotes, String security, String chilledLoscam, String svs6, String svs12, String delType, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("deliveryID", deliveryID);
        params.put("notes", notes);
        params.put("name", name);
        params.put("signature", signature);
        params.put("token", Util.token);
        // Fixed to false for every call made through this method.
        params.put("isSimple", false);

        params.put("DryChep", dryChep);
        params.put("DryLoscam", dryLoscam);
        params.put("ChilledChep", chilledChep);
        params.put("DryPallets", dryPallets);
        params.put("ChilledPallets", chilledPallets);
        params.put("FrozenPallets", frozenPallets);
        params.put("FreshPallets", freshPallets);
        params.put("DryCartons", dryCartons);
        params.put("ChilledCartons", chilledCartons);
        params.put("FrozenCartons", frozenCartons);
        params.put("DelTotes", delTotes);
        params.put("RetTotes", retTotes);
        params.put("Security", security);
        params.put("ChilledLoscam", chilledLoscam);
        params.put("svs6", svs6);
        params.put("svs12", svs12);
        params.put("DelType", delType);
        String url = BASE_URL + "/DeliveryMobile/PODSign";
        post(url, params, handler);
    }

    /**
     * Posts one delivery's returns, namely noOfPallets, noOfTotes, whyNoReturn, ReturnChep,
     * ReturnLoscam and Axle8, as given, plus the token.
     */
    public static void submitReturns(String deliveryID, String noOfPallets, String noOfTotes, String whyNoReturn, String ReturnChep, String ReturnLoscam, String Axle8, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("deliveryID", deliveryID);
        params.put("noOfPallets", noOfPallets);
        params.put("noOfTotes", noOfTotes);
        params.put("whyNoReturn", whyNoReturn);
        params.put("ReturnChep", ReturnChep);
        params.put("ReturnLoscam", ReturnLoscam);
        params.put("Axle8", Axle8);
        params.put("token", Util.token);
        String url = BASE_URL + "/DeliveryMobile/Returns";
        post(url, params, handler);
    }

    /**
     * ID goes as an int and every other value as the string given; empty strings are posted as
     * they are, with no parsing of kilometres, litres or costs.
     */
    public static void submitFuel(String loadNo,
                                  int ID,
                                  String Kilometres1,
                                  String Litres1,
                                  String Cost1,
                                  String Kilometres2,
                                  String Litres2,
                                  String Cost2,
                                  String AdBlueLitres,
                                  String TrailerLitres,
                                  String Cost3,
                                  AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        params.put("loadNo", loadNo);
        params.put("ID", ID);
        params.put("Kilometres1", Kilometres1);
        params.put("Litres1", Litres1);
        params.put("Cost1", Cost1);
        params.put("Kilometres2", Kilometres2);
        params.put("Litres2", Litres2);
        params.put("Cost2", Cost2);
        params.put("AdBlueLitres", AdBlueLitres);
        params.put("TrailerLitres", TrailerLitres);
        params.put("Cost3", Cost3);
        String url = BASE_URL + "/FuelMobile/AnswerFuel";
        post(url, params, handler);
    }

    /**
     * Posts one added work item for loadID with its store, location, reference, description,
     * signer name and signature, plus the isDelivery flag as given.
     */
    public static void addWork(int loadID, String storeName, String storeDescription, String location, String ReferenceNo, String Description, String Name, String Signature, Boolean isDelivery, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        params.put("loadID", loadID);
        params.put("storeName", storeName);
        params.put("location", location);
        params.put("storeDescription", storeDescription);
        params.put("ReferenceNo", ReferenceNo);
        params.put("Description", Description);
        params.put("Name", Name);
        params.put("Signature", Signature);
        params.put("isDelivery", isDelivery);
        String url = BASE_URL + "/DeliveryMobile/AddWork";
        post(url, params, handler);
    }

    /**
     * Both values are ints, so any reading the user typed must be parsed to a whole number by the
     * caller before this call.
     */
    public static void submitEndLoadKilometres(int loadID, int endloadKilometres, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        params.put("loadID", loadID);
        params.put("endloadKilometres", endloadKilometres);
        String url = BASE_URL + "/LoadMobile/UpdateEndLoadKilometres";
        post(url, params, handler);
    }


    public static void logout(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        String url = BASE_URL + "/UserMobile/LogOut";
        post(url, params, handler);
    }

    /**
     * Identifies the day by Util.sodID, read at call time, together with the token.
     */
    public static void answerEndOfDay(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("sodID", Util.sodID);
        params.put("token", Util.token);
        String url = BASE_URL + "/StartOfDayMobile/AnswerEndOfDay";
        post(url, params, handler);
    }

    /**
     * The load ID comes from Util.tempLoad rather than an argument, so Util.tempLoad must be
     * non-null; a load without an ID key sends -1, for example {"ID":42} sends 42 while {} sends
     * -1. The total argument is posted as chepTotal and DropNo as loscamTotal.
     */
    public static void updatePalletsReturnSummary(String total, String DropNo, String returnName, String returnSignature, String returnsTimeStamp, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("loadID", Util.tempLoad.optInt("ID", -1));
        params.put("token", Util.token);
        params.put("chepTotal", total);
        params.put("loscamTotal", DropNo);
        params.put("returnName", returnName);
        params.put("returnSignature", returnSignature);
        params.put("returnsTimeStamp", returnsTimeStamp);
        String url = BASE_URL + "/LoadMobile/UpdatePalletsReturnSummary";
        post(url, params, handler);
    }

    /**
     * Posts deliveryID and the token to the Arrive endpoint.
     */
    public static void arrive(String deliveryID, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("deliveryID", deliveryID);
        params.put("token", Util.token);
        String url = BASE_URL + "/DeliveryMobile/Arrive";
        post(url, params, handler);
    }


    /**
     * Sends an email with the given subject and Base64 content.
     */
    public static void sendEmail(String address, String base64Str, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("subject", address);
        params.put("base64str", base64Str);
        String url = BASE_URL + "/AppsMobile/SendEmail";
        post(url, params, handler);
    }


    /**
     * Sends only the token to LoadMobile/GetAllByToken.
     */
    public static void getInitData(AsyncHttpResponseHandler handler) {

        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        String url = BASE_URL + "/LoadMobile/GetAllByToken";
        post(url, params, handler);
    }


    /**
     * Uses the client directly with a 60-second timeout instead of post's 300 seconds; because the
     * setting is client-wide, a checkVersion or getLateReason call made before the next post also
     * runs with 60 seconds.
     */
    public static void uploadOffline(String fliesBase64Str, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        params.put("str", fliesBase64Str);
        String url = BASE_URL + "/OffLineMobile/OffLine";
        client.setTimeout(60 * 1000);
        client.post(url, params, handler);
    }

    /**
     * Posts with no parameters and no token and sets no timeout, so it uses whatever the shared
     * client last had.
     */
    public static void checkVersion(AsyncHttpResponseHandler handler) {
        String url = BASE_URL + "/AppsMobile/GetVersion";
        client.post(url, handler);
    }

    /**
     * Same pattern as checkVersion: no parameters, no token, and the timeout left as last set.
     */
    public static void getLateReason(AsyncHttpResponseHandler handler) {

        String url = BASE_URL + "/LateReasonMobile/GetAll";
        client.post(url, handler);
    }


    /**
     * Every routed call resets the shared client to 300 * 1000 ms, which is 300 seconds, before
     * posting, replacing the shorter timeout uploadOffline may have left.
     */
    private static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.setTimeout(300 * 1000);
        client.post(url, params, handler);
    }

    /**
     * Token-only request to the IncidentReporting get endpoint.
     */
    public static void incidentReporting(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        String url = BASE_URL + "/IncidentReporting/get";
        post(url, params, handler);
    }

    public static void getIncidentType(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        String url = BASE_URL + "/IncidentReporting/getIncidentType";
        post(url, params, handler);
    }

    /**
     * Posts caller-built params unchanged; the caller supplies the token.
     */
    public static void saveIMS(RequestParams params, AsyncHttpResponseHandler handler) {
        String url = BASE_URL + "/IncidentReporting/Save";
        post(url, params, handler);
    }
}
