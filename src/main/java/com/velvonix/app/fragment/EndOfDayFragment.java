/*
 * Shows the end-of-day screen: two read-only break fields (start and end) and an end-of-day
 * button. onCreateView binds the views and builds the form, then loads the server's break list to
 * fill the fields and set breakId. Tapping a field that still shows the placeholder submits a
 * break with the value 5 and stores the returned ID. The end-of-day button clears local break
 * times and calls the end-of-day endpoint; whatever the reply, it sends a logout request, wipes
 * app data and stored user info, empties the token and closes the activity.
 */
package com.velvonix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonix.app.R;
import com.velvonix.app.listener.FormCreateCallBack;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.Util;
import com.velvonix.app.widget.DataCleanManager;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EndOfDayFragment extends BaseFragment implements FragmentInterFace, View.OnClickListener {

    /**
     * Reference to the fragment for use inside anonymous callbacks, where this would mean the
     * callback; createFromView hands it to each field as its click listener.
     */
    private EndOfDayFragment endOfDayFragment = this;

    private LinearLayout layoutForm;
    private EditText editStartBreak, editEndBreak;
    /**
     * ID of the break last seen from the server or returned by a submit; -1 means none, and
     * editValueClick passes whether it is -1 to submitBreaks.
     */
    private int breakId = -1;
    public static EndOfDayFragment newInstance() {
        return new EndOfDayFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_end_of_day, container, false);
        // initView must run first, because initData writes into the title views that initView
        // looks up.
        initView(rootView);
        initData();
        return rootView;
    }

    @Override
    public void initView(View rootView) {
        // A click listener makes the root clickable, so taps on the background land in onClick,
        // whose default branch ignores them.
        rootView.setOnClickListener(this);

        layoutTitle = (LinearLayout) rootView.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

        layoutForm = (LinearLayout) rootView.findViewById(R.id.layout_form);

        rootView.findViewById(R.id.btn_end_of_day).setOnClickListener(this);

        // Builds the fields before the break request is sent, so editStartBreak and editEndBreak
        // are set when its callback fills them.
        createFromView();

        initBrakTime();
    }

    public void initBrakTime() {

        APIManager.getBreaks(new ResponseHandler(new ResponseHanlerCallBack() {
            @Override
            public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {
                // A reply without status 200 or without a "b" key leaves the fields and breakId
                // untouched.
                if (statusCode == 200 && response.has("b")) {
                    JSONArray array = response.optJSONArray("b");
                    if (array != null && array.length() > 0) {
                        // Entries are scanned in order. An entry with Index 5 fills both fields
                        // and ends the callback. Each other entry resets both fields to the
                        // placeholder and sets breakId to its own ID, so with no Index 5 entry
                        // breakId ends as the last entry's ID, or -1 if that entry has none.
                        for (int i = 0; i < array.length(); i ++) {
                            try {
                                JSONObject jsonObject = array.getJSONObject(i);
                                if (jsonObject.optInt("Index", 0) == 5) {
                                    //if type == 5 : end of day
                                    String startString = jsonObject.optString("StartString", "");
                                    String endString = jsonObject.optString("EndString", "");
                                    // An empty time shows the enable_to_record placeholder, which
                                    // is the text editValueClick checks for before submitting.
                                    if (startString.isEmpty()) {
                                        editStartBreak.setText(getActivity().getResources().getString(R.string.enable_to_record));
                                    } else {
                                        editStartBreak.setText(startString);
                                    }

                                    if (endString.isEmpty()) {
                                        editEndBreak.setText(getActivity().getResources().getString(R.string.enable_to_record));
                                    } else {
                                        editEndBreak.setText(endString);
                                    }

                                    breakId = jsonObject.optInt("ID", -1);
                                    return;

                                } else {
                                    editStartBreak.setText(getActivity().getResources().getString(R.string.enable_to_record));
                                    editEndBreak.setText(getActivity().getResources().getString(R.string.enable_to_record));
                                    breakId = jsonObject.optInt("ID", -1);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        // An empty or missing array puts the placeholder in both fields and resets
                        // breakId to -1.
                        editStartBreak.setText(getActivity().getResources().getString(R.string.enable_to_record));
                        editEndBreak.setText(getActivity().getResources().getString(R.string.enable_to_record));
                        breakId = -1;
                    }
                }
            }
        }));
    }

    private void createFromView() {

        // Two passes: i = 0 gives the start_break label and i = 1 gives the end_break label.
        for (int i = 0; i < 2; i ++) {
            layoutForm.addView(createSingleFormView(layoutForm, i % 2 == 0 ? getActivity().getResources().getString(R.string.start_break) : getActivity().getResources().getString(R.string.end_break), new FormCreateCallBack() {
                @Override
                public void formCreated(TextView fieldTextView, EditText editText) {

                    // Not focusable, so a tap raises a click instead of starting text entry.
                    editText.setFocusable(false);
                    editText.setOnClickListener(endOfDayFragment);
                    // Both fields are built through the same callback, so the label text decides
                    // which field this one is.
                    if (fieldTextView.getText().toString().equals(getActivity().getResources().getString(R.string.start_break))) {
                        editStartBreak = editText;
                    } else {
                        editEndBreak = editText;
                    }
                }
            }));
        }


    }

    @Override
    public void initData() {

        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);
        txtName.setText(Util.getUserName());

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_end_of_day: //btn_end_of_day
                btnEndOfDay();
                break;
            case R.id.edit_value :
                editValueClick(v);
                break;
            default:
                break;
        }
    }

    private void editValueClick(final View view) {

        // Only a field still showing the placeholder submits; a field holding a time or the
        // recorded text does nothing. The second argument is true only while breakId is -1, and 5
        // is the same value initBrakTime matches in Index.
        if (((EditText) view).getText().toString().equals(getActivity().getResources().getString(R.string.enable_to_record))) {
            //submit break time
            APIManager.submitBreaks(true, breakId != -1 ? false : true, 5, new ResponseHandler(new ResponseHanlerCallBack() {
                @Override
                public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {
                    if (statusCode == 200) {
                        ((EditText)view).setText(getActivity().getResources().getString(R.string.recorded));
                        try {
                            // optInt without a fallback gives 0 if the returned object has no ID;
                            // a missing "b" object throws, and breakId keeps its old value.
                            breakId = response.getJSONObject("b").optInt("ID");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }));
        }
    }

    private void btnEndOfDay() {

        //logout
        Util.databaseManager.clearBreakTime();
        // The status code is not checked, so every reply, success or not, runs the logout and
        // cleanup below.
        APIManager.answerEndOfDay(new ResponseHandler(new ResponseHanlerCallBack() {
            @Override
            public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {
                // The logout reply is ignored, and the cleanup that follows does not wait for it.
                APIManager.logout(new ResponseHandler(false, new ResponseHanlerCallBack() {
                    @Override
                    public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {

                    }
                }));
                // Wipes application data, then blanks user_info in the config and the in-memory
                // token before the activity is finished.
                DataCleanManager.cleanApplicationData(getActivity());
                Map<String, String> dataMap = new HashMap<>();
                dataMap.put("user_info", "");
                writeToConfig(dataMap);

                Util.token = "";
                getActivity().finish();
            }
        }));
    }

}
