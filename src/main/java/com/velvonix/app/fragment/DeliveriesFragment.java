/*
 * Shows the deliveries of the current load in three swipeable tabs (grocery, CSD, SVS), with a
 * radio group that stays in step with the pager. initData takes the load ID from the cached
 * Util.tempLoad or the stored config and reads that load's deliveries from the local database on a
 * background thread. When none are stored, it fetches them from the server, stores them, and then
 * builds the pager. The static deliveryList is the shared state: createDeliveriesList fills it,
 * ComparatorDelivery sorts it by drop number, and getDeliveryListByType splits it into per-tab
 * copies. Refresh reloads the server data, writes the held deliveries back, and pushes the result
 * into the existing pages, while Finish Load is allowed only when checkInactive accepts every
 * delivery.
 */
package com.velvonix.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonix.app.R;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.listener.ProgressListener;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.model.Delivery;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveriesFragment extends BaseFragment implements FragmentInterFace, View.OnClickListener {

    /**
     * These three values are both the tab types and the pager positions, so onPageSelected can
     * switch on the position directly and getDeliveryListByType can take either.
     */
    public static final int DELIVERY_TYPE_GROCERY = 0;
    public static final int DELIVERY_TYPE_CSD = 1;
    public static final int DELIVERY_TYPE_SVS = 2;

    private View rootView;
    private ViewPager viewPager;
    private ArrayList<Fragment> fragmentList;
    private MyFragmentPagerAdapter viewPagerAdapter;
    private RadioGroup radioGroup;
    private RadioButton radioGroceryButton;
    private RadioButton radioCsdButton;
    private RadioButton radioSvsButton;
    /**
     * Despite its name, this holds a JSONObject whose "deliveries" key carries the array, either
     * as read from the database or rebuilt in the same shape from a server reply, so refresh can
     * read it the same way.
     */
    private JSONObject deliveriesJsonArray;
    /**
     * Snapshot of deliveriesJsonArray taken when a refresh succeeds, because deliveriesJsonArray
     * itself is reassigned on the UI thread while the background task is still reading the old
     * set.
     */
    private JSONObject tempDeliveriesJsonArray;

    private String loadID = null;
    /**
     * Static, so it is shared by every instance and read elsewhere as
     * DeliveriesFragment.deliveryList; the initial load and the server fallback replace the
     * object, while a refresh that finds stored deliveries clears and refills it in place.
     */
    public static List<Delivery> deliveryList;

    public static DeliveriesFragment newInstance() {
        DeliveriesFragment deliveriesFragment = new DeliveriesFragment();
        return deliveriesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // initView must run before initData, because initData writes into txtDate, txtTime and
        // txtName, which initView looks up.
        rootView = inflater.inflate(R.layout.fragment_deliveries, container, false);
        initView(rootView);
        initData();
        return rootView;
    }

    @Override
    public void onResume(){
        super.onResume();
    }

    @Override
    public void initView(View v) {
        // The date, time and name views are searched inside the title layout rather than the whole
        // page.
        layoutTitle = (LinearLayout) v.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

        viewPager = (ViewPager) v.findViewById(R.id.pager_delivery);
        radioGroup = (RadioGroup) v.findViewById(R.id.group_delivery);
        radioGroceryButton = (RadioButton) v.findViewById(R.id.btn_grocery);
        radioCsdButton = (RadioButton) v.findViewById(R.id.btn_csd);
        radioSvsButton = (RadioButton) v.findViewById(R.id.btn_svs);
        // Each check colours the chosen button with one colour and the other two with a second
        // colour, then moves the pager to the matching page. A swipe reaches this handler through
        // onPageSelected calling radioGroup.check; the handler then sets the pager to the page it
        // already shows, and checking an already-checked button does not fire it again.
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.btn_grocery:
                        radioGroceryButton.setBackgroundColor(Color.argb(255,0,176,80));
                        radioCsdButton.setBackgroundColor(Color.argb(255,147,205,221));
                        radioSvsButton.setBackgroundColor(Color.argb(255,147,205,221));
                        viewPager.setCurrentItem(0);
                        break;
                    case R.id.btn_csd:
                        radioCsdButton.setBackgroundColor(Color.argb(255,0,176,80));
                        radioGroceryButton.setBackgroundColor(Color.argb(255,147,205,221));
                        radioSvsButton.setBackgroundColor(Color.argb(255,147,205,221));
                        viewPager.setCurrentItem(1);
                        break;
                    case R.id.btn_svs:
                        radioSvsButton.setBackgroundColor(Color.argb(255,0,176,80));
                        radioCsdButton.setBackgroundColor(Color.argb(255,147,205,221));
                        radioGroceryButton.setBackgroundColor(Color.argb(255,147,205,221));
                        viewPager.setCurrentItem(2);
                        break;
                    default:
                        break;
                }
            }
        });

        // All six action buttons share onClick, which tells them apart by view ID.
        v.findViewById(R.id.btn_refresh).setOnClickListener(this);
        v.findViewById(R.id.btn_break).setOnClickListener(this);
        v.findViewById(R.id.btn_fuel).setOnClickListener(this);
        v.findViewById(R.id.btn_add_work).setOnClickListener(this);
        v.findViewById(R.id.btn_issues).setOnClickListener(this);
        v.findViewById(R.id.btn_finish_load).setOnClickListener(this);
    }

    /**
     * Grocery is a catch-all: every delivery whose DelType is neither "CSD" nor "SVS" lands there,
     * including "" and unknown types. For example, types "CSD", "", "SVS", "X" give grocery "" and
     * "X", CSD one item, and SVS one item. Input order is kept, so a sorted deliveryList gives
     * sorted tabs. A null or empty deliveryList, or a type outside 0 to 2, gives a new empty list.
     */
    private List<Delivery> getDeliveryListByType(int type) {
        List<Delivery> list = new ArrayList<Delivery>();
        if(deliveryList!=null && deliveryList.size()>0){
            if (type == DELIVERY_TYPE_GROCERY) {
                for (Delivery delivery : deliveryList) {
                    if(!"CSD".equals(delivery.getDelType()) && !"SVS".equals(delivery.getDelType())) {
                        list.add(delivery);
                    }
                }
            } else if (type == DELIVERY_TYPE_CSD) {
                for (Delivery delivery : deliveryList) {
                    if ("CSD".equals(delivery.getDelType())) {
                        list.add(delivery);
                    }
                }
            } else if (type == DELIVERY_TYPE_SVS) {
                for (Delivery delivery : deliveryList) {
                    if ("SVS".equals(delivery.getDelType())) {
                        list.add(delivery);
                    }
                }
            }
        }
        return list;
    }

    /**
     * Each call creates three new page fragments and a new adapter, and each page receives its own
     * filtered copy rather than deliveryList itself.
     */
    private void initViewPager() {
        fragmentList = new ArrayList<Fragment>();

        DeliveriesListFragment deliveriesListFragment1 = DeliveriesListFragment.newInstance(DELIVERY_TYPE_GROCERY);
        deliveriesListFragment1.setDeliveryList(getDeliveryListByType(DELIVERY_TYPE_GROCERY));
        DeliveriesListFragment deliveriesListFragment2 = DeliveriesListFragment.newInstance(DELIVERY_TYPE_CSD);
        deliveriesListFragment2.setDeliveryList(getDeliveryListByType(DELIVERY_TYPE_CSD));
        DeliveriesListFragment deliveriesListFragment3 = DeliveriesListFragment.newInstance(DELIVERY_TYPE_SVS);
        deliveriesListFragment3.setDeliveryList(getDeliveryListByType(DELIVERY_TYPE_SVS));

        fragmentList.add(deliveriesListFragment1);
        fragmentList.add(deliveriesListFragment2);
        fragmentList.add(deliveriesListFragment3);

        // The child fragment manager is used because the pages live inside this fragment, not
        // directly in the activity.
        viewPagerAdapter = new MyFragmentPagerAdapter(getChildFragmentManager(), fragmentList);
        viewPager.setAdapter(viewPagerAdapter);
        MyOnPageChangeListener myOnPageChangeListener = new MyOnPageChangeListener();
        viewPager.setOnPageChangeListener(myOnPageChangeListener);
        // A limit of 3 covers both other pages from any position, so all three pages stay alive
        // while swiping.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setCurrentItem(0);
        // After a fresh adapter the pager is already on item 0, and selecting the page already
        // shown reports no change. The listener is therefore called directly so the grocery button
        // is checked and coloured.
        myOnPageChangeListener.onPageSelected(0);
    }

    @Override
    public void initData() {
        // Reset first so a stale ID from an earlier run cannot be used if the lookup below fails.
        loadID = null;
        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);
        txtName.setText(Util.getUserName());

        // Util.tempLoad is read from the stored "tempLoad" config only the first time and is then
        // cached in Util. A missing "ID", or no stored load, gives loadID "".
        if (Util.tempLoad == null) {
            try {
                Util.tempLoad = new JSONObject(readFromConfig("tempLoad"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        loadID = Util.tempLoad == null ? "" : Util.tempLoad.optString("ID", "");

        // The dialog is closed in onPostExecute when stored deliveries exist, or in the server
        // callback otherwise, whatever status the server returns.
        mProgressDialog.show();

        new AsyncTask<Void, Void, Integer>() {
            @Override
            protected Integer doInBackground(Void... params) {
                // This runs off the UI thread; the database result is read as an object carrying
                // its array under "deliveries".
                deliveriesJsonArray = Util.databaseManager.getDeliveriesByLoadID(loadID);
                deliveryList = createDeliveriesList(deliveriesJsonArray.optJSONArray("deliveries"));

                return 0;
            }

            @Override
            protected void onPostExecute(Integer integer) {
                // Runs on the UI thread. An empty local list for this load is the signal to
                // download the load's deliveries from the server.
                if (deliveryList.size() == 0){
                    APIManager.getAllDeliveries(loadID, new ResponseHandler(false, new ResponseHanlerCallBack() {
                        @Override
                        public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {
                            // Closed before the status check so a failed request does not leave
                            // the dialog on screen.
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            if (statusCode == 200) {
                                // The server reply wraps the deliveries array under "d"; an empty
                                // array leaves the screen without pages.
                                JSONArray array = response.optJSONArray("d");
                                if (array.length() != 0) {
                                    // Rewrapped under "deliveries" to match the database shape
                                    // that btnRefresh later reads from this field.
                                    deliveriesJsonArray = new JSONObject();
                                    try {
                                        deliveriesJsonArray.put("deliveries", array);
                                        deliveryList = createDeliveriesList(array);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // Each downloaded delivery is stored so the next open finds it
                                    // locally and skips the server.
                                    for (int i = 0; i < array.length(); i++) {
                                        Util.databaseManager.insertDelivery(array.optJSONObject(i));
                                    }

                                    // Deliveries are stored locally, now show them
                                    initDeliveriesList();

                                }
                            }
                        }
                    }));
                } else {
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        mProgressDialog.dismiss();
                    }
                    // doInBackground returns 0 in every case, so stored deliveries go straight to
                    // the pager.
                    if (integer == 0){
                        initDeliveriesList();
                    }
                }
            }
        }.execute();
    }

    /**
     * Re-sorts the shared list and pushes fresh filtered copies into the existing pages. When the
     * first load found no deliveries, no pages exist yet and they are built here. When the list is
     * empty or null, nothing changes and the tabs keep their old contents.
     */
    public void updateDeliveriesList() {
        if(deliveryList!=null && deliveryList.size()>0){
            Collections.sort(deliveryList, new ComparatorDelivery());
            if (fragmentList == null) {
                initViewPager();
                return;
            }
            ((DeliveriesListFragment)fragmentList.get(0)).updateDeliveryList(getDeliveryListByType(DELIVERY_TYPE_GROCERY));
            ((DeliveriesListFragment)fragmentList.get(1)).updateDeliveryList(getDeliveryListByType(DELIVERY_TYPE_CSD));
            ((DeliveriesListFragment)fragmentList.get(2)).updateDeliveryList(getDeliveryListByType(DELIVERY_TYPE_SVS));
        }
    }

    /**
     * Expects deliveryList to be non-null; it sorts by drop and then rebuilds all three pages from
     * scratch.
     */
    public void initDeliveriesList(){
        Collections.sort(deliveryList, new ComparatorDelivery());
        initViewPager();
    }

    /**
     * Each JSON entry becomes a Delivery with display text built from its store record and counts.
     * The store is looked up by StoreID, with "0" when the key is missing. An entry that is not a
     * JSON object throws inside the try and is logged and skipped, so the result can be shorter
     * than the input.
     */
    private List<Delivery> createDeliveriesList(JSONArray deliveryArray) {
        JSONObject jsonObjectDelivery;
        List<Delivery> list = new ArrayList<Delivery>();
        for (int i = 0; i < deliveryArray.length(); i++) {
            try {
                jsonObjectDelivery = deliveryArray.getJSONObject(i);
                // The lookup returns an empty object, "{}", when no store matches, and the
                // delivery branch below tests for that text.
                JSONObject jsonObjectStore = Util.databaseManager.getStoreByID(jsonObjectDelivery.optString("StoreID", "0"));
                Delivery delivery = new Delivery();

                delivery.setId(jsonObjectDelivery.optString("ID", "0"));
                delivery.setxDockLocationID(jsonObjectDelivery.optInt("XDockLocationID", 0));
                delivery.setSourceID(jsonObjectDelivery.optInt("SourceID", 0));
                delivery.setXDock(jsonObjectDelivery.optBoolean("IsXDock", false));
                // An entry without IsDelivery defaults to true, so it is treated as a normal
                // delivery.
                delivery.setDelivery(jsonObjectDelivery.optBoolean("IsDelivery", true));

                // Missing keys give "", but a key present with a JSON null gives the text "null".
                // checkInactive and ComparatorDelivery test for that text.
                delivery.setNoPallets(jsonObjectDelivery.optString("NoOfPallets", ""));
                delivery.setNoTotes(jsonObjectDelivery.optString("NoOfTotes", ""));
                delivery.setWhyNoreturn(jsonObjectDelivery.optString("WhyNoReturn", ""));
                delivery.setReturnChep(jsonObjectDelivery.optString("ReturnChep", ""));
                delivery.setReturnLoscam(jsonObjectDelivery.optString("ReturnLoscam", ""));
                delivery.setStoreNo(jsonObjectDelivery.optString("StoreNo", ""));
                delivery.setDrop(jsonObjectDelivery.optString("Drop", ""));
                delivery.setDelType(jsonObjectDelivery.optString("DelType", ""));
                delivery.setCont(jsonObjectDelivery.optString("Cont", ""));
                delivery.setChilledChep(jsonObjectDelivery.optString("ChilledChep", ""));
                delivery.setName(jsonObjectDelivery.optString("Name", ""));
                // Only spaces are changed, so "A B C" becomes "A%20B%20C"; every other character
                // is kept as it is.
                String sdsp = jsonObjectDelivery.optString("SDSP", "").replace(" ", "%20");
                delivery.setSDSP(sdsp);
                delivery.setSvs6(jsonObjectDelivery.optString("SVS6", ""));
                delivery.setSvs12(jsonObjectDelivery.optString("SVS12", ""));
                // The raw JSON is kept on the Delivery alongside the parsed fields.
                delivery.setDeliveryJson(jsonObjectDelivery);

                // Entries that are not deliveries are placed at the front of the list
                if(!delivery.isDelivery()){
                    // Non-delivery entries use the store record's name and show a description and
                    // reference number in the pallet text instead of counts.
                    delivery.setStore("Store Name: " + jsonObjectStore.optString("Name", ""));
                    String reNoString = "Quantity Description : " + jsonObjectDelivery.optString("Description", "") + "\n Reference No : " + jsonObjectDelivery.optString("ReferenceNo", "");
                    delivery.setPallet(reNoString);
                    // Inserting at index 0 reverses the order of such entries: input A (delivery),
                    // B, C (both non-delivery) gives C, B, A. A later sort by drop can still move
                    // them.
                    list.add(0, delivery);
                    continue;
                } else {
                    // With a matching store record, name and location come from that record;
                    // otherwise the delivery's own StoreName and StoreLocation are used with their
                    // labels.
                    if(!jsonObjectStore.toString().equals("{}")) {
                        String storeInfo = jsonObjectStore.optString("Name", "").isEmpty() ? "" : "Store Name: " + jsonObjectStore.optString("Name", "");
                        storeInfo += jsonObjectStore.optString("Location", "").isEmpty() ? jsonObjectDelivery.optString("StoreLocation", "") : "\nStore Location: " + jsonObjectStore.optString("Location", "");
                        delivery.setStore(storeInfo);
                    } else {
                        delivery.setStore(Util.getDisplayString(jsonObjectDelivery, "StoreName", "Store Name: ") +
                                Util.getDisplayString(jsonObjectDelivery, "StoreLocation", "\nStore Location: "));
                    }
                    // The pallet text joins the labelled counts in this order, each piece produced
                    // by Util.getDisplayString with its label. The SVS lines, time window and con
                    // note follow at the end.
                    String noteString = Util.getDisplayString(jsonObjectDelivery, "RyPallets", "Dry Pallets: ");
                    noteString += Util.getDisplayString(jsonObjectDelivery, "ChilledPallets", "\nChilled Pallets: ");
                    noteString += Util.getDisplayString(jsonObjectDelivery, "FrozenPallets", "\nFrozen Pallets: ");
                    noteString += Util.getDisplayString(jsonObjectDelivery, "FreshPallets", "\nFresh Pallets: ");
                    noteString += Util.getDisplayString(jsonObjectDelivery, "DryCartons", "\nDry Cartons: ");
                    noteString += Util.getDisplayString(jsonObjectDelivery, "ChilledCartons", "\nChilled Cartons: ");
                    noteString += Util.getDisplayString(jsonObjectDelivery, "FrozenCartons", "\nFrozen Cartons: ");
                    noteString += Util.getDisplayString(jsonObjectDelivery, "DelTotes", "\nDelTotes: ");
                    noteString += Util.getDisplayString(jsonObjectDelivery, "RetTotes", "\nRetTotes: ");
                    noteString += Util.getDisplayString(jsonObjectDelivery, "Sec", "\nSecurity: ");
                    noteString += svsPallet(jsonObjectDelivery, delivery);
                    // The time window is added only when non-empty, so a missing or empty value
                    // adds nothing.
                    noteString += jsonObjectDelivery.optString("TimeWindow", "").isEmpty() ? "" : "\nTimeWindow : " + jsonObjectDelivery.optString("TimeWindow", "0");
                    noteString += Util.getDisplayString(jsonObjectDelivery, "ConNote", "\nConNote : ");
                    delivery.setPallet(noteString);
                }
                list.add(delivery);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return list;
    }

    /**
     * Returns "" for any DelType other than "SVS", so only SVS deliveries get the SVS6 and SVS12
     * lines.
     */
    public String svsPallet(JSONObject json, Delivery obj) {
        String notePallet = "";
        if ("SVS".equals(obj.getDelType())) {
            notePallet = Util.getDisplayString(json, "SVS6", "\nSVS6: ");
            notePallet += Util.getDisplayString(json, "SVS12", "\nSVS12: ");
        }
        return notePallet;
    }

    /**
     * Serves pages by position from the list it was given; its count is that list's size, three in
     * initViewPager.
     */
    public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        ArrayList<Fragment> list;

        public MyFragmentPagerAdapter(FragmentManager fragManager, ArrayList<Fragment> fragList) {
            super(fragManager);
            list = fragList;
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Fragment getItem(int position) {
            return list.get(position);
        }
    }

    /**
     * Only page selection matters. It turns the new position into a button ID and checks it, which
     * runs the radio listener so the colours follow a swipe.
     */
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
            int radioButtonId = 0;
            switch (position) {
                case DELIVERY_TYPE_GROCERY:
                    radioButtonId = R.id.btn_grocery;
                    break;
                case DELIVERY_TYPE_CSD:
                    radioButtonId = R.id.btn_csd;
                    break;
                case DELIVERY_TYPE_SVS:
                    radioButtonId = R.id.btn_svs;
                    break;
            }
            radioGroup.check(radioButtonId);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_refresh: {
                btnRefresh();
                break;
            }
            case R.id.btn_add_work: {
                btnAddWork();
                break;
            }
            case R.id.btn_break: {
                btnBreak();
                break;
            }
            case R.id.btn_fuel: {
                btnFuel();
                break;
            }
            // Finish Load opens the return summary only when checkInactive accepts the whole
            // shared list; otherwise a long toast is shown and the screen stays.
            case R.id.btn_finish_load: {
                if (checkInactive(DeliveriesFragment.deliveryList)) {
                    btnFinishLoad();
                    break;
                } else {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.you_have_not_finish),
                            Toast.LENGTH_LONG).show();
                }
                break;
            }
            case R.id.btn_issues: {
                btnIssues();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Nothing happens beyond a toast while Util.enableWrite is false. Otherwise a confirm dialog
     * asks first, and only its positive button starts the download.
     */
    public void btnRefresh() {
        if (!Util.enableWrite) {
            Toast.makeText(getActivity(), getActivity().getString(R.string.offline_transfer), Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.notice)
                .setMessage(getActivity().getString(R.string.confirm_refresh))
                .setPositiveButton(getActivity().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mProgressDialog.show();
                        // The progress text shows the percentage with two decimals: offset 512 of
                        // total 2048 gives 512 * 100 / 2048 = 25.0, shown as "25.00".
                        final DecimalFormat decimalFormat = new DecimalFormat("#.00");
                        APIManager.getInitData(new ResponseHandler(false, new ResponseHanlerCallBack() {
                    @Override
                    public void responseCallBack(int statusCode, Header[] headers, final JSONObject response) {
                        if (statusCode == 200) {
                            // The deliveries held before the refresh are kept so they can be
                            // written back after the database is rebuilt from the reply.
                            tempDeliveriesJsonArray = deliveriesJsonArray;
                            new AsyncTask<Void, Void, Boolean>() {
                                @Override
                                protected Boolean doInBackground(Void... params) {
                                    // Both createDatabase and the write-back loop run off the UI
                                    // thread, and the write-back comes after createDatabase. Each
                                    // held delivery is written to the database under its own "ID".
                                    createDatabase(response);

                                    JSONArray deliveries = tempDeliveriesJsonArray.optJSONArray("deliveries");
                                    if (deliveries != null) {
                                        for (int i = 0; i < deliveries.length(); i++) {
                                            Util.databaseManager.updateDelivery(deliveries.optJSONObject(i).optString("ID"), deliveries.optJSONObject(i));
                                        }
                                    }

                                    return true;
                                }

                                @Override
                                protected void onPostExecute(Boolean aBoolean) {
                                    // Reading back by the same loadID shows what the rebuilt
                                    // database now holds for this load.
                                    deliveriesJsonArray = Util.databaseManager.getDeliveriesByLoadID(loadID);
                                    // Clearing and refilling keeps the same list object, so
                                    // anything holding the static reference sees the new contents.
                                    deliveryList.clear();
                                    deliveryList.addAll(createDeliveriesList(deliveriesJsonArray.optJSONArray("deliveries")));

                                    // When the rebuilt database has nothing for this load, the
                                    // same server fallback as initData runs. This time it calls
                                    // updateDeliveriesList, which builds the pages if none exist
                                    // yet.
                                    if (deliveryList.size() == 0){
                                        mProgressDialog.show();
                                        APIManager.getAllDeliveries(loadID, new ResponseHandler(false, new ResponseHanlerCallBack() {
                                            @Override
                                            public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {
                                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                                if (statusCode == 200) {
                                                    JSONArray array = response.optJSONArray("d");
                                                    if (array.length() != 0) {
                                                        deliveriesJsonArray = new JSONObject();
                                                        try {
                                                            deliveriesJsonArray.put("deliveries", array);
                                                            deliveryList = createDeliveriesList(array);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }
                                                        for (int i = 0; i < array.length(); i++) {
                                                            Util.databaseManager.insertDelivery(array.optJSONObject(i));
                                                        }

                                                        updateDeliveriesList();
                                                    }
                                                }
                                            }
                                        }));
                                    } else {
                                        updateDeliveriesList();
                                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                            mProgressDialog.dismiss();
                                        }
                                    }
                                }
                            }.execute();
                        } else {
                            // On a non-200 status the dialog closes and a "refresh failed" toast
                            // is shown, leaving the current list and pages unchanged.
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            Toast.makeText(getActivity(), getActivity().getString(R.string.refresh_failed), Toast.LENGTH_LONG).show();
                        }
                    }
                }, new ProgressListener() {
                    @Override
                    public void progress(int offset, int total) {
                        // The offset is cast to double before multiplying, so small fractions are
                        // not cut to 0 by integer division.
                        mProgressDialog.setMessage(getActivity().getString(R.string.load_data) + decimalFormat.format(((double) offset) * 100 / total) + "%");
                    }
                }));
                    }
                })
                .setNegativeButton(getActivity().getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).show();
    }

    /**
     * Returns false on the first delivery still lacking required data, and true when every entry
     * passes, including for an empty list. CSD and SVS deliveries need a Name that is non-empty
     * and not "null". Any other delivery fails only when NoPallets, NoTotes and WhyNoreturn are
     * all the text "null". So a grocery delivery with NoOfPallets "4" passes even if the other two
     * are null.
     */
    public boolean checkInactive(List<Delivery> list) {
        for (Delivery delivery : list) {
            // Skip entries with a cross-dock location, no source and not marked as cross-dock
            if(delivery.getxDockLocationID() > 0 &&
                    (delivery.getSourceID() == 0) &&  !delivery.isXDock()){
                continue;
            }

            if ("CSD".equals(delivery.getDelType())) {
                if (delivery.getName() == null || delivery.getName().isEmpty() || delivery.getName().equals("null")) {
                    return false;
                }
            } else if ("SVS".equals(delivery.getDelType())) {
                if (delivery.getName() == null || delivery.getName().isEmpty() || delivery.getName().equals("null")) {
                    return false;
                }
            } else if (delivery.getNoPallets().equals("null") && delivery.getNoTotes().equals("null") &&
                    delivery.getWhyNoreturn().equals("null")) {
                return false;
            }
        }
        return true;
    }

    /**
     * Each navigation button asks the host, through mFragmentChangeListener, to switch to its
     * screen: Break, Fuel, AddWork, AddEmail for issues, or PalletsReturnSummary for finishing.
     */
    private void btnBreak() {
        mFragmentChangeListener.changeFragment(FragmentType.Break);
    }

    private void btnFuel() {
        mFragmentChangeListener.changeFragment(FragmentType.Fuel);
    }

    private void btnAddWork() {
        mFragmentChangeListener.changeFragment(FragmentType.AddWork);
    }

    private void btnIssues() {
        mFragmentChangeListener.changeFragment(FragmentType.AddEmail);
    }

    private void btnFinishLoad() {
        mFragmentChangeListener.changeFragment(FragmentType.PalletsReturnSummary);
    }

    /**
     * Orders by drop number compared as integers, so drops "3" and "12" sort 3 before 12, where a
     * text comparison would put "12" first. A pair with either drop equal to "null" compares as
     * equal. Drop text must be an integer or "null", because other text makes Integer.valueOf
     * throw NumberFormatException.
     */
    public class ComparatorDelivery implements Comparator {
        public int compare(Object data1, Object data2) {
            if (data1 instanceof Delivery && data2 instanceof Delivery) {
                Delivery delivery1 = (Delivery) data1;
                Delivery delivery2 = (Delivery) data2;
                if (!delivery1.getDrop().equals("null") && !delivery2.getDrop().equals("null")) {
                    int dropNo1 = Integer.valueOf(delivery1.getDrop());
                    int dropNo2 = Integer.valueOf(delivery2.getDrop());
                    return Integer.valueOf(dropNo1).compareTo(dropNo2);
                }
            }else{
                // When the two arguments are not both Delivery, both are read as JSONObject and
                // compared on their "Drop" values with the same rules.
                JSONObject delivery1= (JSONObject)data1;
                JSONObject delivery2= (JSONObject)data2;
                if(!delivery1.optString("Drop").equals("null") && !delivery2.optString("Drop").equals("null")){
                    int dropNo1 = Integer.valueOf(delivery1.optString("Drop"));
                    int dropNo2 = Integer.valueOf(delivery2.optString("Drop"));
                    return Integer.valueOf(dropNo1).compareTo(dropNo2);
                }
            }
            return 0;
        }

    }

}
