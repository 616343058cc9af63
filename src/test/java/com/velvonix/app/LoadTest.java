/*
 * Covers choosing a load by number and from the server's list, and the load checklist. This
 * includes reopening it after a restart and from Home, and raising an issue that takes a photo and
 * hands it to a send intent. It also covers the weighbridge form's rules and what it stores. Tests
 * switch StubServer.offline and destroy and relaunch the activity to reach the offline and restart
 * paths. Static Util fields are cleared by hand wherever a new process would have lost them.
 */
package com.velvonix.app;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.TextView;

import com.velvonix.app.fragment.CheckListFragment;
import com.velvonix.app.fragment.HomeFragment;
import com.velvonix.app.fragment.WeighbridgeFragment;
import com.velvonix.app.util.Util;
import com.velvonix.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing a load, its checklist, a checklist issue with a photo, and the weighbridge. */
public class LoadTest extends DriverHarness {

    @Test
    public void aLoadIsChosenByNumberOrFromTheList() {
        startDay();
        // Two unknown or unusable numbers are refused with two different messages before the list
        // is used.
        enterLoad("L999");
        waitForToast(R.string.there_is_no_load_by_your_load_number);
        enterLoad("L200");
        waitForToast(R.string.no_loadNO);

        click(R.id.btn_show_loads);
        waitFor("loads dialog", () -> dialog() != null && dialog().isShowing());
        // Going offline only after the list is showing makes the choice itself, not the list, meet
        // the network error.
        StubServer.offline = true;
        choose(1);
        waitForToast(R.string.network_error);
        StubServer.offline = false;
        click(R.id.btn_show_loads);
        confirm(); // the list opens again with the first row checked
        waitForScreen(CheckListFragment.class);
        assertEquals("Dock: D4", ((TextView) view(R.id.txt_dock)).getText().toString());
        assertEquals("Truck: TR-12", ((TextView) view(R.id.txt_truck)).getText().toString());
        assertEquals("Trailer: TL-7", ((TextView) view(R.id.txt_tlr)).getText().toString());
    }

    @Test
    public void theChecklistIsStoredAndReopensFromHome() throws Exception {
        startDay();
        enterLoad("L100");
        waitForScreen(CheckListFragment.class);
        // Destroys the activity and clears the static fields, then relaunches without logging in;
        // the app reopens the checklist from what it stored.
        controller.pause().stop().destroy();
        Util.checklistID = 0; // as the app starts again in a new process
        Util.tempQuestList = null;
        Util.tempLoad = null;
        launch();
        waitForScreen(CheckListFragment.class);
        // With one of three rows answered the weighbridge is refused; after all three, the server
        // holds three answers.
        row(R.id.lv_question_list, 0).findViewById(R.id.btn_pass).performClick();
        click(R.id.btn_weighbridge);
        assertEquals(activity.getString(R.string.question_not_answer_all), toast());
        row(R.id.lv_question_list, 1).findViewById(R.id.btn_pass).performClick();
        row(R.id.lv_question_list, 2).findViewById(R.id.btn_pass).performClick();
        click(R.id.btn_weighbridge);
        waitForScreen(WeighbridgeFragment.class);
        JSONArray answers = new JSONArray(StubServer.find("checklists", "LoadID", 100).getString("Answers"));
        assertEquals(3, answers.length());

        // Confirming on the logo finishes the activity, so the relaunch starts at login.
        activity.findViewById(R.id.img_logo).performClick();
        confirm();
        assertTrue(activity.isFinishing());
        launch();
        login("driver1", "secret1");
        waitForScreen(HomeFragment.class);
        Util.checklistID = 0;
        click(R.id.btn_checklist);
        waitForScreen(CheckListFragment.class);
        assertEquals("Dock: D4", ((TextView) view(R.id.txt_dock)).getText().toString());
        passAll(R.id.lv_question_list);
        click(R.id.btn_weighbridge);
        waitForScreen(WeighbridgeFragment.class);
    }

