/*
 * Drives the app's sync adapter the way the sync framework would and checks what ends up in the
 * usage database and on the usage screen. Each test first signs in, so an account of the app's
 * type exists. sync() then registers the sync provider and starts a sync through SyncService's
 * binder. Its callbacks do nothing, so the tests poll the database through stored() until the
 * fetched usage appears.
 */
package com.t2.mobile.usage;

import static com.t2.mobile.usage.TestApp.*;
import static org.junit.Assert.*;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Process;
import android.widget.TextView;

import com.t2.mobile.usage.Adapter.SyncService;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Provider.SyncProvider;
import com.t2.mobile.usage.Store.DatabaseHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.util.Calendar;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SyncJobTest {
    private Account account;
    private String authority;
    private DatabaseHelper store;

    @Before
    public void signedIn() throws Exception {
        startApp();
        signIn(ANA, ANA_PASSWORD);
        // Index 0 relies on the sign-in above having added an account of the app's type; with
        // none, this line throws.
        account = accounts()[0];
        authority = context().getString(R.string.account_resolver);
        store = new DatabaseHelper(context(), context().getString(R.string.database_name));
    }

    /** The sync framework's part: the sync provider, then a sync of the account through the sync service's binder. */
    private void sync() throws Exception {
        // Binder calls made after this look as if they come from the system uid, which is the
        // caller a real sync would have.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        Robolectric.setupContentProvider(SyncProvider.class, authority);
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        // Both callbacks are empty, so the outcome of the sync is never reported here; the tests
        // read the database instead.
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
            }
        }, authority, account, new Bundle());
    }

    private boolean stored(String number) {
        Calendar now = Calendar.getInstance();
        // The key is the month number, 1 to 12 without padding, followed by the four-digit year,
        // so the seventh month gives "7" then the year. Only rows stored under exactly this key
        // are found.
        return store.getContentData(number, "" + (now.get(Calendar.MONTH) + 1) + now.get(Calendar.YEAR)).getCount() > 0;
    }

    @Test
    public void syncStoresEveryNumberAndRefreshesUsageScreen() throws Exception {
        ContentResolver.setSyncAutomatically(account, authority, true);
        Calendar now = Calendar.getInstance();
        String period = "" + (now.get(Calendar.MONTH) + 1) + now.get(Calendar.YEAR);
        // A record holding nothing but an update time gives the screen a stored entry with no
        // amounts, so the total reads 0.00 € before any sync runs.
        store.insertData("38640123456", period, "{\"updateTime\":1}", context());
        Poraba poraba = Robolectric.buildActivity(Poraba.class).setup().get();
        idle();
        // Opening the screen with automatic sync switched on leaves one periodic sync of 3600
        // seconds, one hour, for the account.
        assertEquals(3600L, ContentResolver.getPeriodicSyncs(account, authority).get(0).period);
        assertEquals(String.format(Locale.getDefault(), "%.2f €", 0.0), ((TextView) poraba.findViewById(R.id.total_sum)).getText().toString());
        assertFalse(stored("38641222333"));

        sync();
        waitFor(() -> stored("38640123456") && stored("38641222333"));
        // 529 cents become 5.29 €, and with 22% VAT that is 6.4538, formatted to two decimals as
        // 6.45 €. The screen has to pick this up without being reopened.
        waitFor(() -> String.format(Locale.getDefault(), "%.2f €", 5.29 * 1.22)
                .equals(((TextView) poraba.findViewById(R.id.total_sum)).getText().toString()));
    }

    @Test
    public void syncBeforeUsageScreenStoresUnderCurrentMonth() throws Exception {
        sync();
        waitFor(() -> stored("38640123456") && stored("38641222333"));
    }

    @Test
    public void earlierPeriodSyncsNothing() throws Exception {
        // Selects period 1 instead of period 0, the current month.
        new ObjectKeeper(context()).setPeriod(1);
        sync();
        // An absence cannot be waited for, so the sync gets two seconds and pending main-thread
        // work is run before the check.
        Thread.sleep(2000);
        idle();
        assertFalse(stored("38640123456"));
    }
}
