// Stub server: a small working stand-in for the app's back end, which cannot be had here. It keeps
// its own state (seeded from seed.json beside it) and answers the app's form posts over HTTPS on
// 127.0.0.1:8012; stubs/hosts points server.example at it. Its key is the build's target/stub.p12,
// which the test JVM also trusts (javax.net.ssl.trustStore in the pom).
package com.velvonix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {

    public static final int PORT = 8012;

    /** The whole state: the seed's tables plus what the app has sent. */
    public static JSONObject db;
    /** Set only by a test's own call: every request is answered with HTTP 503. */
    public static volatile boolean offline;

    private static HttpServer server;
    private static final Map<String, String> tokens = new HashMap<>();
    private static int nextId;
    /** The ID that an offline "#" delivery was given, by its "#" ID. */
    private static final Map<String, String> addedIds = new HashMap<>();

    /** Starts the server once and (re)loads the seed, so each caller begins from the same state. */
    public static synchronized void start() throws Exception {
        try (InputStream in = StubServer.class.getResourceAsStream("seed.json")) {
            db = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        for (String table : new String[]{"sods", "checklists", "axles", "breaks", "fuel", "positions", "mails", "reports"}) {
            db.put(table, new JSONArray());
        }
        JSONArray deliveries = db.getJSONArray("deliveries");
        for (int i = 0; i < deliveries.length(); i++) {
            clearPendingFields(deliveries.getJSONObject(i));
        }
        tokens.clear();
        addedIds.clear();
        nextId = 5000;
        offline = false;
        // A test sandbox of other settings loads this class anew; the server last started serves.
        if (server == null || System.getProperties().get(StubServer.class.getName()) != server) {
            Object previous = System.getProperties().get(StubServer.class.getName());
            if (previous instanceof HttpServer) {
                ((HttpServer) previous).stop(0);
            }
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
                keys.load(in, password);
            }
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            server = https;
            System.getProperties().put(StubServer.class.getName(), server);
            server.createContext("/", StubServer::handle);
            server.start();
        }
    }

    private static void handle(HttpExchange exchange) {
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (offline) {
                send(exchange, 503, new byte[0], "text/plain");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            String host = "https://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.startsWith("/Apps/") || path.startsWith("/Docs/")) {
                byte[] file;
                synchronized (StubServer.class) {
                    file = file(path);
                }
                send(exchange, file == null ? 404 : 200, file == null ? new byte[0] : file, "application/octet-stream");
                return;
            }
            JSONObject params = form(new String(body, StandardCharsets.UTF_8));
            String query = exchange.getRequestURI().getRawQuery();
            if (query != null) {
                JSONObject q = form(query);
                for (Iterator<String> it = q.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, q.get(key));
                }
            }
            JSONObject answer;
            synchronized (StubServer.class) {
                answer = answer(path.toLowerCase(), params, host);
            }
            send(exchange, answer == null ? 404 : 200, (answer == null ? "" : answer.toString()).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, new byte[0], "text/plain");
            } catch (Exception ignored) {
            }
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] bytes, String type) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    private static JSONObject form(String text) throws Exception {
        JSONObject params = new JSONObject();
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    /** The update package and the SDSP documents, made from the state they stand for. */
    private static byte[] file(String path) throws JSONException {
        if (path.equals("/Apps/Signon.apk")) {
            return repeat("Signon package version " + db.getString("version") + "\n", 6000);
        }
        JSONArray deliveries = db.getJSONArray("deliveries");
        for (int i = 0; i < deliveries.length(); i++) {
            JSONObject d = deliveries.getJSONObject(i);
            if (path.equals(d.optString("SDSP").replace(" ", "%20")) || path.equals(d.optString("SDSP"))) {
                return repeat("SDSP document for delivery " + d.get("ID") + ", drop " + d.opt("Drop") + "\n", 3000);
            }
        }
        return null;
    }

    private static byte[] repeat(String line, int size) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (out.size() < size) {
            out.writeBytes(line.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    private static JSONObject answer(String path, JSONObject p, String host) throws Exception {
        JSONObject out = new JSONObject();
        switch (path) {
            case "/usermobile/loginon": {
                JSONObject user = find("users", "LoginName", p.optString("loginName"));
                if (user == null || !md5(user.getString("Password")).equals(p.optString("pwd"))) {
                    return out.put("code", 101);
                }
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.getString("LoginName"));
                JSONObject u = new JSONObject().put("Token", token).put("LoginName", user.get("LoginName"))
                        .put("UserID", user.get("UserID")).put("FirstName", user.get("FirstName")).put("LastName", user.get("LastName"));
                return out.put("code", 200).put("u", u);
            }
            case "/appsmobile/getversion":
                return out.put("code", 200).put("version", db.getString("version"));
            case "/latereasonmobile/getall":
                return out.put("code", 200).put("data", db.getJSONArray("lateReasons"));
            case "/appsmobile/sendemail":
                db.getJSONArray("mails").put(new JSONObject().put("subject", p.optString("subject")).put("base64str", p.optString("base64str")));
                return out.put("code", 200);
        }
        JSONObject user = find("users", "LoginName", tokens.get(p.optString("token")));
        if (user == null) {
            return out.put("code", 102).put("message", "Unknown or logged-out token");
        }
        String login = user.getString("LoginName");
        out.put("code", 200);
        switch (path) {
            case "/usermobile/logout":
                tokens.remove(p.optString("token"));
                return out;
            case "/loadmobile/getallbytoken": {
                JSONArray loads = openLoads(login);
                JSONArray deliveries = new JSONArray();
                for (int i = 0; i < loads.length(); i++) {
                    JSONArray d = deliveriesOf(loads.getJSONObject(i).get("ID"), host);
                    for (int j = 0; j < d.length(); j++) {
                        deliveries.put(d.get(j));
                    }
                }
                return out.put("loads", loads).put("deliveries", deliveries).put("stores", db.getJSONArray("stores"));
            }
            case "/loadmobile/getallloads":
                return out.put("loads", openLoads(login));
            case "/startofdaymobile/beginstartofday": {
                JSONObject sod = todaysSod(user, true);
                JSONObject answer = new JSONObject(sod.toString()).put("QuestionsList", db.getJSONArray("startOfDayQuestions"))
                        .put("IsToday", today().equals(sod.getString("Date"))).put("IsLoadFinish", openLoads(login).length() == 0);
                return out.put("sod", answer);
            }
            case "/startofdaymobile/answerstartofday":
                daySod(p, user).put("Answers", p.optString("answer"));
                return out;
            case "/startofdaymobile/answerendofday":
                daySod(p, user).put("EndOfDay", now("HH:mm:ss"));
                return out;
            case "/checklistmobile/getchecklistbyloadnoandtoken": {
                JSONObject load = find("loads", "LoadNo", p.optString("loadNo"));
                if (load == null) {
                    return out.put("cl", JSONObject.NULL);
                }
                if (!load.getString("Driver").equals(login) || load.getBoolean("IsFinish")) {
                    return out.put("cl", new JSONObject().put("LoadID", -1));
                }
                JSONObject cl = find("checklists", "LoadID", load.get("ID"));
                if (cl == null) {
                    cl = new JSONObject().put("ID", ++nextId).put("LoadID", load.get("ID")).put("Answers", JSONObject.NULL);
                    db.getJSONArray("checklists").put(cl);
                }
                return out.put("cl", new JSONObject(cl.toString()).put("QuestionList", db.getJSONArray("checklistQuestions"))).put("load", load);
            }
            case "/checklistmobile/answerchecklist": {
                JSONObject cl = find("checklists", "ID", p.optString("checkListID"));
                if (cl == null) {
                    return out.put("code", 404).put("message", "No such checklist");
                }
                cl.put("Answers", p.has("answers") ? p.getString("answers") : p.optString("answer"));
                return out;
            }
            case "/axlemobile/getquestionsbyloadnoandtoken": {
                JSONObject load = find("loads", "LoadNo", p.optString("loadNo"));
                JSONObject axle = null;
                if (load != null) {
                    axle = find("axles", "LoadID", load.get("ID"));
                    if (axle == null) {
                        axle = new JSONObject().put("ID", ++nextId).put("LoadID", load.get("ID"));
                        db.getJSONArray("axles").put(axle);
                    }
                }
                return out.put("deliveryType", db.getJSONArray("deliveryTypes")).put("palletJackList", db.getJSONArray("palletJacks"))
                        .put("a", axle == null ? JSONObject.NULL : axle);
            }
            case "/axlemobile/submitchecklist": {
                JSONObject axle = find("axles", "ID", p.optString("id"));
                JSONObject load = find("loads", "ID", p.optString("loadId"));
                if (axle == null || load == null) {
                    return out.put("code", 404).put("message", "No such axle record");
                }
                for (String key : new String[]{"axle1", "axle2", "axle3", "axle4", "axle5", "axle6", "axle7", "axle9", "deliveryType", "palletJackId"}) {
                    axle.put(key, p.optString(key));
                }
                load.put("StartOfLoadKilometres", p.optString("StartOfLoadKilometres"));
                return out;
            }
            case "/deliverymobile/getalldeliveriesbytoken":
                return out.put("d", deliveriesOf(p.optString("loadID"), host));
            case "/deliverymobile/arrive":
            case "/deliverymobile/podsign":
            case "/deliverymobile/returns":
            case "/deliverymobile/addwork":
            case "/fuelmobile/answerfuel":
            case "/breakmobile/answerbreak":
            case "/loadmobile/updatepalletsreturnsummary":
            case "/loadmobile/updateendloadkilometres": {
                JSONObject result = apply(path, p, user);
                if (result == null) {
                    return out.put("code", 404).put("message", "No such record");
                }
                return path.endsWith("addwork") ? out.put("message", result) : path.endsWith("answerbreak") ? out.put("b", result) : out;
            }
            case "/breakmobile/getbytoken": {
                JSONArray breaks = new JSONArray();
                JSONArray all = db.getJSONArray("breaks");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject b = all.getJSONObject(i);
                    if (b.get("UserID").equals(user.get("UserID")) && b.getString("Date").equals(today())) {
                        breaks.put(b);
                    }
                }
                return out.put("b", breaks);
            }
            case "/loadmobile/updatefinish": {
                JSONObject load = find("loads", "LoadNo", p.optString("loadNo"));
                if (load == null) {
                    return out.put("code", 404).put("message", "No such load");
                }
                load.put("IsFinish", true).put("FinishedBy", p.optString("userName"));
                return out;
            }
            case "/mapmobile/submitmaplatlng":
                db.getJSONArray("positions").put(new JSONObject().put("LoadNo", p.optString("LoadNo"))
                        .put("Lat", p.optString("Lat")).put("Lng", p.optString("Lng")).put("UserID", user.get("UserID")).put("Time", now("HH:mm:ss")));
                return out;
            case "/offlinemobile/offline": {
                JSONArray requests = new JSONObject(p.optString("str")).getJSONArray("RequestData");
                for (int i = 0; i < requests.length(); i++) {
                    JSONObject request = requests.getJSONObject(i);
                    String target = REPLAY.get(request.optString("key"));
                    if (target != null && request.optJSONObject("data") != null) {
                        apply(target, request.getJSONObject("data"), user);
                    }
                }
                return out;
            }
            case "/incidentreporting/get":
                return out.put("data", incidentPage(user));
            case "/incidentreporting/getincidenttype":
                return out.put("data", db.getJSONArray("incidentTypes"));
            case "/incidentreporting/save": {
                JSONObject report = find("reports", "UniqueNumber", p.optString("UniqueNumber"));
                if (report == null) {
                    report = new JSONObject();
                    db.getJSONArray("reports").put(report);
                }
                for (Iterator<String> it = p.keys(); it.hasNext(); ) {
                    String key = it.next();
                    if (!key.equals("token")) {
                        report.put(key, p.get(key));
                    }
                }
                return out;
            }
        }
        return null;
    }

    /** Offline keys (the app's Constants) and the path each one is replayed through. */
    private static final Map<String, String> REPLAY = new HashMap<>();

    static {
        REPLAY.put("1", "/deliverymobile/arrive");
        REPLAY.put("2", "/deliverymobile/podsign");
        REPLAY.put("3", "/deliverymobile/returns");
        REPLAY.put("4", "/breakmobile/answerbreak");
        REPLAY.put("5", "/fuelmobile/answerfuel");
        REPLAY.put("600", "/deliverymobile/addwork");
        REPLAY.put("620", "/deliverymobile/podsign");
        REPLAY.put("603", "/deliverymobile/returns");
        REPLAY.put("7", "/loadmobile/updatepalletsreturnsummary");
        REPLAY.put("8", "/loadmobile/updateendloadkilometres");
    }

    /** The writes that a queued request may repeat; answers the record written, or null. */
    private static JSONObject apply(String path, JSONObject p, JSONObject user) throws Exception {
        String deliveryId = p.optString("deliveryID");
        if (addedIds.containsKey(deliveryId)) {
            deliveryId = addedIds.get(deliveryId);
        }
        JSONObject delivery = find("deliveries", "ID", deliveryId);
        switch (path) {
            case "/deliverymobile/arrive":
                return delivery == null ? null : delivery.put("ArriveTime", now("HH:mm:ss"));
            case "/deliverymobile/podsign":
                if (delivery == null) {
                    return null;
                }
                String[][] names = {{"notes", "Notes"}, {"name", "Name"}, {"signature", "Signature"}, {"DryChep", "DryChep"},
                        {"DryLoscam", "DryLoscam"}, {"ChilledChep", "ChilledChep"}, {"DryPallets", "RyPallets"},
                        {"ChilledPallets", "ChilledPallets"}, {"FrozenPallets", "FrozenPallets"}, {"FreshPallets", "FreshPallets"},
                        {"DryCartons", "DryCartons"}, {"ChilledCartons", "ChilledCartons"}, {"FrozenCartons", "FrozenCartons"},
                        {"DelTotes", "DelTotes"}, {"RetTotes", "RetTotes"}, {"Security", "Sec"}, {"ChilledLoscam", "ChilledLoscam"},
                        {"svs6", "SVS6"}, {"svs12", "SVS12"}};
                for (String[] name : names) {
                    if (p.has(name[0])) {
                        delivery.put(name[1], p.getString(name[0]));
                    }
                }
                return delivery.put("PODSignTimeStamp", now("yyyy-MM-dd HH:mm:ss"));
            case "/deliverymobile/returns":
                if (delivery == null) {
                    return null;
                }
                return delivery.put("NoOfPallets", p.optString("noOfPallets")).put("NoOfTotes", p.optString("noOfTotes"))
                        .put("WhyNoReturn", p.optString("whyNoReturn")).put("ReturnChep", p.optString("ReturnChep"))
                        .put("ReturnLoscam", p.optString("ReturnLoscam")).put("Axle8", p.optString("Axle8"))
                        .put("IsActive", false).put("ReturnsTimeStamp", now("yyyy-MM-dd HH:mm:ss"));
            case "/deliverymobile/addwork": {
                JSONObject load = find("loads", "ID", p.optString("loadID"));
                if (load == null) {
                    return null;
                }
                int drop = 0;
                JSONArray all = db.getJSONArray("deliveries");
                for (int i = 0; i < all.length(); i++) {
                    if (all.getJSONObject(i).get("LoadID").equals(load.get("ID"))) {
                        drop = Math.max(drop, all.getJSONObject(i).optInt("Drop"));
                    }
                }
                JSONObject added = new JSONObject().put("ID", ++nextId).put("LoadID", load.get("ID")).put("StoreID", 0)
                        .put("StoreName", p.optString("storeName")).put("StoreLocation", p.optString("location"))
                        .put("StoreDescription", p.optString("storeDescription")).put("ReferenceNo", p.optString("ReferenceNo"))
                        .put("Description", p.optString("Description")).put("Signature", p.optString("Signature"))
                        .put("IsDelivery", p.optBoolean("isDelivery")).put("Drop", p.optBoolean("isDelivery") ? drop + 1 : 0).put("DelType", "");
                clearPendingFields(added);
                added.put("Name", p.optString("Name"));
                all.put(added);
                if (p.optString("ID").startsWith("#")) {
                    addedIds.put(p.getString("ID"), added.getString("ID"));
                }
                return added;
            }
            case "/fuelmobile/answerfuel": {
                JSONObject fuel = new JSONObject(p.toString()).put("ID", ++nextId).put("UserID", user.get("UserID"));
                db.getJSONArray("fuel").put(fuel);
                return fuel;
            }
            case "/breakmobile/answerbreak": {
                int index = p.optInt("index");
                JSONObject b = null;
                JSONArray all = db.getJSONArray("breaks");
                for (int i = 0; i < all.length(); i++) {
                    JSONObject one = all.getJSONObject(i);
                    if (one.get("UserID").equals(user.get("UserID")) && one.getString("Date").equals(today()) && one.getInt("Index") == index) {
                        b = one;
                    }
                }
                if (b == null) {
                    b = new JSONObject().put("ID", ++nextId).put("UserID", user.get("UserID")).put("Date", today())
                            .put("Index", index).put("StartString", "").put("EndString", "");
                    all.put(b);
                }
                String time = p.optString("time", now("HH:mm:ss"));
                if (p.optBoolean("start") && b.getString("StartString").isEmpty()) {
                    b.put("StartString", time);
                } else {
                    b.put("EndString", time);
                }
                return b;
            }
            case "/loadmobile/updatepalletsreturnsummary": {
                JSONObject load = find("loads", "ID", p.optString("loadID"));
                return load == null ? null : load.put("ChepTotal", p.optString("chepTotal")).put("LoscamTotal", p.optString("loscamTotal"))
                        .put("ReturnName", p.optString("returnName")).put("ReturnSignature", p.optString("returnSignature"))
                        .put("ReturnsTimeStamp", p.optString("returnsTimeStamp"));
            }
            case "/loadmobile/updateendloadkilometres": {
                JSONObject load = find("loads", "ID", p.optString("loadID"));
                return load == null ? null : load.put("EndOfLoadKilometres", p.optString("endloadKilometres"));
            }
        }
        return null;
    }

    /** Sets the seed's pendingFields, which the driver fills in at the POD and returns, to null. */
    private static void clearPendingFields(JSONObject delivery) throws JSONException {
        JSONArray fields = db.getJSONArray("pendingFields");
        for (int f = 0; f < fields.length(); f++) {
            delivery.put(fields.getString(f), JSONObject.NULL);
        }
    }

    private static JSONObject incidentPage(JSONObject user) throws Exception {
        JSONObject sod = todaysSod(user, false);
        JSONArray loads = openLoads(user.getString("LoginName"));
        JSONObject load = loads.length() > 0 ? loads.getJSONObject(0) : new JSONObject();
        JSONObject axle = load.has("ID") ? find("axles", "LoadID", load.get("ID")) : null;
        StringBuilder axles = new StringBuilder();
        for (int i = 1; axle != null && i <= 9; i++) {
            if (axle.has("axle" + i)) {
                axles.append(axles.length() == 0 ? "" : ", ").append(axle.getString("axle" + i));
            }
        }
        String unique = "IR-" + user.get("UserID") + "-" + load.optString("LoadNo") + "-" + today();
        JSONObject page = new JSONObject().put("UserID", user.get("UserID")).put("LoadID", load.optString("ID"))
                .put("FirstName", user.get("FirstName")).put("LastName", user.get("LastName")).put("Employer", user.get("Employer"))
                .put("UserType", user.get("UserType")).put("StartOfDay", sod == null ? "" : sod.optString("StartOfDay"))
                .put("EndOfDay", sod == null ? "" : sod.optString("EndOfDay")).put("Date", today()).put("LoadNo", load.optString("LoadNo"))
                .put("Truck", load.optString("Truck")).put("Trailer", load.optString("Trailer")).put("Dock", load.optString("Dock"))
                .put("TimeOnDock", load.optString("TimeOnDock")).put("LoadDesp", load.optString("LoadDesp"))
                .put("StartKlms", load.optString("StartOfLoadKilometres")).put("EndKlms", load.optString("EndOfLoadKilometres"))
                .put("Contract", load.optString("Contract")).put("Axle1_8", axles.toString()).put("LoginName", user.get("LoginName"))
                .put("UniqueNumber", unique);
        JSONObject report = find("reports", "UniqueNumber", unique);
        page.put("PageMessage", report == null ? "No incident reported today" : "Incident reported");
        if (report != null) {
            for (String key : new String[]{"InitiatesActionType", "InitiatesActionTypeDesr", "InitiatesActionName", "InitiatesActionNameDesr", "Description", "WitnessContactDetails"}) {
                page.put(key, report.get(key));
            }
        }
        return page;
    }

    /** The driver's start of day named by sodID; the app forgets that ID on a restart, so else today's. */
    private static JSONObject daySod(JSONObject p, JSONObject user) throws Exception {
        JSONObject sod = find("sods", "ID", p.optString("sodID"));
        return sod != null && sod.get("UserID").equals(user.get("UserID")) ? sod : todaysSod(user, true);
    }

    private static JSONObject todaysSod(JSONObject user, boolean make) throws Exception {
        JSONArray sods = db.getJSONArray("sods");
        for (int i = 0; i < sods.length(); i++) {
            JSONObject sod = sods.getJSONObject(i);
            if (sod.get("UserID").equals(user.get("UserID")) && sod.getString("Date").equals(today())) {
                return sod;
            }
        }
        if (!make) {
            return null;
        }
        JSONObject sod = new JSONObject().put("ID", ++nextId).put("UserID", user.get("UserID")).put("Date", today())
                .put("StartOfDay", now("HH:mm:ss")).put("Answers", JSONObject.NULL);
        sods.put(sod);
        return sod;
    }

    private static JSONArray openLoads(String login) throws JSONException {
        JSONArray open = new JSONArray();
        JSONArray loads = db.getJSONArray("loads");
        for (int i = 0; i < loads.length(); i++) {
            JSONObject load = loads.getJSONObject(i);
            if (load.getString("Driver").equals(login) && !load.getBoolean("IsFinish")) {
                open.put(load);
            }
        }
        return open;
    }

    /** A load's deliveries with their stores' numbers, SDSP documents as addresses on the host asked. */
    private static JSONArray deliveriesOf(Object loadId, String host) throws JSONException {
        JSONArray result = new JSONArray();
        JSONArray all = db.getJSONArray("deliveries");
        for (int i = 0; i < all.length(); i++) {
            JSONObject d = all.getJSONObject(i);
            if (String.valueOf(d.get("LoadID")).equals(String.valueOf(loadId))) {
                JSONObject copy = new JSONObject(d.toString());
                JSONObject store = find("stores", "ID", d.opt("StoreID"));
                if (store != null) {
                    copy.put("StoreNo", store.get("StoreNo"));
                }
                if (copy.optString("SDSP").startsWith("/")) {
                    copy.put("SDSP", host + copy.getString("SDSP"));
                }
                result.put(copy);
            }
        }
        return result;
    }

    public static synchronized boolean loggedIn(String token) {
        return tokens.containsKey(token);
    }

    /** The first row of a table whose key, read as text, equals the value; null when none. */
    public static JSONObject find(String table, String key, Object value) {
        JSONArray rows = db.optJSONArray(table);
        for (int i = 0; value != null && i < rows.length(); i++) {
            if (String.valueOf(rows.optJSONObject(i).opt(key)).equals(String.valueOf(value))) {
                return rows.optJSONObject(i);
            }
        }
        return null;
    }

    private static String today() {
        return now("yyyy-MM-dd");
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern).format(new Date());
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
