/*
 * Shows the start-of-day checklist and submits it. initData takes the "sod" section's
 * "QuestionsList" from the shared Util.tempQuestList and hands the array to QuestionListAdapter.
 * When that shared object is still null, it is first loaded from the "tempQuestList" config entry.
 * On submit, once checkQuestionStatus accepts the adapter, every question is sent with its ID and
 * a true answer, together with the token and Util.sodID. A 200 reply clears stored break times and
 * moves to the Load screen.
 */
package com.velvonix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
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

public class StartOfDayFragment extends BaseFragment implements
        FragmentInterFace, View.OnClickListener {

    private ListView lvQuestionList;
    private Button btnSubmit;
    private QuestionListAdapter questionListAdapter;

    /**
     * Stays null when the question data is missing or malformed; initData then sets no adapter,
     * and btnSubmit stops with a toast.
     */
    private JSONArray questionList = null;

    public static StartOfDayFragment newInstance() {
        StartOfDayFragment fragment = new StartOfDayFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_start_of_day, container,
                false);
        initView(view);
        initData();
        return view;
    }

    @Override
    public void initView(View view) {
        view.setOnClickListener(this);
        lvQuestionList = (ListView) view.findViewById(R.id.lv_question_list);
        btnSubmit = (Button) view.findViewById(R.id.btn_submit);
        lvQuestionList = (ListView) view.findViewById(R.id.lv_question_list);
        btnSubmit.setOnClickListener(this);
        layoutTitle = (LinearLayout) view.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);
    }

    @Override
    public void initData() {
        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);
        txtName.setText(Util.getUserName());
        try {
            // Loaded from config only while the shared object is null; later calls reuse it
            // without reading config again.
            if (Util.tempQuestList == null) {
                Util.tempQuestList = new JSONObject(
                        readFromConfig("tempQuestList"));
            }
            // Any JSONException from parsing, or from a missing "sod" or "QuestionsList", is
            // swallowed and leaves questionList null.
            questionList = Util.tempQuestList.getJSONObject("sod")
                    .getJSONArray("QuestionsList");
        } catch (JSONException e) {
        }

        if (questionList != null) {
            questionListAdapter = new QuestionListAdapter(
                    questionList, getActivity(), mFragmentChangeListener, false);

            lvQuestionList.setAdapter(questionListAdapter);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                btnSubmit();
                break;

            default:
                break;
        }

    }

    private void btnSubmit() {
        // A null or empty list is rejected here, before checkQuestionStatus, so that call never
        // receives the adapter left null by initData.
        if (questionList == null || questionList.length() == 0) {
            Toast.makeText(getActivity(), "There are no questions",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (checkQuestionStatus(questionListAdapter)) {
            JSONArray answer = new JSONArray();
            JSONObject question;
            if (questionList != null) {
                for (int i = 0; i < questionList.length(); i++) {
                    question = new JSONObject();
                    try {
                        // A question without an integer "ID" throws before answer.put, so it is
                        // left out of the array and only logged.
                        question.put("id", questionList.getJSONObject(i).getInt("ID"));
                        // Every answer is sent as true; checkQuestionStatus decides only whether
                        // submitting is allowed. For example, questions with IDs 4 and 7 yield
                        // [{"id":4,"an":true},{"id":7,"an":true}].
                        question.put("an", true);

                        answer.put(question);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            RequestParams params = new RequestParams();
            params.put("token", Util.token);
            params.put("answer", answer.toString());
            params.put("sodID", Util.sodID);

            APIManager.answerStartOfDay(params, new ResponseHandler(
                    new ResponseHanlerCallBack() {

                        @Override
                        public void responseCallBack(int statusCode,
                                                     Header[] header, JSONObject response) {
                            // Only a 200 reply advances; any other status leaves the user on this
                            // screen with no message.
                            if (statusCode == 200) {
                                Util.databaseManager.clearBreakTime();
                                mFragmentChangeListener.changeFragment(FragmentType.Load);
                            }

                        }

                    }));
        } else {
            Toast.makeText(getActivity(), R.string.question_not_answer_all,
                    Toast.LENGTH_LONG).show();
        }

    }

}
