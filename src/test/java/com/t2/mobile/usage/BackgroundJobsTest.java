package com.t2.mobile.usage;

import static com.t2.mobile.usage.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import com.t2.mobile.usage.Activity.PreferencesActivity;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Reciever.SchedulerEventReceiver;
import com.t2.mobile.usage.Service.SchedulerEventService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    private SharedPreferences preferences;

    @Before
    public void start() throws Exception {
        startApp();
        preferences = PreferenceManager.getDefaultSharedPreferences(context());
    }

    private ShadowAlarmManager.ScheduledAlarm alarm() {
        idle();
        return shadowOf((AlarmManager) context().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
    }

    @Test
    public void settingsEditKeysAndRearmAlarmWithChosenInterval() {
        PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        ListView rows = settings.getListView();
        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertTrue(new ObjectKeeper(context()).isBackgroundUpdateEnabled());
        assertTrue(List.of(shadowOf(settings).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS));
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm().interval);

        ((ListPreference) settings.findPreference("backgroundCheckPeriod")).setValue("3");
        assertEquals("3", new ObjectKeeper(context()).getBackgroundUpdatePeriod());
        assertEquals(AlarmManager.INTERVAL_DAY, alarm().interval);
        ((ListPreference) settings.findPreference("backgroundCheckPeriod")).setValue("0");
        assertEquals(AlarmManager.INTERVAL_HALF_HOUR, alarm().interval);

        rows.performItemClick(rows.getChildAt(3), 3, 3);
        assertTrue(new ObjectKeeper(context()).isContactsDataEnabled());
        assertTrue(List.of(shadowOf(settings).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.READ_CONTACTS));
    }

    @Test
    public void bootArmsAlarmThatStartsTheService() {
        context().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(AlarmManager.INTERVAL_HOUR, alarm().interval);
        assertEquals(SchedulerEventReceiver.class.getName(), shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
    }

    private Intent alarmFires() {
        new SchedulerEventReceiver().onReceive(context(), new Intent());
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void usedUpAllowanceIsNotifiedOnceOnly() throws Exception {
        signIn(ANA, ANA_PASSWORD);
        preferences.edit().putBoolean("backgroundUpdate", true).commit();
        Intent service = alarmFires();
        assertEquals(SchedulerEventService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SchedulerEventService.class, service).create().startCommand(0, 1);
        waitFor(() -> notifications().size() == 1);
        Notification notification = notifications().get(0);
        assertEquals("38640123456", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(context().getString(R.string.unit_notification_message, "SMS sporočila"), notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Poraba.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        assertNotNull(((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(notification.getChannelId()));

        ((NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        Robolectric.buildService(SchedulerEventService.class, alarmFires()).create().startCommand(0, 2);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(2000);
        assertEquals(0, notifications().size());
    }

    @Test
    public void eachUsedUpAllowanceOfANumberIsNotified() throws Exception {
        signIn(BUSINESS, BUSINESS_PASSWORD);
        preferences.edit().putBoolean("backgroundUpdate", true).commit();
        Robolectric.buildService(SchedulerEventService.class, alarmFires()).create().startCommand(0, 1);
        waitFor(() -> notifications().size() == 2);
    }

    @Test
    public void backgroundOffStartsNoService() {
        preferences.edit().putBoolean("backgroundUpdate", false).commit();
        assertNull(alarmFires());
    }

    @Test
    public void wifiOnlyWaitsForWifi() {
        preferences.edit().putBoolean("backgroundUpdate", true).putBoolean("backgroundUpdateOnlyWifi", true).commit();
        ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertNull(alarmFires());
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertNotNull(alarmFires());
    }

    @Test
    public void notificationFlagsOlderThanAMonthAreForgotten() {
        long day = 24L * 3600 * 1000;
        preferences.edit().putLong("notification_1", System.currentTimeMillis() - 32 * day)
                .putLong("notification_2", System.currentTimeMillis() - 2 * day).commit();
        new ObjectKeeper(context()).clearNotifiactionFlags();
        assertFalse(preferences.contains("notification_1"));
        assertTrue(preferences.contains("notification_2"));
    }
}
