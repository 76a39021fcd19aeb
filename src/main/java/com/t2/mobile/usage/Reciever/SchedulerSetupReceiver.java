/*
 * Schedules the repeating alarm that delivers to SchedulerEventReceiver, with the first run about
 * 20 seconds after this broadcast and the interval taken from the stored background-update period
 * code.
 */
package com.t2.mobile.usage.Reciever;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.t2.mobile.usage.Operations.ObjectKeeper;

import java.util.Calendar;

public class SchedulerSetupReceiver extends BroadcastReceiver {

    private static final String APP_TAG = "scheduler.service";
    /**
     * Static, so a period code outside 0 to 3 leaves the interval from the previous call, or 0 if
     * this is the first call in the process.
     */
    private static long EXEC_INTERVAL;

    @Override
    public void onReceive(Context context, Intent intent) {

        Log.d(APP_TAG, "SchedulerSetupReceiver.onReceive() called");

        ObjectKeeper objectKeeper = new ObjectKeeper(context);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent startIntent = new Intent(context, SchedulerEventReceiver.class);

        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier pending intent for this
        // receiver and makes a new one, so each call sets up the alarm afresh.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, startIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.SECOND, 20);

            // The stored period must be numeric text; a non-numeric value throws
            // NumberFormatException out of onReceive before any alarm is set.
            switch (Integer.parseInt(objectKeeper.getBackgroundUpdatePeriod())) {
                case 0:
                    EXEC_INTERVAL = AlarmManager.INTERVAL_HALF_HOUR;
                    break;
                case 1:
                    EXEC_INTERVAL = AlarmManager.INTERVAL_HOUR;
                    break;
                case 2:
                    EXEC_INTERVAL = (3 * AlarmManager.INTERVAL_HOUR);
                    break;
                case 3:
                    EXEC_INTERVAL = AlarmManager.INTERVAL_DAY;
                    break;
            }

            // RTC_WAKEUP wakes the device, and inexact repeating lets the system batch this alarm,
            // so runs can drift from the exact interval.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), EXEC_INTERVAL, pendingIntent);

    }

}
