/*
 * Runs as a sync adapter for the app's account. It reads the account's stored user data as JSON
 * and, only when the stored period index is 0, requests the current calendar month's call list
 * from a SOAP service for each access listed there. Each parsed response is stamped with the fetch
 * time, stored in the database under its access and a month-year key, and announced with a
 * broadcast. Any other period value makes the sync do nothing.
 */
package com.t2.mobile.usage.Adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.t2.mobile.usage.Account.AccessData;
import com.t2.mobile.usage.Account.AccountResponse;
import com.t2.mobile.usage.DataStructure.DataStructure;
import com.t2.mobile.usage.DataStructure.Response;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Operations.SOAPWebService;
import com.t2.mobile.usage.Poraba;
import com.t2.mobile.usage.R;
import com.t2.mobile.usage.Store.DatabaseHelper;
import com.t2.mobile.usage.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private final Context mContext;
    private final DatabaseHelper databaseHelper;
    private final ObjectKeeper objectKeeper;
    /**
     * One Gson instance is shared by every sync and by the executor threads below. Gson instances
     * are thread-safe.
     */
    private static final Gson gson = new Gson();

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
        objectKeeper = new ObjectKeeper(context);
        databaseHelper = new DatabaseHelper(context, context.getString(R.string.database_name));
    }

    public SyncAdapter(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        mContext = context;
        objectKeeper = new ObjectKeeper(context);
        databaseHelper = new DatabaseHelper(context, context.getString(R.string.database_name));
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {
        try {
            // Formats dates as year, month and day digits, e.g. 20240301.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());

            AccountManager am = AccountManager.get(getContext());
            // When the account has no "userdata" value, Gson returns null for the null string.
            // Reading its access list then throws, and the outer catch only logs it.
            AccountResponse accountResponse = gson.fromJson(am.getUserData(account, "userdata"), AccountResponse.class);

            if (objectKeeper.getPeriod() == 0) {
                String periodFrom;
                String periodTo;
                Calendar calendar = Calendar.getInstance();

                // Moving to day 1 before adding a month avoids end-of-month clamping. From March
                // 31 the range becomes 20240301 to 20240401, and the time of day drops out in
                // formatting.
                calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DATE));
                periodFrom = sdf.format(calendar.getTime());
                // The key of this month, built as the usage screen builds it, e.g. "32024".
                String periodMonthYear = "" + (calendar.get(Calendar.MONTH) + 1) + calendar.get(Calendar.YEAR);

                calendar.add(Calendar.MONTH, 1);
                periodTo = sdf.format(calendar.getTime());

                for (AccessData accessData : accountResponse.getAccessData()) {
                    // The access number as a string serves both as a request parameter and as the
                    // database key.
                    String access = String.valueOf(accessData.getAccess());
                    // The password comes from AccountManager for this account. The business flag
                    // is true only when bussines_customer equals "1".
                    String request = Utils.buildRequest(accessData.getSap_id(),
                            accessData.getAccess(),
                            am.getPassword(account),
                            periodFrom,
                            periodTo,
                            access,
                            accountResponse.getAccountData().getBussines_customer().equals("1"));

                    // Each access runs on its own new executor, which ends its thread once the
                    // request is done. onPerformSync returns before the requests finish, and one
                    // finish broadcast is sent per stored access.
                    ExecutorService executor = Executors.newSingleThreadExecutor();
                    executor.execute(() -> {
                        SOAPWebService soap = new SOAPWebService(this.getContext());
                        DataStructure dataStructure;

                        try {
                            // Calls the "getCallList" operation. A null response stores nothing
                            // and sends no broadcast.
                            String response = soap.getSoapResponse("getCallList", request);
                            if (response != null) {

                                dataStructure = null;

                                // Malformed JSON leaves dataStructure null, which skips storing
                                // and broadcasting for this access.
                                try {
                                    dataStructure = gson.fromJson(response, DataStructure.class);
                                } catch (JsonSyntaxException ignored){
                                }

                                if (dataStructure != null && dataStructure.getResponse() != null) {
                                    dataStructure.getResponse().setUpdateTime(System.currentTimeMillis());
                                    // Stored under the month that was asked for.
                                    databaseHelper.insertData(access, periodMonthYear,
                                            gson.toJson(dataStructure.getResponse(), Response.class), getContext());

                                    // Sent only after a response has been stored, so listeners
                                    // read fresh data.
                                    Intent intent = new Intent(Poraba.ACTION_FINISHED_SYNC);
                                    mContext.sendBroadcast(intent);
                                }
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                            Log.e("SyncAdapter", "onPerformSync: ", e);
                        }
                    });
                    // shutdown still lets the queued request run. It only stops the executor from
                    // accepting more tasks.
                    executor.shutdown();

                }

            }
        } catch (Exception e) {
            // Only the exception message is logged, and the sync returns normally.
            Log.e(getClass().getName(), "On perform sync failed : " + e.getMessage());
        }
    }
}
