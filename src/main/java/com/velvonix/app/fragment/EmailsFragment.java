/*
 * Offers three incident reports (breakdown, traffic delay and accident), each behind a
 * confirmation dialog, plus a button that leaves this screen. Each report button first clears
 * Util.isQuestions. On OK it builds a subject from a fixed key through Util.getEmailSubject and
 * hands it to Util.OpenEmailBox, together with the activity, the progress dialog and the
 * fragment-change listener. The three report methods differ only in that key. The deliveries
 * button pops this screen, hides MainActivity's shared top layout and shows its close-load
 * control.
 */
package com.velvonix.app.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvonix.app.R;
import com.velvonix.app.activity.MainActivity;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;

public class EmailsFragment extends BaseFragment implements FragmentInterFace, View.OnClickListener {

    public static EmailsFragment newInstance() {
        return new EmailsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_emails, container, false);
        initView(mView);
        initData();
        return mView;
    }

    @Override
    public void initView(View v) {
        layoutTitle = (LinearLayout) v.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

        v.findViewById(R.id.btn_breakdown).setOnClickListener(this);
        v.findViewById(R.id.btn_traffic_delays).setOnClickListener(this);
        v.findViewById(R.id.btn_Accident).setOnClickListener(this);
        v.findViewById(R.id.btn_deliveries).setOnClickListener(this);
        // Registering a listener makes the root clickable, so taps on empty areas reach onClick
        // and fall to the default case.
        v.setOnClickListener(this);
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
            case R.id.btn_Accident:
                // Cleared before the dialog appears, so it stays false even if the user cancels.
                Util.isQuestions=false;
                btnAccident();
                break;
            case R.id.btn_breakdown:
                Util.isQuestions=false;
                btnBreakdown();
                break;
            case R.id.btn_deliveries:
                btnDeliveries();
                break;
            case R.id.btn_traffic_delays:
                Util.isQuestions=false;
                btnTrafficDelays();
                break;

            default:
                break;
        }

    }

    private void btnBreakdown() {
        // Cancel has no listener and only dismisses the dialog; the report runs only on OK.
        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice)
                .setMessage(R.string.do_you_want_report)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The key Breakdown selects the subject; the traffic and accident handlers
                        // pass TrafficDelay and Accident.
                        String url = Util.getEmailSubject("Breakdown");
                        Util.OpenEmailBox(getActivity(), url,
                                false, mProgressDialog, true, mFragmentChangeListener);

                    }
                }).setNegativeButton(R.string.cancel, null).show();

    }

    private void btnTrafficDelays() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice)
                .setMessage(R.string.do_you_want_report)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = Util.getEmailSubject("TrafficDelay");
                        Util.OpenEmailBox(getActivity(), url,
                                false, mProgressDialog, true, mFragmentChangeListener);

                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }

    private void btnAccident() {
        new AlertDialog.Builder(getActivity()).setTitle(R.string.notice)
                .setMessage(R.string.do_you_want_report)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String url = Util.getEmailSubject("Accident");
                        Util.OpenEmailBox(getActivity(), url,
                                false, mProgressDialog, true, mFragmentChangeListener);

                    }
                }).setNegativeButton(R.string.cancel, null).show();
    }


    /**
     * Pops this screen before switching the header views, which are static fields of MainActivity
     * and need no activity reference.
     */
    public void btnDeliveries() {
        mFragmentChangeListener.changeFragment(FragmentType.PopBack);
        MainActivity.topLayout.setVisibility(View.GONE);
        MainActivity.closeLoad.setVisibility(View.VISIBLE);
    }
}
