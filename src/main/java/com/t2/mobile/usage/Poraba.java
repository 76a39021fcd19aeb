/*
 * Shows call-list data and a total amount for one number of an account held in AccountManager,
 * with a tabbed pager for the content, a toolbar spinner for the period and a navigation drawer
 * that lists each account's numbers. The chosen account name, number, period position and
 * month-year key are kept in objectKeeper, which the drawer, the spinner, the sync receiver and
 * the network path all read. Data comes either from a cached JSON Response in dHelper, keyed by
 * number and month-year, or from a SOAP call in getUsageData. That call stores its result in
 * dHelper and then shows it through updateData. Account user data is parsed from JSON into
 * AccountResponse in several helpers to find the AccessData for a number.
 */
package com.t2.mobile.usage;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.t2.mobile.usage.Account.AccessData;
import com.t2.mobile.usage.Account.AccountResponse;
import com.t2.mobile.usage.Activity.AboutApplicationActivity;
import com.t2.mobile.usage.Activity.AccountEditActivity;
import com.t2.mobile.usage.Activity.LoginActivity;
import com.t2.mobile.usage.Activity.PreferencesActivity;
import com.t2.mobile.usage.Adapter.PeriodAdapter;
import com.t2.mobile.usage.Adapter.ViewPagerAdapter;
import com.t2.mobile.usage.DataStructure.DataStructure;
import com.t2.mobile.usage.DataStructure.ErrorStructure;
import com.t2.mobile.usage.DataStructure.Period;
import com.t2.mobile.usage.DataStructure.Response;
import com.t2.mobile.usage.Fragmetns.UniversalFragment;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Operations.SOAPWebService;
import com.t2.mobile.usage.Store.DatabaseHelper;
import com.t2.mobile.usage.Utils.Utils;
import com.t2.mobile.usage.Views.SlidingTabLayout;
import com.t2.mobile.usage.Views.T2ViewPager;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Serves as the pull-to-refresh listener, which starts getUsageData, and as the search listener,
 * which filters the list in the visible tab's fragment.
 */
public class Poraba extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {

    /**
     * This is the action that syncBroadcastReceiver listens for. It is public, so code outside
     * this class can reference the same string.
     */
    public static final  String ACTION_FINISHED_SYNC   = "com.t2.mobile.usage.ACTION_FINISHED_SYNC";
    private static final IntentFilter SYNC_INTENT_FILTER = new IntentFilter(ACTION_FINISHED_SYNC);
    /**
     * Set from getLocalClassName in onCreate and null before that.
     */
    private static           String TAG               = null;
    /**
     * updateData compares an AccessData type with this value to pick the VOIP tab titles and turn
     * paging off.
     */
    public static final      String VOIP              = "VOIP";

    private Spinner                 periodSpinner;
    private ActionBarDrawerToggle   mDrawerToggle;
    private Period                  currentPeriod;
    /**
     * Maps each access number, written as a decimal string, to the Account that owns it.
     * buildMenuStructure replaces the whole map, and the drawer click handler reads it, so it
     * stays null until the first delayed menu build has run.
     */
    public  ConcurrentHashMap<String, Account> accountList;

    public  Context mContext;
    private T2ViewPager pager;
    private DrawerLayout          mDrawerLayout;
    private NavigationView        mNavigationView;
    private AccountManager        am;
    private Toolbar               toolbar;
    private SlidingTabLayout      mSlidingTabLayout;
    private ViewPagerAdapter      adapter;
    private SwipeRefreshLayout    mSwipeRefreshLayout;
    private DatabaseHelper        dHelper;
    private Gson                  gson;
    private Account[]             accounts;
    /**
     * This is the account whose user data getAccessData, getCurrentNumberType and
     * isBussinesCustomer parse. It is set by the account check in onCreate and by selectAccount,
     * and stays null when accounts is empty.
     */
    private Account               currentlyActiveAccount;
    private ObjectKeeper          objectKeeper;
    private TextView              totalSumAmountHolder;
    private TextView              lastUpdateTime;

