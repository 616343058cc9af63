/*
 * Keeps the running Application in a static field set in onCreate, so getInstance returns null
 * before onCreate runs, and hands the single shared TimeModel to Util.
 */
package com.velvonix.app;

import android.app.Application;

import com.velvonix.app.model.TimeModel;
import com.velvonix.app.util.Util;

public class MyApplaction extends Application {

    private static MyApplaction instance;

    public static MyApplaction getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // TimeModel makes its Handler in the constructor, so it is created here on the main thread.
        Util.timeModel = TimeModel.getInstance();
    }
}
