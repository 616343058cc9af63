/*
 * Asks for the end-of-load kilometre reading and posts it for the load held in Util.tempLoad.
 * initView builds the number field through createSingleFormView. Submit checks the field and sends
 * the reading; on any reply it clears the stored load and opens the load screen, and when the
 * status is not 200 it first saves the request locally. The other button pops back and hides the
 * main activity's top layout.
 */
package com.velvonix.app.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvonix.app.R;
import com.velvonix.app.activity.MainActivity;
import com.velvonix.app.listener.FormCreateCallBack;
import com.velvonix.app.listener.FragmentInterFace;
import com.velvonix.app.listener.ResponseHanlerCallBack;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.Constants;
import com.velvonix.app.util.FragmentType;
import com.velvonix.app.util.Util;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class EndOfLoadKilometreReadingFragment extends BaseFragment implements FragmentInterFace, View.OnClickListener {

    /**
     * Set by the form callback in initView; null until that runs.
     */
    private EditText editEndLoadKilometre;

    public static EndOfLoadKilometreReadingFragment newInstance() {
        return new EndOfLoadKilometreReadingFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_end_of_load_kilometer_reading, container, false);
        initView(rootView);
        initData();
        return rootView;
    }

    @Override
    public void initView(View rootView) {
        layoutTitle = (LinearLayout) rootView.findViewById(R.id.layout_title);
        txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
        txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
        txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

        rootView.findViewById(R.id.btn_submit).setOnClickListener(this);
        rootView.findViewById(R.id.btn_return_deliveries).setOnClickListener(this);

        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.layout_form);
        rl.addView(createSingleFormView(rl, getActivity().getResources().getString(R.string.end_of_kilometers), new FormCreateCallBack() {
            @Override
            public void formCreated(TextView fieldTextView, EditText editText) {

                editEndLoadKilometre = editText;
                // Digits only, with no sign or decimal point, so the text parses as a non-negative
                // int unless it overflows.
                editEndLoadKilometre.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
        }));


        // Root taps reach onClick, which has no case for the root and so ignores them.
        rootView.setOnClickListener(this);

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
            case R.id.btn_return_deliveries :
                // Pops this screen and hides MainActivity's shared top layout.
                mFragmentChangeListener.changeFragment(FragmentType.PopBack);
                MainActivity.topLayout.setVisibility(View.GONE);

                break;
            case R.id.btn_submit :
                btnSubmit();
                break;
        }
    }

    private void btnSubmit() {

        // Empty input shows the please-fill toast and sends nothing.
        if (!editEndLoadKilometre.getText().toString().isEmpty()) {
            // A reading above 2147483647 does not fit an int and is refused like an empty field.
            final int kilometere;
            try {
                kilometere = Integer.valueOf(editEndLoadKilometre.getText().toString());
            } catch (NumberFormatException e) {
                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_fill_out_the_load_kilomrtre), Toast.LENGTH_LONG).show();
                return;
            }
            // Util.tempLoad must be non-null here; its ID, or -1 if absent, names the load. For
            // example, "48210" is sent as 48210.
            APIManager.submitEndLoadKilometres(Util.tempLoad.optInt("ID", -1), kilometere, new ResponseHandler(new ResponseHanlerCallBack() {
                @Override
                public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {
                    // On a non-200 reply, the same load ID and reading are saved through
                    // insertRequestData under Constants.updatkilometre.
                    if (statusCode != 200) {
                        JSONObject requestData = new JSONObject();
                        try {
                            // Util.tempLoad is read again here, before the code below clears it.
                            requestData.put("loadID", Util.tempLoad.optInt("ID", -1));
                            requestData.put("endloadKilometres", kilometere);
                            Util.databaseManager.insertRequestData(Constants.updatkilometre, requestData);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Runs whatever the status, after any saving above: the load is dropped from
                    // memory and its two config entries are blanked.
                    Util.tempLoad = null;
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("tempLoad", "");
                    map.put("tempQuestList", "");
                    writeToConfig(map);

                    // Pops this screen, then opens the load screen.
                    mFragmentChangeListener.changeFragment(FragmentType.PopBack);
                    mFragmentChangeListener.changeFragment(FragmentType.Load);

                }
            }));
        } else {
            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.please_fill_out_the_load_kilomrtre), Toast.LENGTH_LONG).show();
        }



    }


}
