/*
 * Lists every device account of the app's account type, each followed by the numbers parsed from
 * its "userdata" JSON, and lets the user rename or remove a number through a popup menu.
 * setUpAccountsList fills the shared accounts, am and adapter fields, which the dialogs then
 * reuse. Rename and remove both parse the stored JSON again, find the entry by its access number,
 * change it, write the whole JSON back and rebuild the list. The toolbar offers Up navigation and
 * a way to add another account through LoginActivity.
 */
package com.t2.mobile.usage.Activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.gson.Gson;
import com.t2.mobile.usage.Account.AccessData;
import com.t2.mobile.usage.Account.AccountResponse;
import com.t2.mobile.usage.Adapter.AccountsEditAdapter;
import com.t2.mobile.usage.Provider.WidgetProvider;
import com.t2.mobile.usage.R;

import java.util.ArrayList;

public class AccountEditActivity extends AppCompatActivity {
   private ListView accountEditList;
   /**
    * Replaced on each setUpAccountsList call; the rename and remove dialogs walk this array, so it
    * has to be filled before any row can be tapped.
    */
   private Account[] accounts;
   private AccountManager am;
   /**
    * Its items mix Account rows and AccessData rows in list order, so a tapped position indexes
    * straight into this adapter.
    */
   private AccountsEditAdapter accEditAdapter;
   private Gson gson;
   private Context mContext;

   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      this.setContentView(R.layout.activity_account_edit);
      this.mContext = this;
      this.gson = new Gson();
      Toolbar toolbar = this.findViewById(R.id.toolbar);
      toolbar.setTitle(this.getString(R.string.account_edit));
      this.setSupportActionBar(toolbar);
      this.getSupportActionBar().setHomeButtonEnabled(true);
      this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
      this.accountEditList = this.findViewById(R.id.account_edit_list);
      // Builds the list before the click listener can fire, so accounts, am and the adapter are
      // set for the dialogs.
      this.setUpAccountsList();
      this.accountEditList.setOnItemClickListener((parent, view, position, id) -> {
         this.actionList(position, view);
      });
      // Applies only the status bar inset, with a bottom padding of 0, so content starts below the
      // status bar; the insets are returned unchanged.
      ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.account_activity), (v, insets) -> {
         Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.statusBars());
         v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, 0);
         return insets;
      });
   }

   public void onResume() {
      super.onResume();
      // Rebuilds the list so an account added through LoginActivity shows up on return; on first
      // start the list is built here and in onCreate.
      this.setUpAccountsList();
   }

   public boolean onCreateOptionsMenu(Menu menu) {
      this.getMenuInflater().inflate(R.menu.menu_main, menu);
      return true;
   }

   public boolean onOptionsItemSelected(MenuItem item) {
      switch(item.getItemId()) {
         case android.R.id.home:
            // With no parent declared for this activity, upIntent is null and Up does nothing,
            // though the item still counts as handled.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
               // When this screen runs in a task that lacks its parent, a fresh back stack with
               // the parent is started instead.
               if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                  TaskStackBuilder.create(this).addNextIntentWithParentStack(upIntent).startActivities();
               } else {
                  // Returns to the existing parent instead of stacking a new copy.
                  upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                  NavUtils.navigateUpTo(this, upIntent);
               }
            }
            return true;
         case R.id.menu_item_add_account:
            Intent addAccount = new Intent(this, LoginActivity.class);
            // LoginActivity receives "poraba" under this key when opened from this screen.
            addAccount.putExtra("fromApplicationContext", "poraba");
            this.startActivity(addAccount);
            return true;
         default:
            return super.onOptionsItemSelected(item);
      }
   }

   /**
    * Flattens accounts and numbers into one list: accounts A with numbers a1, a2 and B without
    * stored userdata give [A, a1, a2, B]. Gson returns null for a null JSON string, so an account
    * with no userdata adds only its own row.
    */
   private void setUpAccountsList() {
      this.am = AccountManager.get(this);
      this.accounts = this.am.getAccountsByType(this.getString(R.string.account_type));
      ArrayList<Object> accountsForAdapter = new ArrayList<>();

      for (Account account : this.accounts) {
         accountsForAdapter.add(account);
         AccountResponse accountResponse = this.gson.fromJson(this.am.getUserData(account, "userdata"), AccountResponse.class);
         if (accountResponse != null) {
            accountsForAdapter.addAll(accountResponse.getAccessData());
         }
      }

      // A new adapter is made on every call, so positions always match the data just read.
      this.accEditAdapter = new AccountsEditAdapter(this, accountsForAdapter);
      this.accountEditList.setAdapter(this.accEditAdapter);
      this.accEditAdapter.notifyDataSetChanged();
   }

   private void actionList(int position, View view) {
      // Aligns the popup with the end edge of the tapped row.
      PopupMenu popup = new PopupMenu(this.mContext, view, Gravity.END);
      popup.getMenuInflater().inflate(R.menu.edit_number_menu, popup.getMenu());
      popup.setOnMenuItemClickListener(item -> {
         // Menu items are told apart by their order in edit_number_menu: order 0 renames, order 1
         // removes, any other order does nothing, and the click is always reported as handled.
         switch(item.getOrder()) {
         case 0:
            this.renameNumber(position);
            break;
         case 1:
            this.removeNumber(position);
         }

         return true;
      });
      popup.show();
   }

   private void renameNumber(int position) {
      // Matching later goes by the access number, not by position, because the stored JSON is
      // parsed anew.
      AccessData forRename = (AccessData)this.accEditAdapter.getItem(position);
      if (forRename != null) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext, R.style.T2EditDialogStyle);
         LinearLayout layout = new LinearLayout(this.mContext);
         layout.setOrientation(LinearLayout.VERTICAL);
         LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
         // Margins are in pixels, giving the field 100 px on each side.
         lp.setMargins(100, 0, 100, 0);
         EditText accessEdit = new EditText(this.mContext);
         layout.addView(accessEdit, lp);
         // The prefill is kept in text so the save handler can tell whether the user changed it.
         String text = forRename.isCustomNameSet() ? forRename.getCustomName() : String.valueOf(forRename.getAccess());
         accessEdit.setText(text);
         builder.setTitle("Preimenovanje \u0161tevilke");
         builder.setMessage("Preimenuj \u0161tevilko " + forRename.getAccess() + " v ");
         builder.setView(layout, 0, 0, 0, 0);
         builder.setPositiveButton("Shrani", (dialog, which) -> {
            String newName = accessEdit.getText().toString();

            // Find the stored entry for this number and save its new name
            accountLoop:
            for (Account account : this.accounts) {
               AccountResponse accountResponse = this.gson.fromJson(this.am.getUserData(account, "userdata"), AccountResponse.class);
               // An account with no stored userdata holds no numbers and is passed over.
               if (accountResponse == null) {
                  continue;
               }
               for (AccessData availableAccountData : accountResponse.getAccessData()) {
                  // Only the first entry with this access number across all accounts is changed;
                  // break accountLoop ends both loops.
                  if (forRename.getAccess() == availableAccountData.getAccess()) {
                     // Leaving the prefilled text unchanged saves nothing. Any other text becomes
                     // the custom name; an empty name or the bare number reads as not set, so the
                     // number shows again.
                     if (!text.equals(newName)) {
                        // Example: number 41123456 prefilled with "Home"; typing "Work" stores
                        // "Work", typing "41123456" stores "".
                        availableAccountData.setCustomName(String.valueOf(forRename.getAccess()).equals(newName) ? "" : newName);
                        // The whole response is serialized back, so the account's other numbers
                        // are saved unchanged.
                        this.am.setUserData(account, "userdata", this.gson.toJson(accountResponse));
                        this.setUpAccountsList();
                     }
                     break accountLoop;
                  }
               }
            }

            // Runs on every Save tap, whether or not a name was stored.
            WidgetProvider.updateWidgets(this.getApplicationContext());
         });
         builder.show();
      }
   }

   /**
    * Asks for confirmation, then removes the number from the first account whose stored list holds
    * it, unless it is that account's only number.
    */
   private void removeNumber(int position) {
      AccessData forRemove = (AccessData)this.accEditAdapter.getItem(position);
      if (forRemove != null) {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext, R.style.T2EditDialogStyle);
         // The confirmation shows the custom name if set, otherwise the number.
         builder.setMessage(String.format(this.getString(R.string.account_number_removal_confirm), forRemove.isCustomNameSet() ? forRemove.getCustomName() : String.valueOf(forRemove.getAccess())));
         builder.setPositiveButton(R.string.accept, (dialog, which) -> {
            for (Account account : this.accounts) {
               AccountResponse accountResponse = this.gson.fromJson(this.am.getUserData(account, "userdata"), AccountResponse.class);
               // An account with no stored userdata holds no numbers and is passed over.
               if (accountResponse == null) {
                  continue;
               }

               for (AccessData availableAccountData : accountResponse.getAccessData()) {
                  if (forRemove.getAccess() == availableAccountData.getAccess()) {
                     // Returning right after remove means the for-each iterator never moves on
                     // over the changed list, which would throw ConcurrentModificationException.
                     if (accountResponse.getAccessData().size() > 1) {
                        accountResponse.getAccessData().remove(availableAccountData);
                        this.am.setUserData(account, "userdata", this.gson.toJson(accountResponse));
                        this.setUpAccountsList();
                        return;
                     }

                     // The last number of an account cannot be removed
                     AlertDialog.Builder cantRemove = new AlertDialog.Builder(this.mContext, R.style.T2EditDialogStyle);
                     cantRemove.setTitle(this.getString(R.string.account_cant_remove_title));
                     cantRemove.setMessage(this.getString(R.string.account_cant_remove)).setCancelable(false).setPositiveButton(this.getString(R.string.accept), (_dialog, _which) -> {
                     });
                     cantRemove.show();
                     return;
                  }
               }
            }

         });
         // A null listener means Decline just closes the dialog.
         builder.setNegativeButton(R.string.decline, null);
         builder.show();
      }
   }
}
