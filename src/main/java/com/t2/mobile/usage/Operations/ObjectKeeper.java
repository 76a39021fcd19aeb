/*
 * Wraps the app's default SharedPreferences as typed getters and setters for the period, the
 * toolbar account label, background update switches, per-unit notification times and per-widget
 * numbers. One editor made in the constructor is shared by every setter, and each setter applies
 * its change at once. Getters fall back to fixed defaults when a key is unset.
 * clearNotifiactionFlags deletes notification times once a calendar month has passed since they
 * were stored.
 */
package com.t2.mobile.usage.Operations;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.Map;

public class ObjectKeeper {
    /**
     * Reused by all setters; apply updates the in-memory values at once and writes to disk
     * asynchronously.
     */
    private final SharedPreferences.Editor prefsEditor;
    private final SharedPreferences mPrefs;

    public ObjectKeeper(Context context) {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = mPrefs.edit();
        prefsEditor.apply();
    }

    public String getPeriodMonthYear() {
        return mPrefs.getString("periodMonthYear", "");
    }

    public void setPeriodMonthYear(String monthYear) {
        prefsEditor.putString("periodMonthYear", monthYear);
        prefsEditor.apply();
    }

    public int getPeriod() {
        return mPrefs.getInt("periodIndex", 0);
    }

    public void setPeriod(int index) {
        prefsEditor.putInt("periodIndex", index);
        prefsEditor.apply();
    }

    public String getToolbarName() {
        return mPrefs.getString("accountName", "");
    }

    public void setToolbarName(String name) {
        prefsEditor.putString("accountName", name);
        prefsEditor.apply();
    }

    public String getToolbarNumber() {
        return mPrefs.getString("accountNumber", "");
    }

    public void setToolbarNumber(String number) {
        prefsEditor.putString("accountNumber", number);
        prefsEditor.apply();
    }

    public boolean isBackgroundUpdateEnabled() {
        return mPrefs.getBoolean("backgroundUpdate", false);
    }

    public String getBackgroundUpdatePeriod() {
        // Kept as a string, and "1" when unset.
        return mPrefs.getString("backgroundCheckPeriod", "1");
    }

    public void storeUnitNotification(int unitId) {
        // Records the current time per unit id. The getter returns 0 when nothing has been
        // stored.
        prefsEditor.putLong("notification_" + unitId, System.currentTimeMillis());
        prefsEditor.apply();
    }

    public long getUnitNotification(int unitId) {
        return mPrefs.getLong("notification_" + unitId, 0);
    }

    public boolean isWifiConnectedBackgroundUpdate() {
        return mPrefs.getBoolean("backgroundUpdateOnlyWifi", false);
    }

    public boolean isContactsDataEnabled() {
        return mPrefs.getBoolean("enableContactsData", false);
    }

    public void setWidgetNumber(long widgetId, long number) {
        prefsEditor.putLong("widget-" + widgetId, number);
        prefsEditor.apply();
    }

    /**
     * Returns 0, boxed, when no number is stored for this widget.
     */
    public Long getWidgetNumber(long widgetId) {
        return mPrefs.getLong("widget-" + widgetId, 0);
    }

    /**
     * Each stored value is read as epoch milliseconds, one calendar month is added, and the key is
     * removed once the current time reaches that point. Calendar clamps the day, so a time stored
     * on the 31st of a month that is followed by a 30-day month expires on the 30th. Removal goes
     * through a new editor from mPrefs.edit() rather than the shared one.
     */
    public void clearNotifiactionFlags() {
        Calendar calendar = Calendar.getInstance();
        Map<String, ?> sharedPreferences = mPrefs.getAll();

        for (Map.Entry<String, ?> entry : sharedPreferences.entrySet()) {
            if (entry.getKey().startsWith("notification_")) {
                calendar.setTimeInMillis(Long.parseLong(entry.getValue().toString()));
                calendar.add(Calendar.MONTH, 1);
                long maxTime = calendar.getTimeInMillis();

                if (System.currentTimeMillis() >= maxTime) {
                    mPrefs.edit().remove(entry.getKey()).apply();
                }
            }
        }
    }
}
