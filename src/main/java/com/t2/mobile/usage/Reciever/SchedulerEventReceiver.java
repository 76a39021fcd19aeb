/*
 * Each time the repeating alarm fires, reads the background-update switch and the wifi-only
 * setting from ObjectKeeper, checks the wifi state only when wifi-only is on, and starts
 * SchedulerEventService when both checks pass.
 */
package com.t2.mobile.usage.Reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Service.SchedulerEventService;

public class SchedulerEventReceiver extends BroadcastReceiver {

    private static final String APP_TAG = "scheduler.service";

    @Override
    public void onReceive(final Context context, Intent intent) {

        // Settings are read anew on each broadcast, so a change takes effect on the next alarm
        // without rescheduling it.
        ObjectKeeper objectKeeper = new ObjectKeeper(context);

        // Without the wifi-only setting any connection will do; with it, the update runs only
        // while the wifi network reports connected, and never on a device without wifi.
        boolean canUpdate = !objectKeeper.isWifiConnectedBackgroundUpdate();
        if (!canUpdate) {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

            canUpdate = networkInfo != null && networkInfo.isConnected();
        }
        // With background updates off the alarm keeps firing, but nothing is started.
        if (objectKeeper.isBackgroundUpdateEnabled() && canUpdate) {
            Log.d(APP_TAG, "Service started.");
            Intent serviceIntent = new Intent(context, SchedulerEventService.class);
            context.startService(serviceIntent);
        }
    }
}
