/*
 * Checks the login screen's start state, refusal of empty and wrong input, and what a good login
 * leaves behind. That includes the saved user and token, deliveries and stores cached in the local
 * database, and late reasons saved later in the preferences. The last test restarts StubServer
 * after login so the app's next request meets a token the server does not know. The app must then
 * clear the session and return to login.
 */
package com.velvonix.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.velvonix.app.fragment.HomeFragment;
import com.velvonix.app.fragment.LoginFragment;
import com.velvonix.app.util.Util;
import com.velvonix.server.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Start, log in and an expired token. */
public class LoginTest extends DriverHarness {

    /**
     * The same preferences file the app writes, read through the current activity.
     */
    private SharedPreferences config() {
        return activity.getSharedPreferences("CONFIG", Context.MODE_PRIVATE);
    }

    @Test
    public void startsOnTheLoginScreenWithDateTimeAndVersion() {
        launch();
        waitFor("title date", () -> ((TextView) view(R.id.txt_date)).getText().length() > 0);
        assertTrue(screen() instanceof LoginFragment);
        // The date shows as three two-digit groups and the time as hours and minutes.
        assertTrue(((TextView) view(R.id.txt_date)).getText().toString().matches("\\d\\d/\\d\\d/\\d\\d"));
        assertTrue(((TextView) view(R.id.txt_time)).getText().toString().matches("\\d\\d:\\d\\d"));
        assertEquals("Version:1.0", ((TextView) activity.findViewById(R.id.version)).getText().toString());
    }

    @Test
    public void loginWithAnEmptyFieldAsksToFillItIn() {
        launch();
        login("driver1", "");
        assertEquals(activity.getString(R.string.fill_in_all), toast());
        assertTrue(screen() instanceof LoginFragment);
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneLoadsTheDriversData() throws Exception {
        launch();
        login("driver1", "wrong");
        waitForToast(R.string.login_failure);
        assertTrue(screen() instanceof LoginFragment);

        login("driver1", "secret1");
        waitForScreen(HomeFragment.class);
        JSONObject saved = new JSONObject(config().getString("user_info", ""));
        assertEquals("driver1", saved.getString("LoginName"));
        assertEquals(Util.token, saved.getString("Token"));
        JSONArray deliveries = Util.databaseManager.getDeliveries().getJSONArray("deliveries");
        // The six deliveries come from the server, cached locally at login together with the
        // stores.
        assertEquals(6, deliveries.length());
        assertEquals("Riverside", Util.databaseManager.getStoreByID("2").getString("Name"));
        // Late reasons arrive after the Home screen shows, so the test waits for them rather than
        // asserting at once.
        waitFor("late reasons", () -> config().getString("lateReason", "").contains("Store not ready"));
    }

    @Test
    public void anUnknownTokenSendsTheDriverBackToLogin() throws Exception {
        loginAsDriver();
        // A fresh server start drops the token issued at login, so the next request is refused.
        StubServer.start();
        click(R.id.btn_start_of_day);
        waitForToast(R.string.token_expired);
        waitForScreen(LoginFragment.class);
        // The default "x" shows the saved user was set to empty rather than the key being removed.
        assertEquals("", config().getString("user_info", "x"));
        assertEquals("", Util.token);
    }
}
