/*
 * Records breaks as eight alternating start and end fields, which make up four numbered breaks.
 * initData reloads the stored times from the local database into breakTimeList, fills the matching
 * fields and arms the next empty one. Tapping the armed field marks it recorded and allows
 * submission. On submit, the last filled field decides whether a start or an end is sent and for
 * which break; the current time is then stored locally and the fragment pops back. The fields must
 * exist before initData reads them, and onCreateView's order of calls ensures this.
 */
package com.velvonix.app.fragment;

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
import com.velvonix.app.listener.FormCreateCallBack;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.model.BreakTime;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.Constants;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BreakFragment extends BaseFragment implements FragmentInterFace, View.OnClickListener {

    private LinearLayout layoutFormList;
    /**
     * Built from the stored times in read order: entry i holds a start (even i) or an end (odd i),
     * leaves its other time empty, and belongs to break (i / 2) + 1.
     */
    private List<BreakTime> breakTimeList = new ArrayList<BreakTime>();
    private BreakFragment mBreakFragment = this;

    /**
     * The eight value fields in row order, filled by the creation callback in createFromView;
     * positions 0, 2, 4 and 6 are starts, and 1, 3, 5 and 7 are ends.
     */
    private List<EditText> breakTimeEditList = new ArrayList<EditText>();
    /**
     * Set only when the armed field is tapped; btnSubmit refuses to send until then.
     */
    private Boolean enableSubmit = false;

    public static BreakFragment newInstance() {
        return new BreakFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.fragment_break, container, false);
        initView(mView);
        initData();
        return mView;
    }

    @Override
    public void initView(View v) {
        // Registering a listener makes the root clickable, so taps on empty areas reach onClick
        // and fall to the default case.
        v.setOnClickListener(this);

        layoutTitle = (LinearLayout) v.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

        layoutFormList = (LinearLayout) v.findViewById(R.id.layout_form_list);

        v.findViewById(R.id.btn_submit).setOnClickListener(this);
        v.findViewById(R.id.btn_deliveries).setOnClickListener(this);

        // With no load number the deliveries button is relabelled with the load string; its click
        // still goes to btnDeliveries.
        if(getLoadNumber().equals("")){
            ((Button) v.findViewById(R.id.btn_deliveries)).setText(getString(R.string.load));
        }

        v.setOnClickListener(this);

        // Must run before initData, because initBreakTimeEdit indexes breakTimeEditList by
        // position.
        createFromView();
    }

    @Override
    public void initData() {
        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);
        txtName.setText(Util.getUserName());

        initBreakTimeList();
    }

    public void initBreakTimeEdit() {
        // With no stored times, only the first field, a start, is armed for recording.
        if (breakTimeList.isEmpty()) {
            breakTimeEditList.get(0).setOnClickListener(mBreakFragment);
            breakTimeEditList.get(0).setText(
                    getActivity().getResources().getString(R.string.enable_to_record));
        } else {
            for (int i = 0; i < breakTimeList.size(); i++) {
                BreakTime breakTime = breakTimeList.get(i);
                // Each stored entry carries its time in only one of its two slots, so the slot
                // read here follows the same parity used when the entry was built.
                if (i % 2 == 0)
                    breakTimeEditList.get(i).setText(breakTime.getStartTime());
                else
                    breakTimeEditList.get(i).setText(breakTime.getEndTime());
            }

            // Arms the field just after the last stored time, and with all eight filled (size 8)
            // nothing is armed. Example: three stored times fill fields 0 to 2 and arm field 3,
            // the end of break 2.
            if (breakTimeList.size() <= 7) {
                // Only the armed field gets the listener, so the other fields ignore taps.
                breakTimeEditList.get(breakTimeList.size()).setOnClickListener(mBreakFragment);
                breakTimeEditList.get(breakTimeList.size()).setText(
                        getActivity().getResources().getString(R.string.enable_to_record));
            }
        }
    }

    public void initBreakTimeList() {

        // Stored break times in saved order; each successful submit path appends one through
        // insertBreakTime.
        List<String> date_times = Util.databaseManager.getBreakTime();

        for (int i = 0; i < date_times.size(); i++) {
            BreakTime breakTime = new BreakTime();
            breakTime.setStartTime("");
            breakTime.setEndTime("");
            // Two consecutive entries share a break number: i = 0 and i = 1 give 1, and i = 2
            // gives 2.
            breakTime.setIndex((i / 2) + 1);
            if (i % 2 == 0)
                breakTime.setStartTime(date_times.get(i));
            else
                breakTime.setEndTime(date_times.get(i));

            breakTimeList.add(breakTime);
        }
        initBreakTimeEdit();
    }

    public void createFromView() {
        // Eight rows with alternating start and end labels; the callback makes each value field
        // non-focusable, so it acts as a tap target rather than taking typed input, and appends it
        // to breakTimeEditList.
        for (int i = 0; i < 8; i++) {
            layoutFormList.addView(createSingleFormView(layoutFormList, (i % 2 == 0) ? getActivity()
                    .getResources().getString(R.string.start_break) : getActivity().getResources()
                    .getString(R.string.end_break), new FormCreateCallBack() {
                @Override
                public void formCreated(TextView titleView, EditText valueView) {
                    valueView.setFocusable(false);
                    breakTimeEditList.add(valueView);
                }
            }));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Value fields arrive here, and only the armed one has this listener.
            case R.id.edit_value:
                editValueClick(v);
                break;
            case R.id.btn_deliveries:
                btnDeliveries();
                break;
            case R.id.btn_submit:
                btnSubmit();
                break;
            default:
                break;
        }
    }

    private void editValueClick(View v){

        EditText btnValueTemp = (EditText) v;
        // Only the armed text triggers this; once the text becomes the recorded string, repeat
        // taps do nothing.
        if (btnValueTemp.getText().toString()
                .equals(getActivity().getResources().getString(R.string.enable_to_record))) {
            btnValueTemp.setText(getActivity().getResources().getString(
                    R.string.recorded));
            enableSubmit = true;
        }

    }

    private void btnSubmit(){

        final BreakTime b = getLastestBreakTime();

        // A null result means field 0 is empty; with enableSubmit false, no armed field has been
        // tapped and nothing new was recorded.
        if(b == null || !enableSubmit) {
            Toast.makeText(getActivity(), R.string.no_new_break_time, Toast.LENGTH_LONG).show();
            return;
        }

        // Example: stored start and end for break 1, plus a newly recorded field 2, send start =
        // true, end = false, index 2.
        APIManager.submitBreaks(b.isStart(), b.isEnd(), b.getIndex(), new ResponseHandler(new ResponseHanlerCallBack() {
            @Override
            public void responseCallBack(int statusCode, Header[] headers,
                                         JSONObject response) {
                // The time is taken when the reply arrives, not when the button was pressed, and
                // the same value is used for both saves below.
                Date d = new Date();
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

                // Keep the request for a later retry when the server did not accept it
                if (statusCode != 200) {
                    JSONObject object = new JSONObject();
                    try {
                        object.put("start", b.isStart());
                        object.put("end", b.isEnd());
                        object.put("time", sdf.format(d));
                        object.put("index", b.getIndex());
                        Util.databaseManager.insertRequestData(Constants.answerbreak,
                                object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Runs for every status, so the new time is kept locally even when the request was
                // only saved for resending, and the next initBreakTimeList shows it.
                Util.databaseManager.insertBreakTime(sdf.format(d));
                mFragmentChangeListener.changeFragment(FragmentType.PopBack);
            }
        }));
    }


    private void btnDeliveries() {
        // Pops this screen, then switches the activity's shared header: the top layout is hidden
        // and the close-load control shown.
        mFragmentChangeListener.changeFragment(FragmentType.PopBack);
        MainActivity.topLayout.setVisibility(View.GONE);
        MainActivity.closeLoad.setVisibility(View.VISIBLE);
    }

    // The last filled field before the first empty one; even positions start a break, odd ones end it
    private BreakTime getLastestBreakTime(){

        // If no field is empty, the last field (7) is taken, which maps to the end of break 4.
        int number = breakTimeEditList.size() - 1;
        for (int i = 0; i < breakTimeEditList.size(); i++) {
            // Armed and recorded fields hold text, so after a tap the recorded field counts as
            // filled and becomes the result.
            if (breakTimeEditList.get(i).getText().toString().isEmpty()) {
                number = i - 1;
                break;
            }
        }
        // Negative only when field 0 is empty.
        if(number < 0){
            return null;
        } else {
            BreakTime b = new BreakTime();
            // Example: number 3 gives index 2 and, being odd, an end; number 4 gives index 3 and a
            // start.
            b.setIndex((number/2) + 1);
            if(number %2 == 0){
                b.setStart(true);
                b.setEnd(false);
            } else {
                b.setStart(false);
                b.setEnd(true);
            }

            return b;
        }

    }
}
