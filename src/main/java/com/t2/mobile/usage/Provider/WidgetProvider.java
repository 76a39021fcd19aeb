/*
 * Fills home-screen widgets from stored usage data. For each widget it reads the access number
 * saved for that widget, loads the cached JSON response for that number and the stored period from
 * the database, and picks a layout. It writes the number or the account's custom name, the total
 * amount and the update time, and hands the sorted units to WidgetService through an intent. The
 * static objectKeeper and databaseHelper are set only in onUpdate, so updateAppWidget does nothing
 * until onUpdate has run in the process; an options change before that is ignored. updateWidgets
 * starts onUpdate by broadcast, but only while the period index is 0.
 */
package com.t2.mobile.usage.Provider;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.google.gson.Gson;
import com.t2.mobile.usage.Account.AccessData;
import com.t2.mobile.usage.Account.AccountResponse;
import com.t2.mobile.usage.Adapter.WidgetService;
import com.t2.mobile.usage.DataStructure.Information;
import com.t2.mobile.usage.DataStructure.Response;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Poraba;
import com.t2.mobile.usage.R;
import com.t2.mobile.usage.Store.DatabaseHelper;
import com.t2.mobile.usage.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public class WidgetProvider extends AppWidgetProvider {
    private static final Gson gson = new Gson();
    /**
     * Shared by all instances in the process and null until onUpdate first runs.
     */
    private static ObjectKeeper objectKeeper = null;
    private static DatabaseHelper databaseHelper;

    public WidgetProvider() {

    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        updateAppWidget(context, appWidgetManager, appWidgetId);
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        objectKeeper = new ObjectKeeper(context);
        databaseHelper = new DatabaseHelper(context, context.getString(R.string.database_name));
        for (int appWidgetId : appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
    }

    @SuppressWarnings("EmptyMethod")
    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    private void updateAppWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

        if (objectKeeper != null) {
            long number = objectKeeper.getWidgetNumber(appWidgetId);
            // The minimum height sets the row count passed to the service; getRemoteViews uses the
            // maximum height instead.
            int h = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            Intent intent = new Intent(context, WidgetService.class);
            // Try-with-resources closes the cursor on every path through this block.
            try (Cursor cursor = databaseHelper.getContentData(String.valueOf(number), objectKeeper.getPeriodMonthYear())) {
                if ((cursor != null) && (cursor.getCount() > 0)) {
                    String result = cursor.getString(0);
                    Response response = gson.fromJson(result, Response.class);
                    // Replaces the default layout with one chosen from the response content and
                    // the widget's maximum height.
                    views = getRemoteViews(context, appWidgetManager, appWidgetId, response);

                    List<Information> informationList = new ArrayList<>(10);

                    if (response.getUnits().getInformation() != null && response.getUnits().getInformation().size() > 0) {
                        for (Information information : response.getUnits().getInformation()) {
                            // Information entries whose targeted rum is "VOL" are left out, while
                            // every data balance entry is added, and the merged list is sorted by
                            // description as a plain string.
                            if (!"VOL".equals(information.getTargetedRum())) {
                                informationList.add(information);
                            }
                        }
                    }

                    if (response.getUnits().getDataBalance() != null && response.getUnits().getDataBalance().size() > 0) {
                        informationList.addAll(response.getUnits().getDataBalance());
                    }

                    Collections.sort(informationList, new Comparator<Information>() {
                        public int compare(Information o1, Information o2) {
                            return Objects.toString(o1.getDescription(), "").compareTo(Objects.toString(o2.getDescription(), ""));
                        }
                    });

                    // The service receives the units as a JSON string under "information"; in the
                    // no-usage branch this extra is never set.
                    intent.putExtra("information", gson.toJson(informationList));

                    views.setTextViewText(R.id.access, String.valueOf(number));
                    getAccessCustomName(context, number, views);

                    if (response.getDestinations() != null) {
                        // Shows two decimals in the device locale, so 12.5 shows as "12.50 €", or
                        // "12,50 €" where the locale uses a decimal comma.
                        views.setTextViewText(R.id.totalUsage, String.format(Locale.getDefault(), "%.2f €", response.getDestinations().getTotalAmountAllDestinations()));
                    } else {
                        views.setTextViewText(R.id.totalUsage, String.format(Locale.getDefault(), "%.2f €", 0D));
                    }

                    views.setTextViewText(R.id.widget_last_update, Utils.getLocalizedDateTime(context, response.getUpdateTime()));
                } else {
                    views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_no_usage);
                    views.setTextViewText(R.id.access, String.valueOf(number));
                    getAccessCustomName(context, number, views);
                    views.setTextViewText(R.id.totalUsage, String.format(Locale.getDefault(), "%.2f €", 0D));
                    views.setTextViewText(R.id.widget_last_update, context.getString(R.string.no_usage_period));
                }
            }

            intent.putExtra("access", number);

            intent.putExtra("rows", getCellsForSize(h));
            // Putting the intent's own URI into its data makes the intents for different widgets
            // differ in equality checks, so each widget keeps its own extras.
            intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
            views.setRemoteAdapter(R.id.widget_list, intent);

            Intent openApp = new Intent(context, Poraba.class);
            openApp.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
            openApp.putExtra("access", number);

            // The widget id as request code, and the update flag, keep each widget's extras.
            views.setOnClickPendingIntent(R.id.access, PendingIntent.getActivity(context, appWidgetId, openApp, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    private RemoteViews getRemoteViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Response response) {
        RemoteViews views;

        int h = appWidgetManager.getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // A response without information entries gets the layout without units whatever the
        // height. Otherwise a maximum height under 100 gives the compact layout and anything
        // larger gives the optimized one.
        if ((response != null) && (response.getUnits().getInformation() == null || response.getUnits().getInformation().size() == 0)) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_without_units);
        } else if (h < 100) {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        } else {
            views = new RemoteViews(context.getPackageName(), R.layout.widget_layout_optimized);
        }

        return views;
    }

    /**
     * Searches accounts of the app's type; a SecurityException counts as having no accounts. The
     * first access whose number matches ends the search, and the number text is replaced only when
     * a custom name is set.
     */
    private static void getAccessCustomName(Context context, long number, RemoteViews views) {
        Account[] accounts;
        AccountManager accountManager = AccountManager.get(context);
        try {
            accounts = accountManager.getAccountsByType(context.getString(R.string.account_type));
        } catch (SecurityException e) {
            accounts = null;
        }
        if (accounts != null && accounts.length > 0) {
            for (Account account : accounts) {
                String userData = accountManager.getUserData(account, "userdata");
                AccountResponse accountResponse = gson.fromJson(userData, AccountResponse.class);

                for (AccessData accessItem : accountResponse.getAccessData()) {
                    // Both sides are turned into decimal text, so the access value and the long
                    // compare by their digits.
                    if (String.valueOf(accessItem.getAccess()).equals(String.valueOf(number))) {
                        if (accessItem.isCustomNameSet()) {
                            views.setTextViewText(R.id.access, accessItem.getCustomName());
                        }
                        return;
                    }
                }
            }
        }
    }

    public static void updateWidgets(Context context) {
        ObjectKeeper objectKeeper = new ObjectKeeper(context);

        // Widgets are refreshed only while the period index is 0; any other index sends no
        // broadcast.
        if (objectKeeper.getPeriod() == 0) {
            Intent refreshIntent = new Intent(context, WidgetProvider.class);

            refreshIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            int[] ids = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class));
            refreshIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

            context.sendBroadcast(refreshIntent);
        }
    }

    /**
     * Finds the smallest n of at least 2 with 70n − 30 ≥ h and returns n − 1. For h = 200: n = 2
     * gives 110 and n = 3 gives 180, both below 200, so the loop stops at n = 4 (250) and returns
     * 3. Any h up to 110 returns 1.
     */
    private static int getCellsForSize(int h) {
        int n = 2;

        while (70 * n - 30 < h) {
            ++n;
        }

        return n - 1;
    }
}
