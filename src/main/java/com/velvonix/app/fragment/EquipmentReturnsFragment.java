/*
 * Records equipment returns for the delivery in Util.tempDelivery. The user picks Yes or No: Yes
 * enables the CHEP, Loscam and tote counts, and No enables the reason field, which opens a
 * single-choice dialog. Submit requires a pallet jack number when the delivery's drop is "1", then
 * checkString validates the input for the chosen answer. Valid input is written into the
 * delivery's JSON and the local database before submitReturns is called. Whatever the reply, the
 * screen returns to the deliveries list, and a non-200 status saves the request locally first.
 */
package com.velvonix.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.model.Delivery;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.Constants;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EquipmentReturnsFragment extends BaseFragment implements FragmentInterFace, View.OnClickListener{

    /**
     * True once Yes or No has been tapped; checkString refuses to submit until then.
     */
    private boolean isSelect = false;
    /**
     * Last choice, set by onClick before buttionClick runs; it starts true but has no effect until
     * isSelect is set.
     */
    private boolean isYes    = true;

    private EditText editChepNoPallets, editLoscamNoPallets, editNoTotes;

    private TextView txtNoReturn, palletJackNumberText;

    private Delivery delivery;

    private Button btnYes, btnNo;

    private LinearLayout palletJackNumberLayout;

    /**
     * Labels shown in the reason dialog; the chosen one becomes txtNoReturn's text and is sent as
     * WhyNoReturn.
     */
    private String[] whyNoReturnReason = {"No Pallets", "No Room On Truck", "Customer\u2019s Instructions"};
    /**
     * Index of the last picked reason, preselected when the dialog reopens. It changes on each tap
     * in the list, even if the dialog is then cancelled.
     */
    private int whyNoReasonIndex = 0;

    public static EquipmentReturnsFragment newInstance() {
        return new EquipmentReturnsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_equipment_returns, container, false);
        initView(rootView);
        initData();

        // Replaces the listener initView set on the root, so root taps reach this empty handler
        // instead of onClick.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        return rootView;
    }

    @Override
    public void initView(View rootView) {

        rootView.setOnClickListener(this);

        // Title views are bound before the delivery check, so initData can still fill them when
        // initView returns early.
        layoutTitle = (LinearLayout) rootView.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);

        palletJackNumberLayout = (LinearLayout) rootView.findViewById(R.id.layout_pallet_jack_number);

        delivery = Util.tempDelivery;
        // Without a delivery, the screen switches to Deliveries and the form views stay unbound.
        if (delivery == null) {
            mFragmentChangeListener.changeFragment(FragmentType.Deliveries);
            return;
        }
        ((TextView) rootView.findViewById(R.id.txt_location)).setText(delivery.getStore());

        editChepNoPallets = (EditText) rootView.findViewById(R.id.edit_no_of_chep_pallets);
        editLoscamNoPallets = (EditText) rootView.findViewById(R.id.edit_no_of_loscam_pallets);
        editNoTotes = (EditText) rootView.findViewById(R.id.edit_no_of_totes);
        txtNoReturn = (TextView) rootView.findViewById(R.id.txt_why_no_return);
        palletJackNumberText = (TextView) rootView.findViewById(R.id.edit_pallet_jack_number);
        // Prefilled from the PALLET_JACK config entry.
        palletJackNumberText.setText(readFromConfig("PALLET_JACK"));

        // All inputs stay disabled until Yes or No is tapped.
        editChepNoPallets.setEnabled(false);
        editLoscamNoPallets.setEnabled(false);
        editNoTotes.setEnabled(false);
        txtNoReturn.setEnabled(false);

        txtNoReturn.setOnClickListener(this);
        btnYes = (Button) rootView.findViewById(R.id.btn_yes);
        btnYes.setOnClickListener(this);
        btnNo = (Button) rootView.findViewById(R.id.btn_no);
        btnNo.setOnClickListener(this);

        // Only the CHEP and Loscam fields get the zero-clearing watcher; the totes field does not.
        editChepNoPallets.addTextChangedListener(new MyTextWatcher(editChepNoPallets));
        editLoscamNoPallets.addTextChangedListener(new MyTextWatcher(editLoscamNoPallets));

        // The pallet jack row is shown only when the delivery's drop is "1", the same case in
        // which btnSubmit requires the number.
        if (delivery.getDrop().equals("1")) {
            palletJackNumberLayout.setVisibility(View.VISIBLE);
        } else {
            palletJackNumberLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void initData() {

        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);
        txtName.setText(Util.getUserName());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_no :
                // isYes is set before buttionClick, so checkString sees the latest choice.
                isYes = false;
                btnNo(v);
                break;
            case R.id.btn_yes :
                isYes = true;
                btnYes(v);
                break;
            case R.id.btn_submit :
                btnSubmit();
                break;
            case R.id.txt_why_no_return :
                showWhyNoReturnReasonDialog();
                break;
            default:
                break;

        }
    }

    public void showWhyNoReturnReasonDialog() {

        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity())
                .setTitle("Late Reason")
                .setSingleChoiceItems(whyNoReturnReason, whyNoReasonIndex, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        whyNoReasonIndex = which;
                    }
                })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Copies the reason selected when OK is pressed; Cancel leaves the text as
                        // it was.
                        txtNoReturn.setText(whyNoReturnReason[whyNoReasonIndex]);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null);

        dialog.show();

    }

    private void btnSubmit() {


        // Concatenating with "" turns each Editable into a String. Disabled fields are read too,
        // so counts typed before switching to No are still saved and sent.
        final String chep = "" + editChepNoPallets.getText();
        final String loscam = "" + editLoscamNoPallets.getText();
        final String noTotes = "" + editNoTotes.getText();
        final String whyNoReturn = "" + txtNoReturn.getText();
        final String palletJackNumber = "" + palletJackNumberText.getText();
        // The pallet jack check comes first; checkString runs only when it passes.
        if (delivery.getDrop().equals("1") && palletJackNumber.isEmpty()) {
            Toast.makeText(getActivity(), "Please input the pallet jack number", Toast.LENGTH_LONG).show();
        } else if (checkString(isSelect, isYes, chep, loscam, noTotes, whyNoReturn)) {

            try {
                // The delivery's JSON is updated and saved locally before the network call, so it
                // is marked inactive whatever the reply.
                Util.tempDelivery.getDeliveryJson().put("ReturnChep", chep);
                Util.tempDelivery.getDeliveryJson().put("ReturnLoscam", loscam);
                Util.tempDelivery.getDeliveryJson().put("IsActive", false);
                // Milliseconds since the epoch.
                Util.tempDelivery.getDeliveryJson().put("ReturnsTimeStamp", System.currentTimeMillis());
                Util.tempDelivery.getDeliveryJson().put("NoOfTotes", noTotes);
                Util.tempDelivery.getDeliveryJson().put("WhyNoReturn", whyNoReturn);
                Util.tempDelivery.getDeliveryJson().put("Axle8", palletJackNumber);

                Util.databaseManager.updateDelivery(Util.tempDelivery.getDeliveryJson());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The empty second argument matches the empty noOfPallets saved on failure.
            APIManager.submitReturns(delivery.getId(), "",
                    noTotes, whyNoReturn, chep,
                    loscam, palletJackNumber, new ResponseHandler(new ResponseHanlerCallBack() {
                        @Override
                        public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {

                            // On a non-200 reply, the same values are saved locally together with
                            // the delivery ID.
                            if (statusCode != 200) {
                                JSONObject requestData = new JSONObject();
                                try {

                                    requestData.put("deliveryID", delivery.getId());
                                    requestData.put("noOfPallets", "");
                                    requestData.put("noOfTotes", noTotes);
                                    requestData.put("whyNoReturn", whyNoReturn);
                                    requestData.put("ReturnChep", chep);
                                    requestData.put("ReturnLoscam", loscam);
                                    requestData.put("Axle8", palletJackNumber);
                                    // IDs starting with "#" are saved under
                                    // Constants.addworkreturns and others under
                                    // Constants.deliveryreturns; for example, "#17" takes the
                                    // first route and "17" the second.
                                    if (delivery.getId().startsWith("#")) {
                                        Util.databaseManager.insertRequestData(Constants.addworkreturns, requestData, delivery.getId());
                                    } else {
                                        Util.databaseManager.insertRequestData(Constants.deliveryreturns, requestData, delivery.getId());
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // Runs on every reply: pops this screen, then opens Deliveries.
                            mFragmentChangeListener.changeFragment(FragmentType.PopBack);
                            mFragmentChangeListener.changeFragment(FragmentType.Deliveries);
                        }
                    }));
        }
    }

    /**
     * Returns true without a toast only when a choice is made and its input is present: for Yes,
     * at least one of the three counts; for No, a reason. For example, Yes with chep "", loscam ""
     * and totes "3" passes, while No with no reason fails with the input_why_on_return toast. The
     * parameters shadow the fields of the same names.
     */
    public boolean checkString(boolean isSelect, boolean isYes,String chep, String loscam, String noTotes, String whyNoReturn) {
        if (isSelect) {
            if (isYes) {
                if (chep.isEmpty() && loscam.isEmpty() && noTotes.isEmpty()){
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.chep_lscam_not_empty), Toast.LENGTH_LONG).show();
                    return false;
                }
                return true;
            } else {
                if (whyNoReturn.isEmpty()) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.input_why_on_return), Toast.LENGTH_LONG).show();
                    return false;
                } else {
                    return true;
                }
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.return_status), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    private void btnYes(View view) {

        buttionClick(((Button)view), true);

    }

    private void btnNo(View view) {

        buttionClick(((Button)view), false);
    }

    /**
     * Resets both buttons to their yes/no labels, then marks the tapped one with the clicked text,
     * so only one shows as selected. The parameter isYes shadows the field and only picks which
     * inputs to enable.
     */
    public void buttionClick(Button v, boolean isYes) {
        isSelect = true;

        btnYes.setText(getActivity().getResources().getString(R.string.yes));
        btnNo.setText(getActivity().getResources().getString(R.string.no));

        v.setText(getActivity().getResources().getString(R.string.clicked));
        if (isYes) {
            editChepNoPallets.setEnabled(true);
            editLoscamNoPallets.setEnabled(true);
            editNoTotes.setEnabled(true);
            txtNoReturn.setEnabled(false);
        } else {
            editChepNoPallets.setEnabled(false);
            editLoscamNoPallets.setEnabled(false);
            editNoTotes.setEnabled(false);
            txtNoReturn.setEnabled(true);
        }

    }



    /**
     * Clears its field whenever the text parses to zero, such as "0", "00" or "0.0"; text like "5"
     * or "0.5" is kept.
     */
    public class MyTextWatcher implements TextWatcher {
        private EditText mEditText;
        public MyTextWatcher(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Clearing with setText fires this watcher again with empty text, which the isEmpty
            // check skips.
            if (!s.toString().isEmpty()) {
                try {
                    if (Double.parseDouble(s.toString()) == 0) {
                        mEditText.setText("");
                    }
                } catch (NumberFormatException e) {
                    // A lone "." or sign is not a number yet and is left as typed.
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

}
