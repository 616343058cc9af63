/*
 * Hosts every screen of the app in a single container, and also owns the local request database,
 * the background location alarm and the connectivity watcher. Screens switch through
 * changeFragment, which either replaces the current fragment with no back entry or adds one on top
 * with a back-stack entry, and records the last main screen in the "CONFIG" preferences. When
 * connectivity returns, saved offline requests are uploaded, with Util.enableWrite acting as a
 * gate so only one upload runs at a time. While logged out it checks the server version and, if
 * newer, downloads and installs an APK, reporting progress to the main thread through handler.
 */
package com.velvonix.app.activity;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.velvonix.app.R;
import com.velvonix.app.fragment.AddWorkFragment;
import com.velvonix.app.fragment.BaseFragment;
import com.velvonix.app.fragment.BreakFragment;
import com.velvonix.app.fragment.CheckListFragment;
import com.velvonix.app.fragment.DeliveriesFragment;
import com.velvonix.app.fragment.EmailsFragment;
import com.velvonix.app.fragment.EndOfDayFragment;
import com.velvonix.app.fragment.EndOfLoadKilometreReadingFragment;
import com.velvonix.app.fragment.EquipmentReturnsFragment;
import com.velvonix.app.fragment.FuelFragment;
import com.velvonix.app.fragment.HomeFragment;
import com.velvonix.app.fragment.LoadFragment;
import com.velvonix.app.fragment.LoginFragment;
import com.velvonix.app.fragment.PODSignFragment;
import com.velvonix.app.fragment.PalletsReturnSummaryFragment;
import com.velvonix.app.fragment.StartOfDayFragment;
import com.velvonix.app.fragment.WeighbridgeFragment;
import com.velvonix.app.listener.FragmentChangeListener;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.DatabaseManager;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;
import com.velvonix.app.widget.DataCleanManager;
import com.velvonix.app.widget.Download;
import com.velvonix.app.widget.GpsTrackerAlarmReceiver;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements FragmentChangeListener so fragments can ask for screen changes, and OnClickListener
 * for the three header views wired in onCreate.
 */
public class MainActivity extends FragmentActivity implements FragmentChangeListener, View.OnClickListener {

    /**
     * Registered in onCreate and unregistered in onDestroy, so each activity instance keeps one
     * registration.
     */
    private NetworkConnectChangedReceiver connectionReceiver;
    /**
     * Static fields assigned in onCreate, so they point at the views of the latest created
     * activity; changeFragment toggles both on every switch.
     */
    public static RelativeLayout topLayout;
    public static ImageView closeLoad;

    private ImageView logoImage;
    private TextView mIMSTextView;

    /**
     * Progress dialog for the APK download; created in downloadNewVersion and read by handler, so
     * handler must not receive messages before a download starts.
     */
    private ProgressDialog dialog;
    /**
     * Assigned in downloadNewVersion and used by the Cancel button to stop the transfer.
     */
    private Download downloadManager;
    private AlarmManager alarmManager;
    /**
     * Rebuilt on every onResume and cancelled in onDestroy.
     */
    private PendingIntent pendingIntent;
    private Intent gpsTrackerIntent;
    /**
     * Repeat period of the location alarm; 1 minute gives 1 * 60 * 1000 = 60000 ms between
     * broadcasts.
     */
    private int intervalInMinutes = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The database is opened here and closed in onDestroy; the receiver and other classes
        // reach it through the static Util.databaseManager.
        Util.databaseManager = new DatabaseManager();
        Util.databaseManager.open(this);
        // Marks whether offline requests were pending at start-up; the receiver only uploads while
        // this is true, and this file sets it nowhere else.
        Util.hasData = Util.databaseManager.getAllRequestData().optJSONArray("RequestData").length() > 0;
        topLayout = (RelativeLayout) findViewById(R.id.layout_top);

