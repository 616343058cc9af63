/*
 * Shows a checklist of questions for the current load, along with its dock, truck and trailer, and
 * sends answers before moving on to the weighbridge screen. Questions come from
 * Util.tempQuestList, which is read from the stored config on first use and then kept in Util. Its
 * ID becomes Util.checklistID, which the submit sends back. Load values come from Util.tempLoad,
 * which this class only reads. Submission is gated by checkQuestionStatus on the adapter, and only
 * a 200 reply advances the screen.
 */
package com.velvonix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velvonix.app.R;
import com.velvonix.app.adapter.QuestionListAdapter;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckListFragment extends BaseFragment implements FragmentInterFace, View.OnClickListener {

    private ListView lvCheckList;
    private TextView txtDock;
    private TextView txtTruck;
    private TextView txtTlr;

    /**
     * Stays null when no question list could be read, and the list view then gets no adapter.
     */
    private QuestionListAdapter questionListAdapter;

    public static CheckListFragment newInstance() {
        return new CheckListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_checklist, container, false);
        initView(mView);
        initData();
        return mView;
    }

    @Override
    public void initView(View v) {
        // Registering a listener makes the root clickable, so taps on empty areas land in
        // onClick's default case.
        v.setOnClickListener(this);

        layoutTitle = (LinearLayout) v.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

        lvCheckList = (ListView) v.findViewById(R.id.lv_question_list);
        txtDock = (TextView) v.findViewById(R.id.txt_dock);
        txtTruck = (TextView) v.findViewById(R.id.txt_truck);
        txtTlr = (TextView) v.findViewById(R.id.txt_tlr);

        v.findViewById(R.id.btn_weighbridge).setOnClickListener(this);
    }

    @Override
    public void initData() {
        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);
        txtName.setText(Util.getUserName());
        try {
            // Loaded once and cached in Util; later visits reuse the cached object instead of
            // re-reading the config.
            if (Util.tempQuestList == null) {
                // A parse failure lands in the catch below and leaves both the list and the
                // adapter unset.
                Util.tempQuestList = new JSONObject(readFromConfig("tempQuestionlist"));
            }

            if (Util.tempQuestList != null) {
                // A list without an ID gives 0.
                Util.checklistID = Util.tempQuestList.optInt("ID", 0);
                // Without a QuestionList key no adapter is built.
                if (Util.tempQuestList.has("QuestionList"))
                    questionListAdapter = new QuestionListAdapter(
                            Util.tempQuestList.getJSONArray("QuestionList"), getActivity(),
                            mFragmentChangeListener, true);
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        lvCheckList.setAdapter(questionListAdapter);

        if(Util.tempLoad != null){
            // Each label is the resource prefix followed by the load value, or just the prefix
            // when the key is missing.
            txtDock.setText(getActivity().getResources().getString(R.string.dock) + Util.tempLoad.optString("Dock", ""));
            txtTruck.setText(getActivity().getResources().getString(R.string.truck) + Util.tempLoad.optString("Truck", ""));
            txtTlr.setText(getActivity().getResources().getString(R.string.tlr) + Util.tempLoad.optString("Trailer", ""));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_weighbridge:
                btnWeighbridge();
                break;
            default:
                break;
        }
    }

    private void btnWeighbridge() {
        // checkQuestionStatus receives the adapter; when it returns false, only the toast below is
        // shown.
        if (checkQuestionStatus(questionListAdapter)) {
            mProgressDialog.show();
            // Each question is sent with its ID and an = true, so two questions with IDs 5 and 9
            // give [{"id":5,"an":true},{"id":9,"an":true}].
            JSONArray answers = new JSONArray();
            if (Util.tempQuestList.optJSONArray("QuestionList") != null) {
                for (int i = 0; i < Util.tempQuestList.optJSONArray("QuestionList").length(); i++) {
                    JSONObject object = new JSONObject();
                    try {
                        // A question without a numeric ID throws here and is left out of the
                        // answers, and the loop continues.
                        object.put("id", Util.tempQuestList.getJSONArray("QuestionList")
                                .getJSONObject(i).getInt("ID"));
                        object.put("an", true);
                        answers.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                RequestParams params = new RequestParams();
                params.put("checkListID", Util.checklistID);
                // Answers are sent as one JSON string, not as nested parameters.
                params.put("answers", answers.toString());
                // -1 when the load has no ID.
                params.put("loadID", Util.tempLoad.optInt("ID", -1));
                params.put("token", Util.token);

                APIManager.answerCheckList(params, new ResponseHandler(new ResponseHanlerCallBack() {

                    @Override
                    public void responseCallBack(int statusCode, Header[] headers,
                                                 JSONObject response) {
                        // Any other status leaves the user on this screen.
                        if (statusCode == 200) {
                            mFragmentChangeListener.changeFragment(FragmentType.Weighbridge);
                        }
                    }
                }));
            }
        } else {
            Toast.makeText(getActivity(), R.string.question_not_answer_all, Toast.LENGTH_LONG)
                    .show();
        }
    }

}