    /**
     * Receive notifications from sync adapter.
     */
    private final BroadcastReceiver syncBroadcastReceiver = new BroadcastReceiver() {
        // Only the first spinner position is refreshed from a sync broadcast; other periods keep
        // what getUsageData last showed.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (periodSpinner.getSelectedItemPosition() == 0) {
                // The lookup key is the selected number plus the month-year string, which is the
                // same key getUsageData writes with.
                Cursor cursor = dHelper.getContentData(objectKeeper.getToolbarNumber(), objectKeeper.getPeriodMonthYear());
                if (cursor.getCount() > 0) {
                    String json = cursor.getString(0);
                    // The cursor is closed on both branches, before the JSON is parsed.
                    cursor.close();

                    Response response = gson.fromJson(json, Response.class);
                    updateData(response);
                } else {
                    cursor.close();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        TAG = getLocalClassName();
        setContentView(R.layout.activity_main);

        mContext       = this.getApplicationContext();
        // The database name comes from resources. The same helper serves the cache reads here and
        // the writes in getUsageData.
        dHelper        = new DatabaseHelper(mContext, getString(R.string.database_name));
        gson           = new Gson();
        objectKeeper   = new ObjectKeeper(mContext);
        am             = AccountManager.get(this);
        try {
            // A SecurityException is swallowed, and accounts keeps whatever value it had before.
            accounts = am.getAccountsByType(getString(R.string.account_type));
        } catch (SecurityException ignored) { }

        totalSumAmountHolder = findViewById(R.id.total_sum);
        lastUpdateTime       = findViewById(R.id.update_time);
        mSwipeRefreshLayout  = findViewById(R.id.activity_main_swipe_refresh_layout);
        mSwipeRefreshLayout.setColorSchemeResources(R.color.accent);
        mSwipeRefreshLayout.setOnRefreshListener(this);

        adapter = new ViewPagerAdapter(getSupportFragmentManager(), this);

        // Assigning ViewPager View and setting the adapter
        pager = findViewById(R.id.pager);
        pager.canScrollHorizontally(1);
        // Paging starts off; updateData turns it on for numbers whose type is not VOIP.
        pager.setPagingEnabled(false);
        // Keeps up to two pages on either side of the current one attached, so their fragments are
        // not rebuilt on a tab switch.
        pager.setOffscreenPageLimit(2);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // Pull-to-refresh is allowed only while the pager is idle, so a sideways swipe
                // between tabs does not start a refresh.
                enableDisableSwipeRefresh(state == ViewPager.SCROLL_STATE_IDLE);
            }
        });
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                try {
                    if (event != null) {
                        // Refresh is disabled for every touch on the pager and turned back on at
                        // ACTION_UP. Returning false lets the pager still handle the event.
                        mSwipeRefreshLayout.setEnabled(false);
                        if (event.getAction() == MotionEvent.ACTION_UP)
                            mSwipeRefreshLayout.setEnabled(true);
                    }
                } catch (IllegalArgumentException ignored) {

                }

                return false;
            }
        });

        // Assiging the Sliding Tab Layout View
        mSlidingTabLayout = findViewById(R.id.sliding_tabs);
        mSlidingTabLayout.setDistributeEvenly(true);
        // Setting custom layout with icon/text
        mSlidingTabLayout.setCustomTabView(R.layout.custom_tab, R.id.tabTextView, new int[]{R.drawable.ic_calls, R.drawable.ic_message, R.drawable.ic_data});

        // Binds the tabs after the custom tab view is set, so each of the three icons is applied
        // by tab position.
        mSlidingTabLayout.setViewPager(pager);

        // Creating The Toolbar and setting it as the Toolbar for the activity
        toolbar = findViewById(R.id.toolbar);

        // The drawer, navigation handler, account check and drawer toggle are only set up when the
        // layout has a toolbar. objectKeeper was just created above, so that half of the test
        // always passes.
        if (null != toolbar && null != objectKeeper) {
            toolbar.setTitle(objectKeeper.getToolbarName());
            setCustomSubtitle(objectKeeper.getToolbarNumber());

            mDrawerLayout   = findViewById(R.id.drawer);
            mNavigationView = findViewById(R.id.navigation_view);

            // The menu is built after a 100 ms delay, so accountList is only filled once that
            // delay has passed.
            buildMenuStructure();

            mNavigationView.setNavigationItemSelectedListener(item -> {
                // The chosen action runs 500 ms later, while the drawer starts closing at once
                // below.
                new Handler().postDelayed(() -> {
                    if (item.getItemId() == R.id.navigation_manage_account) {
                        startActivity(new Intent(mContext, AccountEditActivity.class));
                    } else if (item.getItemId() == R.id.navigation_settings) {
                        startActivity(new Intent(mContext, PreferencesActivity.class));
                    } else if (item.getItemId() == R.id.abount_application) {
                        startActivity(new Intent(mContext, AboutApplicationActivity.class));
                    } else if (item.getItemId() == R.id.navigation_refresh) {
                        getUsageData("Navigation refresh");
                    } else {
                        // Number items use the access number modulo 100000000 as their id, so the
                        // prefix is put back to get the accountList key. For example, access
                        // 38640123456 gives id 40123456, and "386" plus "40123456" is
                        // "38640123456".
                        String number = "386".concat(String.valueOf(item.getItemId()));
                        Account   currentAccount = accountList.get(number);
                        // Picking the number that is already shown does nothing.
                        if (null != currentAccount && !objectKeeper.getToolbarNumber().equals(number)) {
                            selectAccount(currentAccount, number);

                            // When the account syncs automatically, the cached row is shown first
                            // and the network is asked only when no row exists. When sync is off,
                            // a fetch is started every time.
                            if (isAccountSyncEnabled(currentAccount)) {
                                // selectAccount has already stored the new number, so this lookup
                                // uses it.
                                Cursor cursor = dHelper.getContentData(objectKeeper.getToolbarNumber(), objectKeeper.getPeriodMonthYear());
                                if (cursor.getCount() > 0) {
                                    String json = cursor.getString(0);
                                    cursor.close();

                                    Response response = gson.fromJson(json, Response.class);

                                    updateData(response);

                                    adapter.notifyChange();
                                } else {
                                    cursor.close();
                                    getUsageData("contentNotFound");
                                }
                            } else {
                                getUsageData("Default");
                            }
                        }
                    }
                }, 500);
                mDrawerLayout.closeDrawers();
                return true;
            });

            /* start of  code to check if selected account still exists */
            boolean accountExists = false;

            // Registers hourly periodic sync for each account that syncs automatically, and marks
            // the account whose name matches the saved toolbar name as active.
            if (accounts.length > 0) {
                for (Account account : accounts) {
                    initPeriodicSync(account);
                    if (account.name.equals(objectKeeper.getToolbarName())) {
                        accountExists      = true;
                        currentlyActiveAccount = account;
                    }
                }

                // Falls back to the first account and its first access number. Any failure along
                // the way, such as missing or unparsable user data or an empty access list, opens
                // LoginActivity and finishes this activity.
                if (!accountExists) {
                    try {
                        Account   firstAccount = accounts[0];
                        String userData   = am.getUserData(firstAccount, "userdata");
                        AccountResponse ar = gson.fromJson(userData, AccountResponse.class);
                        List<AccessData> adList = ar.getAccessData();
                        selectAccount(firstAccount, String.valueOf(adList.get(0).getAccess()));
                    } catch (Exception e) {
                        startActivity(new Intent(this, LoginActivity.class));
                        finish();
                    }
                }
            }
            /*end of code to check if selected account still exists*/

            mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close) {
                @Override
                public void onDrawerClosed(View view) {
                    super.onDrawerClosed(view);
                    // Rebuilds the options menu, which holds the search view, every time the
                    // drawer opens or closes.
                    invalidateOptionsMenu();
                    syncState();
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                    invalidateOptionsMenu();
                    syncState();
                }
            };
            mDrawerLayout.setDrawerListener(mDrawerToggle);

            // The toggle is synced here, and again in onPostCreate once the saved state has been
            // restored.
            setSupportActionBar(toolbar);

            mDrawerToggle.syncState();
        }

        try {
            if (null != toolbar) {
                Spinner s = toolbar.findViewById(R.id.spinner);

                // Position 0 of this list is the period that the sync receiver and the spinner's
                // skip check treat specially.
                PeriodAdapter periodAdapter = new PeriodAdapter(this, Utils.getPeriodsList(3));

                periodAdapter.setDropDownViewResource(R.layout.period_spinner_item);
                s.setAdapter(periodAdapter);

                s.setSelection(0);
                periodSpinner = s;

                currentPeriod = (Period) periodSpinner.getSelectedItem();

                // The key is the month and the year joined as strings with no separator.
                // getUsageData builds its key the same way, so the two sides must stay in step.
                objectKeeper.setPeriodMonthYear("" + currentPeriod.getMonth() + currentPeriod.getYear());

                periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                            @Override
                                                            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                                                                // The fetch is skipped only when the active account
                                                                // syncs automatically, the first period is picked
                                                                // and the stored period is also the first. Every
                                                                // other case fetches and then stores the new
                                                                // position. The spinner also reports its first
                                                                // selection after layout, so this can run once on
                                                                // start.
                                                                if (!isAccountSyncEnabled(currentlyActiveAccount) || position != 0 || position != objectKeeper.getPeriod()) {
                                                                    getUsageData("OnItemSelected");

                                                                    objectKeeper.setPeriod(position);
                                                                }

                                                                periodAdapter.notifyDataSetChanged();
                                                            }

                                                            @Override
                                                            public void onNothingSelected(AdapterView<?> parentView) {
                                                            }

                                                        }
                );

                // After a one second delay, the spinner animates its scale to full size.
                periodSpinner.animate().setStartDelay(1000).scaleX(1).scaleY(1).start();
            }

            //handle statusbar offset
            WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.detail_headerBar), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(
                        WindowInsetsCompat.Type.statusBars());
                // Apply the insets paddings to the view.
                v.setPadding(insets.left, insets.top, insets.right, 0);

                return windowInsets;
            });

            //handle navigationbar offset
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.sliding_tabs), (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);

                return windowInsets;
            });

        } catch (NullPointerException e) {
            Log.e("Poraba", "Could not crate spinner");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        mDrawerToggle.syncState();
    }

    @Override
    public void onPause() {
        // Unregistering here pairs with the registration in onResume, so sync broadcasts are
        // handled only between resume and pause.
        unregisterReceiver(syncBroadcastReceiver);
        super.onPause();

        if (mSwipeRefreshLayout != null) {
            // Stops any refresh indicator still showing, since a worker's final post may never
            // turn it off.
            mSwipeRefreshLayout.setRefreshing(false);
            mSwipeRefreshLayout.destroyDrawingCache();
            mSwipeRefreshLayout.clearAnimation();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        registerReceiver(syncBroadcastReceiver, SYNC_INTENT_FILTER, Context.RECEIVER_EXPORTED);
        // checkAccountExistance may start LoginActivity and call finish, but the rest of onResume
        // still runs.
        checkAccountExistance();

        try {
            accounts = am.getAccountsByType(getString(R.string.account_type));
        } catch (SecurityException ignored) { }

        // Rebuilds the drawer so that accounts added or removed while the activity was paused show
        // up.
        buildMenuStructure();

        if (accounts.length > 0) {
            boolean accountExists = false;

            for (Account account : accounts) {
                if (account.name.equals(objectKeeper.getToolbarName()))
                    accountExists = true;
            }

            if (!accountExists) {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.T2DialogStyle);
                alertDialogBuilder.setTitle(getString(R.string.account_does_not_exist));
                // The dialog cannot be cancelled; its only button finishes the activity.
                alertDialogBuilder.setMessage((getString(R.string.account_no_longer_exists))).setCancelable(false).setPositiveButton(getString(R.string.close_application), (dialog, id) -> finish());

                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }

        // Shows cached data when a row exists. Otherwise it fetches, but only once an active
        // account is set.
        Cursor cursor = dHelper.getContentData(objectKeeper.getToolbarNumber(), objectKeeper.getPeriodMonthYear());


        //DB don't have any data, in cese database was erased
        //LoadData if account exists
        if (cursor.getCount() > 0) {
            String json = cursor.getString(0);
            cursor.close();

            Response response = gson.fromJson(json, Response.class);
            updateData(response);
            // updateData has already run its view work inline, because runOnUiThread runs at once
            // on the main thread. The adapter's change notice follows 50 ms later.
            new Handler(Looper.getMainLooper()).postDelayed(() -> adapter.notifyChange(), 50);
        } else {
            cursor.close();
            if (null != currentlyActiveAccount)
                getUsageData("onResume");
        }

        // Refreshes the subtitle in case the custom name of the number changed while the activity
        // was paused.
        setCustomSubtitle(objectKeeper.getToolbarNumber());
    }

    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawers();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        objectKeeper.clearNotifiactionFlags();
        this.finish();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        getUsageData("onRefresh");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem       searchItem = menu.findItem(R.id.search);
        SearchView     searchView = (SearchView) searchItem.getActionView();
        // Each change to the search text goes to onQueryTextChange.
        searchView.setOnQueryTextListener(this);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            mDrawerLayout.openDrawer(GravityCompat.START);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false leaves submit handling to the SearchView default.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {

        try {
            // Takes the fragment for the visible tab from the adapter. A null fragment or details
            // adapter lands in the catch, and the query is reported as not handled.
            UniversalFragment fragment = (UniversalFragment) adapter.getItem(pager.getCurrentItem());

            fragment.getDetailsAdapter().getFilter().filter(query);
        } catch (NullPointerException npe) {
            return false;
        }

        return true;
    }

    public void getUsageData(String from) {
        // from only labels the caller in the debug log.
        Log.d("Poraba get usage data", from);
        // getAccessData returns null when there is no active account, no match, or any parse
        // failure. In those cases nothing is requested, and an indicator that a pull to refresh
        // started is cleared.
        AccessData accessData = getAccessData(objectKeeper.getToolbarNumber());

        if (null == accessData) {
            mSwipeRefreshLayout.setRefreshing(false);
            return;
        } else {

            // The period and number are read on the main thread before the worker starts. The worker
            // stores the result under this same period and number.
            currentPeriod = (Period) periodSpinner.getSelectedItem();
            String periodMonthYear = "" + currentPeriod.getMonth() + currentPeriod.getYear();
            String number = objectKeeper.getToolbarNumber();
            // Built on the main thread. The password comes from AccountManager for
            // currentlyActiveAccount, the access number is passed twice, and the last flag is true
            // only when the business customer value is "1".
            String requestBody = Utils.buildRequest(
                    accessData.getSap_id(),
                    accessData.getAccess(),
                    am.getPassword(currentlyActiveAccount),
                    currentPeriod.getStartDate(),
                    currentPeriod.getEndDate(),
                    accessData.getAccess(),
                    isBussinesCustomer().equals("1")
            );

            // Each call creates its own single-thread executor, so the network call stays off the
            // main thread; its thread ends once the call is done. All view changes are posted back
            // through mainHandler.
            ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(()-> {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                // If the activity is finishing when the worker starts, nothing is posted and the
                // refresh indicator is left as it was.
                if (!isFinishing()) {
                    mainHandler.post(() -> mSwipeRefreshLayout.setRefreshing(true));

                    try {
                        SOAPWebService ws           = new SOAPWebService(mContext);
                        String         soapResponse = ws.getSoapResponse("getCallList", requestBody);

                        // A null or empty reply ends the worker here, with no further view update.
                        if (TextUtils.isEmpty(soapResponse)) {
                            return;
                        }

                        // A reply that is not valid JSON throws here and ends in the catch below,
                        // which shows a toast.
                        DataStructure ds = gson.fromJson(soapResponse, DataStructure.class);

                        if (null != ds && null != ds.getResponse()) {
                            // objectKeeper's month-year key moves to the fetched period only after
                            // a valid response. Cache reads in onResume and the receiver therefore
                            // follow the last successful fetch.
                            objectKeeper.setPeriodMonthYear("" + currentPeriod.getMonth() + currentPeriod.getYear());

                            // The fetch time is stamped before the JSON is stored, so a later
                            // cache read can show it in lastUpdateTime.
                            ds.getResponse().setUpdateTime(System.currentTimeMillis());

                            if (!dHelper.insertData(number, periodMonthYear, gson.toJson(ds.getResponse(), Response.class), mContext)) {
                                Log.e(TAG, "failed to write data to underlying store");
                            }
                        } else if (!isFinishing()) {
                            // When the reply has no response body, it is parsed again as an
                            // ErrorStructure and its error_string is shown. If that parse throws
                            // JsonSyntaxException, the unknown-error string is shown instead.
                            mainHandler.post(() -> {
                                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                                builder.setCancelable(false);
                                builder.setPositiveButton(android.R.string.yes, (dialog, which) -> dialog.cancel());

                                ErrorStructure es = new ErrorStructure();
                                try {
                                    es = gson.fromJson(soapResponse, ErrorStructure.class);
                                } catch (JsonSyntaxException e) {
                                    e.printStackTrace();
                                    es.setError_string(getString(R.string.unknown_error));
                                }
                                builder.setMessage(es.error_string);
                                builder.show();

                                mSwipeRefreshLayout.setRefreshing(false);

                            });
                        }

                        // This is posted after the error dialog when both apply. If ds is set but
                        // its response is null, updateData returns at once and only the indicator
                        // is stopped.
                        mainHandler.post(()-> {
                            if (ds != null) {
                                // A response for a number or period that is no longer selected is
                                // only stored.
                                if (number.equals(objectKeeper.getToolbarNumber()) && periodMonthYear.equals(objectKeeper.getPeriodMonthYear()))
                                    updateData(ds.getResponse());
                                mSwipeRefreshLayout.setRefreshing(false);
                                adapter.notifyChange();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "getUsageData: ", e);
                        mainHandler.post(() -> {
                            mSwipeRefreshLayout.setRefreshing(false);
                            Toast.makeText(mContext, R.string.unknown_error, Toast.LENGTH_LONG).show();
                        });
                    }
                }
            });
            // shutdown lets the task already handed over run to the end, after which the thread
            // ends.
            executor.shutdown();
        }
    }

    private void enableDisableSwipeRefresh(boolean enable) {
        if (mSwipeRefreshLayout != null) {
            mSwipeRefreshLayout.setEnabled(enable);
        }
    }

    /**
     * Can be called from the worker or from the main thread; the adapter and view work go through
     * runOnUiThread.
     */
    private void updateData(Response response) {
        try {
            if (null == response || null == adapter) {
                return;
            }

            runOnUiThread(() -> adapter.setResponse(response));

            // The total stays 0.0 when the response has no destinations. A total of 12.5 shows as
            // "12.50 €" or "12,50 €", depending on the default locale.
            AtomicReference<Double> tmpAmount = new AtomicReference<>(0.0);

            runOnUiThread(() -> {
                if (null != response.getDestinations())
                    tmpAmount.set(response.getDestinations().getTotalAmountAllDestinations());

                if (null != totalSumAmountHolder) {
                    totalSumAmountHolder.setText(String.format(Locale.getDefault(), "%.2f €", tmpAmount.get()));
                }

                // An update time of 0 or less leaves the previous text in place.
                if (response.getUpdateTime() > 0) {
                    lastUpdateTime.setText(Utils.getLocalizedDateTime(mContext, response.getUpdateTime()));
                }

                // The tab titles and paging follow the number's type from the account user data.
                // VOIP gets its own service list with paging off, and any other type gets the
                // standard list with paging on.
                if (VOIP.equals(getCurrentNumberType(objectKeeper.getToolbarNumber()))) {
                    adapter.setItems(getResources().getStringArray(R.array.services_voip));
                    pager.setPagingEnabled(false);
                } else {
                    adapter.setItems(getResources().getStringArray(R.array.services));
                    pager.setPagingEnabled(true);
                }

                adapter.notifyDataSetChanged();

                // Binds the tab strip again so that it draws the new titles.
                mSlidingTabLayout.setViewPager(pager);
            });
        } catch (IllegalStateException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    private void checkAccountExistance() {
        if (!Utils.accountExists(mContext)) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        }
    }

    /**
     * Stores the name and number in objectKeeper before touching the toolbar, so later cache
     * lookups use the new number. It does not load any data itself; callers do that.
     */
    public void selectAccount(Account acc, String number) {
        objectKeeper.setToolbarName(acc.name);
        objectKeeper.setToolbarNumber(number);

        toolbar.setTitle(acc.name);
        setCustomSubtitle(number);

        currentlyActiveAccount = acc;
        initPeriodicSync(acc);
    }

    private void initPeriodicSync(Account acc) {
        if (isAccountSyncEnabled(acc)) {
            // addPeriodicSync takes its interval in seconds, so this asks for one sync per hour.
            long syncInterval = 3600L;
            ContentResolver.addPeriodicSync(acc, getString(R.string.account_resolver), Bundle.EMPTY, syncInterval);
        }
    }

    private boolean isAccountSyncEnabled(Account acc) {
        // Reads the automatic-sync setting for the authority named by R.string.account_resolver.
        return ContentResolver.getSyncAutomatically(acc, getString(R.string.account_resolver));
    }

    /**
     * Shows the raw number first. It then replaces it with the custom name of the first
     * AccessData, across all accounts, whose access matches; a match without a custom name keeps
     * the number. A null accounts array, user data or access list ends the search through the
     * NullPointerException catch.
     */
    private void setCustomSubtitle(String number) {
        toolbar.setSubtitle(number);

        try {
            for (Account acc : accounts) {
                AccountResponse ar = gson.fromJson(am.getUserData(acc, "userdata"), AccountResponse.class);
                List<AccessData> adList = ar.getAccessData();
                for (AccessData ad : adList) {
                    if (String.valueOf(ad.getAccess()).equals(number)) {
                        if (ad.isCustomNameSet())
                            toolbar.setSubtitle(ad.getCustomName());
                        return;
                    }
                }
            }
        } catch (NullPointerException ignored) { }
    }

    /**
     * Returns the type of the matching AccessData in the active account, or "UMTS" when no account
     * is active or no access matches.
     */
    private String getCurrentNumberType(String number) {
        if (null != currentlyActiveAccount) {
            AccountResponse ar = gson.fromJson(am.getUserData(currentlyActiveAccount, "userdata"), AccountResponse.class);
            List<AccessData> adList = ar.getAccessData();
            for (AccessData ad : adList) {
                if (String.valueOf(ad.getAccess()).equals(number)) {
                    return ad.getType();
                }
            }
        }
        return "UMTS";
    }

    /**
     * The access value is compared as a decimal string, the same form used for the keys of
     * accountList.
     */
    private AccessData getAccessData(String number) {
        try {
            if (null != currentlyActiveAccount) {
                AccountResponse ar = gson.fromJson(am.getUserData(currentlyActiveAccount, "userdata"), AccountResponse.class);
                List<AccessData> adList = ar.getAccessData();
                for (AccessData ad : adList) {
                    if (String.valueOf(ad.getAccess()).equals(number)) {
                        return ad;
                    }
                }
            }
        } catch (Exception e) {
            return null;
        }
        return null;
    }

    /**
     * Returns "0" when the user data parses to null, and otherwise the business customer value
     * from the account data.
     */
    private String isBussinesCustomer() {
        String userData = am.getUserData(currentlyActiveAccount, "userdata");
        AccountResponse ar = gson.fromJson(userData, AccountResponse.class);
        Log.d("isBusiness", "ar: " + ar);
        return  null != ar ? ar.getAccountData().getBussines_customer() : "0";
    }

    private void buildMenuStructure() {
        // Runs 100 ms later on a Handler bound to the calling thread. It clears the menu, adds
        // four fixed actions in group 500, then adds one submenu per account in array order with
        // one item per access number.
        new Handler().postDelayed(() -> {
            Menu menu = mNavigationView.getMenu();

            menu.clear();

            int   accIndex = 0;

            MenuItem refresh = menu.add(500, R.id.navigation_refresh, 0, getString(R.string.action_refresh));
            refresh.setIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_refresh));

            MenuItem manageAcc = menu.add(500, R.id.navigation_manage_account, 0, getString(R.string.account_edit));
            manageAcc.setIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_account_manage));

            MenuItem     settings = menu.add(500, R.id.navigation_settings, 0, getString(R.string.action_preferences));
            settings.setIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_settings));

            MenuItem about = menu.add(500, R.id.abount_application, 0, getString(R.string.about_application));
            about.setIcon(ContextCompat.getDrawable(mContext, R.drawable.ic_about_application));

            // A new map replaces the old one, so numbers of removed accounts no longer resolve in
            // the drawer handler.
            accountList = new ConcurrentHashMap<>();

            for (Account acc : accounts) {
                // The group and order of each submenu are the account index, so accounts are
                // listed in the order of the accounts array.
                SubMenu   subMenu = menu.addSubMenu(accIndex, Menu.NONE, accIndex, acc.name);
                AccountResponse ar = gson.fromJson(am.getUserData(acc, "userdata"), AccountResponse.class);

                if (null != ar && null != ar.getAccessData()) {
                    List<AccessData> adList = ar.getAccessData();

                    int accsIndex = 0;

                    for (AccessData ad : adList) {
                        accountList.put(String.valueOf(ad.getAccess()), acc);
                        //to ensure that id is integer
                        int      itemId     = (int) (ad.getAccess() % 100000000L);
                        int      numberIndex;
                        if ("UMTS".equals(ad.getType())) {
                            // The order puts a number's position after the account index, and
                            // non-UMTS numbers also get a 9 in between. For account 1, UMTS number
                            // 2 gets order 12 and a non-UMTS number at the same position gets 192,
                            // so UMTS numbers come first.
                            numberIndex = Integer.parseInt("" + accIndex + accsIndex);
                        } else {
                            numberIndex = Integer.parseInt("" + accIndex + "9" + accsIndex);
                        }

                        try {
                            MenuItem item = subMenu.add(accIndex, itemId, numberIndex, ad.isCustomNameSet() ? ad.getCustomName() : String.valueOf(ad.getAccess()));
                            item.setIcon(ad.getIcon(mContext));
                        } catch (IllegalArgumentException e) {
                            if (e.getMessage() != null)
                                Log.e(TAG, e.getMessage());
                        }

                        accsIndex++;
                    }
                }
                accIndex++;
            }

            // Ends the menu with an item that has an empty title and is hidden.
            MenuItem menuItem = menu.add("");
            menuItem.setVisible(false);
        }, 100);

    }
}
