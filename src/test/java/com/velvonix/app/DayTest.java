/*
 * Robolectric scenarios built on DriverHarness drive the app's activity through its fragments
 * against StubServer. The stub's db JSON records what the app sent, and its offline flag makes
 * calls fail so that requests land in the local RequestData queue. Each test starts from a harness
 * helper such as launch, startDay or toDeliveries, then clicks views, waits for a screen or a
 * condition, and checks server records, DatabaseManager rows, CONFIG preferences and started
 * intents. Reading Util statics directly works because the app and the test share one process.
 */
package com.velvonix.app;

import android.app.AlarmManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.velvonix.app.fragment.BreakFragment;
import com.velvonix.app.fragment.DeliveriesFragment;
import com.velvonix.app.fragment.EmailsFragment;
import com.velvonix.app.fragment.EndOfDayFragment;
import com.velvonix.app.fragment.FuelFragment;
import com.velvonix.app.fragment.LoadFragment;
import com.velvonix.app.fragment.PODSignFragment;
import com.velvonix.app.model.Delivery;
import com.velvonix.app.util.Util;
import com.velvonix.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static com.velvonix.app.fragment.DeliveriesFragment.DELIVERY_TYPE_GROCERY;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Self-update, break, fuel, reports, end of day, log out and close load, the offline queue and
 * position reports.
 */
public class DayTest extends DriverHarness {

    /**
     * Returns the edit_value field of the row at the given position in a form container; position
     * 0 is the first row.
     */
    private EditText formField(int formId, int position) {
        return ((ViewGroup) view(formId)).getChildAt(position).findViewById(R.id.edit_value);
    }

    @Test
    public void aHigherServerVersionIsDownloadedAndInstalled() throws Exception {
        launch();
        // With the stub's default version the first launch opens no dialog, so no update is
        // offered.
        assertNull(ShadowDialog.getLatestDialog());
        controller.pause().stop().destroy();

        // Only the server's version changes between the two launches, so the dialog on the second
        // launch comes from comparing it with the app's own version.
        StubServer.db.put("version", "1.10");
        launch();
        waitFor("download dialog", () -> ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        waitFor("installer", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        // The package is saved in Util.BasePath, the folder cleanApplicationData2 leaves in place.
        File apk = new File(Util.BasePath + "Signon.apk");
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
        // The dialog's maximum is the file size in bytes, and a finished download leaves the
        // progress at that maximum.
        assertEquals(apk.length(), progress.getMax());
        assertEquals(progress.getMax(), progress.getProgress());
        // The activity finishes once the installer has been started.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void breaksAreRecordedWithTheirBreakNumberOrQueued() throws Exception {
        startDay();
        click(R.id.btn_break);
        waitForScreen(BreakFragment.class);
        // Submitting with no break times stored is refused with the no_new_break_time toast.
        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.no_new_break_time), toast());
        activity.onBackPressed();
        waitForScreen(LoadFragment.class);

        // With four times stored, the first free field is at position 4, shows enable_to_record
        // and is sent as break Index 3; later, with seven times stored, position 7 is queued as
        // index 4 with end true.
        for (int i = 0; i < 4; i++) {
            Util.databaseManager.insertBreakTime("0" + i + ":00:00");
        }
        click(R.id.btn_break);
        waitForScreen(BreakFragment.class);
        EditText armed = formField(R.id.layout_form_list, 4);
        assertEquals(activity.getString(R.string.enable_to_record), armed.getText().toString());
        armed.performClick();
        assertEquals(activity.getString(R.string.recorded), armed.getText().toString());
        click(R.id.btn_submit);
        waitForScreen(LoadFragment.class);
        JSONObject third = StubServer.find("breaks", "Index", 3);
        assertTrue(third.getString("StartString").matches("\\d\\d:\\d\\d:\\d\\d"));
        // Recording adds a local row as well as the server record: the four inserted plus the one
        // recorded make 5.
        assertEquals(5, Util.databaseManager.getBreakTime().size());

        Util.databaseManager.insertBreakTime("06:00:00");
        Util.databaseManager.insertBreakTime("07:00:00");
        // Offline, the submission is queued instead of sent; the queued key is the break index as
        // text, "4".
        StubServer.offline = true;
        click(R.id.btn_break);
        waitForScreen(BreakFragment.class);
        formField(R.id.layout_form_list, 7).performClick();
        click(R.id.btn_submit);
        waitForScreen(LoadFragment.class);
        JSONObject queued = Util.databaseManager.getAllRequestData().getJSONArray("RequestData").getJSONObject(0);
        assertEquals("4", queued.getString("key"));
        assertEquals(4, queued.getJSONObject("data").getInt("index"));
        assertTrue(queued.getJSONObject("data").getBoolean("end"));
        // Seven inserted times plus the one recorded offline make 8 local rows, so the local
        // record is kept even while the request waits in the queue.
        assertEquals(8, Util.databaseManager.getBreakTime().size());
    }

