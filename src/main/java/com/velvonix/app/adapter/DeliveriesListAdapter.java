/*
 * Feeds a list of Delivery rows into a list view and handles taps on each row's proof-of-delivery
 * (POD) and SDSP buttons. getView picks which buttons a row shows and tags them with the row
 * position, and onClick reads that tag back to find the Delivery. A POD tap records the delivery
 * in Util, reports arrival through APIManager, queuing it locally if the call fails, and switches
 * to the PODSign fragment. An SDSP tap either opens a stored file or downloads it on a worker
 * thread. The handler field adds each reported chunk to one shared progress dialog and opens the
 * file once the total reaches the dialog's maximum.
 */
package com.velvonix.app.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.velvonix.app.R;
import com.velvonix.app.listener.FragmentChangeListener;
import com.velvonix.app.model.Delivery;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.Constants;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;
import com.velvonix.app.widget.Download;

import java.io.File;
import java.util.List;
import java.util.Objects;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeliveriesListAdapter extends BaseAdapter implements View.OnClickListener {

    private List<Delivery> deliveriesList;
    private Context mContext;
    /**
     * Download started by the last SDSP tap that found no stored file; the Cancel button stops
     * this one through setRunning(false).
     */
    private Download downloadManager;
    private ProgressDialog progressDialog;
    private FragmentChangeListener mChangeFragmentListener;
    /**
     * Target of the current SDSP download; the handler opens whatever file this holds when
     * progress reaches the maximum, so a later tap replaces it.
     */
    private File SDSPFile;

    /**
     * Runs on the looper of the thread that creates the adapter, so the worker thread's chunk
     * sizes reach the dialog as messages. Each message adds msg.arg1 to the current progress: with
     * a maximum of 1000 and chunks of 400, 400 and 200, progress goes 400, 800, 1000, and the
     * third message dismisses the dialog and opens the file.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int size = progressDialog.getProgress();
            size += msg.arg1;
            progressDialog.setProgress(size);
            if (size >= progressDialog.getMax()) {
                progressDialog.dismiss();
                Util.openFile(mContext, SDSPFile);
            }
        }
    };

    /**
     * Builds the one ProgressDialog shared by every SDSP download from this adapter: a horizontal
     * bar that can be closed with Back but not by touching outside, with a Cancel button that
     * stops downloadManager before dismissing.
     */
    public DeliveriesListAdapter(List<Delivery> deliveriesList, Context mContext,
                                 FragmentChangeListener changeFragmentListener) {
        super();
        this.deliveriesList = deliveriesList;
        this.mContext = mContext;
        this.progressDialog = new ProgressDialog(this.mContext);
        this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        this.progressDialog.setCancelable(true);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.setTitle(this.mContext.getString(R.string.downloading));
        this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, this.mContext.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        downloadManager.setRunning(false);
                        dialog.dismiss();
                    }
                });
        progressDialog.setMessage("Downloading file...");
        this.mChangeFragmentListener = changeFragmentListener;
    }

    @Override
    public int getCount() {
        return deliveriesList.size();
    }

    @Override
    public Object getItem(int position) {
        return deliveriesList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        final Delivery delivery = deliveriesList.get(position);

        // Inflates and caches the views only for a fresh row; a recycled view reuses its
        // ViewHolder, so every visibility, label and tag below must be set again for each
        // position.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_deliveries, parent, false);
            holder = new ViewHolder();
            convertView.setTag(holder);
            holder.storeText = (TextView) convertView.findViewById(R.id.txt_store);
            holder.palletsText = (TextView) convertView.findViewById(R.id.txt_pallets);
            holder.btnPOD = (Button) convertView.findViewById(R.id.btn_pod);
            holder.btnSDSP = (Button) convertView.findViewById(R.id.btn_sdsp);
            holder.btnXDock = (Button) convertView.findViewById(R.id.btn_xdock);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Cross-dock case: a row with an x-dock location, a source ID of 0 and not itself marked
        // x-dock shows only the XDock button. Any other row shows POD, plus SDSP when its document
        // path is neither empty nor the text "null".
        if (delivery.getxDockLocationID() > 0 && delivery.getSourceID() == 0 && !delivery.isXDock()) {
            holder.btnXDock.setVisibility(View.VISIBLE);
            holder.btnPOD.setVisibility(View.GONE);
            holder.btnSDSP.setVisibility(View.GONE);
        } else {
            holder.btnXDock.setVisibility(View.GONE);
            holder.btnPOD.setVisibility(View.VISIBLE);
            holder.btnSDSP.setVisibility(View.GONE);
            if (!delivery.getSDSP().isEmpty() && !delivery.getSDSP().equals("null") && !TextUtils.isEmpty(delivery.getSDSP())) {
                holder.btnSDSP.setVisibility(View.VISIBLE);
            }
        }

        // Cleared first because the view may be recycled; the label becomes "Del" only when
        // checkInactive returns false, and onClick treats an empty label as the trigger for
        // arrival.
        holder.btnPOD.setText("");

        if (!delivery.isDelivery()) {
            // PICK UP DELIVERY
            convertView.setBackgroundResource(R.drawable.border_gold);
        } else {
            // A color of 0 is transparent, which removes any gold border left from a recycled
            // pick-up row.
            convertView.setBackgroundColor(0);
        }

        if (!checkInactive(delivery)) {
            holder.btnPOD.setText("Del");
        }

        // Removes one leading newline from the store and pallet text, e.g. "\nStore 5" shows as
        // "Store 5".
        holder.storeText.setText(delivery.getStore().startsWith("\n") ? delivery.getStore().replaceFirst("\\n", "") : delivery.getStore());
        holder.palletsText.setText(delivery.getPallet().startsWith("\n") ? delivery.getPallet().replaceFirst("\\n", "") : delivery.getPallet());
        holder.btnPOD.setTag(position);
        holder.btnPOD.setOnClickListener(this);
        holder.btnSDSP.setTag(position);
        holder.btnSDSP.setOnClickListener(this);

        return convertView;
    }

    /**
     * For type "CSD", a delivery counts as inactive when its name is null, empty or the text
     * "null". For other types it is inactive when any of its three return fields is the text
     * "null"; e.g. ReturnChep "null" gives true, so getView leaves the POD label empty.
     */
    public boolean checkInactive(Delivery del) {
        if ("CSD".equals(del.getDelType())) {
            return del.getName() == null || del.getName().isEmpty() || del.getName().equals("null");
        } else {
            return (!del.getWhyNoreturn().isEmpty() && del.getWhyNoreturn().equals("null"))
                    || (!del.getReturnChep().isEmpty() && del.getReturnChep().equals("null"))
                    || (!del.getReturnLoscam().isEmpty() && del.getReturnLoscam().equals("null"));
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_pod:

                // Util.tempDelivery and Util.isPickUp are static and shared with the screen opened
                // next; isPickUp is simply the inverse of isDelivery.
                Util.tempDelivery = deliveriesList.get((Integer) view.getTag());
                if (Util.tempDelivery.isDelivery())
                    Util.isPickUp = false;
                else
                    Util.isPickUp = true;
                Button btn = (Button) view;
                final String deliveryID = Util.tempDelivery.getId();
                // Only an empty label triggers the arrival call and the move to PODSign; tapping a
                // row labelled "Del" only sets the Util fields.
                if (btn.getText().toString().isEmpty()) {
                    APIManager.arrive(Util.tempDelivery.getId(), new JsonHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

                        }

                        // Every failure overload queues the arrival under Constants.arrive for a
                        // later send. There is one overload per error body type: String,
                        // JSONObject and JSONArray. Each queues the ID of the row that was tapped,
                        // even when another row has been tapped since.
                        @Override
                        public void onFailure(int statusCode, Header[] headers, String res, Throwable t) {
                            // Queue the arrival request to be sent later
                            JSONObject request = new JSONObject();
                            try {
                                request.put("deliveryID", deliveryID);
                                Util.databaseManager.insertRequestData(Constants.arrive, request);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable e, JSONObject errorResponse) {
                            JSONObject request = new JSONObject();
                            try {
                                request.put("deliveryID", deliveryID);
                                Util.databaseManager.insertRequestData(Constants.arrive, request);
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONArray response) {
                            JSONObject request = new JSONObject();
                            try {
                                request.put("deliveryID", deliveryID);
                                Util.databaseManager.insertRequestData(Constants.arrive, request);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                    });
                    // Runs right after the request is sent, without waiting for its result, so the
                    // signing screen opens whether or not the arrival call succeeds.
                    mChangeFragmentListener.changeFragment(FragmentType.PODSign);
                }
                break;

            case R.id.btn_sdsp: {
                final Delivery tempDelivery = deliveriesList.get((Integer) view.getTag());
                // The file name keeps its leading slash, e.g. "docs/a.pdf" gives "/a.pdf", so it
                // is appended straight to Util.BasePath.
                final String fileName = tempDelivery.getSDSP().substring(tempDelivery.getSDSP().lastIndexOf("/"));
                SDSPFile = new File(Util.BasePath + fileName);
                if (!SDSPFile.exists()) {
                    // Made before the dialog shows, so Cancel always has this download to stop.
                    downloadManager = new Download(tempDelivery.getSDSP());
                    progressDialog.show();
                    // The shared dialog's progress starts again from 0; a dialog that is not showing
                    // would keep the old value.
                    progressDialog.setProgress(0);
                    // down2sd runs on a new thread; getLength sets the maximum that the handler
                    // compares against, and each setSize callback posts its chunk size as arg1.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.setMax(downloadManager.getLength());
                            downloadManager.down2sd("", fileName, Objects.requireNonNull(downloadManager).new downhandler() {
                                public void setSize(int MBsize) {
                                    Message msg = handler.obtainMessage();
                                    msg.arg1 = MBsize;
                                    msg.sendToTarget();
                                }
                            });
                        }
                    }).start();
                } else {
                    Util.openFile(mContext, SDSPFile);
                }
                break;
            }
        }

    }

    /**
     * Caches a row's views so getView looks them up once per inflated layout.
     */
    static class ViewHolder {
        TextView palletsText;
        TextView storeText;
        Button btnPOD;
        Button btnXDock;
        Button btnSDSP;
    }
}
