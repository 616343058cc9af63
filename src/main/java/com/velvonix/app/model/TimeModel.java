/*
 * Pushes the current date and time into two TextViews once a second. A background thread formats
 * the clock and sends it as a Message to a Handler, which writes the text on the Handler's thread;
 * either view can be swapped at any time, and updates are dropped until both are set.
 */
package com.velvonix.app.model;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeModel implements Runnable {

    private static TimeModel mTimeModel;
    private TextView txtDate;
    private TextView txtTime;

    /**
     * Each construction starts another endless thread; getInstance reuses one instance, but this
     * constructor is public.
     */
    public TimeModel() {
        Thread t = new Thread(this);
        t.start();
    }

    public static TimeModel getInstance() {
        if (mTimeModel == null) {
            mTimeModel = new TimeModel();
        }
        return mTimeModel;
    }

    public void setTxtDate(TextView txtDate) {
        this.txtDate = txtDate;
    }

    public void setTxtTime(TextView txtTime) {
        this.txtTime = txtTime;
    }

    @Override
    public void run() {
        while (true) {
            // Formatting once and splitting on & keeps the date and the time from the same
            // instant.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yy&HH:mm");
            String date = sdf.format(new Date());
            String[] strArr = date.split("&");
            Message msg = handler.obtainMessage();
            Bundle data = new Bundle();
            data.putString("date", strArr[0]);
            data.putString("time", strArr[1]);
            msg.setData(data);
            handler.sendMessage(msg);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    /**
     * A field initializer runs before the constructor body, so handler already exists when the
     * thread starts using it.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            if (null != txtDate && null != txtTime) {
                txtDate.setText(data.getString("date"));
                txtTime.setText(data.getString("time"));
            }
        }
    };
}
