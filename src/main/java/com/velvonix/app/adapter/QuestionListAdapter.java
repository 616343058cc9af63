/*
 * Shows a checklist or start-of-day question list where each question can be marked passed or
 * reported as an issue. Pass marks live in statusMap, keyed by question ID, and a question can
 * only be marked once the question above it is marked. Reporting an issue records the tapped row
 * in the position field. createRequestParams then sends every question up to that row, with the
 * tapped one flagged differently from those before it. After a successful send, checklist mode
 * opens the camera and start-of-day mode opens an email.
 */
package com.velvonix.app.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvonix.app.R;
import com.velvonix.app.fragment.BaseFragment;
import com.velvonix.app.listener.FragmentChangeListener;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.Util;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuestionListAdapter extends BaseAdapter implements View.OnClickListener {

    /**
     * Each element is a JSON object read for its "ID" and "Content"; array order is the order in
     * which questions must be passed.
     */
    private JSONArray questionList;
    /**
     * Maps question ID to pass mark. It is filled with false for every readable question at
     * construction and handed out live by getStatusMap.
     */
    private Map<String, Boolean> statusMap;
    private Context mContext;
    private FragmentChangeListener mFragmentChangeListener;
    /**
     * Row of the last confirmed issue report, read by createRequestParams as the last question to
     * include; it starts at 0.
     */
    private int position = 0;
    /**
     * Chooses the issue path: true sends a checklist answer and takes a photo, false sends a
     * start-of-day answer and opens email.
     */
    private boolean isCheckList;

    public QuestionListAdapter(JSONArray questionList, Context mContext, FragmentChangeListener changeFragmentListener, boolean isCheckList) {
        statusMap = new HashMap<>();
        this.questionList = questionList;
        this.mContext = mContext;
        this.mFragmentChangeListener = changeFragmentListener;
        this.isCheckList = isCheckList;
        // A question whose ID cannot be read is skipped and left out of statusMap.
        for (int i = 0; i < questionList.length(); i++) {
            try {
                String questionId = questionList.getJSONObject(i).getString("ID");
                statusMap.put(questionId, false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return questionList.length();
    }

    /**
     * Returns null when the position is outside the array.
     */
    @Override
    public Object getItem(int position) {
        try {
            return questionList.get(position);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_question, parent, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.questionText = (TextView) convertView.findViewById(R.id.txt_quesion);
            holder.btnPass = (Button) convertView.findViewById(R.id.btn_pass);
            holder.btnIssues = (Button) convertView.findViewById(R.id.btn_issues);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        try {
            JSONObject question = questionList.getJSONObject(position);
            holder.questionText.setText(question.getString("Content"));
            // A pass mark shows as the OK text and no mark as an empty label; reportPass reads
            // this label to know the current state.
            holder.btnPass.setText(statusMap.get(question.getString("ID")) ? mContext.getResources().getString(R.string.ok) : "");
            // The pass button carries its own ID and the ID of the question above, which
            // reportPass needs to enforce order; the first row gets null, so it can always be
            // marked.
            if (position != 0) {
                String previousQuestionId = questionList.getJSONObject(position - 1).getString("ID");
                holder.btnPass.setTag(new String[]{question.getString("ID"), previousQuestionId});
            } else {
                holder.btnPass.setTag(new String[]{question.getString("ID"), null});
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        holder.btnPass.setOnClickListener(this);
        holder.btnIssues.setOnClickListener(this);
        // The issues button carries the row position, which the confirm dialog reads back.
        holder.btnIssues.setTag(position);
        return convertView;
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.btn_pass:
                reportPass(view);
                break;

            case R.id.btn_issues:
                new AlertDialog.Builder(mContext).setTitle(R.string.notice).setMessage(R.string.do_you_want_report)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                JSONObject question = null;
                                try {
                                    // Stored in the field so that createRequestParams, called
                                    // next, knows how far to answer.
                                    position = (int) view.getTag();
                                    question = questionList.getJSONObject(position);
                                } catch (JSONException e) {
                                }
                                if (question != null) {
                                    if (isCheckList) {
                                        takePicture(question);
                                    } else {
                                        reportIssus(question);
                                    }
                                }
                            }
                        }).setNegativeButton(R.string.cancel, null).show();
        }
    }

    public void reportPass(View view) {
        // Marking is refused with a toast when the label is empty and the previous question is
        // unmarked. With questions A, B and C and only A marked, C is refused while B is accepted.
        // Clearing a mark skips this check and leaves any later marks as they are.
        String[] questionIds = (String[]) view.getTag();
        Button button = (Button) view;
        if (button.getText().toString().isEmpty() && questionIds[1] != null && !statusMap.get(questionIds[1])) {
            Toast.makeText(mContext, R.string.question_not_according_to_priority, Toast.LENGTH_LONG).show();
            return;
        }
        if (statusMap.get(questionIds[0])) {
            button.setText("");
            statusMap.put(questionIds[0], false);
        } else {
            button.setText(R.string.ok);
            statusMap.put(questionIds[0], true);
        }
    }

    /**
     * Shows the shared BaseFragment dialog and sends the start-of-day answers; on success it opens
     * an email whose subject comes from the question text. onFinish closes the dialog on success
     * or failure.
     */
    public void reportIssus(final JSONObject questionJSON) {
        BaseFragment.mProgressDialog.show();
        APIManager.answerStartOfDay(createRequestParams(false), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Util.isQuestions = true;
                String subject = Util.getEmailSubject(questionJSON.optString("Content", ""));
                Util.OpenEmailBox(mContext, subject, false, BaseFragment.mProgressDialog, false, mFragmentChangeListener);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (BaseFragment.mProgressDialog != null && BaseFragment.mProgressDialog.isShowing())
                    BaseFragment.mProgressDialog.dismiss();
            }
        });

    }

    /**
     * Builds the answer list from row 0 up to position. Each entry gives the question ID and an
     * "an" flag that is true for earlier rows and false for the position row itself; with position
     * 2 the entries are rows 0, 1 and 2, flagged true, true, false. The argument, not the field of
     * the same name, chooses checklist IDs (loadID is -1 when the load has no ID) or the
     * start-of-day ID.
     */
    public RequestParams createRequestParams(boolean isCheckList) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i <= position; i++) {
            JSONObject object = new JSONObject();
            try {
                JSONObject question = questionList.getJSONObject(i);
                object.put("id", question.getInt("ID"));
                object.put("an", i != position);
                jsonArray.put(object);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        RequestParams params = new RequestParams();
        params.put("token", Util.token);
        params.put("answer", jsonArray.toString());
        if (isCheckList) {
            params.put("checkListID", Util.checklistID);
            params.put("loadID", Util.tempLoad.optInt("ID", -1));
        } else
            params.put("sodID", Util.sodID);
        return params;
    }

    /**
     * On success, stores the email subject in Util, makes sure Util.BasePath exists and starts the
     * camera with request code 100, writing the photo to tempIssuesImage.jpg there; mContext has
     * to be an Activity for the cast to work.
     */
    public void takePicture(final JSONObject questionJSON) {
        BaseFragment.mProgressDialog.show();
        APIManager.answerCheckList(createRequestParams(true), new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                Util.checklistIssuesQuestion = Util.getEmailSubject(questionJSON.optString("Content", ""));
                File file = new File(Util.BasePath);
                if (!file.exists())
                    file.mkdir();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Util.BasePath + "tempIssuesImage.jpg")));
                ((Activity) mContext).startActivityForResult(intent, 100);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, e, errorResponse);
                Toast.makeText(mContext, R.string.network_error, Toast.LENGTH_LONG).show();
            }

            // A failure with a plain-text body shows no toast, unlike the JSON one.
            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                super.onFailure(statusCode, headers, responseString, throwable);
            }

            @Override
            public void onFinish() {
                super.onFinish();
                if (BaseFragment.mProgressDialog != null && BaseFragment.mProgressDialog.isShowing())
                    BaseFragment.mProgressDialog.dismiss();
            }
        });
    }

    static class ViewHolder {
        TextView questionText;
        Button btnPass;
        Button btnIssues;
    }

    /**
     * Returns the map itself, so callers see later pass marks, and any change they make affects
     * the rows.
     */
    public Map<String, Boolean> getStatusMap() {
        return statusMap;
    }
}
