/*
 * Runs MainActivity under Robolectric against StubServer and gives test classes steps that act as
 * a driver would: launching, pumping the main looper, waiting on conditions, finding views in the
 * current screen, clicking, typing and answering dialogs. The @Before method restarts the server
 * and resets the static session fields before every test. Most helpers go through screen(), so
 * they act on whichever fragment occupies R.id.layout_main when called, and need that screen to
 * exist. The flow helpers build on one another: loginAsDriver, then startDay, then toWeighbridge,
 * then toDeliveries. Each waits for its screen before the next step runs.
 */
package com.velvonix.app;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvonix.app.activity.MainActivity;
import com.velvonix.app.fragment.AddWorkFragment;
import com.velvonix.app.fragment.CheckListFragment;
import com.velvonix.app.fragment.DeliveriesFragment;
import com.velvonix.app.fragment.HomeFragment;
import com.velvonix.app.fragment.LoadFragment;
import com.velvonix.app.fragment.StartOfDayFragment;
import com.velvonix.app.fragment.WeighbridgeFragment;
import com.velvonix.app.model.Delivery;
import com.velvonix.app.util.Util;
import com.velvonix.server.StubServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Drives the app as a driver would: MainActivity in Robolectric against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DriverHarness {

    /**
     * Set by launch() and replaced on every relaunch; tests use the controller to pause, stop and
     * destroy the current activity before launching a new one.
     */
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startServerAndResetSession() throws Exception {
        // Restarted before each test, so every test begins with the server's starting data.
        StubServer.start();
        Robolectric.setupContentProvider(MediaScanner.class, "media");
        // These fields are static and would otherwise carry one test's login, load and question
        // state into the next test in the same JVM.
        Util.token = "";
        Util.user = null;
        Util.tempLoad = null;
        Util.tempQuestList = null;
        Util.tempDelivery = null;
        Util.enableWrite = true;
        Util.hasData = false;
        Util.isQuestions = false;
        // DeliveriesFragment keeps its list statically too, so it is cleared along with the Util
        // fields.
        DeliveriesFragment.deliveryList = null;
    }

    /**
     * The device's media scanner, which Android asks for a content address of each file:// photo
     * that an app targeting SDK 22 hands on; it answers content://media/external/file/PATH.
     */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file" + arg));
            return out;
        }

        /**
         * Returning true marks the provider as loaded; the remaining operations are never needed,
         * so they answer null or 0.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * setup() carries the activity through create, start, resume and visible; the idle that
     * follows runs whatever those callbacks posted.
     */
    protected MainActivity launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Five rounds of draining the main looper with 10 ms pauses, roughly 50 ms in all, so other
     * threads get time between rounds to post to the main looper.
     */
    protected void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper();
            sleep(10);
        }
    }

    /**
     * Up to 300 tries with 20 ms sleeps, about 6 s plus the time spent in condition, before
     * failing with the given name. The condition runs on the test thread after each drain and may
     * have side effects: LoadTest clicks inside it on every try.
     */
    protected void waitFor(String what, BooleanSupplier condition) {
        for (int i = 0; i < 300; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    /**
     * Turns InterruptedException into an unchecked exception, so the helpers need no throws
     * clause.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The fragment currently in R.id.layout_main, or null before any fragment has been added.
     */
    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.layout_main);
    }

    /**
     * Both checks are needed because a fragment can be attached before its view exists; the idle
     * then lets the new screen's start-up work run.
     */
    protected void waitForScreen(Class<? extends Fragment> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(screen()) && screen().getView() != null);
        idle();
    }

    /**
     * Searches only the current fragment's view; views owned by the activity itself need
     * activity.findViewById instead.
     */
    protected View view(int id) {
        return screen().getView().findViewById(id);
    }

    protected void click(int id) {
        view(id).performClick();
        idle();
    }

    /**
     * Unlike click, this does no idle, so anything it posts to the looper runs at the next click,
     * idle or wait.
     */
    protected void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    /**
     * Only the newest toast is returned, or null if none has appeared, so an assertion right after
     * a click sees that click's message only if nothing later replaced it.
     */
    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The resource is resolved to its text once; comparing with equals on the expected text keeps
     * a null toast from throwing.
     */
    protected void waitForToast(int stringId) {
        String text = activity.getString(stringId);
        waitFor("toast " + text, () -> text.equals(toast()));
    }

    /**
     * The most recently created alert dialog, which may already be dismissed; tests check
     * isShowing() when that matters.
     */
    protected AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    protected void confirm() {
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected void cancel() {
        dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
    }

    /** Taps row `position` of the dialog's single-choice list. */
    protected void tap(int position) {
        // Builds a fresh row view from the adapter, because the shadow list may not have laid out
        // real children, and reports the click with that row. No idle follows.
        ListView list = dialog().getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Taps row `position` of the dialog's single-choice list, then OK. */
    protected void choose(int position) {
        tap(position);
        confirm();
    }

    /**
     * Does not wait for the answer; callers follow with waitForToast or waitForScreen.
     */
    protected void login(String user, String password) {
        type(R.id.edit_username, user);
        type(R.id.edit_password, password);
        click(R.id.btn_login);
    }

    /** Row `position` of a list, made by its adapter as the list would. */
    protected View row(int listId, int position) {
        ListView list = (ListView) view(listId);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Reads the count on each pass and clicks every row's pass button once, answering the whole
     * list.
     */
    protected void passAll(int listId) {
        ListView list = (ListView) view(listId);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            row(listId, i).findViewById(R.id.btn_pass).performClick();
        }
    }

    /** The value field of the form row labelled `label` in the layout `formId`. */
    protected EditText field(int formId, String label) {
        // Checks direct children only and compares the label exactly; the first match wins, and a
        // missing label fails the test rather than returning null.
        ViewGroup form = (ViewGroup) view(formId);
        for (int i = 0; i < form.getChildCount(); i++) {
            View item = form.getChildAt(i);
            TextView name = item.findViewById(R.id.txt_name);
            if (name != null && name.getText().toString().equals(label)) {
                return item.findViewById(R.id.edit_value);
            }
        }
        throw new AssertionError("no field " + label);
    }

    /**
     * LoginTest shows the server accepting these credentials.
     */
    protected void loginAsDriver() {
        launch();
        login("driver1", "secret1");
        waitForScreen(HomeFragment.class);
    }

    /** The list of the Deliveries screen's tab `type` (DeliveriesFragment.DELIVERY_TYPE_...). */
    protected ListView deliveriesList(int type) {
        // Skips null entries in the child fragment list and expects every tab page to carry a
        // "delivery_type" argument.
        for (Fragment page : screen().getChildFragmentManager().getFragments()) {
            if (page != null && page.getArguments().getInt("delivery_type") == type) {
                return page.getView().findViewById(R.id.lv_deliveries_list);
            }
        }
        throw new AssertionError("no tab " + type);
    }

    /** The row of delivery `id` in tab `type`, made by the list's adapter. */
    protected View deliveryRow(int type, String id) {
        // Matches on the delivery's id string and builds the row fresh from the adapter, as row()
        // does.
        ListView list = deliveriesList(type);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Delivery) list.getAdapter().getItem(i)).getId().equals(id)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError("no delivery " + id);
    }

    /** A finger stroke across the signature pad `id`. */
    protected void sign(int id) {
        // One stroke: down at (10,10), move to (60,40) at 10 ms, up there at 20 ms, which gives
        // the pad a non-empty line.
        View pad = view(id);
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 60, 40, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 60, 40, 0));
    }

    /** From the Deliveries screen, adds the pickup "Depot two" through Add Work and comes back. */
    protected void addPickup() {
        click(R.id.btn_add_work);
        waitForScreen(AddWorkFragment.class);
        click(R.id.btn_pickup);
        type(R.id.edit_store_name, "Depot two");
        type(R.id.edit_store_location, "1 Yard St");
        type(R.id.edit_reference_no, "R78");
        type(R.id.edit_quantity_description, "1 cage");
        click(R.id.btn_submit);
        waitForScreen(DeliveriesFragment.class);
    }

    /** Logs in and answers the start-of-day questions: the Load screen. */
    protected void startDay() {
        // Ends on the Load screen, ready for enterLoad.
        loginAsDriver();
        click(R.id.btn_start_of_day);
        waitForScreen(StartOfDayFragment.class);
        passAll(R.id.lv_question_list);
        click(R.id.btn_submit);
        waitForScreen(LoadFragment.class);
    }

    /** Types a load number into the Load screen's dialog. */
    protected void enterLoad(String loadNo) {
        // Assumes the load-number dialog's custom view is the EditText itself; confirm() submits
        // it without waiting for the server's answer.
        click(R.id.btn_loadno);
        ((EditText) shadowOf(dialog()).getView()).setText(loadNo);
        confirm();
    }

    /** From the start of the day through the load's checklist to its weighbridge form. */
    protected void toWeighbridge(String loadNo) {
        startDay();
        enterLoad(loadNo);
        waitForScreen(CheckListFragment.class);
        passAll(R.id.lv_question_list);
        click(R.id.btn_weighbridge);
        waitForScreen(WeighbridgeFragment.class);
        // The weighbridge screen counts as ready only once the server holds an axle record for the
        // load.
        waitFor("axle record", () -> StubServer.db.optJSONArray("axles").length() > 0);
        idle();
    }

    /** From the start of the day to the load's deliveries, readings taken on the way. */
    protected void toDeliveries(String loadNo) {
        toWeighbridge(loadNo);
        // Gives the kilometre reading and gross weight, then picks the second pallet jack;
        // LoadTest shows that choice stored as id "2" and name "PJ-02".
        field(R.id.layout_form_list, activity.getString(R.string.start_of_load_kilometers)).setText("1200");
        field(R.id.layout_form_list, "Gross weight").setText("41000");
        field(R.id.layout_form_list, activity.getString(R.string.pallet_jack)).performClick();
        choose(1);
        click(R.id.btn_submit);
        waitForScreen(DeliveriesFragment.class);
    }
}
