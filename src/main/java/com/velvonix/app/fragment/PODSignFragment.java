/*
 * Shows the proof-of-delivery sign-off screen for the delivery held in Util.tempDelivery. It
 * collects a drawn signature, the receiver name, notes and pallet counts, plus a late reason once
 * the time window has passed, and sends them through APIManager.submitPODSign. onCreateView calls
 * initView to bind the views, then initData fills the header, store and quantity text and shows or
 * hides the late-reason, weight and pallet sections by delivery type and time. A dialog edits the
 * quantity values, writing them into the delivery JSON and the local database. btnSubmit
 * validates, stores entries locally, submits, and on a non-200 reply queues the request for retry.
 */
package com.velvonix.app.fragment;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.velvonix.app.widget.MyEditor;
import com.velvonix.app.widget.MyScrollView;
import com.velvonix.app.widget.PaintView;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each click handler and dialog below works on shared state: the bound views, the delivery object,
 * the edit-dialog fields and the late-reason cache, all tied to one shown screen.
 */
public class PODSignFragment extends BaseFragment implements FragmentInterFace, View.OnClickListener {

    private TextView txtTitleDelivery, txtNameOrToLocation, txtDelivery;
    private MyEditor editNote;
    private EditText dryChepEditText, dryLscamEditText;
    /**
     * Takes no arguments and sets no bundle; the delivery to sign is read from Util.tempDelivery
     * when the view is built, so that static must be set before this fragment is shown.
     */
    public static PODSignFragment newInstance() {
        PODSignFragment podSignFragment = new PODSignFragment();
        return podSignFragment;
    }

    /**
     * Drawing surface for the signature; its drawing cache is turned on in initView so btnSubmit
     * can copy the drawing into a Bitmap.
     */
    private PaintView signatureView;

