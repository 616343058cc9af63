/*
 * Collects one delivery or pickup record for the current load: store fields, reference number,
 * quantity description, a name or destination, and a drawn signature. onCreateView inflates the
 * layout, initView binds the widgets and click handling, and initData resets the signature flag
 * and fills the title bar. The delivery and pickup buttons toggle a mode that relabels the fields
 * and sets isDelivery. btnSubmit validates the form, saves the signature and posts it through
 * APIManager.addWork. The response callback stores the result in the local database either way,
 * queuing the request when the HTTP status is not 200, and then returns to the deliveries list.
 */
package com.velvonix.app.fragment;

import android.content.ContentValues;
import android.graphics.Bitmap;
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
import com.velvonix.app.activity.MainActivity;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.Constants;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;
import com.velvonix.app.widget.MyEditor;
import com.velvonix.app.widget.PaintView;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AddWorkFragment extends BaseFragment implements FragmentInterFace,View.OnClickListener {
	private TextView txtNameOrToLocation;
	private EditText editStoreName;
	private EditText editStoreLocation;
	private EditText editReferenceNumber;
	private MyEditor editQuantityDescription;
	private TextView txtLocationOrFromLocation;
	private MyEditor editName;
	private PaintView paintSignature;

	private Button btnPickup;
	private Button btnDelivery;

	/**
	 * Sent as the isDelivery flag, and decides whether btnSubmit demands a name and signature;
	 * only btnDelivery can set it back to true.
	 */
	private boolean isDelivery=true;

	public static AddWorkFragment newInstance() {
		return new AddWorkFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		View view = inflater.inflate(R.layout.fragment_add_work, container, false);
		initView(view);
		initData();
		return view;
	}
	
	@Override
	public void initView(View view) {
		// The root view also forwards clicks to onClick, where its id falls to the default branch
		// and nothing happens.
		view.setOnClickListener(this);
		// layoutTitle and the three title text views are BaseFragment fields; initData needs them
		// bound first, which onCreateView guarantees by calling initView before initData.
		layoutTitle = (LinearLayout) view.findViewById(R.id.layout_title);
		txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
		txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
		txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

		view.findViewById(R.id.btn_submit).setOnClickListener(this);
		view.findViewById(R.id.btn_refresh).setOnClickListener(this);
		view.findViewById(R.id.btn_deliveries).setOnClickListener(this);

		txtNameOrToLocation = (TextView) view.findViewById(R.id.txt_name_or_to_location);
		editStoreName = (EditText) view.findViewById(R.id.edit_store_name);
		editStoreLocation = (EditText) view.findViewById(R.id.edit_store_location);
		editReferenceNumber = (EditText) view.findViewById(R.id.edit_reference_no);
		editQuantityDescription = (MyEditor) view.findViewById(R.id.edit_quantity_description);
		txtLocationOrFromLocation = (TextView) view.findViewById(R.id.txt_location_or_from_location);
		editName = (MyEditor) view.findViewById(R.id.edit_name);
		paintSignature = (PaintView) view.findViewById(R.id.paint_signature);
		// The drawing cache must be on so that btnSubmit can copy the signature from
		// getDrawingCache().
		paintSignature.setDrawingCacheEnabled(true);
		
		btnPickup = (Button) view.findViewById(R.id.btn_pickup);
		btnPickup.setOnClickListener(this);
		btnDelivery = (Button) view.findViewById(R.id.btn_delivery);
		btnDelivery.setOnClickListener(this);
		view.setOnClickListener(this);
	}

	@Override
	public void initData() {
		// Resetting the flag makes each new view start without a signature; btnSubmit rejects a
		// delivery while it stays false.
		Util.isDraw = false;
		Util.timeModel.setTxtDate(txtDate);
		Util.timeModel.setTxtTime(txtTime);
		txtName.setText(Util.getUserName());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_deliveries:
			// Pops this screen off the back stack before hiding the main activity's top layout and
			// showing its close-load view.
			mFragmentChangeListener.changeFragment(FragmentType.PopBack);
			MainActivity.topLayout.setVisibility(View.GONE);
			MainActivity.closeLoad.setVisibility(View.VISIBLE);
			break;
		case R.id.btn_refresh:
			paintSignature.clear();
			break;
		case R.id.btn_submit:
			btnSubmit();
			break;
		case R.id.btn_delivery:
			btnDelivery();
			break;
		case R.id.btn_pickup:
			btnPickup();
			break;

		default:
			break;
		}
	}

	/**
	 * Toggles delivery mode, keyed on the button text rather than on isDelivery. If the button
	 * shows the clicked label, it reverts to its own label, re-enables pickup and relabels the
	 * fields for a from/to route. Otherwise it marks itself clicked, disables pickup so only one
	 * mode is active, sets isDelivery and shows the name and location labels.
	 */
	private void btnDelivery() {
		if(btnDelivery.getText().toString().equals(getActivity().getResources().getString(R.string.clicked))){
			btnDelivery.setText(getActivity().getResources().getString(R.string.delivery));
			btnPickup.setEnabled(true);
			isDelivery=false;
			txtLocationOrFromLocation.setText(getActivity().getResources().getString(R.string.from_location));
			txtNameOrToLocation.setText(getActivity().getResources().getString(R.string.to_location));
			editName.setHint(getActivity().getResources().getString(R.string.to_location));
		}else{
			btnDelivery.setText(getActivity().getResources().getString(R.string.clicked));
			btnPickup.setEnabled(false);
			isDelivery=true;
			txtLocationOrFromLocation.setText(getActivity().getResources().getString(R.string.location));
			txtNameOrToLocation.setText(getActivity().getResources().getString(R.string.name));
			editName.setHint(getActivity().getResources().getString(R.string.name));
		}
		
	}

	/**
	 * Mirrors btnDelivery for pickup mode, but both branches leave isDelivery false and show the
	 * from/to location labels; only the button text and whether delivery stays enabled change.
	 */
	private void btnPickup() {
		if(btnPickup.getText().toString().equals(getActivity().getResources().getString(R.string.clicked))){
			btnPickup.setText(getActivity().getResources().getString(R.string.pickup));
			btnDelivery.setEnabled(true);
			isDelivery=false;
			txtLocationOrFromLocation.setText(getActivity().getResources().getString(R.string.from_location));
			txtNameOrToLocation.setText(getActivity().getResources().getString(R.string.to_location));
			editName.setHint(getActivity().getResources().getString(R.string.to_location));
		}else{
			btnPickup.setText(getActivity().getResources().getString(R.string.clicked));
			btnDelivery.setEnabled(false);
			isDelivery=false;
			txtLocationOrFromLocation.setText(getActivity().getResources().getString(R.string.from_location));
			txtNameOrToLocation.setText(getActivity().getResources().getString(R.string.to_location));
			editName.setHint(getActivity().getResources().getString(R.string.to_location));
		}
	}

	private  void btnSubmit(){
		// If both buttons still show their own labels, neither mode has been chosen, so submission
		// stops here.
		if(btnDelivery.getText().toString().equals(getActivity().getResources().getString(R.string.delivery))
				&& btnPickup.getText().toString().equals(getActivity().getResources().getString(R.string.pickup))){
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.choose_delivery_or_pickup), Toast.LENGTH_LONG).show();
			return;
		}

		String storeName=editStoreName.getText().toString();
		String StoreLocation=editStoreLocation.getText().toString();
		String referenceNumber=editReferenceNumber.getText().toString();
		String quantityDescription=editQuantityDescription.getText().toString();
		String name=editName.getText().toString();
		// Copies the cached signature into a separate bitmap, which the response callback recycles
		// after use.
		final Bitmap signatureBitmap = Bitmap.createBitmap(paintSignature.getDrawingCache());
		// The keys only serve iteration; the name field is not in the map, so it is checked below
		// only for deliveries.
		Map<String, EditText> map=new HashMap<String, EditText>();
		map.put("editStoreName", editStoreName);
		map.put("editStoreLocation", editStoreLocation);
		map.put("editReferenceNumber", editReferenceNumber);
		map.put("editQuantityDescription", editQuantityDescription);
		// The map overload returns false when any field is empty and shows no message itself, so
		// the toast here is the only feedback.
		if(!checkEditTextIsEmpty(map)){
			Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.the_information_can_not_be_null), Toast.LENGTH_LONG).show();
			return;
		}
		if(isDelivery){
			// Deliveries need both a drawn signature and a name; pickups skip this check.
			if(!Util.isDraw || name.isEmpty()){
				Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.name_and_signature_can_not_be_null), Toast.LENGTH_LONG).show();
				return;
			}
		}

		
		// The bitmap is saved before addWork is called and before every Util.base64Encode() call
		// in this method.
		Util.saveBitmap2file(signatureBitmap);
		// The load id falls back to 0 when tempLoad has no ID, and the empty string matches the
		// empty storeDescription kept in the locally stored copies.
		APIManager.addWork(Util.tempLoad.optInt("ID", 0), storeName, "",StoreLocation, referenceNumber, quantityDescription, name, Util.base64Encode(), isDelivery,
				new ResponseHandler(new ResponseHanlerCallBack() {
					
					@Override
					public void responseCallBack(int statusCode, Header[] headers,
							JSONObject response) {
						// Local records get an id of "#" plus the current millisecond count, for
						// example "#1234" at 1234 ms; it stays the id unless the server's message
						// supplies one.
						String id="#"+System.currentTimeMillis();
						Integer myDrop=0;
						// ResponseHandler's failure handlers pass the HTTP status with a null or
						// error body, so this branch covers failed requests.
						if(statusCode !=200){
							// Offline: queue the request and store the delivery locally
							JSONObject obj=new JSONObject();
							try {
								obj.put("loadID",Util.tempLoad.optInt("ID", 0));
								obj.put("storeName",storeName);
								obj.put("location",StoreLocation);
								obj.put("storeDescription","");
								obj.put("ReferenceNo",referenceNumber);
								obj.put("Description",quantityDescription);
								obj.put("Name",name);
								obj.put("Signature",Util.base64Encode());
								obj.put("isDelivery",isDelivery);
								obj.put("ID",id);
								// The request goes into a queue table under Constants.addwork, and
								// a matching delivery row is inserted so the local data already
								// holds the record.
								Util.databaseManager.insertRequestData(Constants.addwork, obj);
								ContentValues cv=new ContentValues();
								cv.put("loadID",Util.tempLoad.optInt("ID", 0));
								cv.put("StoreName",storeName);
								cv.put("StoreLocation",StoreLocation);
								cv.put("location",StoreLocation);
								cv.put("storeDescription","");
								cv.put("ReferenceNo",referenceNumber);
								cv.put("Description",quantityDescription);
								cv.put("Name",name);
								cv.put("MyDrop",myDrop);
								cv.put("Signature",Util.base64Encode());
								// isDelivery is stored as the text "true" or "false" rather than
								// as a number.
								cv.put("isDelivery",""+isDelivery);
								cv.put("ID",id);
								Util.databaseManager.insertDelivery(cv);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							

						}else{
							try {
								 // On success, the server's message object gives both the real id
								 // and the row content.
								 id=response.getJSONObject("message").optString("ID");
								Util.databaseManager.insertDelivery(Util.databaseManager.createDeliveryContent(response.getJSONObject("message")));
							} catch (JSONException e) {
								// If message is missing or unreadable, the row is built from the
								// form values instead and keeps the local "#" id.
								ContentValues cv=new ContentValues();
								cv.put("loadID",Util.tempLoad.optInt("ID", 0));
								cv.put("StoreName",storeName);
								cv.put("StoreLocation",StoreLocation);
								cv.put("location",StoreLocation);
								cv.put("storeDescription","");
								cv.put("ReferenceNo",referenceNumber);
								cv.put("Description",quantityDescription);
								cv.put("Name",name);
								cv.put("MyDrop",myDrop);
								cv.put("Signature",Util.base64Encode());
								cv.put("isDelivery",""+isDelivery);
								cv.put("ID",id);
								Util.databaseManager.insertDelivery(cv);
							}
						
						}
								
						// Both branches end here: the copied bitmap is released, this screen is
						// popped and the deliveries list is shown. A successful body with a code
						// other than 200 never reaches this callback, so the form then stays open.
						signatureBitmap.recycle();
						mFragmentChangeListener.changeFragment(FragmentType.PopBack);
						mFragmentChangeListener.changeFragment(FragmentType.Deliveries);
					}
				}));

	}

}
