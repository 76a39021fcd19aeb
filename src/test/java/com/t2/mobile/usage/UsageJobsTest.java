package com.t2.mobile.usage;

import static com.t2.mobile.usage.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.app.AlertDialog;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.t2.mobile.usage.Adapter.ViewPagerAdapter;
import com.t2.mobile.usage.DataStructure.Period;
import com.t2.mobile.usage.Fragmetns.UniversalFragment;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Provider.SyncProvider;
import com.t2.mobile.usage.Store.DatabaseHelper;
import com.t2.mobile.usage.Utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.net.Socket;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class UsageJobsTest {
    private Poraba poraba;
    private ActivityController<Poraba> controller;

    @Before
    public void signedIn() throws Exception {
        startApp();
        signIn(ANA, ANA_PASSWORD);
    }

    private void open() {
        controller = Robolectric.buildActivity(Poraba.class).setup();
        poraba = controller.get();
        // The "Minute" label only appears once fetched usage has been drawn in the calls tab, so
        // this wait marks the end of loading.
        waitFor(() -> tabTexts(0).contains("Minute"));
    }

    private static String stored(String number, Period period) {
        Cursor cursor = new DatabaseHelper(context(), context().getString(R.string.database_name))
                .getContentData(number, "" + period.getMonth() + period.getYear());
        // Returns null when nothing is stored for that number and period; the answer test uses
        // this to wait for both rows.
        return cursor.getCount() > 0 ? cursor.getString(0) : null;
    }

    private ViewPager pager() {
        return poraba.findViewById(R.id.pager);
    }

    private List<String> tabTexts(int tab) {
        UniversalFragment fragment = (UniversalFragment) ((ViewPagerAdapter) pager().getAdapter()).getItem(tab);
        // Until the fragment has created its view, the tab counts as having no texts, so waits on
        // it simply keep polling.
        return fragment.getView() == null ? List.of() : texts(fragment.getView());
    }

    private String text(int id) {
        return ((TextView) poraba.findViewById(id)).getText().toString();
    }

    private static String euro(double amount) {
        // Uses the default locale with two decimals, so 6.4538 becomes "6.45 €", or the locale's
        // own decimal mark, the same way the screen formats it.
        return String.format(Locale.getDefault(), "%.2f €", amount);
    }

    @Test
    public void showsStoredUsageOfSelectedNumberInThreeTabs() {
        open();
        // (370 + 9 + 150) cents without VAT
        assertEquals(euro(5.29 * 1.22), text(R.id.total_sum));
        assertFalse(text(R.id.update_time).isEmpty());
        assertEquals(List.of("Klici", "Sporočila", "Podatki"), texts(poraba.findViewById(R.id.sliding_tabs)));

        List<String> calls = tabTexts(0);
        // 486 of 3600 seconds used is shown as 13%, and 125 seconds of a record show as 2:05.
        // Message units must stay out of the calls tab.
        assertTrue(calls.containsAll(List.of("Dobroimetje", "Minute", "486 s", "3600 s", "13%", "38641555666", "2:05")));
        assertFalse(calls.contains("SMS"));
        assertTrue(tabTexts(1).containsAll(List.of("SMS", "100%", "38670111222", "1 sporočilo")));
        List<String> data = tabTexts(2);
        assertTrue(data.containsAll(List.of("Prenos podatkov", "250 MB", "200 MB")));

        Cursor stored = new DatabaseHelper(context(), context().getString(R.string.database_name))
                .getContentData("38640123456", new ObjectKeeper(context()).getPeriodMonthYear());
        assertEquals(1, stored.getCount());
        assertTrue(stored.getString(0).contains("38641555666"));
    }

    @Test
    public void recreatedScreenShowsItsListsAgain() {
        open();
        // After recreate() the fragments are built anew, and they must fill their lists again from
        // data already fetched.
        poraba = controller.recreate().get();
        waitFor(() -> tabTexts(0).contains("Minute"));
    }

    @Test
    public void unitsMissingRumOrDescriptionAreListedWithTheRest() {
        ContentResolver.setSyncAutomatically(accounts()[0], context().getString(R.string.account_resolver), true);
        Period month = Utils.getPeriodsList(1).get(0);
        // Stores for the current month three units: a euro unit, a duration unit without a
        // description, and a described duration unit. The one lacking a description must not keep
        // the described one out of the calls tab. The euro unit is not listed there.
        new DatabaseHelper(context(), context().getString(R.string.database_name)).insertData("38640123456", "" + month.getMonth() + month.getYear(),
                "{\"units\":{\"information\":[{\"rum\":\"EUR\",\"limit\":10,\"used_unit\":1,\"description\":\"Bon\"},{\"rum\":\"DUR\",\"limit\":50,\"used_unit\":5},"
                + "{\"rum\":\"DUR\",\"limit\":100,\"used_unit\":10,\"description\":\"Minute EU\"}]},"
                + "\"details\":{\"voice\":[]},\"destinations\":{\"data\":[]}}", context());
        poraba = Robolectric.buildActivity(Poraba.class).setup().get();
        waitFor(() -> tabTexts(0).contains("Minute EU"));
        assertFalse(tabTexts(0).contains("Bon"));
    }

    @Test
    public void answerIsStoredUnderTheNumberAndMonthItWasAskedFor() throws Exception {
        open();
        Spinner spinner = poraba.findViewById(R.id.spinner);
        List<Period> periods = Utils.getPeriodsList(3);
        try (Socket busy = holdService()) {
            spinner.setSelection(2);
            poraba.getUsageData("test");
            // the user picks another month and number before that answer arrives
            spinner.setSelection(1);
            new ObjectKeeper(context()).setToolbarNumber("38641222333");
            poraba.getUsageData("test");
        }
        // Each answer is stored under the number and month in force when it was requested: the
        // first under the original number and period 2, the second under the new number and period
        // 1.
        waitFor(() -> stored("38640123456", periods.get(2)) != null && stored("38641222333", periods.get(1)) != null);
        assertTrue(stored("38640123456", periods.get(2)).contains("38641222111"));
        idle();
        // The older answer, for the previous number, must not reach the tab that now belongs to
        // the newer request.
        assertFalse(tabTexts(1).contains("38641222111"));
    }

    @Test
    public void recordsAreGroupedUnderDayHeadersNewestFirst() {
        open();
        List<String> calls = tabTexts(0);
        int newer = calls.indexOf("38651999000");
        int older = calls.indexOf("38641555666");
        assertTrue(newer >= 0 && older > newer);
        // Each record's day header is taken to be the text three places before its number, so the
        // two records must fall under different headers.
        String olderDay = calls.get(older - 3);
        assertNotEquals(calls.get(newer - 3), olderDay);
    }

    @Test
    public void tappingTabSelectsItsPage() {
        open();
        ViewGroup tabs = poraba.findViewById(R.id.sliding_tabs);
        tabs.getChildAt(2).performClick();
        idle();
        assertEquals(2, pager().getCurrentItem());
        assertTrue(tabs.getChildAt(2).isSelected());
        assertFalse(tabs.getChildAt(0).isSelected());
    }

    @Test
    public void serviceErrorIsShownInDialog() {
        open();
        AccountManager.get(context()).setPassword(accounts()[0], "wrong");
        poraba.onRefresh();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        String message = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        assertTrue(message, message.contains("Številka ali geslo ni pravilno"));
    }

    @Test
    public void earlierMonthIsFetchedAndShown() {
        open();
        Spinner spinner = poraba.findViewById(R.id.spinner);
        // The spinner offers three periods, index 0 being the current month. Index 1 fetches the
        // month before, whose record, data volume and zero total replace the current ones.
        assertEquals(3, spinner.getCount());
        spinner.setSelection(1);
        waitFor(() -> tabTexts(0).contains("38641444333"));
        assertFalse(tabTexts(0).contains("38641555666"));
        assertTrue(tabTexts(2).contains("1 GB"));
        assertEquals(euro(0), text(R.id.total_sum));
    }

    @Test
    public void drawerSwitchesToAnotherNumber() {
        open();
        NavigationView navigation = poraba.findViewById(R.id.navigation_view);
        waitFor(() -> navigation.getMenu().findItem(41222333) != null);
        // Waits for the drawer to list the second number, then selects it. The toolbar keeps the
        // account name, takes the new number as subtitle, and the tabs show that number's records.
        navigation.getMenu().performIdentifierAction(41222333, 0);
        waitFor(() -> tabTexts(0).contains("0:42"));
        Toolbar toolbar = poraba.findViewById(R.id.toolbar);
        assertEquals("Ana Novak", toolbar.getTitle().toString());
        assertEquals("38641222333", toolbar.getSubtitle().toString());
        assertFalse(tabTexts(0).contains("38641555666"));
    }

    @Test
    public void searchKeepsMatchingRecordsAndEmptyQueryRestores() {
        open();
        SearchView search = (SearchView) ((Toolbar) poraba.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        search.setQuery("555", false);
        // While searching, the summary label disappears. Only records whose number contains "555"
        // are kept, and an empty query brings back the full list with its summary.
        waitFor(() -> !tabTexts(0).contains("Minute"));
        List<String> calls = tabTexts(0);
        assertTrue(calls.contains("38641555666"));
        assertFalse(calls.contains("38651999000"));
        assertFalse(calls.contains("38631777888"));
        search.setQuery("", false);
        waitFor(() -> tabTexts(0).contains("Minute"));
        assertTrue(tabTexts(0).contains("38651999000"));
    }

    @Test
    public void dataSummaryRowOpensDestinations() {
        open();
        UniversalFragment data = (UniversalFragment) ((ViewPagerAdapter) pager().getAdapter()).getItem(2);
        RecyclerView list = (RecyclerView) data.getView();
        // Clicks the data tab's summary row, found by its "250 MB" text. The dialog lists
        // destination and volume pairs, 50 MB plus 200 MB adding up to the 250 MB shown.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("250 MB")) {
                list.getChildAt(i).performClick();
            }
        }
        idle();
        ListView destinations = ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(List.of("Gostovanje EU", "50 MB", "Prenos podatkov", "200 MB"), texts(destinations));
    }

    @Test
    public void contactNameReplacesNumber() {
        // Contact names are used only with this preference on and the contacts permission granted.
        // The provider below then answers lookups under the contacts authority.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putBoolean("enableContactsData", true).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        open();
        List<String> calls = tabTexts(0);
        assertTrue(calls.contains("Marko Kos"));
        assertFalse(calls.contains("38641555666"));
        assertTrue(calls.contains("38651999000"));
    }

    @Test
    public void voipNumberGetsCallsTabOnly() throws Exception {
        // The business account replaces the toolbar name and number before the screen opens. Its
        // numbers come back masked, and it gets only the calls tab, which the adapter's count of 1
        // confirms.
        signIn(BUSINESS, BUSINESS_PASSWORD);
        ObjectKeeper keeper = new ObjectKeeper(context());
        keeper.setToolbarName("Podjetje d.o.o.");
        keeper.setToolbarNumber(BUSINESS);
        poraba = Robolectric.buildActivity(Poraba.class).setup().get();
        // a business customer's numbers come back masked
        waitFor(() -> tabTexts(0).contains("38614567***"));
        assertEquals(List.of("Klici"), texts(poraba.findViewById(R.id.sliding_tabs)));
        assertEquals(1, pager().getAdapter().getCount());
    }

    /** Robolectric has no contacts provider: this one knows one contact and holds nothing else. */
    public static class Contacts extends SyncProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The looked-up number is the last segment of the query URI. Only this one number gets
            // a row; any other lookup returns an empty cursor.
            if ("38641555666".equals(uri.getLastPathSegment())) {
                cursor.newRow().add(ContactsContract.Contacts.DISPLAY_NAME, "Marko Kos").add(ContactsContract.Contacts._ID, "7");
            }
            return cursor;
        }
    }
}
