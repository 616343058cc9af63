/*
 * Drives sign-in. When the view is created, it restores a user saved in the "user_info" config
 * entry. If that yields a token, it skips straight to the last saved screen or to Home; otherwise
 * it wipes application data and waits for the login button. A successful login puts the user into
 * the shared Util.user and Util.token and saves it to config. It then requests the initial data
 * set and the late-reason list back to back, without waiting between them. The initial data is
 * written to the database on a background task, and only then does the progress dialog close and
 * Home appear.
 */
package com.velvonix.app.fragment;

import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonix.app.R;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.listener.ProgressListener;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;
import com.velvonix.app.widget.DataCleanManager;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginFragment extends BaseFragment implements View.OnClickListener,
        FragmentInterFace {
    private EditText editUsername;
    private EditText editPassword;
    private LinearLayout layoutTitle;
    private TextView txtDate;
    private TextView txtTime;
    private Button btnLogin;
    /**
     * Tracks which orientation was last requested; it starts true, so the first tap on the reverse
     * button asks for reverse portrait.
     */
    private boolean isPortrait = true;

    public static LoginFragment newInstance() {
        LoginFragment fragment = new LoginFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_login, container, false);
        initView(view);
        initData();
        return view;
    }

    @Override
    public void initView(View view) {
        view.setOnClickListener(this);
        editUsername = (EditText) view.findViewById(R.id.edit_username);
        editPassword = (EditText) view.findViewById(R.id.edit_password);
        layoutTitle = (LinearLayout) view.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        btnLogin = (Button) view.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        view.findViewById(R.id.btn_reverse).setOnClickListener(this);
    }

    @Override
    public void initData() {
        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);

        try {
            // The config entry is read twice, once to test and once to parse. An unparsable entry,
            // or one without "Token", is swallowed by the empty catch, and Util.token keeps
            // whatever value it already held.
            if (!readFromConfig("user_info").isEmpty()) {
                Util.user = new JSONObject(
                        readFromConfig("user_info"));
                Util.token = Util.user.getString("Token");
            }


        } catch (JSONException e) {
        }

        // A null or empty token means there is no usable session, so application data is cleared
        // and the login form stays. Otherwise the login screen is skipped.
        if (Util.token == null || Util.token.isEmpty()) {
            DataCleanManager.cleanApplicationData2(getActivity());

        } else {
            // A non-empty "Fragment" entry must be the exact name of a FragmentType constant,
            // since valueOf throws IllegalArgumentException for any other text. An empty entry
            // falls back to Home.
            String fragmentStr = readFromConfig("Fragment");
            if (!fragmentStr.isEmpty()) {
                mFragmentChangeListener.changeFragment(FragmentType.valueOf(fragmentStr));
            } else {
                mFragmentChangeListener.changeFragment(FragmentType.Home);
            }
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_login:
                btnLogin();
                break;
            case R.id.btn_reverse:
                // Requests the opposite of the current state and then flips the flag, so taps
                // alternate reverse portrait, portrait, reverse portrait.
                if (isPortrait) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                isPortrait = !isPortrait;
                break;
        }
    }

    private void btnLogin() {
        List<EditText> notNullList = new ArrayList<>();
        notNullList.add(editUsername);
        notNullList.add(editPassword);

        // checkEditTextIsEmpty from BaseFragment gates the request; login runs only when it
        // returns true for the username and password fields.
        if (checkEditTextIsEmpty(notNullList)) {
            login(editUsername.getText().toString(), editPassword.getText().toString());
        }

    }

    private void login(String username, String password) {
        // The same dialog stays up through the login request and then the data load; the branches
        // below dismiss it, each checking first that it is showing.
        mProgressDialog.setMessage(getActivity().getString(
                R.string.login_message));
        mProgressDialog.show();

        APIManager.longin(username, password,
                new ResponseHandler(false, new ResponseHanlerCallBack() {

                    @Override
                    public void responseCallBack(int statusCode, Header[] header,
                                                 JSONObject response) {
                        // Only a 200 counts as success. The "u" object becomes the shared session
                        // user and its "Token" the session token, and both are saved to config
                        // before the follow-up requests, which is what initData later restores.
                        if (statusCode == 200) {
                            Util.user = response.optJSONObject("u");
                            Util.token = Util.user.optString("Token");
                            saveUserToConfig(Util.user);
                            mProgressDialog.setMessage(getActivity().getString(
                                    R.string.load_data));
                            mProgressDialog.show();

                            // Formats the download percentage to two decimals. For example, value
                            // 30 of max 120 gives 30*100/120 = 25.0, shown as "25.00%". A value of
                            // 0 prints ".00%" because "#" drops a zero integer digit.
                            final DecimalFormat decimalFormat = new DecimalFormat("#.00");
                            APIManager.getInitData(new ResponseHandler(false, new ResponseHanlerCallBack() {

                                        @Override
                                        public void responseCallBack(int statusCode, Header[] header,
                                                                     final JSONObject response) {
                                            if (statusCode == 200) {
                                                // createDatabase runs off the UI thread, and the
                                                // dialog is dismissed and Home shown only from
                                                // onPostExecute, after the database has been built.
                                                new AsyncTask<Void, Void, Boolean>() {
                                                    @Override
                                                    protected Boolean doInBackground(Void... params) {
                                                        createDatabase(response);
                                                        return true;
                                                    }

                                                    @Override
                                                    protected void onPostExecute(Boolean result) {
                                                        if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                            mProgressDialog.dismiss();
                                                        }
                                                        mFragmentChangeListener.changeFragment(FragmentType.Home);
                                                    }
                                                }.execute();


                                            } else {
                                                // A failed data load still moves on to Home, just
                                                // without building the database.
                                                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                                    mProgressDialog.dismiss();
                                                }
                                                mFragmentChangeListener.changeFragment(FragmentType.Home);
                                            }
                                        }

                                    },
                                    new ProgressListener() {
                                        @Override
                                        public void progress(int value, int max) {
                                            mProgressDialog.setMessage(getActivity().getString(
                                                    R.string.load_data) + decimalFormat.format(((double) value * 100 / (double) max)) + "%");
                                        }
                                    }
                            ));
                            // Sent right after getInitData without waiting for it; its result is
                            // stored independently and has no effect on navigation.
                            APIManager.getLateReason(new ResponseHandler(false, new ResponseHanlerCallBack() {

                                @Override
                                public void responseCallBack(int statusCode, Header[] header,
                                                             final JSONObject response) {
                                    Map<String, String> map = new HashMap<String, String>();
                                    // Only a response carrying "data" is saved, as the array's
                                    // JSON text under the "lateReason" config key; any other
                                    // outcome leaves the stored value as it was.
                                    if (response != null && response.has("data")) {
                                        map.put("lateReason", response.optJSONArray("data").toString());
                                        writeToConfig(map);
                                    }
                                }

                            }));
                        } else {
                            // A failed login leaves the user on this screen with a network error
                            // toast.
                            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                                mProgressDialog.dismiss();
                            }
                            Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
                        }

                    }

                }));

    }

}
