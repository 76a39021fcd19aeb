/*
 * Collects a user name and password, sends them as an XML account-information request to a SOAP
 * service on a worker thread, and then either reports an error or stores the returned account
 * through AccountManager. The button click encodes the password, disables the button and starts
 * submitLogin on a new thread. submitLogin waits up to 15 seconds for the call, parses the JSON
 * result with Gson, and either adds a new account or merges new access entries into an existing
 * one. Every outcome except a new-account success reaches the UI through showWarning, which posts
 * to the main thread and re-enables the button.
 */
package com.t2.mobile.usage.Activity;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.t2.mobile.usage.Account.AccessData;
import com.t2.mobile.usage.Account.AccountResponse;
import com.t2.mobile.usage.Account.AccountStructure;
import com.t2.mobile.usage.DataStructure.ErrorStructure;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Operations.SOAPWebService;
import com.t2.mobile.usage.Poraba;
import com.t2.mobile.usage.R;
import com.t2.mobile.usage.Utils.Utils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class LoginActivity extends AccountAuthenticatorActivity {
    /**
     * Written on the main thread in the click handler and read by the worker thread that runs
     * submitLogin; password holds the encoded form, not the typed text.
     */
    private String username, password;
    /**
     * Null when the activity is started without extras; the button then keeps its layout label,
     * and a new account opens Poraba instead of answering an authenticator response.
     */
    private Bundle extras;
    private Button loginButton;
    private ProgressBar progressLogin;
    private LinearLayout progressLoginHolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        extras = getIntent().getExtras();
        final EditText user = findViewById(R.id.username);
        final EditText pass = findViewById(R.id.password);
        // Index 2 of getCompoundDrawables is the right-hand drawable. Pressing within its width
        // from the field's right edge shows the password as plain text, and lifting the finger
        // there masks it again; only those touches return true and are consumed.
        pass.setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (event.getRawX() >= (pass.getRight() - pass.getCompoundDrawables()[2].getBounds().width())) {
                    pass.setTransformationMethod(null);
                    return true;
                }
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                if (event.getRawX() >= (pass.getRight() - pass.getCompoundDrawables()[2].getBounds().width())) {
                    pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    return true;
                }
            }
            return false;
        });
        pass.setTransformationMethod(new PasswordTransformationMethod());
        pass.setTypeface(user.getTypeface());
        progressLoginHolder = findViewById(R.id.progress_login_holder);
        progressLogin = findViewById(R.id.progress_login);
        loginButton = findViewById(R.id.btnLogin);
        if (extras != null) {
            // The value "sync_numbers" is what the account list's sync button sends; any other
            // extras, including an authenticator launch, get the add-account label.
            if ("sync_numbers".equals(extras.getString("fromApplicationContext"))) {
                loginButton.setText(getResources().getString(R.string.sync_account));
            } else {
                loginButton.setText(getResources().getString(R.string.add_account));
            }
        }
        pass.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the keyboard runs the same path as tapping the button; returning false
                // lets the default editor action run as well.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginButton.performClick();
                }
                return false;
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens unless both fields have text, so isNumeric never sees an empty
                // name.
                if (user.length() != 0 && pass.length() != 0) {
                    username = user.getText().toString();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            progressLoginHolder.setVisibility(View.VISIBLE);
                            progressLogin.setVisibility(View.VISIBLE);
                        }
                    });
                    // The encoding depends on the user name: an all-digit name sends the password
                    // through Utils.md5, and any other name sends its UTF-8 bytes as Base64. With
                    // Base64.DEFAULT the output is line-wrapped and ends with a newline, and that
                    // exact string is what is sent and stored.
                    if (isNumeric(username)) {
                        password = Utils.md5(pass.getText().toString());
                    } else {
                        byte[] data = pass.getText().toString().getBytes(StandardCharsets.UTF_8);
                        password = Base64.encodeToString(data, Base64.DEFAULT);
                    }
                    // The button stays disabled until showWarning re-enables it, so no second
                    // request starts while one is pending; a new-account success finishes the
                    // activity instead.
                    loginButton.setEnabled(false);
                    // The login waits for the service, so it runs off the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            submitLogin(username, password);
                        }
                    }).start();
                    // The spinner is hidden after two seconds whether or not the request has
                    // finished; showWarning hides it again when a result arrives.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressLogin.setVisibility(View.INVISIBLE);
                            progressLoginHolder.setVisibility(View.INVISIBLE);
                        }
                    }, 2000);
                    // Hides the soft keyboard from whichever view holds focus; with no focused
                    // view there is nothing to hide.
                    View view = getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * TextUtils.isDigitsOnly returns true for an empty string, so callers must rule out empty
     * input first, as the click handler does.
     */
    public static boolean isNumeric(String str) {
        return TextUtils.isDigitsOnly(str);
    }

    /**
     * Runs on a worker thread and blocks it while it waits for the service, then chooses between
     * error, new account and merge. Success requires a parsed AccountStructure whose response has
     * the status "ok"; anything else is shown as an error.
     */
    public void submitLogin(final String username, final String password) {
        //Escape the user name so it cannot alter the XML request
        String safeUsername = username == null ? null : TextUtils.htmlEncode(username);
        // The password goes in already encoded by the click handler; only the user name is
        // escaped.
        String request = "<?xml version='1.0' encoding='utf-8'?><account><action>accountInfo</action><username>" + safeUsername + "</username>" + "<password>" + password + "</password>" + "</account>";
        Gson gson = new Gson();
        AccountStructure accountStructure = null;
        Object accountResponse = null;

        try {
            //Make a SOAP request
            ExecutorService executor = Executors.newSingleThreadExecutor();
            Future<Object> call = executor
                    .submit(() -> {
                        //Make Web service sync call inside a separate thread
                        SOAPWebService soapWebService = new SOAPWebService(getApplicationContext());
                        try {
                            // Any exception in the service call becomes a null result, which later
                            // takes the error path.
                            return soapWebService.getSoapResponse("getCallList", request);
                        } catch (Exception e) {
                            Log.e("LoginActivity", "submitLogin: ", e);
                            return null;
                        }
                    });
            // The executor ends its thread once the call is done.
            executor.shutdown();
            //It will wait 15 seconds for particular thread created above
            accountResponse = call.get(15000, TimeUnit.MILLISECONDS);

            //Get data as POJO object
            if (accountResponse != null) {
                accountStructure = gson.fromJson(String.valueOf(accountResponse), AccountStructure.class);
            }
        } catch (InterruptedException | ExecutionException | JsonSyntaxException | TimeoutException ignored) {
        }

        //Show the error, or store the account if the response is ok
        try {
            if (accountStructure == null || accountStructure.getAccountResponse() == null || !accountStructure.getAccountResponse().getStatus().equals("ok")) {
                // With no response, String.valueOf gives "null", which Gson parses to a null
                // object, so the generic unknown_error message is shown.
                ErrorStructure errorStructure = gson.fromJson(String.valueOf(accountResponse), ErrorStructure.class);
                if (errorStructure != null) {
                    showWarning(errorStructure.getError_string(getApplicationContext()), Toast.LENGTH_LONG);
                } else {
                    showWarning(getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG);
                }
            } else {
                // The account is keyed by the name the service returns, not the name typed, and
                // uses the app's account type.
                Account account = new Account(accountStructure.getAccountResponse().getAccountData().getAccount_name(), getString(R.string.account_type));
                AccountManager accountManager = AccountManager.get(getBaseContext());
                Bundle userData = new Bundle();
                userData.putString("customerSAP", accountStructure.getAccountResponse().getAccountData().getSap_id());
                userData.putString("accountType", accountStructure.getAccountResponse().getAccountData().getBussines_customer());
                // addAccountExplicitly returns false when an account with this name and type
                // already exists, which sends control to the merge branch below.
                if (accountManager.addAccountExplicitly(account, password, userData)) {
                    if (extras != null) {
                        //If there is a set of extras, pass login data to the authenticator response
                        Bundle result = new Bundle();
                        result.putString(AccountManager.KEY_ACCOUNT_NAME, accountStructure.getAccountResponse().getAccountData().getAccount_name());
                        result.putString(AccountManager.KEY_PASSWORD, password);
                        result.putString(AccountManager.KEY_ACCOUNT_TYPE, getString(R.string.account_type));
                        try {
                            // The authenticator response is answered only when the extra is an
                            // empty string. A missing extra throws NullPointerException here,
                            // which is caught and printed, and the account stays added.
                            if (extras.getString("fromApplicationContext").isEmpty()) {
                                AccountAuthenticatorResponse response = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
                                response.onResult(result);
                            }
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                        }
                        showWarning(getString(R.string.account_added), Toast.LENGTH_SHORT);
                    } else {
                        Intent poraba = new Intent(getBaseContext(), Poraba.class);
                        startActivity(poraba);
                    }
                    // The whole AccountResponse is stored as JSON under "userdata"; the merge
                    // branch reads it back from the same key.
                    accountManager.setUserData(account, "userdata", gson.toJson(accountStructure.getAccountResponse()));
                    ObjectKeeper objKeep = new ObjectKeeper(getApplicationContext());
                    // Only the first stored account sets the toolbar name and number, and the
                    // number comes from the first access entry of the response.
                    if (objKeep.getToolbarName().isEmpty()) {
                        objKeep.setToolbarName(account.name);
                        objKeep.setToolbarNumber(String.valueOf(accountStructure.getAccountResponse().getAccessData().get(0).getAccess()));
                    }
                    finish();
                } else {
                    // For an existing account, access entries not yet stored are appended, matched
                    // by getAccess. For example, stored entries 101 and 102 plus a login returning
                    // 102 and 103 give 101, 102, 103; the size rises from 2 to 3, so
                    // account_added_access is shown.
                    AccountResponse storedData = gson.fromJson(accountManager.getUserData(account, "userdata"), AccountResponse.class);
                    List<AccessData> loggedIn = accountStructure.getAccountResponse().getAccessData();
                    List<AccessData> stored = storedData.getAccessData();
                    int storedSize = stored.size();
                    boolean different;
                    for (AccessData access : loggedIn) {
                        different = true;
                        for (AccessData storedAccess : stored) {
                            if (access.getAccess() == storedAccess.getAccess()) {
                                different = false;
                                break;
                            }
                        }
                        if (different) {
                            // The appended copy carries only access, sap_id and type, so other
                            // fields of the fresh entry are not kept.
                            AccessData accessData = new AccessData();
                            accessData.setAccess(access.getAccess());
                            accessData.setSap_id(access.getSap_id());
                            accessData.setType(access.getType());
                            stored.add(accessData);
                        }
                    }
                    storedData.setAccessData(stored);
                    accountManager.setUserData(account, "userdata", gson.toJson(storedData));
                    if (storedSize < stored.size()) {
                        showWarning(getString(R.string.account_added_access), Toast.LENGTH_LONG);
                    } else {
                        showWarning(getString(R.string.account_nothing_added_access), Toast.LENGTH_LONG);
                    }
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            progressLogin.setVisibility(View.INVISIBLE);
                            progressLoginHolder.setVisibility(View.INVISIBLE);
                        }
                    }, 1000);
                    finish();
                }
            }
        } catch (Exception e) {
            // Any failure while handling the result, such as absent stored user data or missing
            // fields, lands here and tries to show the service's error text; JSON that cannot be
            // parsed falls back to unknown_error.
            try {
                ErrorStructure errorStructure = gson.fromJson(String.valueOf(accountResponse), ErrorStructure.class);
                showWarning(errorStructure.getError_string(getApplicationContext()), Toast.LENGTH_LONG);
            } catch (JsonSyntaxException ex) {
                showWarning(getResources().getString(R.string.unknown_error), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Called from the worker thread, so every view change and the toast are posted to the main
     * looper and run after 500 ms; this is also where the login button is re-enabled for another
     * attempt.
     */
    private void showWarning(final String warning, final int length) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                progressLogin.setVisibility(View.INVISIBLE);
                progressLoginHolder.setVisibility(View.INVISIBLE);
                loginButton.setEnabled(true);
                Toast.makeText(getBaseContext(), warning, length).show();
            }
        }, 500);
    }


}