        logoImage = (ImageView) findViewById(R.id.img_logo);
        closeLoad = (ImageView) findViewById(R.id.btn_close_load);
        mIMSTextView = (TextView) findViewById(R.id.txt_ims);

        logoImage.setOnClickListener(this);
        closeLoad.setOnClickListener(this);
        mIMSTextView.setOnClickListener(this);

        // Only a fresh start adds the login screen; after recreation the fragment manager restores
        // the previous fragments itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.layout_main, LoginFragment.newInstance()).commit();
        }

        connectionReceiver = new NetworkConnectChangedReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, intentFilter);

        TextView version = (TextView) findViewById(R.id.version);
        String versionCode = getVersion();
        version.setText("Version:"+versionCode);

        // Runs last in onCreate; checkNewVersion only reaches the server when isLogin finds no
        // stored token.
        checkNewVersion();

    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);       //统计时长
        startAlarmManager();
    }

    /**
     * Arms a repeating wakeup alarm that broadcasts to GpsTrackerAlarmReceiver. The first
     * broadcast is due immediately, because the start time is the current elapsed realtime.
     * Because the PendingIntent uses the same request code and intent on every call, each onResume
     * replaces the earlier alarm instead of adding a second one.
     */
    private void startAlarmManager() {
        Context context = getBaseContext();
        alarmManager = (AlarmManager) context.getSystemService(ALARM_SERVICE);
        gpsTrackerIntent = new Intent(context, GpsTrackerAlarmReceiver.class);
        pendingIntent = PendingIntent.getBroadcast(context, 0, gpsTrackerIntent, 0);
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), intervalInMinutes * 60 * 1000, pendingIntent);
    }

    /**
     * add fragment to same layout
     *
     * @param fragmentTransaction fragmentTransaction
     * @param fragment            fragment
     */
    public void addFragment(FragmentTransaction fragmentTransaction, Fragment fragment) {
        // The four animations cover entering, leaving, and the reverse pair used when the back
        // stack is popped.
        fragmentTransaction.setCustomAnimations(R.animator.con_frag_in, R.animator.list_frag_out, R.animator.list_frag_in, R.animator.con_frag_out);
        fragmentTransaction.add(R.id.layout_main, fragment);
        // The back-stack entry is what lets PopBack or the back key remove this overlay and reveal
        // the screen beneath it.
        fragmentTransaction.addToBackStack(null);
        // Allowing state loss lets the commit go through even after the activity state has been
        // saved, for example from a network callback, at the cost of this change not being
        // restored.
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * replace fragment to same layout
     *
     * @param fragmentTransaction
     * @param fragment
     */
    public void replaceFragment(FragmentTransaction fragmentTransaction, Fragment fragment) {
        fragmentTransaction.setCustomAnimations(R.animator.con_frag_in, R.animator.list_frag_out, R.animator.list_frag_in, R.animator.con_frag_out);
        // No back-stack entry, so a replaced screen cannot be returned to with PopBack.
        fragmentTransaction.replace(R.id.layout_main, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 100 is the camera return and 101 the email return; any other code is
        // ignored.
        switch (requestCode) {
            case 100:
                CameraResult();
                break;
            case 101:
                // The email return only logs the user out when Util.isQuestions is set.
                if (Util.isQuestions) {
                    EmailResult();
                }
                break;
        }
    }

    /**
     * Forces a return to login. The token is cleared before changeFragment so that call hides the
     * IMS text. The stored user_info is then blanked, so isLogin reports false on the next start.
     */
    private void EmailResult() {
        Util.token = "";
        changeFragment(FragmentType.ChangeLogin);
        Map<String, String> config = new HashMap<>();
        config.put("user_info", "");

        SharedPreferences sharedPreferences = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        Set<String> keySet = config.keySet();
        for (String currentKey : keySet) {
            editor.putString(currentKey, config.get(currentKey));
        }
        editor.commit();
        Toast.makeText(this, getResources().getString(R.string.report_to_supervisor), Toast.LENGTH_LONG).show();

    }

    public void CameraResult() {
        // A pending checklist issue, if any, is handed to the email composer together with the
        // shared progress dialog.
        if (Util.checklistIssuesQuestion != null) {
            Util.OpenEmailBox(this, Util.checklistIssuesQuestion, true, BaseFragment.mProgressDialog, false, null);
        }
        // Cleared in every case, so a later camera result cannot send the same issue twice.
        Util.checklistIssuesQuestion = null;
    }

    /**
     * Every switch first resets the header: the top bar is shown, the close-load button hidden,
     * and the IMS text shown only when a token exists. Each case then overrides those views as it
     * needs. Replaced screens are the main flow steps and are saved under "Fragment" in CONFIG,
     * while added screens are overlays and are not saved. Any exception is printed and swallowed,
     * so a failed switch leaves the current screen in place.
     */
    @Override
    public void changeFragment(FragmentType fragmentType) {
        try {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            topLayout.setVisibility(View.VISIBLE);
            closeLoad.setVisibility(View.GONE);
            Map<String, String> config = new HashMap<String, String>();

            if (TextUtils.isEmpty(Util.token)) {
                mIMSTextView.setVisibility(View.GONE);
            } else {
                mIMSTextView.setVisibility(View.VISIBLE);
            }

            switch (fragmentType) {
                // Pops synchronously; the transaction begun above is never committed in this case.
                case PopBack:
                    getSupportFragmentManager().popBackStackImmediate();
                    break;
                // Login is added on top with a back-stack entry, whereas ChangeLogin replaces the
                // current screen.
                case Login:
                    addFragment(fragmentTransaction, LoginFragment.newInstance());
                    break;
                case ChangeLogin:
                    config.put("Fragment", fragmentType.toString());
                    replaceFragment(fragmentTransaction, LoginFragment.newInstance());
                    break;
                case Home:
                    config.put("Fragment", fragmentType.toString());
                    replaceFragment(fragmentTransaction, HomeFragment.newInstance());
                    break;
                case StartOfDay:
                    config.put("Fragment", fragmentType.toString());
                    topLayout.setVisibility(View.GONE);
                    replaceFragment(fragmentTransaction, StartOfDayFragment.newInstance());
                    break;
                case Email:
                    config.put("Fragment", fragmentType.toString());
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    replaceFragment(fragmentTransaction, EmailsFragment.newInstance());
                    break;
                case Load:
                    config.put("Fragment", fragmentType.toString());
                    replaceFragment(fragmentTransaction, LoadFragment.newInstance());
                    break;
                case Checklist:
                    config.put("Fragment", fragmentType.toString());
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    replaceFragment(fragmentTransaction, CheckListFragment.newInstance());
                    break;
                case Weighbridge:
                    config.put("Fragment", fragmentType.toString());
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    replaceFragment(fragmentTransaction, WeighbridgeFragment.newInstance());
                    break;
                case Deliveries:
                    config.put("Fragment", fragmentType.toString());
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    replaceFragment(fragmentTransaction, DeliveriesFragment.newInstance());
                    break;
                // From here on, each overlay hides the top bar, offers the close-load button, and
                // is added on the back stack without being recorded in CONFIG.
                case PODSign:
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    addFragment(fragmentTransaction, PODSignFragment.newInstance());
                    break;
                case Returns:
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    addFragment(fragmentTransaction, EquipmentReturnsFragment.newInstance());
                    break;
                case Break:
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    addFragment(fragmentTransaction, BreakFragment.newInstance());
                    break;
                case Fuel:
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    addFragment(fragmentTransaction, FuelFragment.newInstance());
                    break;
                case AddEmail:
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    addFragment(fragmentTransaction, EmailsFragment.newInstance());
                    break;
                case AddWork:
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    addFragment(fragmentTransaction, AddWorkFragment.newInstance());
                    break;
                case EndOfDay:
                    config.put("Fragment", fragmentType.toString());
                    topLayout.setVisibility(View.GONE);
                    replaceFragment(fragmentTransaction, EndOfDayFragment.newInstance());
                    break;
                case EndLoadKilometres:
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    addFragment(fragmentTransaction, EndOfLoadKilometreReadingFragment.newInstance());
                    break;
                case PalletsReturnSummary:
                    topLayout.setVisibility(View.GONE);
                    closeLoad.setVisibility(View.VISIBLE);
                    addFragment(fragmentTransaction, PalletsReturnSummaryFragment.newInstance());
                    break;
            }
            // Only the replace cases put a value in config, so PopBack and the overlays leave the
            // saved screen unchanged.
            if (!config.isEmpty()) {
                writeToConfig(config);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each entry of config as a string into the private "CONFIG" preferences; commit writes
     * synchronously before returning.
     */
    protected void writeToConfig(Map<String, String> config) {
        SharedPreferences sharedPreferences = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();

        Set<String> keySet = config.keySet();
        for (String currentKey : keySet) {
            editor.putString(currentKey, config.get(currentKey));
        }
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        // Dispatches the three header views registered in onCreate; clicks on other views do
        // nothing.
        switch (v.getId()) {
            case R.id.btn_close_load:
                closeLoadImageClick();
                break;
            case R.id.img_logo:
                logoImageClick();
                break;
            case R.id.txt_ims:
                startActivity(new Intent(this, IMSActivity.class));
                break;
        }
    }

    /**
     * After confirmation, asks the server to close the current load and, when it replies with code
     * 200, clears the session and finishes the activity.
     */
    private void closeLoadImageClick() {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.clear_this_load_and_start_again)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no temporary load, an empty load number is sent.
                        final String loadNo = Util.tempLoad != null ? Util.tempLoad.optString("LoadNo", "") : "";
                        final String username = Util.getUserName();
                        BaseFragment.mProgressDialog.show();
                        APIManager.closeLoad(loadNo, username, new JsonHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                BaseFragment.mProgressDialog.dismiss();
                                // A reply without "code" counts as a network error. A reply whose
                                // code is anything other than 200 only closes the progress dialog.
                                if (response.has("code")) {
                                    int resultCode = response.optInt("code");
                                    // On success the saved user and load are blanked, the
                                    // in-memory token is cleared and the app data is wiped before
                                    // the activity finishes.
                                    if (200 == resultCode) {
                                        Map<String, String> config = new HashMap<String, String>();
                                        config.put("user_info", "");
                                        config.put("tempLoad", "");
                                        writeToConfig(config);
                                        Util.token = "";
                                        DataCleanManager.cleanApplicationData(MainActivity.this);
                                        MainActivity.this.finish();
                                    }
                                } else {
                                    Toast.makeText(MainActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                                // The progress dialog is also dismissed in onFinish; it is
                                // dismissed here too so the error toast never appears behind it.
                                super.onFailure(statusCode, headers, throwable, errorResponse);
                                BaseFragment.mProgressDialog.dismiss();
                                Toast.makeText(MainActivity.this, R.string.network_error, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onFinish() {
                                super.onFinish();
                                BaseFragment.mProgressDialog.dismiss();
                            }

                        });
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    /**
     * Logs out after confirmation: wipes the app data, blanks the saved user_info and token, then
     * finishes. Unlike closeLoadImageClick, this makes no server call.
     */
    private void logoImageClick() {
        new AlertDialog.Builder(this).setTitle(R.string.notice).setMessage(R.string.do_you_want_logout_the_app)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DataCleanManager.cleanApplicationData(MainActivity.this);
                        Map<String, String> config = new HashMap<String, String>();
                        config.put("user_info", "");
                        writeToConfig(config);
                        Util.token = "";
                        MainActivity.this.finish();
                    }
                })
                .setNegativeButton(R.string.cancel, null).show();
    }

    @Override
    protected void onDestroy() {
        // Undoes the setup from onResume and onCreate: the repeating alarm, the database, and the
        // connectivity receiver.
        alarmManager.cancel(pendingIntent);
        Util.databaseManager.close();
        unregisterReceiver(connectionReceiver);
        super.onDestroy();
    }

    /**
     * On every connectivity broadcast, uploads all stored offline requests once a network reports
     * CONNECTED.
     */
    public class NetworkConnectChangedReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager manager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            if (manager != null) {
                NetworkInfo[] allNetworkInfo = manager.getAllNetworkInfo();
                // Every network is scanned. The enableWrite gate, cleared after the first upload
                // starts, stops a second connected network from starting another upload.
                for (int i = 0; i < allNetworkInfo.length; i++) {
                    NetworkInfo.State state = allNetworkInfo[i].getState();
                    if (NetworkInfo.State.CONNECTED == state) {
                        // enableWrite is the single-upload gate and hasData the pending-data flag
                        // set in onCreate; both must be true.
                        if (Util.enableWrite && Util.hasData) {

                            String requestData = Util.databaseManager.getAllRequestData().toString();

                            // Compares against the exact serialized form of an empty RequestData
                            // array, so there is nothing to send.
                            if (requestData.equals("{\"RequestData\":[]}")) {
                                return;
                            }

                            // A 200 reply deletes every stored request, and any other status
                            // leaves them for the next broadcast. The whole set is sent in one
                            // request.
                            APIManager.uploadOffline(requestData, new JsonHttpResponseHandler() {
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                                    super.onSuccess(statusCode, headers, response);
                                    if (statusCode == 200) {
                                        Util.enableWrite = true;
                                        Util.databaseManager.deleteAllRequestData();
                                    } else {
                                        Util.enableWrite = false;
                                    }
                                }

                                // Always reopens the gate when the request ends, whatever the
                                // result, so the next connectivity change can try again.
                                @Override
                                public void onFinish() {
                                    Util.enableWrite = true;
                                    super.onFinish();
                                }
                            });

                            // Closes the gate as soon as the upload is queued; the callbacks above
                            // reopen it.
                            Util.enableWrite = false;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reports a login when the saved user_info JSON has a non-empty "Token". A missing preference
     * gives an empty string, which the JSON parser rejects, so that case falls through to false.
     */
    public boolean isLogin() {
        SharedPreferences sharedPreferences = getSharedPreferences("CONFIG", Context.MODE_PRIVATE);

        try {
            JSONObject userInfo = new JSONObject(sharedPreferences.getString("user_info", ""));

            // isNull covers both a missing key and an explicit JSON null.
            if (!userInfo.isNull("Token")) {
                String token = userInfo.optString("Token", "");
                if (!token.isEmpty()) {
                    return true;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return false;

    }

    /**
     * The update check only runs while logged out, so a driver mid-shift is never interrupted by a
     * download.
     */
    public void checkNewVersion() {
        if (!isLogin()) {
            APIManager.checkVersion(new JsonHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, final JSONObject response) {
                    super.onSuccess(statusCode, headers, response);

                    // If the server omits "version", "1.0" is compared instead.
                    String currentVersion = response.optString("version", "1.0");
                    String localVersion = Util.getVersion(MainActivity.this);
                    // Downloads only when the server version is strictly greater; equal or older
                    // versions do nothing.
                    if (compareVersion(currentVersion, localVersion) > 0) {
                        downloadNewVersion();
                    }
                }
            });
        }
    }

    /**
     * Shows a horizontal progress dialog whose Cancel button stops the transfer. The download then
     * runs on a worker thread, and each chunk size it reports is posted to handler, which advances
     * the bar and starts the install at completion.
     */
    public void downloadNewVersion() {
        dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle(getString(R.string.downloading));
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadManager.setRunning(false);
                        dialog.dismiss();
                    }
                });

        dialog.setMessage(getString(R.string.downloading_new_version));
        // Made before the dialog shows, so Cancel always has this download to stop.
        downloadManager = new Download(Util.downloadNewVersionURL);
        dialog.show();
        // The network download runs off the main thread; only the size reports are passed back
        // through handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The bar's maximum is the download length, which handler compares against to
                // decide completion.
                dialog.setMax(downloadManager.getLength());
                // Saved as "Signon.apk", the same name handler later opens from Util.BasePath.
                downloadManager.down2sd("", "Signon.apk", downloadManager.new downhandler() {

                    @Override
                    public void setSize(int size) {
                        // Sends the chunk size in arg1 to the main thread, where handler adds it
                        // to the running progress.
                        Message message = handler.obtainMessage();
                        message.arg1 = size;
                        message.sendToTarget();
                    }
                });
            }
        }).start();

    }

    /**
     * Compares dotted versions segment by segment. A longer segment counts as larger; segments of
     * equal length are compared as strings. If all shared segments match, the version with more
     * segments wins. For example, "1.10" against "1.9" gives 2 - 1 = 1, and "1.2" against "1.2.1"
     * gives 2 - 3 = -1. The sign alone carries the meaning, and a null argument gives 0.
     */
    public static int compareVersion(String version1, String version2) {
        if (version1 != null && version2 != null) {  // 进行下面步骤的前提条件，两个参数中没有null
            String[] version1s = version1.split("\\.");
            String[] version2s = version2.split("\\.");
            // Only the shared leading segments are compared; any extra segments decide the result
            // only through the length difference at the end.
            int len = Math.min(version1s.length, version2s.length);  // 取两个版本号各自段数的更小值
            int diff = 0;
            for (int i = 0; i < len; i++) { // 在更小的段数里面做循环
                // For digit-only segments of equal length, string order matches numeric order,
                // which is why the length is checked first.
                diff = version1s[i].length() - version2s[i].length();  // 取出相同位置的版本号段，比较它们的长度
                if (diff != 0) { // 长度不等，则结束循环
                    break;
                }
                //循环继续，说明两个版本号段的长度相等，则使用compareTo函数进行比较
                diff = version1s[i].compareTo(version2s[i]);
                if (diff != 0) {
                    break;
                }
            }
            // 对应段全部相等时，段数多的版本更大
            diff = (diff != 0 ? diff : (version1s.length - version2s.length));
            // Positive means version1 is newer, negative means older, and zero means equal or that
            // a null was passed.
            return diff;
        } else {
            return 0;
        }

    }

    /**
     * Reads versionName from the package manager for the label set in onCreate, or returns "0" if
     * the lookup throws.
     */
    private String getVersion() {
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            String version = info.versionName;
            return version;
        } catch (Exception e) {
            e.printStackTrace();
            return "0";

        }
    }

    public NetworkConnectChangedReceiver getConnectionReceiver() {
        return connectionReceiver;
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and can update the dialog. Each message adds arg1 to the progress. Once the total reaches
     * the maximum, it cleans data, opens the saved APK with the package installer and finishes the
     * activity.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Progress accumulates the chunk sizes: after chunks of 4096 and 2048 it stands at
            // 6144.
            int currentSize = dialog.getProgress() + msg.arg1;
            dialog.setProgress(currentSize);
            // Using >= lets a final chunk that overshoots the maximum still trigger the install.
            if (currentSize >= dialog.getMax()) {
                DataCleanManager.cleanApplicationData2(MainActivity.this, null);
                Intent i = new Intent(Intent.ACTION_VIEW);
                // The file path is built from Util.BasePath and the same name passed to down2sd.
                i.setDataAndType(Uri.fromFile(new File(Util.BasePath + "Signon.apk")), "application/vnd.android.package-archive");
                startActivity(i);
                MainActivity.this.finish();
            }
        }
    };

    /**
     * Pairs with the onResume call so the time between the two is counted.
     */
    @Override
    protected void onPause() {
        MobclickAgent.onPause(this);   //统计时长
        super.onPause();
    }

}
