/*
 * Lets the driver choose a load, either by typing its number or by picking from the server's load
 * list, and also opens the end-of-day and break screens. Both load paths end in requestData, which
 * fetches that load's checklist. It rejects a missing "cl" or a LoadID of "-1", then asks
 * checkChecklist. On success it stores the checklist and load in Util and config, sets
 * Util.checklistID and opens Checklist. The load list is fetched once and kept in three parallel
 * structures: the labels, the load numbers and the raw JSON array. The choice dialog builder is
 * created once and reused.
 */
package com.velvonix.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonix.app.R;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoadFragment extends BaseFragment implements FragmentInterFace ,View.OnClickListener{


    /**
     * loadsDialog is built on the first successful showing and then kept, so later showings reuse
     * the same items.
     */
    private AlertDialog.Builder loadNumberDialog, loadsDialog;
    /**
     * Display labels, index-aligned with loadNumberStringList and loadsJsonArray. Null means the
     * list has not been fetched yet.
     */
    private List<String> loadStringList = null;
    private List<String> loadNumberStringList = null;
    /**
     * Row chosen in the load dialog, used to index all three parallel structures.
     */
    private Integer loadsIndex = 0;
    /**
     * Raw load objects from the server; the chosen one becomes Util.tempLoad.
     */
    private JSONArray loadsJsonArray = null;

    public static LoadFragment newInstance(){

        return new LoadFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_load ,container ,false);

        initView(view);
        initData();

        return view;
    }

    @Override
    public void initView(View view) {

        layoutTitle = (LinearLayout) view.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

        view.findViewById(R.id.btn_loadno).setOnClickListener(this);
        view.findViewById(R.id.btn_show_loads).setOnClickListener(this);
        view.findViewById(R.id.btn_end_of_day).setOnClickListener(this);
        view.findViewById(R.id.btn_break).setOnClickListener(this);
    }

    @Override
    public void initData() {

        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);
        txtName.setText(Util.getUserName());

    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id){
            case R.id.btn_loadno:
                btnLoadno();
                break;
            case R.id.btn_show_loads:
                btnShowLoads();
                break;
            case R.id.btn_end_of_day:
                btnEndOfDay();
                break;
            case R.id.btn_break:
                breakClick();
                break;
        }
    }

    private void breakClick() {

        mFragmentChangeListener.changeFragment(FragmentType.Break);
    }

    private void btnLoadno() {

        final EditText editLoadNumber = new EditText(getActivity());

        // The typed text goes to requestData unchecked, so an empty entry is still sent.
        loadNumberDialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.loadnumber_title)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setView(editLoadNumber)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        requestData(editLoadNumber.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        loadNumberDialog.show();
    }

    private void btnShowLoads() {

        // A fetch happens only while either list is null; afterwards clicks go straight to the
        // dialog.
        if (loadStringList == null || loadNumberStringList == null) {

            mProgressDialog.show();

            APIManager.getAllLoads(new ResponseHandler(new ResponseHanlerCallBack() {
                @Override
                public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {

                    // On a non-200 answer the lists stay null, so the next click fetches again;
                    // showLoadsDialog then finds no array and shows the no-load toast.
                    if (statusCode == 200) {

                        // The lists are created before parsing, so a 200 answer without "loads"
                        // leaves them empty rather than null, and later clicks skip the fetch.
                        loadStringList = new ArrayList<>();
                        loadNumberStringList = new ArrayList<>();

                        if (response.has("loads")) {

                            try {

                                loadsJsonArray = response.getJSONArray("loads");

                                // An empty array returns before showLoadsDialog; the empty array
                                // stays cached, so later clicks show the no-load toast from
                                // showLoadsDialog.
                                if (loadsJsonArray.length() <= 0) {

                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.there_is_no_load), Toast.LENGTH_LONG).show();
                                    return;
                                }

                                new SimpleDateFormat("yyyy-MM-dd");

                                for (int i = 0; i < loadsJsonArray.length(); i++) {

                                    // Each label is "Load No.: " plus LoadNo, a line break,
                                    // "Driver:" and the Driver value, built from the same row as
                                    // the number stored next.
                                    loadStringList.add("Load No.: " + loadsJsonArray.getJSONObject(i).getString("LoadNo") + "\nDriver:" + loadsJsonArray.getJSONObject(i).getString("Driver"));
                                    loadNumberStringList.add(loadsJsonArray.getJSONObject(i).getString("LoadNo"));
                                }

                                if (loadStringList.isEmpty() || loadNumberStringList.isEmpty()) {

                                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.there_is_no_load_today), Toast.LENGTH_LONG).show();
                                    loadStringList = null;
                                    loadNumberStringList = null;
                                    return;
                                }
                            } catch (JSONException e) {
                            }
                        }
                    }

                    // Reached after a successful parse, after a non-200 answer, or when "loads" is
                    // absent; the early returns above skip it.
                    showLoadsDialog();
                }
            }));

        } else {

            showLoadsDialog();
        }
    }

    private void showLoadsDialog() {


        // Guards the dialog, which needs rows from a fetched, non-empty array.
        if (loadsJsonArray != null && loadsJsonArray.length() != 0) {

            // The item labels are copied from loadStringList when the builder is first made, and
            // every later show uses them.
            if (loadsDialog == null) {

                loadsDialog = new AlertDialog.Builder(getActivity())
                        .setTitle(R.string.loadchoose_title)
                        .setSingleChoiceItems(loadStringList.toArray(new String[loadStringList.size()]), 0, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // Records a tapped row; the OK handler reads the checked row
                                // again, so this value is replaced there.
                                loadsIndex = which;
                            }
                        }).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                try {

                                    // The load is the row checked as OK is pressed, also when the
                                    // reused dialog opened with the first row checked.
                                    loadsIndex = ((AlertDialog) dialog).getListView().getCheckedItemPosition();
                                    // Set before the request; a successful requestData replaces it
                                    // with the "load" object from the response.
                                    Util.tempLoad = loadsJsonArray.getJSONObject(loadsIndex);
                                    requestData(loadNumberStringList.get(loadsIndex));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null);
            }

            loadsDialog.show();
        } else {

            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.there_is_no_load), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shared by both selection paths. Every outcome ends in a toast or in a move to the Checklist
     * screen.
     */
    private void requestData(String loadNumber) {

        APIManager.getQuestionsByCheckListID(loadNumber, new ResponseHandler(new ResponseHanlerCallBack() {
            @Override
            public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {

                if (statusCode == 200) {


                    // optJSONObject returns null when "cl" is missing or is not an object.
                    if (response.optJSONObject("cl") == null || response.optJSONObject("cl").toString().equals("null")) {

                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.there_is_no_load_by_your_load_number), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // optString turns a numeric -1 into "-1" as well, so both forms are caught.
                    if ("-1".equals(response.optJSONObject("cl").optString("LoadID"))) {
                        Toast.makeText(getActivity(), R.string.no_loadNO, Toast.LENGTH_LONG).show();
                        return;
                    }

                    boolean checklistIssue = checkChecklist(response);

                    if (checklistIssue) {

                        Util.tempQuestList = response.optJSONObject("cl");
                        Util.tempLoad = response.optJSONObject("load");

                        // optInt falls back to 0 when the checklist has no ID.
                        Util.checklistID = Util.tempQuestList.optInt("ID", 0);

                        Map<String, String> keyVal = new HashMap<String, String>();
                        keyVal.put("tempLoad", Util.tempLoad.toString());
                        keyVal.put("tempQuestionlist", Util.tempQuestList.toString());
                        // The load and checklist are persisted together before the screen changes.
                        writeToConfig(keyVal);

                        mFragmentChangeListener.changeFragment(FragmentType.Checklist);

                    } else {

                        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.your_checklist_have_issues), Toast.LENGTH_LONG).show();
                    }
                } else {

                    // Any status other than 200 is reported as a network error.
                    Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                }

            }
        }));
    }

    private void btnEndOfDay(){

        mFragmentChangeListener.changeFragment(FragmentType.EndOfDay);
    }

}
