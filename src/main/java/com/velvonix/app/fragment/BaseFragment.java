/*
 * Shared base for the app's fragments. On creation it builds a static progress dialog and reloads
 * the current load and user from the CONFIG preferences, and on attach it requires the host
 * activity to implement FragmentChangeListener. Subclasses get form helpers, field validators,
 * preference reads and writes, and checklist and database utilities. The inner ResponseHandler
 * wraps HTTP calls: it shows the dialog while a request runs and routes each reply by its JSON
 * code field. It passes code 200 and every failure to a ResponseHanlerCallBack, and handles other
 * codes itself by showing a toast or logging the user out.
 */
package com.velvonix.app.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.velvonix.app.MyApplaction;
import com.velvonix.app.R;
import com.velvonix.app.activity.MainActivity;
import com.velvonix.app.adapter.QuestionListAdapter;
import com.velvonix.app.listener.FormCreateCallBack;
import com.velvonix.app.listener.FragmentChangeListener;
import com.velvonix.app.listener.ProgressListener;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BaseFragment extends Fragment {


	protected FragmentChangeListener mFragmentChangeListener;

	/**
	 * Static, so each fragment's onCreate replaces the dialog used by every ResponseHandler with
	 * one bound to the newest activity.
	 */
	public static ProgressDialog mProgressDialog;
	
	protected TextView txtDate;
	protected TextView txtTime;
	protected TextView txtName;
	protected LinearLayout layoutTitle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new ProgressDialog(getActivity());
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getActivity().getResources().getString(R.string.dialog_default_message));
		// readFromConfig returns "" for a missing key, which makes new JSONObject throw. For
		// tempLoad the exception is ignored and the previous value stays; a user_info cleared at
		// log out leaves no user.
		try {
			Util.tempLoad=new JSONObject(readFromConfig("tempLoad"));
		} catch (JSONException e) {
		}
		try {
			Util.user=new JSONObject(readFromConfig("user_info")); 
		} catch (JSONException e) {
			Util.user = null;
		}
		
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {

			// A failed cast is rethrown with the activity named, so a host without the interface
			// fails at attach time rather than at the first navigation call.
			mFragmentChangeListener = (FragmentChangeListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement FragmentChangeListener");
		}
	}

	/**
	 * Returns true when every field has text; the first empty one triggers a fill-in toast and
	 * false. Null views and null text are skipped, and an empty list gives true.
	 */
	protected boolean checkEditTextIsEmpty(List<EditText> listEditText) {
		for (EditText editText : listEditText) {
			if (editText != null && editText.getText() != null && editText.getText().toString().isEmpty()) {
				Toast.makeText(getActivity(), R.string.fill_in_all, Toast.LENGTH_LONG).show();
				return false;
			}
		}
		return true;
	}

	protected ViewGroup createSingleFormView(ViewGroup parent, String name) {
		return createSingleFormView(parent, name, null);
	}

	protected ViewGroup createSingleFormView(ViewGroup parent, String name,
			FormCreateCallBack callBack) {

		// Inflated without attaching, so the caller adds the returned row to parent itself.
		LinearLayout layoutForm = (LinearLayout) LayoutInflater.from(
				getActivity()).inflate(R.layout.item_base, parent, false);
		// Opaque background set in code on every row.
		layoutForm.setBackgroundColor(Color.argb(255, 204, 232, 207));
		TextView txtName = (TextView) layoutForm.findViewById(R.id.txt_name);
		EditText editValue = (EditText) layoutForm.findViewById(R.id.edit_value);
		txtName.setText(name);
		// The callback receives the label and the edit field before the row is returned, so
		// callers can configure them.
		if (callBack != null) {
			callBack.formCreated(txtName,editValue);
		}
		return layoutForm;
	}


	protected void writeToConfig(Map<String, String> map) {
		// Mode 0 is private mode; writes use the application context while readFromConfig uses the
		// activity, both on the CONFIG file.
		SharedPreferences settings = MyApplaction.getInstance().getSharedPreferences("CONFIG", 0);
		SharedPreferences.Editor editor = settings.edit();
		// Only the keys in the map are overwritten; other stored keys stay.
		for (String key : map.keySet()) {
			editor.putString(key, map.get(key));
		}
		// commit writes synchronously, so the values are stored before the next readFromConfig.
		editor.commit();
	}
	
	protected String readFromConfig(String key) {
		SharedPreferences settings = getActivity().getSharedPreferences("CONFIG", 0);
		// A missing key returns an empty string, never null.
		return settings.getString(key, "");
		
	}
	
	protected void saveUserToConfig(JSONObject loginResult) {
		Map<String, String> information=new HashMap<String, String>();
		if(loginResult!=null){
			// Stores the nested user_info value when present, otherwise the whole login result as
			// text.
			information.put("user_info",loginResult.optString("user_info",loginResult.toString()));
			writeToConfig(information);
		}else{
			// A null result clears user_info to an empty string, which onCreate then turns into a
			// null Util.user.
			information.put("user_info", "");
			writeToConfig(information);
		}
	}
	
	/**
	 * True when no adapter is given or every status in its map is true; a single false entry fails
	 * the whole check.
	 */
	protected boolean checkQuestionStatus(QuestionListAdapter adapterCheckList) {
		if(adapterCheckList!=null){
			Map<String, Boolean> statusMap=adapterCheckList.getStatusMap();
			for (String key : statusMap.keySet()) {
				if(!statusMap.get(key)){
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * True means every field has text, and an empty map also gives true; unlike the list overload,
	 * no toast is shown.
	 */
	protected boolean checkEditTextIsEmpty(Map<String, EditText> listEditText) {
		Set<String> keys = listEditText.keySet();
		for (String key : keys) {
			EditText editText=listEditText.get(key);
			if(editText.getText().toString().isEmpty()){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True as soon as any field has text; false only when all fields are empty or the map is
	 * empty.
	 */
	protected boolean checkEditTextIsAllEmpty(Map<String, EditText> listEditText) {
		Set<String> keys = listEditText.keySet();
		for (String key : keys) {
			EditText editText=listEditText.get(key);
			if(!editText.getText().toString().isEmpty()){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Empty string when no load is held or the load lacks LoadNo.
	 */
	protected String getLoadNumber() {
		if(Util.tempLoad!=null){
			return Util.tempLoad.optString("LoadNo", "");
		}
		return "";
	}
	

	public class ResponseHandler extends JsonHttpResponseHandler {
		private ResponseHanlerCallBack mResponseHanlerCallBack;
		private ProgressListener mProgressListener;
		/**
		 * Defaults to true, so the one-argument constructor always shows the dialog.
		 */
		private Boolean enableShowDialog = true;
		public ResponseHandler(ResponseHanlerCallBack responseHanlerCallBack) {
			this.mResponseHanlerCallBack = responseHanlerCallBack;
		}
		public ResponseHandler(Boolean enableShowDialog, ResponseHanlerCallBack responseHanlerCallBack) {
			this.mResponseHanlerCallBack = responseHanlerCallBack;
			this.enableShowDialog = enableShowDialog;
		}
		public ResponseHandler(Boolean enableShowDialog, ResponseHanlerCallBack responseHanlerCallBack, ProgressListener progressListener) {
			this.mResponseHanlerCallBack = responseHanlerCallBack;
			this.mProgressListener = progressListener;
			this.enableShowDialog = enableShowDialog;
		}
		@Override
		public void onStart() {
			super.onStart();
			if (enableShowDialog) {
				mProgressDialog.show();
			}
			((MainActivity)getActivity()).getConnectionReceiver().onReceive(getActivity(), new Intent());
		}
		@Override
		public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
			super.onSuccess(statusCode, headers, response);
			Util.printLog(response.toString());
			// A body without a code field gets no handling here; onFinish still closes the dialog.
			if (response.has("code")) {
				switch (response.optInt("code")) {
				case 200:
					mResponseHanlerCallBack.responseCallBack(statusCode,headers,response); break;
				// Code 101 dismisses the dialog regardless of enableShowDialog and shows a login
				// failure without calling back.
				case 101:
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(getActivity(), R.string.login_failure, Toast.LENGTH_LONG).show();
					break;
				default:
					// Any other code: token expired, clear the session and go back to login
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(getActivity(), R.string.token_expired, Toast.LENGTH_LONG).show();
					// The session is cleared in steps: user_info is emptied, the token is blanked,
					// this screen is popped, the login screen is opened, and
					// saveUserToConfig(null) empties user_info once more.
					Map<String, String> map=new HashMap<String, String>();
					map.put("user_info", "");
					writeToConfig(map);
					Util.token="";
					mFragmentChangeListener.changeFragment(FragmentType.PopBack);
					mFragmentChangeListener.changeFragment(FragmentType.ChangeLogin);
					saveUserToConfig(null);
				}


			}

		}


		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
			super.onFailure(statusCode, headers, responseString, throwable);
			// The callback runs before the network-error toast and gets a null response, so
			// callers must treat a null body as a failure.
			mResponseHanlerCallBack.responseCallBack(statusCode,headers,null);
			Toast.makeText(getActivity(), R.string.network_error, Toast.LENGTH_LONG).show();
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
			super.onFailure(statusCode, headers, throwable, errorResponse);

			// A JSON error body is passed on as is, and no toast is shown.
			mResponseHanlerCallBack.responseCallBack(statusCode,headers,errorResponse);
		}

		@Override
		public void onFinish() {
			super.onFinish();
			// Only a handler that was allowed to show the dialog closes it here.
			if (enableShowDialog && mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

		@Override
		public void onProgress(int bytesWritten, int totalSize) {
			super.onProgress(bytesWritten, totalSize);
			if (mProgressListener != null) {
				mProgressListener.progress(bytesWritten,totalSize);
			}
		}
	}

	/**
	 * Returns false only when a parsed Answers entry has an false. A missing, empty or "null"
	 * Answers string, or one that fails to parse, counts as passed, and entries that throw are
	 * skipped. Backslashes are stripped first, so [{\"an\":true}] becomes [{"an":true}] before
	 * parsing.
	 */
	public boolean checkChecklist(JSONObject mResponse) {
		JSONArray checkList =null;
		String answers="";
		try {
			answers = mResponse.optJSONObject("cl").getString("Answers");
			if (answers.isEmpty()||answers.equals("null")) {
			}else {
				checkList=new JSONArray(answers.replace("\\", ""));
			}
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
				if(checkList!=null){
					for (int i = 0; i < checkList.length(); i++) {
						try {
							if(!checkList.getJSONObject(i).getBoolean("an")){
								return false;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
		
		return true;
	}
	/**
	 * Replaces the local deliveries, loads and stores with the arrays in loads; all three tables
	 * are emptied first, so entries missing from the reply are dropped.
	 */
	public void createDatabase(JSONObject loads){
		JSONArray deliveries=loads.optJSONArray("deliveries");
		JSONArray stores=loads.optJSONArray("stores");
		JSONArray loadJson=loads.optJSONArray("loads");
		Util.databaseManager.deleteDelivery();
		Util.databaseManager.deleteLoads();
		Util.databaseManager.deleteStore();
		for (int i = 0; i < deliveries.length(); i++) {
			Util.databaseManager.insertDelivery(deliveries.optJSONObject(i));
		}
		for (int i = 0; i < loadJson.length(); i++) {
			Util.databaseManager.insertLoad(loadJson.optJSONObject(i));
		}
		for (int i = 0; i < stores.length(); i++) {
			Util.databaseManager.insertStore(stores.optJSONObject(i));
		}

	}
}
