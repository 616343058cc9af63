/*
 * Builds a fuel form with six numeric fields in one block and three in another, labels the current
 * load's dock, truck and trailer from the shared Util.tempLoad, and sends the nine values through
 * APIManager.submitFuel. The six top fields are two groups of three quantities: kilometres, litres
 * and cost per litre. A submit is refused unless each of the three quantities is filled in at
 * least one of the two groups. If the server answers with anything but 200, the values are saved
 * as JSON in the local database. On any answer the top layout is hidden and the back stack is
 * popped.
 */
package com.velvonix.app.fragment;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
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

import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FuelFragment extends BaseFragment implements FragmentInterFace ,View.OnClickListener{

    private TextView txtDock ,txtTruck ,txtTlr;
    private LinearLayout detialLayout ,countLayout;
    /**
     * Entries i and i+3 name the same quantity, and checkEditListIsAllNull relies on that pairing.
     */
    private String[]detialName = {"Kilometres" ,"Litres" ,"Cost per litre" ,"Kilometres" ,"Litres" ,"Cost per litre"};
    private String[]countName = {"Ad Blue litres" ,"Trailer litres" ,"Cost per litre"};
    /**
     * Filled in creation order by createFromView, so indices 0 to 5 follow detialName and become
     * Kilometres1 through Cost2 in both the request and the saved copy.
     */
    private List<EditText> topEditTextList = new ArrayList<>();
    /**
     * Indices 0 to 2 hold Ad Blue litres, trailer litres and cost per litre, in countName order.
     */
    private List<EditText>bottomEitTextList = new ArrayList<>();
    /**
     * Sent as "ID" in both the request and the locally saved copy.
     */
    private int ID = -1;



    public static FuelFragment newInstance(){

        return new FuelFragment();
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_fuel ,container ,false);

        initView(view);
        initData();

        return view;
    }

    @Override
    public void initView(View view) {
       // A click listener on the root makes it clickable, so taps on empty space stop here instead
       // of reaching views underneath; onClick matches no case for them.
       view.setOnClickListener(this);
       layoutTitle = (LinearLayout) view.findViewById(R.id.layout_title);
       txtDate = (TextView) layoutTitle.findViewById(R.id.txt_date);
       txtTime = (TextView) layoutTitle.findViewById(R.id.txt_time);
       txtName = (TextView) layoutTitle.findViewById(R.id.txt_name);

       txtDock = (TextView) view.findViewById(R.id.txt_dock);
       txtTruck = (TextView) view.findViewById(R.id.txt_truck);
       txtTlr = (TextView) view.findViewById(R.id.txt_tlr);
       detialLayout = (LinearLayout) view.findViewById(R.id.layout_detial);
       countLayout = (LinearLayout) view.findViewById(R.id.layout_count);
       view.findViewById(R.id.btn_submit).setOnClickListener(this);
       view.findViewById(R.id.btn_deliveries).setOnClickListener(this);
       view.setOnClickListener(this);

       // The form rows are built here, before initData runs, so both edit lists are filled by the
       // time any button can be pressed.
       createFromView();
    }

    @Override
    public void initData() {

        Util.timeModel.setTxtDate(txtDate);
        Util.timeModel.setTxtTime(txtTime);
        txtName.setText(Util.getUserName());
        // optString gives an empty string for a missing key, so the label then shows only the
        // resource text.
        txtDock.setText(getActivity().getResources().getString(R.string.dock)+Util.tempLoad.optString("Dock"));
        txtTruck.setText(getActivity().getResources().getString(R.string.truck)+ Util.tempLoad.optString("Truck"));
        txtTlr.setText(getActivity().getResources().getString(R.string.tlr)+ Util.tempLoad.optString("Trailer"));
    }

    private void createFromView() {

        // Six rows, one for each detialName entry.
        for (int i = 0; i < 6; i++) {

            // The callback passes back the row's input field, which is recorded in order and
            // limited to numeric input.
            detialLayout.addView(createSingleFormView(detialLayout, detialName[i], new FormCreateCallBack() {
                @Override
                public void formCreated(TextView textView, EditText editText) {

                    topEditTextList.add(editText);
                    // Number class with the decimal flag lets the user type digits and a decimal
                    // point.
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
            }));
        }

        for (int i = 0; i < 3; i++) {

            countLayout.addView(createSingleFormView(countLayout, countName[i],new FormCreateCallBack() {
                @Override
                public void formCreated(TextView textView, EditText editText) {

                    bottomEitTextList.add(editText);
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                }
            }));
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();

        switch (id){

            case R.id.btn_submit:
                btnSubmit();
                break;
            case R.id.btn_deliveries:
                btnDeliveries();
                break;
        }


    }

    private void btnSubmit() {

         // For example, kilometres in group one plus litres and cost in group two passes, but a
         // blank kilometres field in both groups shows the toast.
         if(!checkEditListIsAllNull()){

             Toast.makeText(getActivity(),getActivity().getResources().getString(R.string.fuel_musb_be_fill_out),Toast.LENGTH_LONG).show();
             return;
         }

        // Argument order: load number, ID, the six top fields in index order, then the three
        // bottom fields.
        APIManager.submitFuel(getLoadNumber(), ID, topEditTextList.get(0).getText().toString()
                , topEditTextList.get(1).getText().toString(), topEditTextList.get(2).getText().toString()
                , topEditTextList.get(3).getText().toString(), topEditTextList.get(4).getText().toString()
                , topEditTextList.get(5).getText().toString(), bottomEitTextList.get(0).getText().toString()
                , bottomEitTextList.get(1).getText().toString(), bottomEitTextList.get(2).getText().toString()
                , new ResponseHandler(new ResponseHanlerCallBack() {
            @Override
            public void responseCallBack(int statusCode, Header[] headers, JSONObject response) {

                // Any status other than 200, including a failed request, takes this branch, so the
                // entry is not lost.
                if (statusCode != 200){

                    // Keep the entry locally so it can be sent again later
                    JSONObject fuelDate = new JSONObject();

                    try {
                        fuelDate.put("loadNo",getLoadNumber());
                        fuelDate.put("ID",ID);
                        fuelDate.put("Kilometres1",topEditTextList.get(0).getText().toString());
                        fuelDate.put("Litres1",topEditTextList.get(1).getText().toString());
                        fuelDate.put("Cost1",topEditTextList.get(2).getText().toString());
                        fuelDate.put("Kilometres2",topEditTextList.get(3).getText().toString());
                        fuelDate.put("Litres2",topEditTextList.get(4).getText().toString());
                        fuelDate.put("Cost2",topEditTextList.get(5).getText().toString());
                        fuelDate.put("AdBlueLitres",bottomEitTextList.get(0).getText().toString());
                        fuelDate.put("TrailerLitres",bottomEitTextList.get(1).getText().toString());
                        fuelDate.put("Cost3",bottomEitTextList.get(2).getText().toString());

                        // Saved under the Constants.answerfuel type with the same values, so it
                        // can be sent again later.
                        Util.databaseManager.insertRequestData(Constants.answerfuel , fuelDate);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Runs on success and on failure alike, so the user always leaves the form after
                // the answer arrives.
                MainActivity.topLayout.setVisibility(View.GONE);
                mFragmentChangeListener.changeFragment(FragmentType.PopBack);
            }
        }));
    }

    private void btnDeliveries() {

        // Leaves without submitting and shows the closeLoad control instead.
        mFragmentChangeListener.changeFragment(FragmentType.PopBack);
        MainActivity.topLayout.setVisibility(View.GONE);
        MainActivity.closeLoad.setVisibility(View.VISIBLE);
    }

    // False when a field is empty in both the first and the second group of three
    private boolean checkEditListIsAllNull() {

        // Half of six is three, so i covers the first group and i + 3 the matching field in the
        // second group.
        for (int i = 0; i < topEditTextList.size() / 2 ;i++){

            // Returns false as soon as a quantity is blank in both groups, e.g. i = 1 with Litres
            // empty at index 1 and index 4.
            if (topEditTextList.get(i).getText().toString().isEmpty() && topEditTextList.get(i + 3).getText().toString().isEmpty()){

                return false;
            }
        }

        return true;

    }

}
