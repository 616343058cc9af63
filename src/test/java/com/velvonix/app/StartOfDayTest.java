/*
 * Exercises the start-of-day questionnaire against StubServer's sods table, which storedAnswers
 * reads back. Questions must be passed in list order and all answered before a submit. A day
 * already answered goes straight to loads, while a day with a failing answer is refused. Reporting
 * an issue stores the answers and starts a mail intent, and once that returns the driver is logged
 * out.
 */
package com.velvonix.app;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.velvonix.app.fragment.LoadFragment;
import com.velvonix.app.fragment.LoginFragment;
import com.velvonix.app.fragment.StartOfDayFragment;
import com.velvonix.app.util.Util;
import com.velvonix.server.StubServer;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start of day: answering it and reporting an issue with it. */
public class StartOfDayTest extends DriverHarness {

    /**
     * Parses the Answers text of the first stored start of day, which the stub keeps as the raw
     * answer string the app posted. It relies on there being one sods row, the one this test's
     * driver created.
     */
    private JSONArray storedAnswers() throws Exception {
        return new JSONArray(StubServer.db.getJSONArray("sods").getJSONObject(0).getString("Answers"));
    }

    @Test
    public void questionsArePassedInOrderAndAllAnswersAreStored() throws Exception {
        loginAsDriver();
        // A break time stored before the start of day is cleared by a successful submit, as the
        // last check shows.
        Util.databaseManager.insertBreakTime("08:00:00");
        click(R.id.btn_start_of_day);
        waitForScreen(StartOfDayFragment.class);

        // Passing row 1 before row 0 is refused with a toast, so rows must be passed in order.
        row(R.id.lv_question_list, 1).findViewById(R.id.btn_pass).performClick();
        assertEquals(activity.getString(R.string.question_not_according_to_priority), toast());
        row(R.id.lv_question_list, 0).findViewById(R.id.btn_pass).performClick();
        click(R.id.btn_submit);
        assertEquals(activity.getString(R.string.question_not_answer_all), toast());

        row(R.id.lv_question_list, 1).findViewById(R.id.btn_pass).performClick();
        row(R.id.lv_question_list, 2).findViewById(R.id.btn_pass).performClick();
        click(R.id.btn_submit);
        waitForScreen(LoadFragment.class);
        // Three rows were passed, so three answers are stored, each with an "an" flag that is true
        // for a pass.
        assertEquals(3, storedAnswers().length());
        assertTrue(storedAnswers().getJSONObject(2).getBoolean("an"));
        assertTrue(Util.databaseManager.getBreakTime().isEmpty());
    }

    @Test
    public void aDayAlreadyAnsweredGoesToLoadsAndAReportedIssueStopsTheDay() throws Exception {
        startDay();
        controller.pause().stop().destroy();
        // Saving Home as the Fragment makes the relaunch land on the home screen, where the
        // start-of-day button can be pressed.
        activity.getSharedPreferences("CONFIG", 0).edit().putString("Fragment", "Home").commit();
        launch();
        click(R.id.btn_start_of_day);
        waitForScreen(LoadFragment.class);

        // Rewriting the stored answers with one false "an" marks today's start of day as failed,
        // so the button now gives the issue toast instead of opening loads.
        StubServer.db.getJSONArray("sods").getJSONObject(0).put("Answers", "[{\"id\":1,\"an\":false}]");
        controller.pause().stop().destroy();
        activity.getSharedPreferences("CONFIG", 0).edit().putString("Fragment", "Home").commit();
        launch();
        click(R.id.btn_start_of_day);
        waitForToast(R.string.you_have_issue_about_start_of_day);
    }

    @Test
    public void anIssueIsStoredMailedAndLogsTheDriverOut() throws Exception {
        loginAsDriver();
        click(R.id.btn_start_of_day);
        waitForScreen(StartOfDayFragment.class);
        row(R.id.lv_question_list, 0).findViewById(R.id.btn_pass).performClick();
        row(R.id.lv_question_list, 1).findViewById(R.id.btn_issues).performClick();
        confirm();

        ShadowActivity shadow = shadowOf(activity);
        waitFor("mail app", () -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult mail = shadow.getNextStartedActivityForResult();
        // Request code 101 is the one the mail result is later returned under through
        // receiveResult.
        assertEquals(101, mail.requestCode);
        assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
        assertTrue(mail.intent.getStringExtra(Intent.EXTRA_SUBJECT).startsWith("Fit for duty - driver1"));
        // Only the answered rows are stored: the passed first question as true and the reported
        // second as false.
        assertEquals(2, storedAnswers().length());
        assertTrue(storedAnswers().getJSONObject(0).getBoolean("an"));
        assertFalse(storedAnswers().getJSONObject(1).getBoolean("an"));

        // Returning RESULT_OK from the mail app ends the session: the token is cleared, the IMS
        // link is hidden, the stored user_info is emptied, and the login screen shows with the
        // report-to-supervisor toast.
        shadow.receiveResult(mail.intent, Activity.RESULT_OK, null);
        waitForScreen(LoginFragment.class);
        assertEquals(activity.getString(R.string.report_to_supervisor), toast());
        assertEquals("", Util.token);
        assertEquals(View.GONE, activity.findViewById(R.id.txt_ims).getVisibility());
        assertEquals("", activity.getSharedPreferences("CONFIG", 0).getString("user_info", "x"));
    }
}
