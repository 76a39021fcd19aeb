package com.t2.mobile.usage;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.t2.mobile.usage.Activity.LoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.net.BindException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import com.squareup.picasso.PicassoProvider;

import billing.BillingService;

/**
 * Test helpers: the billing stand-in on its port, signing in through LoginActivity, and waiting
 * for the app's worker threads.
 */
final class TestApp {
    static final String ANA = "ana.novak";
    static final String ANA_PASSWORD = "geslo123";
    static final String BUSINESS = "38612345678";
    static final String BUSINESS_PASSWORD = "tajno";

    private TestApp() {
    }

    /** Plays Android's part for the manifest's Picasso provider and starts the billing stand-in. */
    static void startApp() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        try {
            BillingService.start(BillingService.PORT);
        } catch (BindException alreadyRunning) {
            // a test class before this one started it
        }
    }

    /**
     * Holds the stand-in, as a slow service would, until the returned socket is closed: it answers
     * one request at a time, and this one it is still reading.
     */
    static Socket holdService() throws Exception {
        Socket busy = new Socket(InetAddress.getLoopbackAddress(), BillingService.PORT);
        busy.getOutputStream().write("POST / HTTP/1.1\r\nContent-Length: 100\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        Thread.sleep(300);
        return busy;
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Types the credentials into a LoginActivity started with the given intent, presses the button
     * and waits until the sign-in ends.
     */
    static LoginActivity signIn(ActivityController<LoginActivity> controller, String username, String password) {
        LoginActivity login = controller.setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(username);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        waitFor(() -> login.isFinishing() || login.findViewById(R.id.btnLogin).isEnabled());
        return login;
    }

    static LoginActivity signIn(String username, String password) {
        return signIn(Robolectric.buildActivity(LoginActivity.class), username, password);
    }

    static Account[] accounts() {
        return AccountManager.get(context()).getAccountsByType(context().getString(R.string.account_type));
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every visible text of the view and below it, in order. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts.addAll(texts(group.getChildAt(i)));
            }
        }
        return texts;
    }
}