    @Test
    public void fuelNeedsEachPairAndSendsEachValueUnderItsName() throws Exception {
        toDeliveries("L100");
        click(R.id.btn_fuel);
        waitForScreen(FuelFragment.class);
        formField(R.id.layout_detial, 0).setText("1250");
        formField(R.id.layout_detial, 1).setText("300");
        click(R.id.btn_submit);
        // The kilometres and litres of the first pair alone are refused with the
        // fuel_musb_be_fill_out toast; after row 5 (sent as Cost2) and the Ad Blue and trailer
        // fields are filled, the submit goes through.
        assertEquals(activity.getString(R.string.fuel_musb_be_fill_out), toast());
        formField(R.id.layout_detial, 5).setText("1.9");
        field(R.id.layout_count, "Ad Blue litres").setText("20");
        field(R.id.layout_count, "Trailer litres").setText("35");
        click(R.id.btn_submit);
        waitForScreen(DeliveriesFragment.class);
        // Each value arrives under its own key, together with the load number.
        JSONObject fuel = StubServer.db.getJSONArray("fuel").getJSONObject(0);
        assertEquals("L100", fuel.getString("loadNo"));
        assertEquals("1250", fuel.getString("Kilometres1"));
        assertEquals("300", fuel.getString("Litres1"));
        assertEquals("1.9", fuel.getString("Cost2"));
        assertEquals("20", fuel.getString("AdBlueLitres"));
        assertEquals("35", fuel.getString("TrailerLitres"));
    }

    @Test
    public void aReportOpensTheMailAppAndReturnsToTheDeliveries() {
        toDeliveries("L100");
        click(R.id.btn_issues);
        waitForScreen(EmailsFragment.class);
        click(R.id.btn_breakdown);
        // The breakdown report asks for confirmation before the mail app opens.
        confirm();
        ShadowActivity.IntentForResult mail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
        // The subject follows getEmailSubject: report name, user, load and then the time, which is
        // left unchecked.
        assertTrue(mail.intent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Breakdown - driver1 - Load L100"));
        waitForScreen(DeliveriesFragment.class);
        // Delivering the mail app's result must leave the deliveries list on screen; a breakdown
        // report does not log the driver out.
        shadowOf(activity).receiveResult(mail.intent, android.app.Activity.RESULT_OK, null);
        idle();
        assertTrue(screen() instanceof DeliveriesFragment);
    }

    @Test
    public void endOfDayRecordsTheBreakClosesTheDayAndLogsOut() throws Exception {
        startDay();
        // Kept because the final check needs the token the day was started with.
        String token = Util.token;
        click(R.id.btn_end_of_day);
        waitForScreen(EndOfDayFragment.class);
        EditText start = formField(R.id.layout_form, 0);
        // The break fields are filled in after the screen opens, so the test waits for them.
        waitFor("break fields", () -> start.getText().toString().equals(activity.getString(R.string.enable_to_record)));
        start.performClick();
        waitFor("recorded", () -> start.getText().toString().equals(activity.getString(R.string.recorded)));
        // Recording from the end-of-day form sends a break with Index 5 straight away.
        assertTrue(StubServer.find("breaks", "Index", 5).getString("StartString").matches("\\d\\d:\\d\\d:\\d\\d"));

        // One more stored time before the second tap; the end of day must clear it with the rest.
        Util.databaseManager.insertBreakTime("12:00:00");
        click(R.id.btn_end_of_day);
        waitFor("finished", () -> activity.isFinishing());
        assertTrue(StubServer.db.getJSONArray("sods").getJSONObject(0).has("EndOfDay"));
        // Ending the day empties the local break and delivery tables and the saved user_info.
        assertTrue(Util.databaseManager.getBreakTime().isEmpty());
        assertEquals(0, Util.databaseManager.getDeliveries().getJSONArray("deliveries").length());
        assertEquals("", activity.getSharedPreferences("CONFIG", 0).getString("user_info", "x"));
        // The server's logout happens after the activity finishes, so the test waits for it.
        waitFor("logged out on the server", () -> !StubServer.loggedIn(token));
    }

    @Test
    public void logoutAndCloseLoadClearTheLocalData() throws Exception {
        toDeliveries("L100");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btn_close_load).getVisibility());
        // Closing a load asks for confirmation first.
        activity.findViewById(R.id.btn_close_load).performClick();
        confirm();
        waitFor("finished", () -> activity.isFinishing());
        assertTrue(StubServer.find("loads", "ID", 100).getBoolean("IsFinish"));
        // The server marks the load finished and records who finished it.
        assertEquals("driver1", StubServer.find("loads", "ID", 100).getString("FinishedBy"));
        assertEquals(0, Util.databaseManager.getDeliveries().getJSONArray("deliveries").length());
        assertEquals("", Util.token);
        // Close load also clears the saved tempLoad, so the next login starts with no load.
        assertEquals("", activity.getSharedPreferences("CONFIG", 0).getString("tempLoad", "x"));

