/*
 * Robolectric scenarios for the deliveries screen, built on DriverHarness and StubServer: what
 * each tab lists and in which order, how rows are drawn, the pager and radio group kept in step,
 * deliveries fetched from the server when no local rows exist or on refresh, SDSP documents, and
 * the add work form. Several tests change StubServer records before navigating, so the app reads
 * the changed data. Others set Util.enableWrite or Util.hasData to put the refresh into a given
 * state.
 */
package com.velvonix.app;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velvonix.app.fragment.AddWorkFragment;
import com.velvonix.app.fragment.DeliveriesFragment;
import com.velvonix.app.fragment.PODSignFragment;
import com.velvonix.app.model.Delivery;
import com.velvonix.app.util.Util;
import com.velvonix.server.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import static com.velvonix.app.fragment.DeliveriesFragment.DELIVERY_TYPE_CSD;
import static com.velvonix.app.fragment.DeliveriesFragment.DELIVERY_TYPE_GROCERY;
import static com.velvonix.app.fragment.DeliveriesFragment.DELIVERY_TYPE_SVS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The deliveries list, its refresh, SDSP documents and add work. */
public class DeliveriesTest extends DriverHarness {

    /**
     * Joins the ids of the list's items in adapter order with commas, e.g. "1005,1001,1002"; an
     * empty list gives "".
     */
    private String ids(int type) {
        ListView list = deliveriesList(type);
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            ids.append(ids.length() == 0 ? "" : ",").append(((Delivery) list.getAdapter().getItem(i)).getId());
        }
        return ids.toString();
    }

    @Test
    public void threeTabsInStepWithThePagerListTheLoadInDropOrderPickupsFirst() {
        toDeliveries("L100");
        // 1005 is the pickup, listed ahead of the drops 1001 and 1002.
        assertEquals("1005,1001,1002", ids(DELIVERY_TYPE_GROCERY));
        assertEquals("1003", ids(DELIVERY_TYPE_CSD));
        assertEquals("1004", ids(DELIVERY_TYPE_SVS));
        View pickup = deliveryRow(DELIVERY_TYPE_GROCERY, "1005");
        // Only the pickup row has a GradientDrawable background, which is how it is told apart
        // from drops.
        assertTrue(pickup.getBackground() instanceof GradientDrawable);
        assertFalse(deliveryRow(DELIVERY_TYPE_GROCERY, "1001").getBackground() instanceof GradientDrawable);
        assertTrue(((TextView) pickup.findViewById(R.id.txt_store)).getText().toString().contains("Store Name: "));
        // A delivery with no POD yet shows an empty button; after a POD is saved, the refresh test
        // expects "Del".
        assertEquals("", ((Button) deliveryRow(DELIVERY_TYPE_GROCERY, "1001").findViewById(R.id.btn_pod)).getText().toString());

        RadioGroup tabs = (RadioGroup) view(R.id.group_delivery);
        ViewPager pager = (ViewPager) view(R.id.pager_delivery);
        assertEquals(R.id.btn_grocery, tabs.getCheckedRadioButtonId());
        // Checking the CSD button moves the pager to page 1, and paging to 2 checks the SVS
        // button, so each one drives the other.
        click(R.id.btn_csd);
        assertEquals(1, pager.getCurrentItem());
        pager.setCurrentItem(2);
        // Lets pending main-thread work run so the page change reaches the radio group before the
        // check.
        idle();
        assertEquals(R.id.btn_svs, tabs.getCheckedRadioButtonId());
    }

    @Test
    public void withoutLocalRowsTheDeliveriesAreFetchedAndStored() throws Exception {
        startDay();
        Util.databaseManager.deleteDelivery();
        enterLoad("L101");
        waitForScreen(com.velvonix.app.fragment.CheckListFragment.class);
        passAll(R.id.lv_question_list);
        click(R.id.btn_weighbridge);
        waitForScreen(com.velvonix.app.fragment.WeighbridgeFragment.class);
        controller.pause().stop().destroy();
        // The CONFIG "Fragment" entry decides which screen the relaunch restores, here the
        // deliveries.
        activity.getSharedPreferences("CONFIG", 0).edit().putString("Fragment", "Deliveries").commit();
        launch();
        waitForScreen(DeliveriesFragment.class);
        // Three child fragments, one per tab, mean the pager was filled after the fetch.
        waitFor("fetched rows", () -> screen().getChildFragmentManager().getFragments().size() == 3);
        assertEquals("1101", ids(DELIVERY_TYPE_GROCERY));
        // The fetched rows are stored under the numeric load id 101, although the load was entered
        // as L101.
        assertEquals(1, Util.databaseManager.getDeliveriesByLoadID("101").getJSONArray("deliveries").length());
    }

    @Test
    public void aLoadFirstFoundEmptyListsItsDeliveriesAfterARefresh() throws Exception {
        JSONObject delivery = StubServer.find("deliveries", "ID", 1101);
        // Moving 1101 to another load leaves L101 with no deliveries, so the pager gets no
        // adapter.
        delivery.put("LoadID", 999);
        toDeliveries("L101");
        assertNull(((ViewPager) view(R.id.pager_delivery)).getAdapter());
        // The record is put back before the refresh, so only the refresh can bring it in.
        delivery.put("LoadID", 101);
        click(R.id.btn_refresh);
        confirm();
        waitFor("listed", () -> screen().getChildFragmentManager().getFragments().size() == 3);
        assertEquals("1101", ids(DELIVERY_TYPE_GROCERY));
    }

    @Test
    public void refreshDownloadsAgainKeepingUnsentEdits() throws Exception {
        toDeliveries("L100");
        // While an upload is marked as running, the refresh is refused with the offline_transfer
        // toast.
        Util.enableWrite = false;
        click(R.id.btn_refresh);
        assertEquals(activity.getString(R.string.offline_transfer), toast());
        Util.enableWrite = true;

        StubServer.offline = true;
        deliveryRow(DELIVERY_TYPE_CSD, "1003").findViewById(R.id.btn_pod).performClick();
        waitForScreen(PODSignFragment.class);
        type(R.id.txt_PODName, "Pat Hill");
        sign(R.id.img_signature);
        click(R.id.btn_submit);
        waitForScreen(DeliveriesFragment.class);
        StubServer.offline = false;
        // The queue's upload is held back, so the refresh meets the POD still unsent.
        Util.hasData = false;
        // A change made only on the server, which the refresh must pick up; RyPallets is shown as
        // "Dry Pallets".
        StubServer.find("deliveries", "ID", 1002).put("RyPallets", "9");

        click(R.id.btn_refresh);
        confirm();
        waitFor("new pallets", () -> ((TextView) deliveryRow(DELIVERY_TYPE_GROCERY, "1002").findViewById(R.id.txt_pallets)).getText().toString().contains("Dry Pallets: 9"));
        // The POD never reached the server, yet the refreshed row keeps its local POD state, shown
        // as "Del".
        assertTrue(StubServer.find("deliveries", "ID", 1003).isNull("Name"));
        assertEquals("Del", ((Button) deliveryRow(DELIVERY_TYPE_CSD, "1003").findViewById(R.id.btn_pod)).getText().toString());
    }

    @Test
    public void anSdspDocumentIsDownloadedOnceThenOpened() throws Exception {
        // The saved file's name is the path's last part with the space encoded as %20, as the
        // expected names below show.
        StubServer.find("deliveries", "ID", 1005).put("SDSP", "/Docs/SDSP 1005.pdf");
        toDeliveries("L100");
        View row = deliveryRow(DELIVERY_TYPE_GROCERY, "1002");
        // The SDSP button shows only on rows whose record carries a document.
        assertEquals(View.VISIBLE, row.findViewById(R.id.btn_sdsp).getVisibility());
        assertEquals(View.GONE, deliveryRow(DELIVERY_TYPE_GROCERY, "1001").findViewById(R.id.btn_sdsp).getVisibility());
        row.findViewById(R.id.btn_sdsp).performClick();

        ShadowActivity shadow = shadowOf(activity);
        waitFor("document opened", () -> shadow.peekNextStartedActivity() != null);
        Intent open = shadow.getNextStartedActivity();
        // BasePath already ends in '/', and java.io.File drops the doubled separator, so the
        // absolute paths still compare equal.
        File file = new File(Util.BasePath + "/SDSP%201002.pdf");
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(file.getAbsolutePath(), open.getData().getPath());
        assertEquals("application/pdf", open.getType());
        assertTrue(file.length() >= 3000);

        long modified = file.lastModified();
        // Backdating the file exposes a rewrite: downloading it again would move its modified
        // time.
        file.setLastModified(modified - 60000);
        row.findViewById(R.id.btn_sdsp).performClick();
        assertEquals(file.getAbsolutePath(), shadow.getNextStartedActivity().getData().getPath());
        // The unchanged time shows that the second tap opened the existing file without
        // downloading it.
        assertEquals(modified - 60000, file.lastModified());

        // In the same tab, Cancel keeps no part of a second document; tapped again, it is downloaded
        // and opened once.
        View pickup = deliveryRow(DELIVERY_TYPE_GROCERY, "1005");
        File second = new File(Util.BasePath + "/SDSP%201005.pdf");
        synchronized (StubServer.class) { // the stub holds the document back until Cancel is pressed
            pickup.findViewById(R.id.btn_sdsp).performClick();
            cancel();
        }
        // Gives the download thread time to finish after the lock is released, before idle runs
        // its callbacks.
        Thread.sleep(300);
        idle();
        assertFalse(second.exists());
        assertNull(shadow.getNextStartedActivity());
        pickup.findViewById(R.id.btn_sdsp).performClick();
        waitFor("second document opened", () -> shadow.peekNextStartedActivity() != null);
        // Waiting again after the first open would let a second start of the viewer show up.
        Thread.sleep(100);
        idle();
        assertEquals(second.getAbsolutePath(), shadow.getNextStartedActivity().getData().getPath());
        assertNull(shadow.getNextStartedActivity());
        assertTrue(second.length() >= 3000);
    }

    @Test
    public void addedWorkIsSentAndListed() throws Exception {
        toDeliveries("L100");
        click(R.id.btn_add_work);
        waitForScreen(AddWorkFragment.class);
        click(R.id.btn_submit);
        // Neither delivery nor pickup chosen is the first thing checked.
        assertEquals(activity.getString(R.string.choose_delivery_or_pickup), toast());
        click(R.id.btn_delivery);
        type(R.id.edit_store_name, "Lakeside");
        type(R.id.edit_store_location, "9 Lake Rd");
        type(R.id.edit_reference_no, "R77");
        click(R.id.btn_submit);
        // With store, location and reference filled but no quantity description,
        // the_information_can_not_be_null is shown.
        assertEquals(activity.getString(R.string.the_information_can_not_be_null), toast());
        type(R.id.edit_quantity_description, "4 pallets");
        type(R.id.edit_name, "Jo Lake");
        click(R.id.btn_submit);
        // A name without a signature is refused with name_and_signature_can_not_be_null.
        assertEquals(activity.getString(R.string.name_and_signature_can_not_be_null), toast());
        sign(R.id.paint_signature);
        click(R.id.btn_submit);
        waitForScreen(DeliveriesFragment.class);
        JSONObject added = StubServer.find("deliveries", "StoreName", "Lakeside");
        assertEquals("Jo Lake", added.getString("Name"));
        // The added delivery is sent with Drop 5 and a non-empty signature.
        assertEquals(5, added.getInt("Drop"));
        assertFalse(added.getString("Signature").isEmpty());
        String addedId = added.getString("ID");
        // The new delivery is listed last in the grocery tab.
        waitFor("listed", () -> ids(DELIVERY_TYPE_GROCERY).endsWith("," + addedId));

        addPickup();
        JSONObject pickup = StubServer.find("deliveries", "StoreName", "Depot two");
        // A pickup is sent with Drop 0.
        assertEquals(0, pickup.getInt("Drop"));
        String pickupId = pickup.getString("ID");
        // The pattern accepts the new pickup first, or straight after the pickup 1005, with the
        // drops following.
        waitFor("pickup listed first", () -> ids(DELIVERY_TYPE_GROCERY).matches("(1005,)?" + pickupId + ",.*"));
    }
}
