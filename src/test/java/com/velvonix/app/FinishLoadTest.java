/*
 * Takes load L101 from its deliveries through the proof-of-delivery signature, equipment returns,
 * finish load, the pallet return summary and the end-of-load kilometres. At each screen the test
 * first triggers its validation message, then supplies the missing input. It then checks the
 * result on StubServer, in the local database and in the shared preferences. Each step relies on
 * the screen the previous one left open.
 */
package com.velvonix.app;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velvonix.app.fragment.DeliveriesFragment;
import com.velvonix.app.fragment.EndOfLoadKilometreReadingFragment;
import com.velvonix.app.fragment.EquipmentReturnsFragment;
import com.velvonix.app.fragment.LoadFragment;
import com.velvonix.app.fragment.PODSignFragment;
import com.velvonix.app.fragment.PalletsReturnSummaryFragment;
import com.velvonix.app.util.Util;
import com.velvonix.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;

import static com.velvonix.app.fragment.DeliveriesFragment.DELIVERY_TYPE_GROCERY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Equipment returns, finish load, the pallets summary and the end-of-load kilometres. */
public class FinishLoadTest extends DriverHarness {

    /**
     * Joins the id, CHEP and Loscam cells with spaces, for example "S03 3 2".
     */
    private String cells(ViewGroup row) {
        return ((TextView) row.findViewById(R.id.txt_id)).getText() + " " + ((TextView) row.findViewById(R.id.txt_chep)).getText()
                + " " + ((TextView) row.findViewById(R.id.txt_loscam)).getText();
    }

    @Test
    public void returnsThenSummaryAndKilometresFinishTheLoad() throws Exception {
        toDeliveries("L101");
        click(R.id.btn_finish_load);
        // Finishing is refused while the load's delivery has not been done.
        assertEquals(activity.getString(R.string.you_have_not_finish), toast());

        deliveryRow(DELIVERY_TYPE_GROCERY, "1101").findViewById(R.id.btn_pod).performClick();
        waitForScreen(PODSignFragment.class);
        type(R.id.txt_PODName, "Ann Hill");
        type(R.id.edit_pallets_chep, "5");
        sign(R.id.img_signature);
        click(R.id.btn_submit);
        waitForScreen(EquipmentReturnsFragment.class);

        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.return_status), toast());
        click(R.id.btn_yes);
        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.chep_lscam_not_empty), toast());
        click(R.id.btn_no);
        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.input_why_on_return), toast());
        click(R.id.btn_yes);
        type(R.id.edit_no_of_chep_pallets, "."); // a decimal point typed first
        // setText replaces the text rather than adding to it, so the field ends as "3", as the
        // stored ReturnChep below confirms.
        type(R.id.edit_no_of_chep_pallets, "3");
        type(R.id.edit_no_of_loscam_pallets, "2");
        // Filled in from the pallet jack chosen on the weighbridge form in toDeliveries.
        assertEquals("PJ-02", ((TextView) view(R.id.edit_pallet_jack_number)).getText().toString());
        type(R.id.edit_pallet_jack_number, "");
        click(R.id.btn_submit);
        assertEquals("Please input the pallet jack number", toast());
        type(R.id.edit_pallet_jack_number, "PJ-02");
        click(R.id.btn_submit);
        waitForScreen(DeliveriesFragment.class);
        JSONObject returned = StubServer.find("deliveries", "ID", 1101);
        assertEquals("3", returned.getString("ReturnChep"));
        assertEquals("2", returned.getString("ReturnLoscam"));
        // The returned pallet jack number reaches the server in the delivery's Axle8 field.
        assertEquals("PJ-02", returned.getString("Axle8"));
        // The local copy is looked up by load id "101" and is now inactive, which also changes the
        // row's button text to "Del".
        JSONObject local = Util.databaseManager.getDeliveriesByLoadID("101").getJSONArray("deliveries").getJSONObject(0);
        assertEquals("false", local.getString("IsActive"));
        assertEquals("Del", ((Button) deliveryRow(DELIVERY_TYPE_GROCERY, "1101").findViewById(R.id.btn_pod)).getText().toString());

        click(R.id.btn_finish_load);
        waitForScreen(PalletsReturnSummaryFragment.class);
        ViewGroup table = (ViewGroup) view(R.id.layout_pallets);
        // Child 0 is not checked. Child 1 is the one returned delivery, and child 2 is the total,
        // equal to it because only one delivery exists.
        assertEquals("S03 3 2", cells((ViewGroup) table.getChildAt(1)));
        assertEquals("Total: 3 2", cells((ViewGroup) table.getChildAt(2)));
        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.name_signature_can_not_be_null), toast());
        sign(R.id.img_signature);
        type(R.id.edit_name, "Ann Hill");
        click(R.id.btn_submit);
        waitForScreen(EndOfLoadKilometreReadingFragment.class);
        // This object is not fetched again before the kilometre check, so that check relies on
        // find returning the server's stored object, which later requests change in place.
        JSONObject load = StubServer.find("loads", "ID", 101);
        assertEquals("3", load.getString("ChepTotal"));
        assertEquals("2", load.getString("LoscamTotal"));
        assertEquals("Ann Hill", load.getString("ReturnName"));

        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.please_fill_out_the_load_kilomrtre), toast());
        field(R.id.layout_form, activity.getString(R.string.end_of_kilometers)).setText("1350");
        click(R.id.btn_submit);
        waitForScreen(LoadFragment.class);
        assertEquals("1350", load.getString("EndOfLoadKilometres"));
        assertNull(Util.tempLoad);
        // The default "x" tells a cleared value apart from a missing key, showing the saved load
        // was wiped rather than never written.
        assertEquals("", activity.getSharedPreferences("CONFIG", 0).getString("tempLoad", "x"));
    }
}