        launch();
        login("driver1", "secret1");
        waitForScreen(com.velvonix.app.fragment.HomeFragment.class);
        click(R.id.btn_checklist);
        // With no load held, the checklist refuses with the load_number_is_null toast.
        assertEquals(activity.getString(R.string.load_number_is_null), toast());
        // Tapping the logo and confirming logs out, which ends the activity and clears the
        // session, user_info and deliveries.
        activity.findViewById(R.id.img_logo).performClick();
        confirm();
        assertTrue(activity.isFinishing());
        assertEquals("", Util.token);
        assertEquals("", activity.getSharedPreferences("CONFIG", 0).getString("user_info", "x"));
        assertEquals(0, Util.databaseManager.getDeliveries().getJSONArray("deliveries").length());
    }

    @Test
    public void theAlarmReportsTheLastKnownPositionWithTheLoad() throws Exception {
        toDeliveries("L100");
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(-33.865);
        position.setLongitude(151.209);
        // The simulated fix becomes the GPS provider's last known location, which
        // GpsTrackerAlarmReceiver reads first.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // By the time the deliveries screen shows, a repeating alarm is set to fire once a minute.
        assertEquals(60 * 1000, shadowOf(alarms).peekNextScheduledAlarm().interval);
        // Sending the alarm's PendingIntent delivers the broadcast at once instead of waiting a
        // minute.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        waitFor("position", () -> StubServer.db.optJSONArray("positions").length() > 0);
        JSONObject sent = StubServer.db.getJSONArray("positions").getJSONObject(0);
        assertEquals("L100", sent.getString("LoadNo"));
        // The receiver sends the coordinates as text, so the stub's values are compared as numbers
        // within 1e-9.
        assertEquals(-33.865, sent.getDouble("Lat"), 1e-9);
        assertEquals(151.209, sent.getDouble("Lng"), 1e-9);
    }

    @Test
    public void queuedRequestsAreUploadedWhenTheConnectionReturns() throws Exception {
        toDeliveries("L100");
        StubServer.offline = true;
        View second = deliveryRow(DELIVERY_TYPE_GROCERY, "1002");
        deliveryRow(DELIVERY_TYPE_GROCERY, "1001").findViewById(R.id.btn_pod).performClick();
        second.findViewById(R.id.btn_pod).performClick(); // before the first arrival fails
        waitForScreen(PODSignFragment.class);
        // Each POD tap sends an arrival; with the stub offline, both end up in the RequestData
        // queue.
        waitFor("queued arrivals", () -> Util.databaseManager.getAllRequestData().optJSONArray("RequestData").length() == 2);
        activity.onBackPressed();
        activity.onBackPressed();
        waitForScreen(DeliveriesFragment.class);
        // The pickup added offline becomes the third queued request.
        addPickup();
        waitFor("queued row listed", () -> deliveriesList(DELIVERY_TYPE_GROCERY).getAdapter().getCount() == 4);
        Delivery queued = (Delivery) deliveriesList(DELIVERY_TYPE_GROCERY).getAdapter().getItem(0);
        // A queued row is listed with an id starting with "#", and since pickups come first it
        // heads the grocery tab.
        assertTrue(queued.getId().startsWith("#"));
        assertEquals(3, Util.databaseManager.getAllRequestData().getJSONArray("RequestData").length());

        StubServer.offline = false;
        controller.pause().stop().destroy();
        Util.hasData = false; // as the app starts again in a new process
        launch();
        // The connectivity broadcast starts the upload of the queued requests.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // hasData turning false marks the queue as sent.
        waitFor("queue emptied", () -> !Util.hasData);
        assertEquals(0, Util.databaseManager.getAllRequestData().getJSONArray("RequestData").length());
        assertTrue(StubServer.find("deliveries", "ID", 1001).has("ArriveTime"));
        assertTrue(StubServer.find("deliveries", "ID", 1002).has("ArriveTime"));
        // The queued pickup reaches the server with the description it was added with.
        assertEquals("1 cage", StubServer.find("deliveries", "StoreName", "Depot two").getString("Description"));
    }
}