    private MyScrollView podScrollView;
    /**
     * Assigned from Util.tempDelivery in initView, so it is the same object that getDeliveryData
     * and initdeliveryDetailData read through Util.tempDelivery, unless that static is replaced
     * later.
     */
    private Delivery delivery;
    private EditText PODName;
    private TextView txtStore;
    private EditText weightEdit;
    private LinearLayout lateReasonLayout;
    private LinearLayout weightLayout;
    private TextView lateReasonText;
    /**
     * Index of the checked item in the late-reason list; starts at 0, is reset to 0 on Cancel, and
     * is kept after OK.
     */
    private int lateReason = 0;
    private AlertDialog.Builder editDialog;
    private LinearLayout editDialogLayout;
    /**
     * The edit-dialog fields stay null until showEditDeliveryDialog runs for the first time;
     * btnSubmit tests them for null to choose between the JSON and these fields.
     */
    private EditText editDialogDryPallets;
    private EditText editDialogChilledPallets;
    private EditText editDialogFrozenPallets;
    private EditText editDialogFreshPallets;
    private EditText editDialogDryCartons;
    private EditText editDialogChilledCartons;
    private EditText editDialogFrozenCartons;
    private EditText editDialogDelTotes;
    private EditText editDialogRetTotes;
    private EditText editDialogSecurity;
    private EditText editSVS6;
    private EditText editSVS12;
    private LinearLayout palletsTitleLayout;
    private LinearLayout palletsLayout;
    private LinearLayout layoutOther;
    private LinearLayout layoutSVS;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_podsign, container, false);
        initView(view);
        initData();
        // Set after initView has run, so this empty listener replaces the fragment listener that
        // initView put on the root view; taps on the root are consumed and do nothing.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        return view;
    }

    @Override
    public void initView(View view) {
        view.setOnClickListener(this);
        layoutTitle = (LinearLayout) view.findViewById(R.id.layout_title);

        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

        editNote = (MyEditor) view.findViewById(R.id.edit_notes);
        PODName = (EditText) view.findViewById(R.id.txt_PODName);

        txtStore = (TextView) view.findViewById(R.id.txt_store);
        weightEdit = (EditText) view.findViewById(R.id.edit_weight);
        txtTitleDelivery = (TextView) view.findViewById(R.id.txt_title_delivery);
        txtNameOrToLocation = (TextView) view.findViewById(R.id.txt_title_name);
        dryChepEditText = (EditText) view.findViewById(R.id.edit_pallets_chep);
        dryLscamEditText = (EditText) view.findViewById(R.id.edit_pallets_loscam);
        palletsTitleLayout = (LinearLayout) view.findViewById(R.id.layout_pallets_title);
        palletsLayout = (LinearLayout) view.findViewById(R.id.layout_pallets);
        signatureView = (PaintView) view.findViewById(R.id.img_signature);
        lateReasonLayout = (LinearLayout) view.findViewById(R.id.layout_late_reason);
        weightLayout = (LinearLayout) view.findViewById(R.id.layout_weight);
        lateReasonText = (TextView) view.findViewById(R.id.edit_late_reason);
        lateReasonText.setOnClickListener(this);
        // getDrawingCache returns null while caching is disabled, so btnSubmit depends on this
        // call to have a bitmap to copy.
        signatureView.setDrawingCacheEnabled(true);

        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        view.findViewById(R.id.btn_refresh).setOnClickListener(this);
        view.findViewById(R.id.btn_calculator).setOnClickListener(this);
        view.findViewById(R.id.btn_edit_delivery).setOnClickListener(this);
        // initData and the click handlers read this field, so it is taken from the static here,
        // before onCreateView calls initData.
        delivery = Util.tempDelivery;
        txtDelivery = (TextView) view.findViewById(R.id.txt_delivery);
        podScrollView = (MyScrollView) view.findViewById(R.id.sv_podScrollView);

        // Scroll to the bottom when the notes field gains focus
        editNote.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // The Handler is bound to the main thread's looper, so the scroll runs on the
                    // UI thread 100 ms after focus arrives rather than inside the focus callback
                    // itself.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            podScrollView.fullScroll(View.FOCUS_DOWN);
                        }
                    }, 100);
                }
            }
        });
    }

    @Override
    public void initData() {
        // Cleared on each view creation so a signature must be drawn on this screen; btnSubmit
        // only goes on once the flag is true again.
        Util.isDraw = false;
        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);
        txtName.setText(Util.getUserName());
        getDeliveryData();

        // checkTime returns false once the current time of day is past the end of the time window,
        // so the late-reason picker appears only then; btnSubmit requires a reason in that same
        // case.
        if (checkTime() == false) {
            lateReasonLayout.setVisibility(View.VISIBLE);
        } else {
            lateReasonLayout.setVisibility(View.GONE);
        }

        // For CSD deliveries the CHEP and Loscam pallet section is hidden; btnSubmit then sends
        // those two values as empty strings and checks the carton, tote and security values
        // instead.
        if (checkCsdType()) {
            palletsTitleLayout.setVisibility(View.GONE);
            palletsLayout.setVisibility(View.GONE);
        } else {
            palletsTitleLayout.setVisibility(View.VISIBLE);
            palletsLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the four buttons and the late-reason text registered in initView; any
        // other view id falls through to the default and does nothing.
        switch (v.getId()) {
            case R.id.btn_refresh:
                btnRefresh();
                break;
            case R.id.btn_calculator:
                showCalculator();
                break;
            case R.id.btn_submit:
                btnSubmit();
                break;
            case R.id.edit_late_reason:
                showReasonDialog();
                break;
            case R.id.btn_edit_delivery:
                showEditDeliveryDialog();
                break;
            default:
                break;
        }
    }

    /**
     * Copies stored values from the delivery JSON into the dialog fields; it runs before the
     * dialog shows and again on every dismiss. SVS6 and SVS12 are filled, and their section shown,
     * only for SVS deliveries; every other type sees the general section instead.
     */
    public void initEditDialogLayoutData() {
        editDialogDryPallets.setText(Util.getString(delivery.getDeliveryJson(),"RyPallets"));
        editDialogChilledPallets.setText(Util.getString(delivery.getDeliveryJson(),"ChilledPallets"));
        editDialogFrozenPallets.setText(Util.getString(delivery.getDeliveryJson(),"FrozenPallets"));
        editDialogFreshPallets.setText(Util.getString(delivery.getDeliveryJson(),"FreshPallets"));
        editDialogDryCartons.setText(Util.getString(delivery.getDeliveryJson(),"DryCartons"));
        editDialogChilledCartons.setText(Util.getString(delivery.getDeliveryJson(),"ChilledCartons"));
        editDialogFrozenCartons.setText(Util.getString(delivery.getDeliveryJson(),"FrozenCartons"));
        editDialogDelTotes.setText(Util.getString(delivery.getDeliveryJson(),"DelTotes"));
        editDialogRetTotes.setText(Util.getString(delivery.getDeliveryJson(),"RetTotes"));
        editDialogSecurity.setText(Util.getString(delivery.getDeliveryJson(),"Sec"));

        if ("SVS".equals(delivery.getDelType())) {
            layoutSVS.setVisibility(View.VISIBLE);
            layoutOther.setVisibility(View.GONE);
            editSVS6.setText(Util.getString(delivery.getDeliveryJson(),"SVS6"));
            editSVS12.setText(Util.getString(delivery.getDeliveryJson(),"SVS12"));
        } else {
            layoutSVS.setVisibility(View.GONE);
            layoutOther.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Inflates a new dialog layout on every call and points all twelve field references at its
     * views, so text typed into an earlier dialog instance is not carried over;
     * initEditDialogLayoutData then fills them.
     */
    public void initEditDialogView() {
        editDialogLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.dialog_edit_delivery, null, false);
        editDialogDryPallets = (EditText) editDialogLayout.findViewById(R.id.edit_drypallets);
        editDialogChilledPallets = (EditText) editDialogLayout.findViewById(R.id.edit_chilledpallets);
        editDialogFrozenPallets = (EditText) editDialogLayout.findViewById(R.id.edit_frozenpallets);
        editDialogFreshPallets = (EditText) editDialogLayout.findViewById(R.id.edit_freshpallets);
        editDialogDryCartons = (EditText) editDialogLayout.findViewById(R.id.edit_drycartons);
        editDialogChilledCartons = (EditText) editDialogLayout.findViewById(R.id.edit_chilledcartons);
        editDialogFrozenCartons = (EditText) editDialogLayout.findViewById(R.id.edit_frozencartons);
        editDialogDelTotes = (EditText) editDialogLayout.findViewById(R.id.edit_del_totes);
        editDialogRetTotes = (EditText) editDialogLayout.findViewById(R.id.edit_ret_totes);
        editDialogSecurity = (EditText) editDialogLayout.findViewById(R.id.edit_security);
        editSVS6 = (EditText) editDialogLayout.findViewById(R.id.edit_svs6);
        editSVS12 = (EditText) editDialogLayout.findViewById(R.id.edit_svs12);
        layoutSVS = (LinearLayout) editDialogLayout.findViewById(R.id.layout_svs);
        layoutOther = (LinearLayout) editDialogLayout.findViewById(R.id.layout_other);
    }

    private void showEditDeliveryDialog() {
        initEditDialogView();
        editDialog = new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.quantity_and_description))
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The JSON is updated before the summary is rebuilt because
                        // initdeliveryDetailData reads the values back from that JSON; the leading
                        // newline is then stripped the same way as in getDeliveryData.
                        saveDeliveryToLocalDB();
                        String deliveryDetail = initdeliveryDetailData();
                        txtDelivery.setText(deliveryDetail.startsWith("\n") ? deliveryDetail.replaceFirst("\\n", "") : deliveryDetail);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                // However the dialog closes, its fields show the stored values again afterwards,
                // so values that were not confirmed with OK are not submitted.
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        initEditDialogLayoutData();
                    }
                })
                .setView(editDialogLayout);
        // Fills the fields before show so the dialog opens on the stored values; the dismiss
        // listener only handles the closes that follow.
        initEditDialogLayoutData();
        editDialog.show();
    }

    /**
     * Writes all twelve dialog values into the delivery JSON, SVS6 and SVS12 too even when their
     * section is hidden, then hands the whole JSON to updateDelivery. A JSONException stops at the
     * failing key: earlier keys stay changed in memory, the database update is skipped and a toast
     * reports the failure.
     */
    private void saveDeliveryToLocalDB() {
        try {
            delivery.getDeliveryJson().put("RyPallets",editDialogDryPallets.getText());
            delivery.getDeliveryJson().put("ChilledPallets",editDialogChilledPallets.getText());
            delivery.getDeliveryJson().put("FrozenPallets",editDialogFrozenPallets.getText());
            delivery.getDeliveryJson().put("FreshPallets",editDialogFreshPallets.getText());
            delivery.getDeliveryJson().put("DryCartons",editDialogDryCartons.getText());
            delivery.getDeliveryJson().put("ChilledCartons",editDialogChilledCartons.getText());
            delivery.getDeliveryJson().put("FrozenCartons",editDialogFrozenCartons.getText());
            delivery.getDeliveryJson().put("DelTotes",editDialogDelTotes.getText());
            delivery.getDeliveryJson().put("RetTotes",editDialogRetTotes.getText());
            delivery.getDeliveryJson().put("Sec",editDialogSecurity.getText());
            delivery.getDeliveryJson().put("SVS6",editSVS6.getText());
            delivery.getDeliveryJson().put("SVS12",editSVS12.getText());
            Util.databaseManager.updateDelivery(delivery.getDeliveryJson());
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(getActivity(), "Save failed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens the calculator by explicit class name. Where that package is absent, nothing opens.
     */
    private void showCalculator() {
        Intent intent = new Intent();
        intent.setClassName("com.android.calculator2", "com.android.calculator2.Calculator");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void btnRefresh() {
        // Only clears the drawing surface; Util.isDraw is left as it is.
        signatureView.clear();
    }

    /**
     * Returns key, a space and value, or an empty string when value is empty, the text "null" or
     * "0". For key "Store Name: " and value "North" the result is "Store Name:  North" with two
     * spaces, since the key already ends in one; value "0" gives "". value must not be null
     * because isEmpty is called on it.
     */
    public String getValueString(String key, String value) {
        if (!value.isEmpty() && !value.equals("null") && !value.equals("0")) {
            return key + " " + value;
        }
        return "";
    }

    /**
     * Builds the store and quantity text. Pick-ups show only name, description and reference
     * number; other deliveries show the store with its phone number and the full quantity summary,
     * and the weight field only for Wet type. Any exception sets the delivery JSON to null and
     * skips the text updates that follow.
     */
    private void getDeliveryData() {
        try {
            String store = "";
            String deliveryDetail = "";
            // Util.isPickUp is a static flag read at this moment; it alone chooses between the
            // pick-up and delivery layouts of the text.
            if (Util.isPickUp) {
                store = getValueString("Store Name: ", Util.tempDelivery.getDeliveryJson().optString("Name", ""));
                deliveryDetail = getValueString("Quantity Description : ", Util.tempDelivery.getDeliveryJson().optString("Description", ""))
                        + getValueString("\nReference No : ", Util.tempDelivery.getDeliveryJson().optString("ReferenceNo", ""));
            } else {
                // The phone label begins with a newline, so a non-empty phone number sits on the
                // line below the store.
                store = delivery.getStore() + getValueString("\nPhone no: ", Util.tempDelivery.getDeliveryJson().optString("Phone", ""));
                deliveryDetail = initdeliveryDetailData();

                if (Util.tempDelivery.getDeliveryJson().optString("DelType").equals("Wet")){
                    weightLayout.setVisibility(View.VISIBLE);
                }else{
                    weightLayout.setVisibility(View.GONE);
                }
            }
            txtStore.setText(store);
            // If the first piece returned is empty, the text begins with a later label's newline;
            // replaceFirst removes only that one newline, which startsWith has shown is the first
            // character.
            txtDelivery.setText(deliveryDetail.startsWith("\n") ? deliveryDetail.replaceFirst("\\n", "") : deliveryDetail);
        } catch (Exception e) {
            Util.tempDelivery.setDeliveryJson(null);
        }
    }

    /**
     * Joins the display pieces for each quantity key in a fixed order, every label after the first
     * starting with a newline, then the SVS lines, TimeWindow when it is neither empty nor "null",
     * and ConNote. It reads Util.tempDelivery, the same object as delivery after initView, so it
     * reflects values saveDeliveryToLocalDB has just written.
     */
    public String initdeliveryDetailData() {
        return new StringBuilder()
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "RyPallets", "Dry Pallets: "))
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "ChilledPallets", "\nChilled Pallets: "))
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "FrozenPallets", "\nFrozen Pallets: "))
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "FreshPallets", "\nFresh Pallets: "))
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "DryCartons", "\nDry Cartons: "))
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "ChilledCartons", "\nChilled Cartons: "))
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "FrozenCartons", "\nFrozen Cartons: "))
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "DelTotes", "\nDelTotes: "))
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "RetTotes", "\nRetTotes: "))
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "Sec", "\nSecurity: "))
                .append(svsPallet(Util.tempDelivery.getDeliveryJson(), Util.tempDelivery))
                .append((!Util.tempDelivery.getDeliveryJson().optString("TimeWindow","").equals("null") && !Util.tempDelivery.getDeliveryJson().optString("TimeWindow", "").isEmpty()) ? "\nTimeWindow : " + Util.tempDelivery.getDeliveryJson().optString("TimeWindow", "0") : "")
                .append(Util.getDisplayString(Util.tempDelivery.getDeliveryJson(), "ConNote", "\nConNote : ")).toString();
    }

    /**
     * Returns the SVS6 and SVS12 lines only when the given delivery's type is exactly SVS,
     * otherwise an empty string; the JSON and the delivery are passed in separately.
     */
    public String svsPallet(JSONObject jsonObject, Delivery delivery) {
        if ("SVS".equals(delivery.getDelType())) {
            return Util.getDisplayString(jsonObject, "SVS6", "\nSVS6: ")
                    + Util.getDisplayString(jsonObject, "SVS12", "\nSVS12: ");
        } else {
            return "";
        }

    }

    /**
     * Compares the end of the time window with the current time of day, both in minutes after
     * midnight, and returns false only when the window's end is earlier. For a window
     * "08:00-10:30" the last five characters "10:30" give 630; at 11:00 the clock gives 660, so
     * 630 < 660 returns false and the delivery counts as late. An empty or "null" window returns
     * true.
     */
    public boolean checkTime() {
        String delieryTime = Util.tempDelivery.getDeliveryJson().optString("TimeWindow", "");
        if (delieryTime.isEmpty() == false && delieryTime.equals("null") == false) {
            // The time window ends with "HH:mm"
            delieryTime = delieryTime.substring(delieryTime.length() - 5, delieryTime.length());
            String[] timeStrings = delieryTime.split(":");
            Calendar calendar = Calendar.getInstance();
            // Only hours and minutes are compared, the date plays no part, and equal minutes count
            // as on time.
            int delieryTimeInteger = Integer.valueOf(timeStrings[0]) * 60 + Integer.valueOf(timeStrings[1]);
            int cureentTimeInteger = calendar.get(Calendar.HOUR_OF_DAY) * 60 + calendar.get(Calendar.MINUTE);
            if (delieryTimeInteger < cureentTimeInteger) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    /**
     * True only for the exact text CSD; the comparison is case-sensitive and a null type gives
     * false.
     */
    private boolean checkCsdType() {
        if ("CSD".equals(delivery.getDelType())) {
            return true;
        }
        return false;
    }

    private boolean checkSvsType() {
        if ("SVS".equals(delivery.getDelType())){
            return true;
        }
        return false;
    }


    /**
     * Order matters: the weight and late-reason checks come first, then notes, name, late reason
     * and pallet counts are written to the delivery JSON and the database and the signature bitmap
     * is saved, and only after that are the signature, name and type-specific fields checked
     * before sending. Every value is captured in a final local so the response callback can
     * rebuild the same request for the retry queue.
     */
    private void btnSubmit() {

        final String notes = editNote.getText().toString();
        final String name = PODName.getText().toString();
        final String dryChepText;
        // CSD deliveries send blank CHEP and Loscam values because initData hides those inputs for
        // them.
        if (checkCsdType()) {
            dryChepText = "";
        } else {
            dryChepText = dryChepEditText.getText().toString();
        }
        final String dryLoscamText;
        if (checkCsdType()) {
            dryLoscamText = "";
        } else {
            dryLoscamText = dryLscamEditText.getText().toString();
        }
        final String lateReason = lateReasonText.getText().toString();
        final String weight = weightEdit.getText().toString();

        // Until the edit dialog has been opened once, these fields are null and the values come
        // from the delivery JSON. After that the dialog's text fields stay assigned, so their
        // text is sent instead; closing the dialog puts the stored values back into them.
        final String dryPallets = editDialogDryPallets == null ? delivery.getDeliveryJson().optString("RyPallets") : editDialogDryPallets.getText().toString();
        final String chilledPallets = editDialogChilledPallets == null ? delivery.getDeliveryJson().optString("ChilledPallets") : editDialogChilledPallets.getText().toString();
        final String frozenPallets = editDialogFrozenPallets == null ? delivery.getDeliveryJson().optString("FrozenPallets") : editDialogFrozenPallets.getText().toString();
        final String freshPallets = editDialogFreshPallets == null ? delivery.getDeliveryJson().optString("FreshPallets") : editDialogFreshPallets.getText().toString();
        final String dryCartons = editDialogDryCartons == null ? delivery.getDeliveryJson().optString("DryCartons") : editDialogDryCartons.getText().toString();
        final String chilledCartons = editDialogChilledCartons == null ? delivery.getDeliveryJson().optString("ChilledCartons") : editDialogChilledCartons.getText().toString();
        final String frozenCartons = editDialogFrozenCartons == null ? delivery.getDeliveryJson().optString("FrozenCartons") : editDialogFrozenCartons.getText().toString();
        final String delTotes = editDialogDelTotes == null ? delivery.getDeliveryJson().optString("DelTotes") : editDialogDelTotes.getText().toString();
        final String retTotes = editDialogRetTotes == null ? Util.getString(delivery.getDeliveryJson(),"RetTotes") : editDialogRetTotes.getText().toString();
        final String security = editDialogSecurity == null ? delivery.getDeliveryJson().optString("Sec") : editDialogSecurity.getText().toString();
        final String svs6 = editSVS6 == null ? delivery.getDeliveryJson().optString("SVS6") : editSVS6.getText().toString();
        final String svs12 = editSVS12 == null ? delivery.getDeliveryJson().optString("SVS12") : editSVS12.getText().toString();

        // The weight is required only when its section is visible, which getDeliveryData sets for
        // Wet deliveries that are not pick-ups.
        if (weightLayout.getVisibility() == View.VISIBLE && weightEdit.getText().toString().isEmpty()){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.inpit_weight),Toast.LENGTH_LONG).show();
            return;
        }

        // checkTime is evaluated again against the current clock, so a delivery that became late
        // while the screen was open also needs a reason.
        if (checkTime()== false && lateReasonText.getText().toString().isEmpty()){
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.put_reason),Toast.LENGTH_LONG).show();
            return;
        }

        try {
            Util.tempDelivery.getDeliveryJson().put("Notes", notes);
            // The late reason text is stored under the key ChilledChep, the same key the retry
            // payload uses for it.
            Util.tempDelivery.getDeliveryJson().put("ChilledChep", lateReason);
            Util.tempDelivery.getDeliveryJson().put("Name", name);
            Util.tempDelivery.getDeliveryJson().put("DryChep", dryChepText);
            Util.tempDelivery.getDeliveryJson().put("DryLoscam", dryLoscamText);
            // Milliseconds since the epoch, taken once the weight and late-reason checks have
            // passed.
            Util.tempDelivery.getDeliveryJson().put("PODSignTimeStamp", System.currentTimeMillis());
            Util.databaseManager.updateDelivery(Util.tempDelivery.getDeliveryJson());
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Copies the cached signature drawing into a new bitmap before it is written out; this
        // copy is recycled at the end of the response callback, so nothing may use it after that.
        final Bitmap obmp = Bitmap.createBitmap(signatureView.getDrawingCache());
        Util.saveBitmap2file(obmp);

        // Util.isDraw must be true again after initData cleared it, and the receiver name must be
        // non-empty; a single signature message covers either failure.
        if (Util.isDraw && !name.isEmpty()) {
            if (checkCsdType()) {
                // CSD needs at least one of cartons, totes or security to be filled; every other
                // type needs at least one of the CHEP or Loscam pallet counts.
                if (dryCartons.isEmpty() && chilledCartons.isEmpty() && frozenCartons.isEmpty() && security.isEmpty() && delTotes.isEmpty() && retTotes.isEmpty()) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.csd_detail_not_empty),Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                if (dryChepText.isEmpty() && dryLoscamText.isEmpty()) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.chep_lscam_not_empty),Toast.LENGTH_LONG).show();
                    return;
                }
            }
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.signature_is_null),Toast.LENGTH_LONG).show();
            return;
        }



        String deliveryId = delivery.getId();
        // Util.base64Encode takes no arguments here; the same call is repeated inside the callback
        // when the retry payload is built.
        String signature = Util.base64Encode();
        final String delType = delivery.getDelType();

        ResponseHanlerCallBack mResponseHanlerCallBack = new ResponseHanlerCallBack() {
            @Override
            public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {
                // On failure, queue the request locally for a later retry
                if (statusCode != 200) {
                    JSONObject jsonObject = new JSONObject();
                    try {
                        jsonObject.put("deliveryID", delivery.getId());
                        jsonObject.put("notes", notes);
                        jsonObject.put("name", name);
                        jsonObject.put("signature", Util.base64Encode());
                        jsonObject.put("ChilledChep", lateReason);
                        jsonObject.put("isSimple",false);
                        jsonObject.put("DryChep", dryChepText);
                        jsonObject.put("DryLoscam", dryLoscamText);

                        jsonObject.put("DryPallets",dryPallets);
                        jsonObject.put("ChilledPallets", chilledPallets);
                        jsonObject.put("FrozenPallets", frozenPallets);
                        jsonObject.put("FreshPallets", freshPallets);
                        jsonObject.put("DryCartons", dryCartons);
                        jsonObject.put("ChilledCartons", chilledCartons);
                        jsonObject.put("FrozenCartons", frozenCartons);
                        jsonObject.put("DelTotes", delTotes);
                        jsonObject.put("RetTotes", retTotes);
                        jsonObject.put("Security", security);
                        // The weight is sent under the key ChilledLoscam, matching its place after
                        // security in the submitPODSign call below.
                        jsonObject.put("ChilledLoscam", weight);
                        jsonObject.put("svs6", svs6);
                        jsonObject.put("svs12",svs12);
                        jsonObject.put("DelType", delivery.getDelType());

                        // Ids beginning with # are queued under Constants.addworkpodsign and all
                        // others under Constants.podsign, each keyed by the delivery id.
                        if (delivery.getId().startsWith("#")){
                            Util.databaseManager.insertRequestData(Constants.addworkpodsign, jsonObject, delivery.getId());
                        }else {
                            Util.databaseManager.insertRequestData(Constants.podsign, jsonObject, delivery.getId());
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every status, success or queued failure, and even when building the
                // retry payload threw: the fragment is popped, then CSD deliveries go to
                // Deliveries and all other types to Returns.
                mFragmentChangeListener.changeFragment(FragmentType.PopBack);
                if (checkCsdType()){
                    mFragmentChangeListener.changeFragment(FragmentType.Deliveries);
                }else {
                    mFragmentChangeListener.changeFragment(FragmentType.Returns);
                }
                obmp.recycle();
            }
        };
        // The reply arrives through a ResponseHandler wrapping the callback above; the values go
        // in the same order as the retry payload keys, with lateReason after the Loscam value and
        // weight after security.
        APIManager.submitPODSign(deliveryId, notes, name, signature, dryChepText, dryLoscamText, lateReason, dryPallets, chilledPallets,
                frozenPallets, freshPallets, dryCartons, chilledCartons, frozenCartons, delTotes, retTotes, security, weight,
                svs6,svs12,delType, new ResponseHandler(mResponseHanlerCallBack));
    }

    /**
     * Takes the late-reason names from the first source that has them: the parsed array kept in
     * this fragment, then the lateReason entry in config, then the server. Only the server path
     * shows the progress dialog; its callback saves the raw data array to config before parsing. A
     * reply without a data key shows no list and leaves the array null, so the next tap asks
     * again.
     */
    public void showReasonDialog() {
        if (lateReasonStringArray == null) {
            lateReasonString = readFromConfig("lateReason");
            if (lateReasonString.isEmpty() == false) {
                configLateReasonStringArray(lateReasonString);
                showLateReasonDialog();
            } else {
                mProgressDialog.setMessage("Loading late reason, please wait...");
                mProgressDialog.show();
                APIManager.getLateReason(new ResponseHandler(new ResponseHanlerCallBack() {
                    @Override
                    public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {
                        Map<String, String> map = new HashMap<String, String>();
                        if (response.has("data")) {
                            lateReasonString = response.optJSONArray("data").toString();
                            map.put("lateReason", lateReasonString);
                            writeToConfig(map);
                            configLateReasonStringArray(lateReasonString);
                            showLateReasonDialog();
                        }
                    }
                }));
            }
        } else {
            showLateReasonDialog();
        }
    }

    /**
     * Raw JSON array text of the reasons, as read from config or received from the server.
     */
    private String lateReasonString;
    /**
     * Reason names in server order; null until configLateReasonStringArray parses successfully,
     * which is what showReasonDialog tests.
     */
    private String[] lateReasonStringArray = null;

    /**
     * Sizes the array to the JSON length and copies each element's Name in order, so list index i
     * matches element i; an element without a readable Name leaves a null slot instead of shifting
     * later names. If the text is not a JSON array, a toast asks for a new login and the array
     * keeps its earlier value.
     */
    public void configLateReasonStringArray(String lateReasonString) {
        try {
            JSONArray jsonArray = new JSONArray(lateReasonString);
            lateReasonStringArray = new String[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    String name = jsonObject.getString("Name");
                    lateReasonStringArray[i] = name;
                } catch (JSONException e) {

                }
            }
        } catch (JSONException e) {
            Toast.makeText(getActivity(), "Data error , please login again", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The list opens with lateReason's item checked, the first one by default. A tap stores its
     * index, OK copies that name into the text, and Cancel resets the index to 0. OK does not
     * reset it, so reopening shows the earlier choice checked and OK without a tap keeps it.
     */
    public void showLateReasonDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle("Late Reason")
                .setSingleChoiceItems(lateReasonStringArray, lateReason, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lateReason = which;
                    }
                })
                .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the name at the stored index, which is the last tapped item or,
                        // without a tap, the item that was checked when the list opened.
                        lateReasonText.setText(lateReasonStringArray[lateReason]);
                    }
                })
                .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        lateReason = 0;
                    }
                })
                .show();
    }

}
