/*
 * Shows a driver's day and load details and lets them file an incident report against that load.
 * On start it shows a progress dialog and requests the report data. Only when that answer carries
 * code 200 does it request the incident types. Once both arrive, updateInformation fills the
 * read-only views and restores any saved type and category. Two choice dialogs then update the
 * shared selection fields and selectDataChild. saveIMS checks the selection and both text boxes,
 * then posts the loaded data with them and closes the screen once the server accepts.
 */
package com.velvonix.app.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.velvonix.app.R;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.Util;
import com.velvonix.app.widget.MyEditor;

import java.util.Arrays;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 车辆事故上报
 */
public class IMSActivity extends Activity implements View.OnClickListener {


	/**
	 * Two panels: the information panel shows first, and tapping the report-incident view hides it
	 * and shows this form.
	 */
	private ScrollView mFormView;
	private LinearLayout mInformationView;

	/**
	 * Read-only labels, filled only by updateInformation from the "data" object; nothing reads
	 * them back when saving.
	 */
	private TextView mFirstNameTextView,mLastNameTextView,mEmployerTextView,mUserTypeTextView,mStartOfDayTextView,mEndOfDayTextView,mDateTextView,mLoadNoTextView,mTruckTextView,
	            mTrallerTextView,mDockTextView,mTimeOnDockTextView,mLoadDespTextView,mEndKlmsTextView,mStartKlmsTextView,mContractTextView,	mAxleTextView,mPageMessageTextView;
	
	/**
	 * Prefilled from Description and WitnessContactDetails; saveIMS refuses to send while either
	 * is empty.
	 */
	private MyEditor mHappendEditor,mWitnessEditor;//发生事件，证人
	
