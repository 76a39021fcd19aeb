/*
 * Checks the home-screen widget the way a launcher would use it. Each test signs in and creates a
 * widget. Some open the usage screen so that usage is fetched and stored, then run the configure
 * activity to pick a number. The widget's views are read back through the shadow AppWidgetManager,
 * and its list rows come from WidgetService's factory, found through the adapter intent in those
 * views. The chosen layout depends on what is stored for the number and on the widget's size
 * options.
 */
package com.t2.mobile.usage;

import static com.t2.mobile.usage.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.t2.mobile.usage.Activity.AccountPickActivity;
import com.t2.mobile.usage.Adapter.WidgetService;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Provider.WidgetProvider;
import com.t2.mobile.usage.Store.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WidgetJobTest {
    private AppWidgetManager manager;
    private int widget;

    @Before
    public void start() throws Exception {
        startApp();
        signIn(ANA, ANA_PASSWORD);
        manager = AppWidgetManager.getInstance(context());
        widget = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
    }

    /** Opens the usage screen on the number, so its usage is fetched and stored. */
    private void usageStored(String number) {
        new ObjectKeeper(context()).setToolbarNumber(number);
        Poraba poraba = Robolectric.buildActivity(Poraba.class).setup().get();
        // Storing is taken to be finished once the screen shows a non-empty update time.
        waitFor(() -> !texts(poraba.findViewById(R.id.update_time)).get(0).isEmpty());
    }

    /** Adding the widget: its configure activity, where the number in the given row is tapped. */
    private AccountPickActivity pick(int row) {
        // The configure activity needs the widget id as an extra. Row 0 holds the account name, so
        // rows 1 and 2 are the account's two numbers.
        AccountPickActivity pick = Robolectric.buildActivity(AccountPickActivity.class,
                new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get();
        ListView list = pick.findViewById(R.id.account_edit_list);
        list.performItemClick(list.getChildAt(row), row, row);
        idle();
        return pick;
    }

    private RemoteViews remoteViews() {
        // Reads private shadow fields by reflection: the widget's entry in widgetInfos and the
        // RemoteViews last given to it.
        Object info = ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(manager), "widgetInfos")).get(widget);
        return ReflectionHelpers.getField(info, "lastRemoteViews");
    }

    /** The launcher's part: WidgetService's factory for the list intent of the widget's views. */
    private RemoteViewsService.RemoteViewsFactory rows() {
        // Finds the action that set the list's adapter intent and builds WidgetService with that
        // intent. onCreate() has to run before the factory is asked for rows, as a launcher would
        // do.
        for (Object action : (List<?>) ReflectionHelpers.getField(remoteViews(), "mActions")) {
            if (action.getClass().getSimpleName().equals("SetRemoteViewsAdapterIntent")) {
                Intent intent = ReflectionHelpers.getField(action, "mIntent");
                RemoteViewsService.RemoteViewsFactory factory = Robolectric.buildService(WidgetService.class, intent).create().get().onGetViewFactory(intent);
                factory.onCreate();
                return factory;
            }
        }
        // Reached when the widget's views set no list adapter, for example in a layout without a
        // list.
        throw new AssertionError("no list adapter");
    }

    private List<String> rowTexts(RemoteViewsService.RemoteViewsFactory factory) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < factory.getCount(); i++) {
            // Each row's RemoteViews is inflated into a throwaway FrameLayout, so its texts can be
            // read like any view.
            texts.addAll(texts(factory.getViewAt(i).apply(context(), new FrameLayout(context()))));
        }
        return texts;
    }

    @Test
    public void pickedNumberShowsTotalUpdateAndAllowanceRows() {
        usageStored("38640123456");
        // Picking row 1 sets the result to OK with the widget's id. The widget then shows the
        // number, the 6.45 € total and an update time.
        AccountPickActivity pick = pick(1);
        assertEquals(List.of("Ana Novak", "38640123456", "38641222333"), texts(pick.findViewById(R.id.account_edit_list)));
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals(widget, shadowOf(pick).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));

        List<String> shown = texts(shadowOf(manager).getViewFor(widget));
        assertEquals("38640123456", shown.get(0));
        assertEquals(String.format(Locale.getDefault(), "%.2f €", 5.29 * 1.22), shown.get(1));
        assertFalse(shown.get(2).isEmpty());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        shadowOf(manager).getViewFor(widget).findViewById(R.id.access).performClick();
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Poraba.class.getName(), open.getComponent().getClassName());
        // The widget's access button opens the usage screen and passes the number as a long extra.
        assertEquals(38640123456L, open.getLongExtra("access", 0));

        RemoteViewsService.RemoteViewsFactory rows = rows();
        assertEquals(4, rows.getCount());
        assertEquals(R.layout.widget_item_layout_multiple, rows.getViewAt(0).getLayoutId());
        List<String> texts = rowTexts(rows);
        assertEquals(List.of("Dobroimetje", "Minute", "Prenos podatkov", "SMS"),
                List.of(texts.get(0), texts.get(5), texts.get(10), texts.get(15)));
        assertEquals(List.of("SMS", "3", " / ", "3", "100%"), texts.subList(15, 20));
    }

    @Test
    public void storedUsageWithoutUnitListShowsLayoutWithoutUnits() {
        // A stored answer whose unit list is null makes the widget pick its layout without units.
        new DatabaseHelper(context(), context().getString(R.string.database_name)).insertData("38641222333",
                new ObjectKeeper(context()).getPeriodMonthYear(), "{\"units\":{\"information\":null},\"updateTime\":1}", context());
        pick(2);
        assertEquals(R.layout.widget_layout_without_units, remoteViews().getLayoutId());
    }

    @Test
    public void nothingStoredShowsNoUsageLayout() {
        pick(2);
        // With nothing stored, the widget shows the number, a 0.00 € total and the no-usage text,
        // and its list factory has no rows.
        assertEquals(R.layout.widget_layout_no_usage, remoteViews().getLayoutId());
        List<String> shown = texts(shadowOf(manager).getViewFor(widget));
        assertEquals(List.of("38641222333", String.format(Locale.getDefault(), "%.2f €", 0.0),
                context().getString(R.string.no_usage_period)), shown);
        assertEquals(0, rows().getCount());
    }

    @Test
    public void zeroLimitShowsInfinityAndTallWidgetGetsOtherRowsAndLayout() {
        usageStored("38641222333");
        pick(2);
        assertEquals(R.layout.widget_layout_without_units, remoteViews().getLayoutId());
        // The second number has one unit with a limit of 0, shown as ∞ with 0% used.
        assertEquals(List.of("Neomejen prenos", "0 kB", " / ", "∞", "0%"), rowTexts(rows()));

        usageStored("38640123456");
        Bundle tall = new Bundle();
        // Size options of at least 180 high make the widget tall. Picking the first number again
        // then gives the optimized layout, and its rows use the other item layout.
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180);
        tall.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 250);
        manager.updateAppWidgetOptions(widget, tall);
        pick(1);
        assertEquals(R.layout.widget_layout_optimized, remoteViews().getLayoutId());
        assertEquals(R.layout.widget_item_layout_other, rows().getViewAt(0).getLayoutId());
    }
}
