/*
 * Shows a mixed list in which Account objects become header rows with a sync button and AccessData
 * objects become number rows with an icon, a name and an optional edit mark. Header rows report
 * themselves as disabled, so only number rows respond to list clicks. The sync button opens
 * LoginActivity in sync mode through this adapter's onClick, and the edit mark shows until
 * disableAccountEditOption is called.
 */
package com.t2.mobile.usage.Adapter;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.t2.mobile.usage.Account.AccessData;
import com.t2.mobile.usage.Activity.LoginActivity;
import com.t2.mobile.usage.R;

import java.util.ArrayList;

public class AccountsEditAdapter extends ArrayAdapter<Object> implements View.OnClickListener {
    /**
     * This is the same list the superclass holds; getCount and getView read it directly, so
     * changes to it appear after notifyDataSetChanged.
     */
    private final ArrayList<Object> mAccountData;
    private final LayoutInflater inflater;
    private boolean accountEditOption = true;

    public AccountsEditAdapter(Context context, ArrayList<Object> objects) {
        super(context, R.layout.account_edit_layout, objects);
        this.mAccountData = objects;
        this.inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        if (mAccountData == null) return 0;
        return mAccountData.size();
    }

    @Override
    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public boolean isEnabled(int position) {
        // Account header rows cannot be selected; every other item can.
        return !(getItem(position) instanceof Account);
    }

    @Override
    public void onClick(View v) {
        // Only the sync button has this listener. The row position is stored as its tag, but the
        // launch is the same for every account and carries "sync_numbers" so LoginActivity shows
        // the sync label.
        if (v instanceof ImageButton) {
            Intent intent = new Intent(getContext(), LoginActivity.class);
            intent.putExtra("fromApplicationContext", "sync_numbers");
            getContext().startActivity(intent);
        }
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Each call inflates a new view rather than reusing convertView, because the two item
        // types use different layouts.
        if (this.mAccountData.get(position) instanceof Account) {
            Account mAccount = (Account) mAccountData.get(position);
            convertView = this.inflater.inflate(R.layout.account_edit_layout, parent, false);
            final TextView mAccountName = convertView.findViewById(R.id.name);
            mAccountName.setText(mAccount.name);
            ImageButton imageButtonSyncNumbers = convertView.findViewById(R.id.sync_numbers);
            imageButtonSyncNumbers.setTag(position);
            imageButtonSyncNumbers.setOnClickListener(this);
            return convertView;
        } else if (this.mAccountData.get(position) instanceof AccessData) {
            AccessData mAccessData = (AccessData) mAccountData.get(position);
            convertView = this.inflater.inflate(R.layout.access_data_edit_layout, parent, false);
            final ImageView mNumberTypeImage = convertView.findViewById(R.id.number_type_image);
            final TextView mAccountName = convertView.findViewById(R.id.name);
            final TextView mAccountNumber = convertView.findViewById(R.id.number);
            final ImageView mAccountEditOption = convertView.findViewById(R.id.account_edit_option);
            mNumberTypeImage.setImageDrawable(mAccessData.getIcon(getContext()));
            // With a custom name set, the name is the title and the number appears below it;
            // without one, the number is the title and the second line is removed with GONE.
            if (mAccessData.isCustomNameSet()) {
                mAccountName.setText(mAccessData.getCustomName());
                mAccountNumber.setVisibility(View.VISIBLE);
                mAccountNumber.setText(String.valueOf(mAccessData.getAccess()));
            } else {
                mAccountName.setText(String.valueOf(mAccessData.getAccess()));
                mAccountNumber.setVisibility(View.GONE);
            }
            if (!accountEditOption) {
                mAccountEditOption.setVisibility(View.GONE);
            } else {
                mAccountEditOption.setVisibility(View.VISIBLE);
            }
            return convertView;
        } else {
            return convertView;
        }
    }

    /**
     * Nothing turns the option back on; rows already drawn change only when the list redraws.
     */
    public void disableAccountEditOption() {
        accountEditOption = false;
    }

}
