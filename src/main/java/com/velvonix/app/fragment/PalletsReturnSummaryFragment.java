/*
 * Shows the pallet returns collected across the current load's deliveries and captures a receiver
 * name and signature. initData builds one row per entry of DeliveriesFragment.deliveryList, then a
 * blue "Total:" row whose CHEP and Loscam counts are kept in fields. Submit saves the drawn
 * signature to "pallets.jpg" and sends it base64-encoded along with the totals, the name and a
 * timestamp. On a non-200 reply it stores the same data through Util.databaseManager. Whatever the
 * reply, it then pops this screen and opens the end-of-load kilometres screen.
 */
package com.velvonix.app.fragment;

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
import com.velvonix.app.model.Delivery;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.Constants;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;
import com.velvonix.app.widget.PaintView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PalletsReturnSummaryFragment extends BaseFragment implements FragmentInterFace, View.OnClickListener {

    private TextView nameText;
    private LinearLayout palletsDataLayout;
    private EditText nameEdit;
    private PaintView paintView;

    private Button refreshButton;

    private TextView chepTotal;
    private TextView loscamTotal;

    /**
     * The signature view whose drawing cache btnSubmit copies; caching is enabled in initView so
     * that getDrawingCache returns the drawn content.
     */
    private PaintView signatureImage;

    public static PalletsReturnSummaryFragment newInstance() {
        PalletsReturnSummaryFragment fragment = new PalletsReturnSummaryFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater
                .inflate(R.layout.fragment_pallets_return_summary, container, false);
        initView(view);
        initData();
        return view;
    }

    @Override
    public void initView(View view) {

        view.setOnClickListener(this);
        layoutTitle = (LinearLayout) view.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

        nameEdit = (EditText) view.findViewById(R.id.edit_name);
        palletsDataLayout = (LinearLayout) view.findViewById(R.id.layout_pallets);
        paintView = (PaintView) view.findViewById(R.id.img_signature);
        refreshButton = (Button) view.findViewById(R.id.btn_refresh);
        refreshButton.setOnClickListener(this);

        signatureImage = (PaintView) view.findViewById(R.id.img_signature);
        signatureImage.setDrawingCacheEnabled(true);

        view.findViewById(R.id.btn_submit).setOnClickListener(this);
        view.findViewById(R.id.btn_deliveries).setOnClickListener(this);
    }

    @Override
    public void initData() {
        // Resets the drawn flag every time the view is built; btnSubmit proceeds only while the
        // flag is true.
        Util.isDraw = false;
        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);
        // The title shows the current load's "LoadNo", or empty text when the load has none.
        txtName.setText(Util.tempLoad.optString("LoadNo"));
        LinearLayout itemLayout;

        int chepCount = 0;
        int loscamCount = 0;
        for (Delivery delivery : DeliveriesFragment.deliveryList) {
            itemLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_pallet_return, palletsDataLayout, false);
            // Fields whose text is "null" or empty are left blank in the row and add nothing to
            // the totals.
            if (!("null").equals(delivery.getStoreNo()) && !delivery.getStoreNo().isEmpty()) {
                ((TextView) itemLayout.findViewById(R.id.txt_id)).setText(delivery.getStoreNo());
            }
            if (!("null").equals(delivery.getReturnChep()) && !delivery.getReturnChep().isEmpty()) {
                // ReturnChep must be integer text here, since Integer.valueOf throws
                // NumberFormatException otherwise. For example, returns "2", "null" and "3" give a
                // CHEP total of 5.
                chepCount += Integer.valueOf(delivery.getReturnChep());
                ((TextView) itemLayout.findViewById(R.id.txt_chep)).setText(delivery.getReturnChep());
            }

            if (!("null").equals(delivery.getReturnLoscam()) && !delivery.getReturnLoscam().isEmpty()) {
                loscamCount += Integer.valueOf(delivery.getReturnLoscam());
                ((TextView) itemLayout.findViewById(R.id.txt_loscam)).setText(delivery.getReturnLoscam());
            }
            palletsDataLayout.addView(itemLayout);

        }

        // The totals row is added last so that it sits below every delivery row. Its two count
        // views are kept in fields because btnSubmit reads the totals back from their text.
        itemLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_pallet_return, palletsDataLayout, false);
        ((TextView) itemLayout.findViewById(R.id.txt_id)).setText("Total:");
        chepTotal = (TextView) itemLayout.findViewById(R.id.txt_chep);
        chepTotal.setText(chepCount + "");
        loscamTotal = (TextView) itemLayout.findViewById(R.id.txt_loscam);
        loscamTotal.setText(loscamCount + "");

        itemLayout.findViewById(R.id.txt_id).setBackgroundResource(R.color.blue_title);
        itemLayout.findViewById(R.id.txt_chep).setBackgroundResource(R.color.blue_title);
        itemLayout.findViewById(R.id.txt_loscam).setBackgroundResource(R.color.blue_title);

        palletsDataLayout.addView(itemLayout);

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case R.id.btn_submit:
                btnSubmit();
                break;
            case R.id.btn_refresh:
                btnRefresh();
                break;
            case R.id.btn_deliveries:
                btnDeliveries();
                break;
        }
    }

    private void btnRefresh() {
        signatureImage.clear();
    }

    /**
     * Pops this screen and then switches MainActivity's static views, hiding topLayout and showing
     * closeLoad.
     */
    private void btnDeliveries() {
        mFragmentChangeListener.changeFragment(FragmentType.PopBack);
        MainActivity.topLayout.setVisibility(View.GONE);
        MainActivity.closeLoad.setVisibility(View.VISIBLE);
    }

    private void btnSubmit() {

        // Both a drawn signature and a non-empty name are required; otherwise a toast asks for
        // them and nothing is sent.
        if (Util.isDraw && !nameEdit.getText().toString().isEmpty()) {
            // The bitmap is copied from the drawing cache and written to "pallets.jpg" first,
            // because base64Encode below reads the signature from that file name.
            Util.saveBitmap2file(Bitmap.createBitmap(signatureImage.getDrawingCache()), "pallets.jpg");
            // The formatter and date are captured once, so the request and any stored copy carry
            // the same timestamp.
            final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            final Date curDate = new Date(System.currentTimeMillis());

            APIManager.updatePalletsReturnSummary(chepTotal.getText().toString(), loscamTotal.getText().toString(), nameEdit.getText().toString(), Util.base64Encode("pallets.jpg"), sdf.format(curDate), new ResponseHandler(new ResponseHanlerCallBack() {

                @Override
                public void responseCallBack(int statusCode, Header[] header,
                                             JSONObject response) {

                    // On any non-200 status, the same values are stored under
                    // Constants.updatereturnsummary. loadID is taken from the load's "ID", or -1
                    // when that key is absent.
                    if (statusCode != 200) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("loadID", Util.tempLoad.optInt("ID", -1));
                            jsonObject.put("chepTotal", chepTotal.getText().toString());
                            jsonObject.put("loscamTotal", loscamTotal.getText().toString());
                            jsonObject.put("returnName", nameEdit.getText().toString());
                            jsonObject.put("returnSignature", Util.base64Encode("pallets.jpg"));
                            jsonObject.put("returnsTimeStamp", sdf.format(curDate));

                            Util.databaseManager.insertRequestData(Constants.updatereturnsummary, jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs for success and failure alike: the summary screen is popped first, then
                    // the kilometres screen is opened.
                    mFragmentChangeListener.changeFragment(FragmentType.PopBack);
                    mFragmentChangeListener.changeFragment(FragmentType.EndLoadKilometres);
                }

            }));
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.name_signature_can_not_be_null), Toast.LENGTH_LONG).show();
        }

    }

}
