/*
 * Shows the home screen with a start-of-day button and a checklist button, plus date, time and
 * user name. Start of day fetches the day's questions and stores the whole response in
 * Util.tempQuestList and in the config. It records the sod ID, then uses checkQuestion to choose
 * between opening StartOfDay, showing an issue toast, or moving on to Load. The checklist button
 * reads the load number saved under "tempLoad" and fetches that checklist. If checkChecklist
 * accepts it, the "cl" and "load" objects are stored in Util and the config, and the Checklist
 * screen opens.
 */
package com.velvonix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonix.app.R;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends BaseFragment implements FragmentInterFace ,View.OnClickListener{

    private Button btnStartOfDay;
    private Button btnCheckList;

    public static HomeFragment newInstance(){

        return new HomeFragment();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_home ,container ,false);

        initView(view);
        initData();

        return view;
    }

    @Override
    public void initView(View view) {

        // Makes the root clickable so taps on blank space are not passed to views underneath;
        // onClick ignores its id.
        view.setOnClickListener(this);
        btnStartOfDay = (Button) view.findViewById(R.id.btn_start_of_day);
        btnCheckList = (Button) view.findViewById(R.id.btn_checklist);
        layoutTitle = (LinearLayout) view.findViewById(R.id.layout_title);
        btnStartOfDay.setOnClickListener(this);
        btnCheckList.setOnClickListener(this);

        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);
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

            case R.id.btn_start_of_day:
                btnStartOfDayFragment();
                break;
            case R.id.btn_checklist:
                btnChecklistFragment();
                break;
        }
    }

    private void btnStartOfDayFragment() {

        APIManager.startOfDay(new ResponseHandler(new ResponseHanlerCallBack() {
            @Override
            public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {

                // Any other status is ignored with no message.
                if (statusCode == 200){

                    // The full response is kept, not just its "sod" object, and it is written to
                    // config so it can be read back later.
                    Util.tempQuestList = response;
                    Map<String ,String> keyVal = new HashMap<String, String>();
                    keyVal.put("tempQuestList",Util.tempQuestList.toString());
                    writeToConfig(keyVal);

                    try {

                        // optInt falls back to 0 when "ID" is absent. A missing "sod" throws
                        // instead, which leaves sodID unchanged, and checkQuestion then returns 0.
                        Util.sodID = response.getJSONObject("sod").optInt("ID",0);

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The answer picks the next step as the comment above checkQuestion describes.
                    int questionType = checkQuestion(response);

                    switch (questionType){

                        case 0:

                            mFragmentChangeListener.changeFragment(FragmentType.StartOfDay);
                            break;
                        case 1:

                            Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.you_have_issue_about_start_of_day),Toast.LENGTH_LONG).show();
                            break;
                        case 2:

                            mFragmentChangeListener.changeFragment(FragmentType.Load);
                            break;

                    }

                }

            }
        }));
    }

    // 0: start of day still to be done, 1: a start of day answer failed, 2: start of day done
    private int checkQuestion(JSONObject response) {

        try {

            // getString returns the text "null" for a JSON null, which means no answers are stored
            // yet, and the method falls through to return 0.
            if (!response.getJSONObject("sod").getString("Answers").equals("null")) {

                // Answers holds an array encoded as a string. Backslashes are removed before
                // parsing, so [{\"an\":true}] becomes [{"an":true}].
                JSONArray answersJSONArray = new JSONArray(response.getJSONObject("sod").getString("Answers").replace("\\", ""));
                JSONArray questionsListJSONArray = response.getJSONObject("sod").getJSONArray("QuestionsList");

                for (int i = 0; i < answersJSONArray.length(); i++) {

                    // A single false answer returns 1 before the answer and question counts are
                    // compared.
                    if (!answersJSONArray.getJSONObject(i).getBoolean("an")) {

                        return 1;
                    }
                }
                // If there are fewer answers than questions, the start of day is unfinished and
                // the method falls to return 0.
                if (questionsListJSONArray.length() == answersJSONArray.length()) {

                    // A complete set from an earlier day whose load has finished needs a new start
                    // of day, so 0. Any other complete set gives 2.
                    if (!response.getJSONObject("sod").getBoolean("IsToday") && response.getJSONObject("sod").getBoolean("IsLoadFinish")) {

                        return 0;
                    }

                    return 2;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Reached when Answers is null, when the counts differ, or after any JSON error.
        return 0;

    }

    private void btnChecklistFragment() {

        String loadNum = null;
        try {
            // If the saved text cannot be parsed, the exception is swallowed and loadNum stays
            // null, which leads to the toast below.
            JSONObject receiveJsonObjcet = new JSONObject(readFromConfig("tempLoad"));
            // optString returns "" when LoadNo is missing, and the empty check below catches that
            // too.
            loadNum = receiveJsonObjcet.optString("LoadNo","");
        } catch (JSONException e) {
        }

         if(loadNum == null || loadNum.isEmpty()){

             Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.load_number_is_null),Toast.LENGTH_LONG).show();
             return;
         }

        APIManager.getQuestionsByCheckListID(loadNum, new ResponseHandler(new ResponseHanlerCallBack() {
            @Override
            public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {

                if (statusCode == 200){

                    boolean checklistIssue = checkChecklist(response);

                    // Only a true result from checkChecklist lets the user into the checklist
                    // screen; false shows the issues toast.
                    if (checklistIssue){

                        // The checklist and load objects replace the shared copies and are saved
                        // to config before the screen changes.
                        Util.tempQuestList = response.optJSONObject("cl");
                        Util.tempLoad = response.optJSONObject("load");

                        Map<String ,String> keyVal = new HashMap<String, String>();
                        keyVal.put("tempLoad",Util.tempLoad.toString());
                        keyVal.put("tempQuestList",Util.tempQuestList.toString());
                        writeToConfig(keyVal);

                        mFragmentChangeListener.changeFragment(FragmentType.Checklist);
                    }else {
                        Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.your_checklist_have_issues),Toast.LENGTH_LONG).show();
                    }

                }
            }
        }));
    }
}
