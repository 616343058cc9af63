/*
 * Opens the incident report from the Deliveries screen of load L100. The test checks that the
 * driver's page is prefilled from the current load and that each missing input blocks saving with
 * its own message, in order: type, category, description, witness. It then confirms the saved
 * report on StubServer and that the activity closes itself afterwards.
 */
package com.velvonix.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonix.app.activity.IMSActivity;
import com.velvonix.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The incident report screen. */
public class ImsTest extends DriverHarness {

    @Test
    public void theReportIsFilledInCheckedAndSaved() throws Exception {
        toDeliveries("L100");
        activity.findViewById(R.id.txt_ims).performClick();
        // Robolectric records the started activity instead of running it, so the test builds
        // IMSActivity from that same intent.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(IMSActivity.class.getName(), started.getComponent().getClassName());

        IMSActivity ims = Robolectric.buildActivity(IMSActivity.class, started).setup().get();
        // The latest dialog right after setup is the loading one; assertSame shows that a tap on
        // the type field while the lists load opens nothing new.
        AlertDialog loading = dialog();
        ims.findViewById(R.id.txt_select_type).performClick(); // the type list is still loading
        assertSame(loading, dialog());
        TextView loadNo = ims.findViewById(R.id.txt_load_no);
        // The page fills in asynchronously, so the test waits until the load number appears before
        // reading the other fields.
        waitFor("driver's page", () -> loadNo.getText().toString().equals("L100"));
        assertEquals("Sam", ((TextView) ims.findViewById(R.id.txt_first_name)).getText().toString());
        assertEquals("TR-12", ((TextView) ims.findViewById(R.id.txt_truck)).getText().toString());
        assertEquals("1200", ((TextView) ims.findViewById(R.id.txt_start_klms)).getText().toString());

        ims.findViewById(R.id.txt_report_incident).performClick();
        assertEquals(View.VISIBLE, ims.findViewById(R.id.layout_form).getVisibility());
        assertEquals(View.GONE, ims.findViewById(R.id.layout_information).getVisibility());
        ims.findViewById(R.id.btn_save).performClick();
        assertEquals("Please select incident type", toast());
        ims.findViewById(R.id.txt_select_type).performClick();
        choose(0);
        ims.findViewById(R.id.btn_save).performClick();
        assertEquals("Please select incident Category", toast());
        ims.findViewById(R.id.txt_select_category).performClick();
        choose(1);
        assertEquals("Breakdown", ((TextView) ims.findViewById(R.id.txt_select_category)).getText().toString());
        ims.findViewById(R.id.btn_save).performClick();
        assertEquals("Description can not be null", toast());
        ((EditText) ims.findViewById(R.id.edit_happended)).setText("Engine stalled on the ramp");
        ims.findViewById(R.id.btn_save).performClick();
        assertEquals("WitnessContactDetails can not be null", toast());
        ((EditText) ims.findViewById(R.id.edit_witness)).setText("Dock manager, 555 0199");
        ims.findViewById(R.id.btn_save).performClick();

        waitFor("saved", () -> "Success".equals(toast()));
        JSONObject report = StubServer.db.getJSONArray("reports").getJSONObject(0);
        assertEquals(1, report.getInt("InitiatesActionType"));
        assertEquals(12, report.getInt("InitiatesActionName"));
        assertEquals("Engine stalled on the ramp", report.getString("Description"));
        assertEquals("L100", report.getString("LoadNo"));
        // Moves the looper clock forward 600 ms so work posted with a delay after the success
        // toast runs, after which the activity is finishing.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        assertTrue(ims.isFinishing());
    }
}