	/**
	 * Plain TextViews used as buttons; each opens a choice dialog and then shows the chosen Name.
	 */
	private TextView mSelectTypeButton,mSelectCategoryButton;//类型，类别
	private Button mSaveButton,mCancelButton;//保存，取消
	

	
	/**
	 * The "data" object from the first request, set in updateInformation; saveIMS reads most of
	 * its request fields from here, not from the labels.
	 */
	private JSONObject dataResponse;
	/**
	 * Incident types, each read for ID, Name and a Child array; selectDataChild holds the Child
	 * array of the current type and feeds the category dialog.
	 */
	private JSONArray selectDataResponse,selectDataChild;

	
	
	
	public ProgressDialog mProgressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ims);
		
		initView();
		
		
		initData();
	}
	
	
	/**
	 * Chains two requests: the type list is fetched only inside the success path of the first, so
	 * updateInformation always sees both answers.
	 */
	private void initData(){
		
		mProgressDialog.show();
		APIManager.incidentReporting(new JsonHttpResponseHandler(){
           
			@Override
			public void onSuccess(int statusCode,Header[] headers,final JSONObject response){
			    // has() is checked because optInt returns 0 for a missing key, and an absent code
			    // then counts as an error, like any code other than 200.
			    if(response.has("code") && response.optInt("code") == 200){
				    
				    // response is declared final so this inner handler can pass the first answer
				    // on to updateInformation.
				    APIManager.getIncidentType( new JsonHttpResponseHandler(){
			           
						@Override
						public void onSuccess(int statusCode,Header[] headers,JSONObject response2){
							
							mProgressDialog.dismiss();
						    if(response2.has("code") && response2.optInt("code") == 200){
							    // Must be assigned before updateInformation, whose loop reads
							    // selectDataResponse to restore the saved type's categories.
							    selectDataResponse = response2.optJSONArray("data");
						    
						    
                                updateInformation(response);
						       
						    }else{
						    	Toast.makeText(IMSActivity.this, "Load information error", Toast.LENGTH_LONG).show();
						   
						    }
					    }
						
						@Override
						public void onFailure(int statusCode, Header[] headers,
								Throwable throwable, JSONObject errorResponse) {
							super.onFailure(statusCode, headers, throwable,
									errorResponse);
							mProgressDialog.dismiss();
						}

						@Override
						public void onFinish() {
							super.onFinish();
							// Dismissed in success, failure and onFinish alike, so the dialog
							// closes whichever callbacks the library delivers.
							mProgressDialog.dismiss();
						}
				    });
			       
			    }else{
			    	Toast.makeText(IMSActivity.this, "Load information error", Toast.LENGTH_LONG).show();
			   
			    }
		    }
			
			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable,
						errorResponse);
				mProgressDialog.dismiss();
			}

			@Override
			public void onFinish() {
				super.onFinish();
				mProgressDialog.dismiss();
			}
	    });
	}
	
	
	
	/**
	 * Takes the whole first response and keeps only its "data" object; if that object is absent,
	 * no view or selection changes.
	 */
	private void updateInformation(JSONObject dataResponse1){
		dataResponse = dataResponse1.optJSONObject("data");
		
		if(dataResponse != null){
			mFirstNameTextView.setText(dataResponse.optString("FirstName"));
			mLastNameTextView.setText(dataResponse.optString("LastName"));
			mEmployerTextView.setText(dataResponse.optString("Employer"));
			mUserTypeTextView.setText(dataResponse.optString("UserType"));
			mStartOfDayTextView.setText(dataResponse.optString("StartOfDay"));
			mEndOfDayTextView.setText(dataResponse.optString("EndOfDay"));
			mDateTextView.setText(dataResponse.optString("Date"));
			mLoadNoTextView.setText(dataResponse.optString("LoadNo"));
			mTruckTextView.setText(dataResponse.optString("Truck"));
			mTrallerTextView.setText(dataResponse.optString("Trailer"));
			mDockTextView.setText(dataResponse.optString("Dock"));
			mTimeOnDockTextView.setText(dataResponse.optString("TimeOnDock"));
			mLoadDespTextView.setText(dataResponse.optString("LoadDesp"));
			mStartKlmsTextView.setText(dataResponse.optString("StartKlms"));
			mEndKlmsTextView.setText(dataResponse.optString("EndKlms"));
			mContractTextView.setText(dataResponse.optString("Contract"));
			mAxleTextView.setText(dataResponse.optString("Axle1_8"));
			mPageMessageTextView.setText(dataResponse.optString("PageMessage",""));
			
			// A report already on the server carries its chosen type and category; a missing key
			// gives -1, meaning nothing chosen.
			InitiatesActionType = dataResponse.optInt("InitiatesActionType",-1);
			InitiatesActionTypeDesr = dataResponse.optString("InitiatesActionTypeDesr","");
			InitiatesActionName = dataResponse.optInt("InitiatesActionName",-1);
			InitiatesActionNameDesr = dataResponse.optString("InitiatesActionNameDesr","");
			
	    	mHappendEditor.setText(dataResponse.optString("Description",""));
			mWitnessEditor.setText(dataResponse.optString("WitnessContactDetails",""));
			
			mSelectTypeButton.setText(InitiatesActionTypeDesr);
			mSelectCategoryButton.setText(InitiatesActionNameDesr);
			
			// Finds the saved type's Child array so the category dialog works without picking the
			// type again. Example: saved type 3 and types with IDs 1, 3, 7 gives the Child of the
			// second entry. If no ID matches, selectDataChild stays null and the category dialog
			// opens only after a type is chosen.
			if(InitiatesActionType != -1){
				for (int i = 0; i < selectDataResponse.length(); i++) {
					try {
						if(InitiatesActionType == selectDataResponse.getJSONObject(i).optInt("ID")){
							selectDataChild = selectDataResponse.getJSONObject(i).optJSONArray("Child");
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Current selection, shared by the restore code, both dialogs and saveIMS; -1 and "" mean not
	 * chosen, and saveIMS rejects -1.
	 */
	private int InitiatesActionType = -1;
	private String InitiatesActionTypeDesr = "";
	private int InitiatesActionName = -1;
	private String InitiatesActionNameDesr  = "";
	
	

	
	/**
	 * Creates the progress dialog before any view is looked up, and registers this activity as the
	 * click listener for every interactive view.
	 */
	private void initView() {

		mProgressDialog = new ProgressDialog(this);
		// Stops a tap beside the dialog from closing it while a request is running.
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setMessage(getResources().getString(
				R.string.dialog_default_message));

		
		mFormView = (ScrollView)findViewById(R.id.layout_form);
		
		mInformationView = (LinearLayout)findViewById(R.id.layout_information);
		
		mSelectTypeButton = (TextView)findViewById(R.id.txt_select_type);
		mSelectCategoryButton = (TextView)findViewById(R.id.txt_select_category);
		mHappendEditor = (MyEditor)findViewById(R.id.edit_happended);
		mWitnessEditor = (MyEditor)findViewById(R.id.edit_witness);
	
		mSaveButton = (Button)findViewById(R.id.btn_save);
		mCancelButton = (Button)findViewById(R.id.btn_cancel);
	
		mFirstNameTextView = (TextView)findViewById(R.id.txt_first_name);
		mLastNameTextView = (TextView)findViewById(R.id.txt_last_name);
		mEmployerTextView = (TextView)findViewById(R.id.txt_employer);
		mUserTypeTextView = (TextView)findViewById(R.id.txt_user_type);
		mStartOfDayTextView = (TextView)findViewById(R.id.txt_start_of_day);
		mEndOfDayTextView = (TextView)findViewById(R.id.txt_end_of_day);
		mDateTextView = (TextView)findViewById(R.id.txt_date);
		mLoadNoTextView = (TextView)findViewById(R.id.txt_load_no);
		mTruckTextView = (TextView)findViewById(R.id.txt_truck);
		mPageMessageTextView = (TextView)findViewById(R.id.PageMessage);
		mTrallerTextView = (TextView)findViewById(R.id.txt_traller);
		mDockTextView = (TextView)findViewById(R.id.txt_dock);
		mTimeOnDockTextView = (TextView)findViewById(R.id.txt_time_on_dock);
		mLoadDespTextView = (TextView)findViewById(R.id.txt_load_desp);
		mEndKlmsTextView = (TextView)findViewById(R.id.txt_end_klms);
		mStartKlmsTextView = (TextView)findViewById(R.id.txt_start_klms);
		mContractTextView = (TextView)findViewById(R.id.txt_contract);
		mAxleTextView = (TextView)findViewById(R.id.txt_axle);
		
		mSaveButton.setOnClickListener(this);
		mCancelButton.setOnClickListener(this);
		mSelectTypeButton.setOnClickListener(this);
		mSelectCategoryButton.setOnClickListener(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		
		findViewById(R.id.txt_report_incident).setOnClickListener(this);
	}
	
	
	
	@Override
	public void onClick(View v) {
		// Back and Cancel both just close the screen; nothing entered is kept.
		switch (v.getId()) {
		case R.id.btn_back:
		    finish();
		    break;
		
		case R.id.btn_cancel:
			finish();
		    break;
		    
		case R.id.txt_report_incident:
			
			// Only swaps which panel is visible; no data is loaded or changed here.
			mInformationView.setVisibility(View.GONE);
			mFormView.setVisibility(View.VISIBLE);
		    break;
	
		case R.id.txt_select_type:
			showSingleChoiceDialog();
		    break;	
		case R.id.txt_select_category:
			showSingleChoiceChildDialog();;
		    break;
		
		case R.id.btn_save:
			saveIMS();
		    break;	
		    
		default:
			break;
		}
	}
	
	/**
	 * Checks run in order and the first failure shows its toast and returns, so the user sees one
	 * message at a time and nothing is sent.
	 */
	private void saveIMS(){
		if( InitiatesActionType == -1){
			Toast.makeText(this, "Please select incident type",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		if(InitiatesActionName == -1){
			Toast.makeText(this, "Please select incident Category",
					Toast.LENGTH_LONG).show();
			return;
		}
		
		// TextUtils.isEmpty is true only for null or zero length, so text made only of spaces
		// passes.
		if(TextUtils.isEmpty(mHappendEditor.getText().toString())){
			Toast.makeText(this, "Description can not be null",
					Toast.LENGTH_LONG).show();
			return;
		}
		

		if(TextUtils.isEmpty(mWitnessEditor.getText().toString())){
			Toast.makeText(this, "WitnessContactDetails can not be null",
					Toast.LENGTH_LONG).show();
			return;
		}
		mProgressDialog.show();
		
		// Load and driver fields are copied from the loaded data as received, so edits to labels
		// could not reach the server. UserID goes as an int; LoadID, LoginName and UniqueNumber
		// are sent but never shown.
		RequestParams params = new RequestParams();
		params.put("UserID", dataResponse.optInt("UserID"));
		params.put("LoadID", dataResponse.optString("LoadID"));
		params.put("FirstName", dataResponse.optString("FirstName"));
		params.put("LastName", dataResponse.optString("LastName"));
		params.put("Employer", dataResponse.optString("Employer"));
		params.put("UserType", dataResponse.optString("UserType"));
		params.put("StartOfDay", dataResponse.optString("StartOfDay"));
		params.put("EndOfDay", dataResponse.optString("EndOfDay"));
		
		params.put("Date", dataResponse.optString("Date"));
		params.put("LoadNo", dataResponse.optString("LoadNo"));
		params.put("Truck", dataResponse.optString("Truck"));
		params.put("Trailer", dataResponse.optString("Trailer"));
		params.put("Dock", dataResponse.optString("Dock"));
		
		params.put("TimeOnDock", dataResponse.optString("TimeOnDock"));
		params.put("LoadDesp", dataResponse.optString("LoadDesp"));
		params.put("StartKlms", dataResponse.optString("StartKlms"));
		params.put("EndKlms", dataResponse.optString("EndKlms"));
		
		params.put("Contract", dataResponse.optString("Contract"));
		params.put("Axle1_8", dataResponse.optString("Axle1_8"));
		params.put("LoginName", dataResponse.optString("LoginName"));
		params.put("UniqueNumber", dataResponse.optString("UniqueNumber"));
		

		// The selection fields; by this point saveIMS has already rejected -1 for both IDs.
		params.put("InitiatesActionType", InitiatesActionType );
		params.put("InitiatesActionTypeDesr", InitiatesActionTypeDesr );
		params.put("InitiatesActionName", InitiatesActionName );
		params.put("InitiatesActionNameDesr", InitiatesActionNameDesr );	
		params.put("Description", mHappendEditor.getText().toString() );
		params.put("WitnessContactDetails", mWitnessEditor.getText().toString());
		
		// The session token kept in Util is added on top of the report fields.
		params.put("token", Util.token);
        
		APIManager.saveIMS(params,new JsonHttpResponseHandler(){

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					JSONObject response2) {
				mProgressDialog.dismiss();
				// Same rule as loading: only a present code equal to 200 counts as saved.
				if (response2.has("code")
						&& response2.optInt("code") == 200) {

					Toast.makeText(IMSActivity.this, "Success",
							Toast.LENGTH_LONG).show();
					
					// Closes the screen 500 ms after success; the Handler posts to the looper of
					// the thread running this callback.
					new Handler().postDelayed(new Runnable() {              
                        @Override
                        public void run() {
                            finish();
                        }
                    }, 500);
	    	} else {
					// The screen stays open with the form as typed, so the user can tap Save
					// again.
					Toast.makeText(IMSActivity.this, "Save error",
							Toast.LENGTH_LONG).show();
	    	}
	}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					Throwable throwable, JSONObject errorResponse) {
				super.onFailure(statusCode, headers, throwable,
						errorResponse);
		mProgressDialog.dismiss();
	}

			@Override
			public void onFinish() {
				super.onFinish();
		// Closes the progress dialog once the request ends, whatever the result.
		mProgressDialog.dismiss();
        }
    });

		
	}
	
	/**
	 * Shows the type names from selectDataResponse. The choice takes effect as soon as an item is
	 * tapped, not when OK is pressed. Until the list has arrived, tapping does nothing.
	 */
	private void showSingleChoiceDialog() {
	    if (selectDataResponse == null) {
	        return;
	    }
	    // Names in server order; if an entry fails to parse, its slot stays null.
	    final String[] items = new String[selectDataResponse.length()];
	    for (int i = 0; i < selectDataResponse.length(); i++) {
	    	try {
				items[i] = selectDataResponse.getJSONObject(i).optString("Name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
	    // indexOf gives -1 when the stored description matches no name, as with the initial empty
	    // string, and the dialog then opens with nothing checked.
	    AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(IMSActivity.this);
	    singleChoiceDialog.setTitle("InitiatesActionType");
	    
	    // items come in server order, so look the current choice up linearly
	    singleChoiceDialog.setSingleChoiceItems(items, Arrays.asList(items).indexOf(InitiatesActionTypeDesr),
	            new DialogInterface.OnClickListener() {
	                // Picking a type replaces selectDataChild and clears the category to -1 and
	                // "", because a category from the old type's Child list would not belong to
	                // the new type.
	                public void onClick(DialogInterface dialog, int which) {
						try {
							selectDataChild = selectDataResponse
									.getJSONObject(which)
									.optJSONArray("Child");
							InitiatesActionType = selectDataResponse
									.getJSONObject(which)
									.optInt("ID");	
							InitiatesActionTypeDesr = selectDataResponse
									.getJSONObject(which)
									.optString("Name");
							InitiatesActionName = -1;
							InitiatesActionNameDesr = "";
							mSelectTypeButton.setText(InitiatesActionTypeDesr);
							mSelectCategoryButton.setText("");
						} catch (JSONException e) {
							e.printStackTrace();
						}
	                }
	            });
	    // The OK listener is empty: the choice was applied when the item was tapped, so OK only
	    // closes the dialog.
	    singleChoiceDialog.setPositiveButton("OK",
	    	new DialogInterface.OnClickListener() {
	    	        @Override
	    	        public void onClick(DialogInterface dialog, int which) {
	    	        }
	    	 });
	    singleChoiceDialog.show();
	}
	
	/**
	 * Same pattern as the type dialog, over selectDataChild; a choice changes only the category
	 * fields and leaves the type alone.
	 */
	private void showSingleChoiceChildDialog() {
	    // no categories until a type has been chosen
	    if (selectDataChild == null) {
	        return;
	    }
	    // If an entry fails to parse, its name slot stays null.
	    final String[] items = new String[selectDataChild.length()];
	    for (int i = 0; i < selectDataChild.length(); i++) {
	    	try {
				items[i] = selectDataChild.getJSONObject(i).optString("Name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
	    }
	    
	    AlertDialog.Builder singleChoiceDialog = new AlertDialog.Builder(IMSActivity.this);
	    singleChoiceDialog.setTitle("InitiatesCategory");
	    
	    // -1 from indexOf, for example after a type change cleared the name, leaves no item
	    // checked.
	    singleChoiceDialog.setSingleChoiceItems(items, Arrays.asList(items).indexOf(InitiatesActionNameDesr),
	            new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int which) {
						try {
							// ID and Name are read from the same child entry, so the saved ID and
							// the shown text always agree.
							InitiatesActionName = selectDataChild
									.getJSONObject(which).optInt("ID");
							InitiatesActionNameDesr = selectDataChild
									.getJSONObject(which).optString("Name");
							mSelectCategoryButton.setText(InitiatesActionNameDesr);
						} catch (JSONException e) {
							e.printStackTrace();
						}
	               }
	         }
	    );
	    // OK does nothing beyond closing; the category was already stored on tap.
	    singleChoiceDialog.setPositiveButton("OK",
    	new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog, int which) {
    	        }
    	 });
	    singleChoiceDialog.show();
	  }

}
