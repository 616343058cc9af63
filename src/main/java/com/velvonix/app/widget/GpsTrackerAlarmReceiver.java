/*
 * On each alarm broadcast, takes the GPS provider's last known fix, falls back to the network
 * provider's, and sends latitude and longitude as text with the current load number through
 * APIManager. No new fix is requested, so when no position is cached nothing is sent that time.
 * The empty JsonHttpResponseHandler leaves the reply unhandled.
 */
package com.velvonix.app.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.velvonix.app.util.APIManager;
import com.velvonix.app.util.Util;

/**
 * Woken by MainActivity's repeating alarm: reports the last known position with the current load.
 */
public class GpsTrackerAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        if (location != null) {
            // The load number is "" while no load is held, so a position can still be sent without
            // one.
            String loadNo = Util.tempLoad != null ? Util.tempLoad.optString("LoadNo", "") : "";
            APIManager.sendLocation(loadNo, String.valueOf(location.getLatitude()),
                    String.valueOf(location.getLongitude()), new JsonHttpResponseHandler());
        }
    }
}
