/*
 * Lists deliveries for the current load in a ListView backed by deliveryList. onCreateView runs
 * initData before initView: initData reads the type argument and makes sure Util.tempLoad is
 * loaded from the stored config, then initView builds the adapter over deliveryList. Other code
 * fills the list through setDeliveryList, which only replaces the contents, or through
 * updateDeliveryList, which also refreshes the adapter once it exists.
 */
package com.velvonix.app.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.velvonix.app.R;
import com.velvonix.app.adapter.DeliveriesListAdapter;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.model.Delivery;
import com.velvonix.app.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DeliveriesListFragment extends BaseFragment implements FragmentInterFace {
    /**
     * Never reassigned, so the reference handed to the adapter stays the one being refilled.
     */
    private List<Delivery> deliveryList = new ArrayList<Delivery>();
    private View rootView;
    private ListView deliveriesListView;
    private DeliveriesListAdapter deliveriesListAdapter;
    private String loadID = null;

    private int type = 0;

    /**
     * The type travels in the arguments bundle under delivery_type and is read back in initData.
     */
    public static DeliveriesListFragment newInstance(int type) {
        DeliveriesListFragment mFragment = new DeliveriesListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("delivery_type", type);
        mFragment.setArguments(bundle);
        return mFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_deliveries_list, container, false);

        initData();
        initView(rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void initView(View v) {
        deliveriesListView = (ListView) v.findViewById(R.id.lv_deliveries_list);

        initDeliveriesList();
    }

    @Override
    public void initData() {

        // Without arguments, type stays 0.
        if (getArguments() != null) {
            type = getArguments().getInt("delivery_type");
        }

        loadID = null;

        // Loads the shared load once; a parse failure leaves it null, which the next statement
        // handles.
        if (Util.tempLoad == null) {
            try {
                Util.tempLoad = new JSONObject(readFromConfig("tempLoad"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // "" when the load has no "ID" or no load is stored.
        loadID = Util.tempLoad == null ? "" : Util.tempLoad.optString("ID", "");
    }

    public void setDeliveryList(List<Delivery> list) {
        // Replaces the contents in place without refreshing the adapter; updateDeliveryList does
        // both.
        deliveryList.clear();
        deliveryList.addAll(list);
    }

    public void updateDeliveryList(List<Delivery> list) {
        if (deliveryList != null) {
            deliveryList.clear();
            deliveryList.addAll(list);
        }

        // Null before initView has run, and the new contents are still kept for when the adapter
        // is built.
        if (deliveriesListAdapter != null)
            deliveriesListAdapter.notifyDataSetChanged();

    }

    public void initDeliveriesList() {
        deliveriesListAdapter = new DeliveriesListAdapter(deliveryList, getActivity(), mFragmentChangeListener);
        deliveriesListView.setAdapter(deliveriesListAdapter);
    }

}
