package com.t2.mobile.usage;

import static com.t2.mobile.usage.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.t2.mobile.usage.Account.AccessData;
import com.t2.mobile.usage.Account.AccountResponse;
import com.t2.mobile.usage.Account.AuthenticatorService;
import com.t2.mobile.usage.Activity.AccountEditActivity;
import com.t2.mobile.usage.Activity.LoginActivity;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Provider.WidgetProvider;
import com.t2.mobile.usage.Utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Gson gson = new Gson();

    @Before
    public void start() throws Exception {
        startApp();
    }

    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void toasts() {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private AccountResponse stored(Account account) {
        return gson.fromJson(AccountManager.get(context()).getUserData(account, "userdata"), AccountResponse.class);
    }

    private List<Long> numbers(Account account) {
        List<Long> numbers = new ArrayList<>();
        for (AccessData accessData : stored(account).getAccessData()) {
            numbers.add(accessData.getAccess());
        }
        return numbers;
    }

    @Test
    public void signInStoresAccountSelectsFirstNumberAndOpensUsage() {
        Robolectric.buildActivity(Poraba.class).setup();
        Intent login = nextStarted();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        signIn(Robolectric.buildActivity(LoginActivity.class, login), ANA, ANA_PASSWORD);
        Account account = accounts()[0];
        assertEquals("Ana Novak", account.name);
        assertEquals(List.of(38640123456L, 38641222333L), numbers(account));
        assertEquals("100200", stored(account).getAccountData().getSap_id());
        assertEquals("Z2VzbG8xMjM=", AccountManager.get(context()).getPassword(account).trim());
        assertEquals("38640123456", new ObjectKeeper(context()).getToolbarNumber());

        Intent usage = nextStarted();
        assertEquals(Poraba.class.getName(), usage.getComponent().getClassName());
        Poraba poraba = Robolectric.buildActivity(Poraba.class, usage).setup().get();
        waitFor(() -> texts(poraba.findViewById(R.id.pager)).contains("Minute"));
    }

    @Test
    public void numericUsernameSendsMd5Password() {
        signIn(BUSINESS, BUSINESS_PASSWORD);
        assertEquals(Utils.md5(BUSINESS_PASSWORD), AccountManager.get(context()).getPassword(accounts()[0]));
    }

    @Test
    public void wrongPasswordToastsServiceReasonAndStoresNothing() {
        LoginActivity login = signIn(ANA, "napacno");
        toasts();
        assertEquals("Uporabniško ime ali geslo ni pravilno. " + context().getString(R.string.account_failed_authentication),
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, accounts().length);
        assertTrue(login.findViewById(R.id.btnLogin).isEnabled());
    }

    @Test
    public void emptyFieldSendsNothing() {
        LoginActivity login = signIn(ANA, "");
        toasts();
        assertNull(ShadowToast.getLatestToast());
        assertEquals(0, accounts().length);
        assertFalse(login.isFinishing());
    }

    @Test
    public void addAccountFromAccountEditMenu() {
        signIn(ANA, ANA_PASSWORD);
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        nextStarted();
        shadowOf(edit).clickMenuItem(R.id.menu_item_add_account);
        Intent add = nextStarted();
        LoginActivity login = signIn(Robolectric.buildActivity(LoginActivity.class, add), BUSINESS, BUSINESS_PASSWORD);
        toasts();
        assertEquals(context().getString(R.string.add_account), ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
        assertEquals(context().getString(R.string.account_added), ShadowToast.getTextOfLatestToast());
        assertEquals(2, accounts().length);
        assertTrue(login.isFinishing());
    }

    @Test
    public void systemAddAccountGoesThroughAuthenticatorToLogin() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.ACCOUNT_MANAGER");
        List<Bundle> results = new ArrayList<>();
        IAccountAuthenticatorResponse response = new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                results.add(value);
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
            }
        };
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                Robolectric.buildService(AuthenticatorService.class).create().get().onBind(new Intent()));
        authenticator.addAccount(response, context().getString(R.string.account_type), null, null, new Bundle());

        Intent login = results.get(0).getParcelable(AccountManager.KEY_INTENT);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals("", login.getStringExtra("fromApplicationContext"));
        signIn(Robolectric.buildActivity(LoginActivity.class, login), ANA, ANA_PASSWORD);
        assertEquals("Ana Novak", results.get(results.size() - 1).getString(AccountManager.KEY_ACCOUNT_NAME));
        assertEquals(1, accounts().length);
    }

    @Test
    public void syncButtonAddsNumbersTheServiceNowListsWithoutDuplicates() {
        signIn(ANA, ANA_PASSWORD);
        Account account = accounts()[0];
        AccountResponse fewer = stored(account);
        fewer.getAccessData().remove(1);
        AccountManager.get(context()).setUserData(account, "userdata", gson.toJson(fewer));

        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        ListView list = edit.findViewById(R.id.account_edit_list);
        assertEquals(2, list.getChildCount());
        nextStarted();
        list.getChildAt(0).findViewById(R.id.sync_numbers).performClick();
        Intent sync = nextStarted();
        assertEquals("sync_numbers", sync.getStringExtra("fromApplicationContext"));

        LoginActivity login = signIn(Robolectric.buildActivity(LoginActivity.class, sync), ANA, ANA_PASSWORD);
        toasts();
        assertEquals(context().getString(R.string.sync_account), ((Button) login.findViewById(R.id.btnLogin)).getText().toString());
        assertEquals(context().getString(R.string.account_added_access), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(38640123456L, 38641222333L), numbers(account));

        signIn(Robolectric.buildActivity(LoginActivity.class, sync), ANA, ANA_PASSWORD);
        toasts();
        assertEquals(context().getString(R.string.account_nothing_added_access), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(38640123456L, 38641222333L), numbers(account));
    }

    /** Taps the list row, then the popup's item of the given order. */
    private void choose(AccountEditActivity edit, int position, int order) {
        ListView list = edit.findViewById(R.id.account_edit_list);
        list.performItemClick(list.getChildAt(position), position, position);
        idle();
        ListView popup = find(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), ListView.class);
        popup.performItemClick(popup.getChildAt(order), order, order);
        idle();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private AccountEditActivity rename(int position, String name) {
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        choose(edit, position, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        return edit;
    }

    @Test
    public void renamedNumberIsShownInListDrawerAndSubtitle() {
        signIn(ANA, ANA_PASSWORD);
        AccountEditActivity edit = rename(1, "Službeni");

        assertEquals("Službeni", stored(accounts()[0]).getAccessData().get(0).getCustomName());
        assertTrue(texts(edit.findViewById(R.id.account_edit_list)).containsAll(List.of("Službeni", "38640123456")));
        Poraba poraba = Robolectric.buildActivity(Poraba.class).setup().get();
        idle();
        assertEquals("Službeni", ((Toolbar) poraba.findViewById(R.id.toolbar)).getSubtitle().toString());
        com.google.android.material.navigation.NavigationView navigation = poraba.findViewById(R.id.navigation_view);
        waitFor(() -> navigation.getMenu().findItem(40123456) != null);
        assertEquals("Službeni", navigation.getMenu().findItem(40123456).getTitle().toString());
    }

    @Test
    public void renameRefreshesWidgetWithCustomName() {
        signIn(ANA, ANA_PASSWORD);
        AppWidgetManager manager = AppWidgetManager.getInstance(context());
        int widget = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_layout);
        new ObjectKeeper(context()).setWidgetNumber(widget, 38640123456L);
        rename(1, "Službeni");
        assertEquals("Službeni", texts(shadowOf(manager).getViewFor(widget)).get(0));
    }

    @Test
    public void accountWithoutStoredNumbersIsPassedOverOnRenameAndRemove() {
        AccountManager.get(context()).addAccountExplicitly(new Account("Brez številk", context().getString(R.string.account_type)), "x", null);
        signIn(ANA, ANA_PASSWORD);
        Account ana = accounts()[1];
        AccountEditActivity edit = rename(2, "Službeni");
        assertEquals("Službeni", stored(ana).getAccessData().get(0).getCustomName());
        choose(edit, 3, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(38640123456L), numbers(ana));
    }

    @Test
    public void slowServiceLeavesLoginScreenResponsive() throws Exception {
        LoginActivity login;
        try (Socket busy = holdService()) {
            login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.username)).setText(ANA);
            ((EditText) login.findViewById(R.id.password)).setText(ANA_PASSWORD);
            login.findViewById(R.id.btnLogin).performClick();
            long start = System.currentTimeMillis();
            idle();
            assertTrue(System.currentTimeMillis() - start < 5000);
            assertEquals(View.VISIBLE, login.findViewById(R.id.progress_login_holder).getVisibility());
            assertEquals(0, accounts().length);
        }
        waitFor(login::isFinishing);
        assertEquals(1, accounts().length);
    }

    @Test
    public void removeDeletesNumberButLastNumberIsRefused() {
        signIn(ANA, ANA_PASSWORD);
        AccountEditActivity edit = Robolectric.buildActivity(AccountEditActivity.class).setup().get();
        choose(edit, 2, 1);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of(38640123456L), numbers(accounts()[0]));

        choose(edit, 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(refused.getWindow().getDecorView()).contains(context().getString(R.string.account_cant_remove)));
        assertEquals(List.of(38640123456L), numbers(accounts()[0]));
    }
}
