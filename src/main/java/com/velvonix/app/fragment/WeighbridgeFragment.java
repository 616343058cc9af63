/*
 * Builds the weighbridge entry screen and sends it to the server. From a string-array resource it
 * makes one numeric field per name, then adds two tap-to-pick fields for delivery type and pallet
 * jack and a start-kilometre field at the top. When the screen is built it asks the server for
 * delivery types, pallet jacks and an axle ID, and fills shared lists and a field from the reply.
 * Submitting checks the fields and posts them with that axle ID. After any reply it switches to
 * the Deliveries fragment and saves the pallet jack name to config.
 */
package com.velvonix.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.RequestParams;
import com.velvonix.app.R;
import com.velvonix.app.listener.FormCreateCallBack;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.model.DeliveryType;
import com.velvonix.app.model.PalletJack;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WeighbridgeFragment extends BaseFragment implements
		FragmentInterFace, View.OnClickListener {
	private TextView txtDock;
	private TextView txtTruck;
	private TextView txtTlr;
	private LinearLayout layoutFormList;
	private List<String> weighbridgeFormNameList;
	/**
	 * Keyed by each field's title text. btnSubmit reads the fields back by the names in
	 * weighbridgeFormNameList.
	 */
	private Map<String, EditText> editValues = new HashMap<String, EditText>();
	private ScrollView svWeighbridgeList;
	private AlertDialog.Builder palletJackDialog;
	private AlertDialog.Builder deliveryTypeDialog;
	private EditText palletJackEdit;
	private EditText deliveryTypeEdit;
	/**
	 * Both lists stay null until getAxleInfor first runs, then start empty and fill when the
	 * server replies.
	 */
	private List<PalletJack> palletJackList;
	private List<DeliveryType> deliveryTypeList;
	private PalletJack palletJack;
	private DeliveryType deliveryType;
	private EditText kilometerEdit;
	/**
	 * Stays 0 unless the reply carries an "a" object; sent as "id" on submit.
	 */
	private int axleId = 0;

	/**
	 * Takes no arguments; the load and user data come from Util statics in initData.
	 */
	public static WeighbridgeFragment newInstance() {
		WeighbridgeFragment view = new WeighbridgeFragment();
		return view;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_weighbridge, container,
				false);
		// initView must run first, since initData writes into the views it finds.
		initView(v);
		initData();
		return v;
	}

	@Override
	public void initView(View v) {
		v.setOnClickListener(this);
		layoutTitle = (LinearLayout) v.findViewById(R.id.layout_title);
		txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
		txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
		txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);
		layoutFormList = (LinearLayout) v.findViewById(R.id.layout_form_list);
		txtDock = (TextView) v.findViewById(R.id.txt_dock);
		txtTruck = (TextView) v.findViewById(R.id.txt_truck);
		txtTlr = (TextView) v.findViewById(R.id.txt_tlr);
		svWeighbridgeList = (ScrollView) v
				.findViewById(R.id.sv_weighbridge_list);
		v.findViewById(R.id.btn_submit).setOnClickListener(this);
	}

	@Override
	public void initData() {
		Util.timeModel.setTxtDate(txtDate);
		Util.timeModel.setTxtTime(txtTime);
		txtName.setText(Util.getUserName());
		// With no current load the dock, truck and trailer lines keep their layout text.
		if (Util.tempLoad != null) {
			txtDock.setText(getActivity().getResources().getString(
					R.string.dock)
					+ Util.tempLoad.optString("Dock", ""));
			txtTruck.setText(getActivity().getResources().getString(
					R.string.truck)
					+ Util.tempLoad.optString("Truck", ""));
			txtTlr.setText(getActivity().getResources().getString(R.string.tlr)
					+ Util.tempLoad.optString("Trailer", ""));
		}
		this.weighbridgeFormNameList = Arrays.asList(getActivity()
				.getResources().getStringArray(R.array.weighbridge_items));
		if (weighbridgeFormNameList != null) {
			createFormView(weighbridgeFormNameList);
		}
		getAxleInfor();
	}

	/**
	 * Axle fields come first in array order, followed by delivery type and pallet jack. The
	 * kilometre field is then inserted at index 0, so it is shown above everything.
	 */
	public void createFormView(List<String> formViewNames) {
		for (String formViewName : formViewNames) {
			layoutFormList.addView(createSingleFormView(svWeighbridgeList,
					formViewName, new FormCreateCallBack() {
						@Override
						public void formCreated(TextView titleEdit,
								EditText formEdit) {
							editValues.put(titleEdit.getText().toString(),
									formEdit);
							// Limits the field to digits and clears any default text the shared
							// form builder may set.
							formEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
							formEdit.setText("");
						}
					}));
		}
		layoutFormList.addView(createDeliveryTypeFrom());
		layoutFormList.addView(createPalletJackFrom());
		layoutFormList.addView(createStartKilometerFrom(), 0);
	}

	public ViewGroup createDeliveryTypeFrom() {
		ViewGroup deliveryTypeView = createSingleFormView(svWeighbridgeList,
				getActivity().getResources().getString(R.string.delivery_type));
		deliveryTypeEdit = (EditText) deliveryTypeView
				.findViewById(R.id.edit_value);
		// Not focusable, so a tap opens the picker instead of the keyboard, and the text can only
		// come from the dialog.
		deliveryTypeEdit.setFocusable(false);
		deliveryTypeEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDeliveryTypeDialog();
			}
		});
		return deliveryTypeView;
	}

	public ViewGroup createPalletJackFrom() {
		ViewGroup palletJackView = createSingleFormView(svWeighbridgeList,
				getActivity().getResources().getString(R.string.pallet_jack));
		palletJackEdit = (EditText) palletJackView
				.findViewById(R.id.edit_value);
		palletJackEdit.setFocusable(false);
		palletJackEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showPalletJackDialog();
			}
		});
		return palletJackView;
	}

	public ViewGroup createStartKilometerFrom() {
		ViewGroup startKilometerView = createSingleFormView(
				svWeighbridgeList,
				getActivity().getResources().getString(
						R.string.start_of_load_kilometers));
		kilometerEdit = (EditText) startKilometerView
				.findViewById(R.id.edit_value);
		// Digits only, which btnSubmit relies on when it parses this text.
		kilometerEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
		return startKilometerView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_submit:
			btnSubmit();
			break;

		default:
			break;
		}
	}

	/**
	 * On the first call both lists are null. They are created empty before the request, so the
	 * pickers never see null and simply stay closed until the reply arrives. A later call with
	 * both lists present opens the delivery type picker instead of fetching again.
	 */
	private void getAxleInfor() {
		if (deliveryTypeList == null || palletJackList == null) {
			palletJackList = new ArrayList<PalletJack>();
			deliveryTypeList = new ArrayList<DeliveryType>();
			APIManager.getDeliveryType(getLoadNumber(), new ResponseHandler(
					new ResponseHanlerCallBack() {
						@Override
						public void responseCallBack(int statusCode,
								Header[] headers, JSONObject response) {
							// On any other status nothing is added, so both pickers keep returning
							// early.
							if (statusCode == 200) {
								if (response.has("deliveryType")) {
									JSONArray array = response
											.optJSONArray("deliveryType");
									// An entry that cannot be read as an object is skipped, so the
									// list may be shorter than the array.
									for (int i = 0; i < array.length(); i++) {
										try {
											JSONObject json = array
													.getJSONObject(i);
											deliveryTypeList
													.add(new DeliveryType(
															json.optInt("ID",
																	0),
															json.optString(
																	"Name", ""),
															json.optString(
																	"Description",
																	"")));
										} catch (JSONException e) {
										}
									}
								}
								// Only an "a" value that is a JSON object changes axleId;
								// otherwise it keeps its earlier value.
								if (response.has("a")
										&& response.optJSONObject("a") != null) {
									try {
										JSONObject axle = response
												.getJSONObject("a");
										axleId = axle.optInt("ID", 0);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
								if (response.has("palletJackList")) {
									JSONArray array = response
											.optJSONArray("palletJackList");
									for (int i = 0; i < array.length(); i++) {
										try {
											JSONObject json = array
													.getJSONObject(i);
											palletJackList
													.add(new PalletJack(json
															.optInt("ID", 0),
															json.optString(
																	"Equipment",
																	"")));
										} catch (JSONException e) {
										}
									}
								}
							}
						}
					}));
		} else {
			showDeliveryTypeDialog();
		}
	}

	public void showDeliveryTypeDialog() {
		// No picker until the list has arrived, so the builder is never made from an empty list.
		if (deliveryTypeList.isEmpty()) {
			return;
		}
		// The builder is made once, from the list as it stands at first open, and the same builder
		// is reused on every later show.
		if (deliveryTypeDialog == null) {
			deliveryTypeDialog = new AlertDialog.Builder(getActivity());
			String[] deliveryTypes = new String[deliveryTypeList.size()];
			int i = 0;
			for (DeliveryType dt : deliveryTypeList) {
				deliveryTypes[i] = dt.getName();
				i++;
			}
			// Row 0 starts checked, and no listener is needed on the rows because OK reads the
			// checked position from the list view.
			deliveryTypeDialog
					.setTitle(R.string.deliverytype_choose_title)
					.setSingleChoiceItems(deliveryTypes, 0, null)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Only OK takes the row shown as checked, item 0 when no row
									// was tapped; Cancel keeps the earlier choice.
									deliveryType = deliveryTypeList.get(((AlertDialog) dialog)
											.getListView().getCheckedItemPosition());
									deliveryTypeEdit.setText(deliveryType
											.getName());
								}
							}).setNegativeButton(R.string.cancel, null);
		}
		deliveryTypeDialog.show();
	}

	public void showPalletJackDialog() {
		// Same guard as the delivery type picker: no dialog until the pallet jacks have arrived.
		if (palletJackList.isEmpty()) {
			return;
		}
		if (palletJackDialog == null) {
			palletJackDialog = new AlertDialog.Builder(getActivity());
			String[] deliveryTypes = new String[palletJackList.size()];
			int i = 0;
			for (PalletJack dt : palletJackList) {
				deliveryTypes[i] = dt.getEquipment();
				i++;
			}
			palletJackDialog
					.setTitle(R.string.pallet_jack_title)
					.setSingleChoiceItems(deliveryTypes, 0, null)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// As in the delivery type dialog, only OK takes the checked
									// row.
									palletJack = palletJackList.get(((AlertDialog) dialog)
											.getListView().getCheckedItemPosition());
									palletJackEdit.setText(palletJack
											.getEquipment());
								}
							}).setNegativeButton(R.string.cancel, null);
		}
		palletJackDialog.show();
	}

	/**
	 * True only when the base-class check on the axle fields passes and the kilometre field has
	 * text; both must hold.
	 */
	public boolean checkAtLeastOneItem(Map<String, EditText> editValues) {
		return checkEditTextIsAllEmpty(editValues)
				&& !kilometerEdit.getText().toString().isEmpty();
	}

	public void btnSubmit() {
		// Three checks must pass: a pallet jack has been picked, checkAtLeastOneItem holds, and
		// the field for the last name in the array has text. A delivery type is not required.
		if (!TextUtils.isEmpty(palletJackEdit.getText().toString())
				&& checkAtLeastOneItem(editValues)
				&& !editValues
						.get(weighbridgeFormNameList.get(weighbridgeFormNameList
								.size() - 1)).getText().toString().isEmpty()) {
			RequestParams params = new RequestParams();
			params.put("id", axleId);
			params.put("token", Util.token);
			// Each field's text goes out under a key built from its position in the array: i = 0
			// gives axle1, i = 2 gives axle3.
			for (int i = 0; i < weighbridgeFormNameList.size(); i++) {
				// the eighth form field is sent as "axle9"
				if (i + 1 == 8) {
					params.put(
							"axle9",
							editValues.get(weighbridgeFormNameList.get(i))
									.getText());
				} else {
					params.put(
							"axle" + (i + 1),
							editValues.get(weighbridgeFormNameList.get(i))
									.getText());
				}
			}
			// Sends 0 when no delivery type was confirmed with OK.
			params.put("deliveryType", deliveryType == null ? 0 : deliveryType
					.getId());
			// Sends 0 when palletJack is unset; the text check above already requires a pick
			// through the dialog.
			params.put("palletJackId", palletJack == null ? 0 : palletJack
					.getID());
			// -1 is sent when there is no current load or it has no ID.
			params.put("loadId", Util.tempLoad == null ? -1 : Util.tempLoad.optInt("ID", -1));
			// checkAtLeastOneItem has already rejected an empty kilometre field, and its input
			// type allows digits only, so the text here is a plain number. One too long for an
			// int is refused like an empty field.
			try {
				params.put("StartOfLoadKilometres",
						Integer.valueOf(kilometerEdit.getText().toString()));
			} catch (NumberFormatException e) {
				Toast.makeText(getActivity(), R.string.fill_in_at_least_1_axle,
						Toast.LENGTH_LONG).show();
				return;
			}

			// The callback ignores statusCode and response and moves to Deliveries on whatever the
			// handler passes on.
			APIManager.submitWeighbridge(params, new ResponseHandler(
					new ResponseHanlerCallBack() {
						@Override
						public void responseCallBack(int statusCode,
								Header[] headers, JSONObject response) {
							mFragmentChangeListener
									.changeFragment(FragmentType.Deliveries);
						}
					}));
			// Runs right after the request is queued, without waiting for the reply. It stores the
			// pallet jack name as shown in the field.
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("PALLET_JACK", palletJackEdit.getText().toString());
			writeToConfig(map);
		} else {
			// Every failed check, whether on the pallet jack, the axle fields or the kilometres,
			// shows this same message.
			Toast.makeText(getActivity(), R.string.fill_in_at_least_1_axle,
					Toast.LENGTH_LONG).show();
		}
	}

}
