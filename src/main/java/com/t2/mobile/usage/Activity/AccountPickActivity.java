/*
 * Serves as a widget setup screen: lists accounts and their numbers, and tapping a number binds it
 * to the widget id passed in the launch intent. The pick is stored in ObjectKeeper under that id,
 * shown at once in the widget, returned to the host as RESULT_OK and followed by an update
 * broadcast to WidgetProvider before the screen closes.
 */
package com.t2.mobile.usage.Activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.RemoteViews;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;
import com.t2.mobile.usage.Account.AccessData;
import com.t2.mobile.usage.Account.AccountResponse;
import com.t2.mobile.usage.Adapter.AccountsEditAdapter;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.Provider.WidgetProvider;
import com.t2.mobile.usage.R;

import java.util.ArrayList;

public class AccountPickActivity extends AppCompatActivity {
   private ListView accountEditList;
   private AccountsEditAdapter accEditAdapter;
   private Gson gson;
   /**
    * Stays INVALID_APPWIDGET_ID when the launch intent carries no extras or no widget id.
    */
   private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
   private ObjectKeeper objectKeeper;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Set first, so leaving without a pick reports a cancel to the widget host.
      this.setResult(RESULT_CANCELED);
      // Reuses the edit screen's layout, so the same list and toolbar ids apply.
      this.setContentView(R.layout.activity_account_edit);
      this.gson = new Gson();
      this.objectKeeper = new ObjectKeeper(this.getApplicationContext());
      Toolbar toolbar = this.findViewById(R.id.toolbar);
      toolbar.setTitle(this.getString(R.string.account_pick_number));
      this.accountEditList = this.findViewById(R.id.account_edit_list);
      this.setUpAccountsList();
      Bundle extras = this.getIntent().getExtras();
      if (extras != null) {
         this.mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
      }

      this.accountEditList.setOnItemClickListener((parent, view, position, id) -> {
         AccessData object = (AccessData)this.accEditAdapter.getItem(position);
         // Stored per widget id, so each widget instance can show its own number.
         this.objectKeeper.setWidgetNumber(this.mAppWidgetId, object.getAccess());
         AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this.getBaseContext());
         RemoteViews remoteViews = new RemoteViews(this.getBaseContext().getPackageName(), R.layout.widget_layout);
         // Writes the number into the widget right away, before the broadcast update below runs.
         remoteViews.setTextViewText(R.id.access, String.valueOf(object.getAccess()));
         appWidgetManager.updateAppWidget(this.mAppWidgetId, remoteViews);
         Intent resultValue = new Intent();
         resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.mAppWidgetId);
         // Returned with the widget id that the host expects back.
         this.setResult(RESULT_OK, resultValue);
         // The explicit broadcast names only this widget id, so WidgetProvider's update handling
         // runs for it.
         Intent intent = new Intent(this.getApplicationContext(), WidgetProvider.class);
         intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
         int[] ids = new int[]{this.mAppWidgetId};
         intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
         this.sendBroadcast(intent);
         // Finishing hands the RESULT_OK set above back to the widget host.
         this.finish();
      });
      ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.account_activity), (v, insets) -> {
         Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
         v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, 0);
         return insets;
      });
   }

   public void onResume() {
      super.onResume();
      // Rebuilds the list each time the screen returns to the foreground, on top of the build in
      // onCreate.
      this.setUpAccountsList();
   }

   /**
    * Builds the same account-then-numbers list as the edit screen; a NullPointerException anywhere
    * in the build is printed and the list keeps its previous adapter.
    */
   private void setUpAccountsList() {
      try {
         AccountManager am = AccountManager.get(this);
         Account[] accounts = am.getAccountsByType(this.getString(R.string.account_type));
         ArrayList<Object> accountsForAdapter = new ArrayList<>();

         for (Account account : accounts) {
            accountsForAdapter.add(account);
            AccountResponse accountResponse = this.gson.fromJson(am.getUserData(account, "userdata"), AccountResponse.class);
            if (accountResponse != null) {
               accountsForAdapter.addAll(accountResponse.getAccessData());
            }
         }

         this.accEditAdapter = new AccountsEditAdapter(this, accountsForAdapter);
         // Called before setAdapter, on the new adapter only, so each rebuild applies it again.
         this.accEditAdapter.disableAccountEditOption();
         this.accountEditList.setAdapter(this.accEditAdapter);
         this.accEditAdapter.notifyDataSetChanged();
      } catch (NullPointerException e) {
         e.printStackTrace();
      }

   }
}
