/*
 * Drives the proof-of-delivery (POD) screen end to end in Robolectric against StubServer. Each
 * test opens deliveries of load L100 through openPod and checks which layouts the delivery's type
 * shows. It then fills fields and the signature pad and reads the result back: from the server's
 * state through StubServer.find, or, once StubServer.offline is set, from the requests the app
 * queued in Util.databaseManager. Every openPod is paired with back, because back waits for
 * DeliveriesFragment again before the next row can be clicked. Native graphics mode is what makes
 * drawing the pad produce real pixels for inkedPixels.
 */
package com.velvonix.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.velvonix.app.fragment.DeliveriesFragment;
import com.velvonix.app.fragment.EquipmentReturnsFragment;
import com.velvonix.app.fragment.PODSignFragment;
import com.velvonix.app.util.Util;
import com.velvonix.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import static com.velvonix.app.fragment.DeliveriesFragment.DELIVERY_TYPE_CSD;
import static com.velvonix.app.fragment.DeliveriesFragment.DELIVERY_TYPE_GROCERY;
import static com.velvonix.app.fragment.DeliveriesFragment.DELIVERY_TYPE_SVS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Arriving and opening the POD, the POD screen's tools, and submitting the POD. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PodTest extends DriverHarness {

    /**
     * Opens the POD for one row of the deliveries list, where type is a DELIVERY_TYPE_* constant
     * and id names the delivery. It returns only once PODSignFragment is showing, so the views
     * looked up next belong to that screen.
     */
    private void openPod(int type, String id) {
        deliveryRow(type, id).findViewById(R.id.btn_pod).performClick();
        waitForScreen(PODSignFragment.class);
    }

    /**
     * Leaves the POD through the activity's back handling and waits for DeliveriesFragment, so
     * deliveryRow in the next openPod finds the list.
     */
    private void back() {
        activity.onBackPressed();
        waitForScreen(DeliveriesFragment.class);
    }

    /**
     * Draws the signature pad into a fresh ARGB bitmap and counts every pixel that is not pure
     * white. A count of 0 means a blank pad, and any stroke raises it, grey anti-aliased edges
     * included. The pad must already be laid out, since createBitmap rejects a zero width or
     * height.
     */
    private int inkedPixels() {
        View pad = view(R.id.img_signature);
        Bitmap bitmap = Bitmap.createBitmap(pad.getWidth(), pad.getHeight(), Bitmap.Config.ARGB_8888);
        pad.draw(new Canvas(bitmap));
        int inked = 0;
        for (int x = 0; x < bitmap.getWidth(); x++) {
            for (int y = 0; y < bitmap.getHeight(); y++) {
                inked += bitmap.getPixel(x, y) == Color.WHITE ? 0 : 1;
            }
        }
        return inked;
    }

    /**
     * Opening a POD reports the arrival, and the screen adapts to the delivery: 1001 shows pallets
     * and a late reason but no weight, 1002 shows weight but no late reason, and a CSD delivery
     * hides the pallet section. With the server offline, an SVS arrival is queued instead of sent.
     */
    @Test
    public void arrivalIsSentOrQueuedAndThePodScreenFitsTheDelivery() throws Exception {
        toDeliveries("L100");
        openPod(DELIVERY_TYPE_GROCERY, "1001");
        // The stub stamps ArriveTime on the delivery when an arrival reaches it, so waiting for
        // that field proves the request got through.
        waitFor("arrival", () -> StubServer.find("deliveries", "ID", 1001).has("ArriveTime"));
        assertTrue(((TextView) view(R.id.txt_store)).getText().toString().contains("Riverside"));
        assertTrue(((TextView) view(R.id.txt_store)).getText().toString().contains("Phone no:  555 0101"));
        assertTrue(((TextView) view(R.id.txt_delivery)).getText().toString().startsWith("Dry Pallets: 3\nChilled Pallets: 1"));
        assertEquals(View.VISIBLE, view(R.id.layout_late_reason).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_weight).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.layout_pallets).getVisibility());
        back();

        openPod(DELIVERY_TYPE_GROCERY, "1002");
        assertEquals(View.VISIBLE, view(R.id.layout_weight).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_late_reason).getVisibility());
        back();

        openPod(DELIVERY_TYPE_CSD, "1003");
        assertEquals(View.GONE, view(R.id.layout_pallets).getVisibility());
        assertEquals(View.GONE, view(R.id.layout_pallets_title).getVisibility());
        back();

        // From here on every request is answered with HTTP 503, so the arrival for 1004 cannot be
        // sent and must land in the app's request queue, which Util.hasData flags.
        StubServer.offline = true;
        openPod(DELIVERY_TYPE_SVS, "1004");
        waitFor("queued arrival", () -> Util.hasData);
        JSONObject queued = Util.databaseManager.getAllRequestData().getJSONArray("RequestData").getJSONObject(0);
        // Key "1" is the offline key that the stub replays through its arrive path, so the queued
        // data must carry the deliveryID that the replay looks up.
        assertEquals("1", queued.getString("key"));
        assertEquals("1004", queued.getJSONObject("data").getString("deliveryID"));
    }

    /**
     * Walks the POD tools on delivery 1001: editing quantities, picking a late reason first from
     * cached and then from server-loaded reasons, launching the calculator with and without one
     * installed, and drawing then clearing the signature.
     */
    @Test
    public void quantitiesLateReasonCalculatorAndSignaturePad() throws Exception {
        toDeliveries("L100");
        openPod(DELIVERY_TYPE_GROCERY, "1001");
        click(R.id.btn_edit_delivery);
        ((EditText) dialog().findViewById(R.id.edit_drypallets)).setText("7");
        confirm();
        assertTrue(((TextView) view(R.id.txt_delivery)).getText().toString().startsWith("Dry Pallets: 7"));
        // The edit is saved locally before any submit. The dry pallet count is stored under
        // RyPallets, the same name the stub's podsign mapping writes DryPallets to.
        assertEquals("7", Util.databaseManager.getDeliveriesByLoadID("100").getJSONArray("deliveries").getJSONObject(0).getString("RyPallets"));

        // Here the reason list opens with no wait; the second pass below removes the cached
        // lateReason to force a load from the server.
        click(R.id.edit_late_reason);
        choose(1);
        assertEquals("Store not ready", ((TextView) view(R.id.edit_late_reason)).getText().toString());

        click(R.id.btn_calculator);
        // Robolectric records started activities instead of running them, so the intent the
        // calculator button fired can be read back here.
        Intent calculator = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.android.calculator2.Calculator", calculator.getComponent().getClassName());
        // With activity checking on, starting an intent that no registered activity resolves
        // throws ActivityNotFoundException, as on a real device. The second click must not crash,
        // and the null below shows that nothing was started.
        shadowOf(activity.getApplication()).checkActivities(true); // a device without it
        click(R.id.btn_calculator);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The pad starts blank, a stroke inks it, and the refresh button clears it back to all
        // white.
        assertEquals(0, inkedPixels());
        sign(R.id.img_signature);
        assertTrue(inkedPixels() > 0);
        click(R.id.btn_refresh);
        assertEquals(0, inkedPixels());

        back();
        // Removing the cached reasons makes the next late-reason tap fetch them from the server,
        // which is why that dialog is awaited rather than read at once.
        activity.getSharedPreferences("CONFIG", 0).edit().remove("lateReason").commit();
        openPod(DELIVERY_TYPE_GROCERY, "1001");
        click(R.id.edit_late_reason);
        waitFor("reasons from the server", () -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
        choose(2);
        assertEquals("Vehicle fault", ((TextView) view(R.id.edit_late_reason)).getText().toString());
        // The fetched list is written back to CONFIG under lateReason, so later taps can use the
        // cache.
        assertTrue(activity.getSharedPreferences("CONFIG", 0).getString("lateReason", "").contains("Vehicle fault"));
    }

    /**
     * Submits the POD for several deliveries and checks the order of the refusal toasts. Weight
     * comes first where it is shown, then signature and POD name, then the CHEP/Loscam counts,
     * then the late reason. Only after all of them does a submit reach the server or, offline, the
     * queue.
     */
    @Test
    public void submitAsksForEachMissingItemThenSendsOrQueues() throws Exception {
        toDeliveries("L100");
        openPod(DELIVERY_TYPE_GROCERY, "1005");
        assertEquals(View.GONE, view(R.id.layout_weight).getVisibility());
        sign(R.id.img_signature);
        // Clearing the pad after drawing leaves no signature, so the first submit below is refused
        // even though name and CHEP are filled.
        click(R.id.btn_refresh);
        type(R.id.txt_PODName, "Dee Yard");
        type(R.id.edit_pallets_chep, "2");
        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.signature_is_null), toast());
        sign(R.id.img_signature);
        click(R.id.btn_submit);
        waitForScreen(EquipmentReturnsFragment.class);
        assertEquals("Dee Yard", StubServer.find("deliveries", "ID", 1005).getString("Name"));
        back();

        openPod(DELIVERY_TYPE_GROCERY, "1002");
        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.inpit_weight), toast());
        type(R.id.edit_weight, "850");
        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.signature_is_null), toast());
        sign(R.id.img_signature);
        click(R.id.btn_submit);
        // A signature alone is not enough: while the POD name is still empty, the same
        // signature_is_null toast is shown.
        assertEquals(activity.getString(R.string.signature_is_null), toast());
        type(R.id.txt_PODName, "Lee Park");
        click(R.id.btn_submit);
        // Only once the POD is signed and named are the counts checked. 1005 passed this step with
        // only CHEP filled, and 1001 below passes with only Loscam.
        assertEquals(activity.getString(R.string.chep_lscam_not_empty), toast());
        type(R.id.edit_pallets_chep, "2");
        type(R.id.edit_pallets_loscam, "1");
        type(R.id.edit_notes, "Left at dock");
        // Changing dry pallets and then cancelling the edit dialog discards the change, so
        // RyPallets is sent as 2, not 9.
        click(R.id.btn_edit_delivery);
        ((EditText) dialog().findViewById(R.id.edit_drypallets)).setText("9");
        cancel();
        click(R.id.btn_submit);
        waitForScreen(EquipmentReturnsFragment.class);
        JSONObject sent = StubServer.find("deliveries", "ID", 1002);
        assertEquals("Lee Park", sent.getString("Name"));
        assertEquals("Left at dock", sent.getString("Notes"));
        // The sent fields show how the form maps to the server's names: edit_pallets_chep to
        // DryChep, edit_pallets_loscam to DryLoscam and, for this delivery, the weight to
        // ChilledLoscam.
        assertEquals("2", sent.getString("DryChep"));
        assertEquals("1", sent.getString("DryLoscam"));
        assertEquals("850", sent.getString("ChilledLoscam"));
        assertEquals("2", sent.getString("RyPallets"));
        assertFalse(sent.getString("Signature").isEmpty());
        back();

        openPod(DELIVERY_TYPE_CSD, "1003");
        type(R.id.txt_PODName, "Kim Ray");
        sign(R.id.img_signature);
        click(R.id.btn_submit);
        // A CSD delivery returns straight to the deliveries list rather than the equipment returns
        // screen. Its Name is awaited because the POD request may still be in flight after the
        // screen changes.
        waitForScreen(DeliveriesFragment.class);
        waitFor("CSD signed", () -> !StubServer.find("deliveries", "ID", 1003).isNull("Name"));

        openPod(DELIVERY_TYPE_GROCERY, "1001");
        sign(R.id.img_signature);
        type(R.id.txt_PODName, "Sam Lee");
        type(R.id.edit_pallets_loscam, "4");
        click(R.id.btn_submit);
        // 1001 shows a late reason, so a reason is demanded after signature, name and counts have
        // passed.
        assertEquals(activity.getString(R.string.put_reason), toast());
        click(R.id.edit_late_reason);
        choose(0);
        StubServer.offline = true;
        click(R.id.btn_submit);
        waitForScreen(EquipmentReturnsFragment.class);
        // Offline, the submit still moves on to returns but is queued under key "2", which the
        // stub replays as a podsign. The late reason travels in ChilledChep, and the server's 1001
        // keeps a null Name because nothing reached it.
        JSONObject queued = Util.databaseManager.getAllRequestData().getJSONArray("RequestData").getJSONObject(0);
        assertEquals("2", queued.getString("key"));
        assertEquals("4", queued.getJSONObject("data").getString("DryLoscam"));
        assertEquals("Traffic", queued.getJSONObject("data").getString("ChilledChep"));
        assertTrue(StubServer.find("deliveries", "ID", 1001).isNull("Name"));
    }
}