    @Test
    public void aChecklistIssueTakesAPhotoAndMailsIt() throws Exception {
        startDay();
        enterLoad("L100");
        waitForScreen(CheckListFragment.class);
        // Raising an issue and confirming leads to a camera request with request code 100.
        row(R.id.lv_question_list, 0).findViewById(R.id.btn_issues).performClick();
        confirm();

        ShadowActivity shadow = shadowOf(activity);
        waitFor("camera", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult camera = shadow.getNextStartedActivityForResult();
        assertEquals(100, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI is the one MediaScanner returned, so its path is "/external/file"
        // followed by the app's file path for the photo.
        assertEquals("/external/file" + Util.BasePath + "tempIssuesImage.jpg", photo.getPath());
        JSONObject answer = new JSONArray(StubServer.find("checklists", "LoadID", 100).getString("Answers")).getJSONObject(0);
        // The issue is stored on the server as a failed answer before the photo is taken.
        assertFalse(answer.getBoolean("an"));

        // A successful camera result is delivered to the activity, which then starts a send intent
        // attaching the photo by its file path; the checklist stays open.
        shadow.receiveResult(camera.intent, Activity.RESULT_OK, null);
        ShadowActivity.IntentForResult mail = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
        Uri attached = mail.intent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(Util.BasePath + "tempIssuesImage.jpg", attached.getPath());
        assertTrue(mail.intent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Tyres checked - driver1 - Load L100"));
        assertTrue(screen() instanceof CheckListFragment);
    }

    @Test
    public void weighbridgeNeedsJackKilometresAndLastReadingThenStoresThem() throws Exception {
        toWeighbridge("L100");
        // The pickers open nothing while their lists are unavailable; a second relaunch with the
        // server back loads them.
        StubServer.offline = true; // the form opens again after a restart with no connection
        controller.pause().stop().destroy();
        launch();
        waitForScreen(WeighbridgeFragment.class);
        field(R.id.layout_form_list, activity.getString(R.string.delivery_type)).performClick();
        field(R.id.layout_form_list, activity.getString(R.string.pallet_jack)).performClick();
        assertFalse(dialog().isShowing()); // no pickers without their lists
        StubServer.offline = false;
        controller.pause().stop().destroy();
        launch();
        waitForScreen(WeighbridgeFragment.class);
        field(R.id.layout_form_list, "Axle 1").setText("6500");
        field(R.id.layout_form_list, activity.getString(R.string.start_of_load_kilometers)).setText("1200");
        field(R.id.layout_form_list, "Gross weight").setText("41000");
        click(R.id.btn_submit);
        // One axle, kilometres and gross weight are not enough while the delivery type and pallet
        // jack are unset.
        assertEquals(activity.getString(R.string.fill_in_at_least_1_axle), toast());

        // Clicks again on each try until the delivery types have loaded and the picker actually
        // shows.
        waitFor("delivery types", () -> {
            field(R.id.layout_form_list, activity.getString(R.string.delivery_type)).performClick();
            return dialog().isShowing();
        });
        choose(1);
        field(R.id.layout_form_list, activity.getString(R.string.pallet_jack)).performClick();
        choose(1);
        field(R.id.layout_form_list, activity.getString(R.string.delivery_type)).performClick();
        // Tapping another row and then cancelling keeps the earlier choice; the stored ids "2"
        // below show the first picks survived.
        tap(0);
        cancel();
        field(R.id.layout_form_list, activity.getString(R.string.pallet_jack)).performClick();
        tap(0);
        cancel();
        // An empty gross weight gives the same refusal as a missing axle.
        field(R.id.layout_form_list, "Gross weight").setText("");
        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.fill_in_at_least_1_axle), toast());

        field(R.id.layout_form_list, "Gross weight").setText("41000");
        click(R.id.btn_submit);
        waitForScreen(com.velvonix.app.fragment.DeliveriesFragment.class);
        JSONObject axle = StubServer.find("axles", "LoadID", 100);
        assertEquals("6500", axle.getString("axle1"));
        // The gross weight is stored as axle9, and the chosen jack's name is kept in the
        // preferences as well.
        assertEquals("41000", axle.getString("axle9"));
        assertEquals("2", axle.getString("deliveryType"));
        assertEquals("2", axle.getString("palletJackId"));
        assertEquals("1200", StubServer.find("loads", "ID", 100).getString("StartOfLoadKilometres"));
        assertEquals("PJ-02", activity.getSharedPreferences("CONFIG", 0).getString("PALLET_JACK", ""));
    }
}
