/*
 * Checks how MainActivity comes back after being destroyed. A stored session resumes on the saved
 * screen even with Util's in-memory token and user cleared, and a session with no saved Fragment
 * entry resumes at HomeFragment. The turn-screen button toggles between portrait and reverse
 * portrait.
 */
package com.velvonix.app;

import android.content.pm.ActivityInfo;
import android.view.View;

import com.velvonix.app.fragment.HomeFragment;
import com.velvonix.app.fragment.LoadFragment;
import com.velvonix.app.util.Util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Resuming a saved session and turning the screen. */
public class SessionTest extends DriverHarness {

    @Test
    public void aSavedTokenResumesOnTheSavedScreenWithTheImsLink() {
        startDay();
        controller.pause().stop().destroy();
        // Clearing the in-memory token and user leaves only what was persisted, so the relaunch
        // must restore both; getUserName then gives driver1 from that stored state.
        Util.token = "";
        Util.user = null;

        launch();
        waitForScreen(LoadFragment.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.txt_ims).getVisibility());
        assertEquals("driver1", Util.getUserName());
    }

    @Test
    public void withoutASavedScreenTheSessionResumesAtHome() {
        loginAsDriver();
        controller.pause().stop().destroy();
        activity.getSharedPreferences("CONFIG", 0).edit().remove("Fragment").commit();
        Util.token = "";

        launch();
        waitForScreen(HomeFragment.class);
    }

    @Test
    public void turnScreenFlipsBetweenPortraitAndReversePortrait() {
        launch();
        click(R.id.btn_reverse);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, activity.getRequestedOrientation());
        click(R.id.btn_reverse);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }
}
