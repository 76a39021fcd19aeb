/*
 * Checks every stored account, and each access it holds, for unit allowances of the current month
 * that have run out, and posts one notification per exhausted unit per month. onStartCommand reads
 * the accounts from AccountManager and builds an XML request per access covering the current
 * month. It hands each request to its own worker thread. Each thread calls the getCallList SOAP
 * operation and parses the JSON reply into DataStructure with Gson. It then calls
 * executeNotification for units with zero free units whose id is not yet recorded in ObjectKeeper.
 * The objectKeeper and gson fields are shared with those threads, which keep using them after
 * onStartCommand returns.
 */
package com.t2.mobile.usage.Service;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.t2.mobile.usage.Account.AccessData;
import com.t2.mobile.usage.Account.AccountResponse;
import com.t2.mobile.usage.DataStructure.DataStructure;
import com.t2.mobile.usage.DataStructure.Information;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Operations.SOAPWebService;
import com.t2.mobile.usage.Poraba;
import com.t2.mobile.usage.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SchedulerEventService extends Service {

    private static final String APP_TAG = "scheduler.service";
    /**
     * The same id is used to create the channel and to build each notification, so the two must
     * stay equal.
     */
    private static final String CHANNEL = "units";
    private ObjectKeeper objectKeeper;
    private Gson gson;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        gson = new Gson();
        // Formats dates as eight digits: year, month, day.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

        objectKeeper = new ObjectKeeper(this);

        try {
            Log.d(APP_TAG, "----------------");
            Log.d(APP_TAG, "Service initiated");
            Log.d(APP_TAG, "Background period set to " + objectKeeper.getBackgroundUpdatePeriod());

            AccountManager accountManager = AccountManager.get(this);
            Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_type));
            Calendar calendarFrom = Calendar.getInstance();

            // The range runs from day 1 of this month to day 1 of the next month.
            calendarFrom.set(Calendar.DAY_OF_MONTH, calendarFrom.getActualMinimum(Calendar.DAY_OF_MONTH));
            String dateFrom = simpleDateFormat.format(calendarFrom.getTime());

            // Calendar.add rolls December over into January of the following year.
            calendarFrom.add(Calendar.MONTH, 1);
            String dateTo = simpleDateFormat.format(calendarFrom.getTime());

            for (Account account : accounts) {
                // The "userdata" value is read as AccountResponse JSON. Any exception in this loop
                // jumps to the outer catch, which skips the remaining accounts and the stopSelf
                // call.
                String userData = accountManager.getUserData(account, "userdata");
                AccountResponse accountResponse = gson.fromJson(userData, AccountResponse.class);

                for (AccessData accessData : accountResponse.getAccessData()) {

                    // The access value fills both the username and the number fields of the
                    // request.
                    final String access = String.valueOf(accessData.getAccess());

                    // The sap id and password pass through htmlEncode, so markup characters stay
                    // text; the request asks for cached JSON unit data.
                    String finalRequest = "<?xml version='1.0' encoding='utf-8'?><account><sap_id>" + TextUtils.htmlEncode(String.valueOf(accessData.getSap_id())) +
                            "</sap_id><username>" + access +
                            "</username><password>" + TextUtils.htmlEncode(String.valueOf(accountManager.getPassword(account))) +
                            "</password><date_from>" + dateFrom +
                            "</date_from><date_to>" + dateTo +
                            "</date_to><number>" + access +
                            "</number><cache>true</cache><output>json</output><units>true</units><service>units</service>" +
                            "<application>Android-API-Units</application></account>";

                    // Each access gets its own single-thread executor, so the network call runs
                    // off the main thread. These threads keep running after onStartCommand returns
                    // and stopSelf is called, and end once their call is done.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> {
                        // Each worker builds its own SOAPWebService and shares nothing else except
                        // the gson and objectKeeper fields.
                        SOAPWebService soapWebService = new SOAPWebService(SchedulerEventService.this);
                        try {

                            // Blocks only this worker thread. Any exception here or in parsing is
                            // caught below and only logged, so one failed access does not stop the
                            // others.
                            String response = soapWebService.getSoapResponse("getCallList", finalRequest);

                            if (response != null && !response.isEmpty()) {
                                DataStructure dataStructure = gson.fromJson(response, DataStructure.class);
                                if (dataStructure != null) {
                                    // A reply without a response or units section throws
                                    // NullPointerException here, which the catch below logs.
                                    List<Information> informationList = dataStructure.getResponse().getUnits().getInformation();

                                    for (Information information : informationList) {
                                        // Check if 0 units remaining
                                        if (information.getMaxRecordDate() != null && information.getFreeUnits() == 0) {

                                            // The id is the hash of subscription, counter and the
                                            // month of the last record, so each unit gets its own
                                            // id in each month.
                                            int unitIdNumber = (information.getSubscriptionId() + "/" + information.getCntId() + "/" + information.getMaxRecordDate().substring(0,6)).hashCode();
                                            // A stored value of 0 means no notification has been
                                            // recorded for this id. Because executeNotification
                                            // records the id, each unit is reported at most once a
                                            // month.
                                            long currentNotification = objectKeeper.getUnitNotification(unitIdNumber);

                                            if (currentNotification == 0) {
                                                executeNotification(unitIdNumber, information);
                                            }
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Log.e("SchedulerEventService", "onStartCommand: ", e);
                        }
                    });
                    // shutdown lets the queued task finish and then ends the thread; it does not
                    // wait, so the loop moves on at once.
                    executor.shutdown();
                }
            }

            Log.d(APP_TAG, "event received in service: " + new Date().toString());
            // Stops the service while worker threads may still be running; they keep a reference
            // to this service.
            this.stopSelf();
        } catch (Exception ex) {
            Log.e(APP_TAG, ex.getMessage());
        }

        // The system does not restart the service if it is killed; the next alarm starts it again.
        return START_NOT_STICKY;
    }

    /**
     * Runs on a worker thread. It posts under the unit id, so a repeat post for the same id
     * replaces the earlier notification. It then records the id so later runs skip it. The title
     * is the access login and the text comes from a string resource filled with the user
     * description.
     */
    private void executeNotification(int id, Information information) {

        String contentTitle = information.getAccessLogin();
        String contentText = getString(R.string.unit_notification_message, information.getUserDescription());

        NotificationCompat.Builder builderStandard = new NotificationCompat.Builder(getApplicationContext(), CHANNEL);
        builderStandard.setDefaults(NotificationCompat.DEFAULT_ALL);
        builderStandard.setAutoCancel(true);
        builderStandard.setSmallIcon(R.drawable.ic_launcher_navigation_drawer);
        builderStandard.setColor(getApplicationContext().getResources().getColor(R.color.accent));

        Intent details = new Intent(getApplicationContext(), Poraba.class);
        // Request code 0 and an equal intent each time, so every notification shares one pending
        // intent that opens Poraba.
        PendingIntent resultPendingIntentDetails = PendingIntent.getActivity(getApplicationContext(), 0, details, PendingIntent.FLAG_IMMUTABLE);

        builderStandard.setContentIntent(resultPendingIntentDetails);
        builderStandard.setContentTitle(contentTitle);
        builderStandard.setContentText(contentText);

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(contentTitle);
        bigTextStyle.bigText(contentText);
        builderStandard.setStyle(bigTextStyle);
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mNotificationManager != null) {
            // Android 8 and later show a notification only on a channel.
            mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.unit_notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
            mNotificationManager.notify(id, builderStandard.build());
        }

        // Recorded even when NotificationManager is null, so that unit is not tried again this
        // month.
        objectKeeper.storeUnitNotification(id);

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }

}
