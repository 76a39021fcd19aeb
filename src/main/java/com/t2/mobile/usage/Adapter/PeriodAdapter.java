/*
 * Feeds Period items to a spinner. The closed spinner shows only the selected period's month
 * number, in white. Drop-down rows show the month number and month name, and the row whose
 * position equals ObjectKeeper's stored period is highlighted with a different background and a
 * bold name. Both views inflate period_spinner_item and reuse convertView when one is given.
 */
package com.t2.mobile.usage.Adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.t2.mobile.usage.DataStructure.Period;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.R;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;

public class PeriodAdapter extends ArrayAdapter<Period> implements SpinnerAdapter {

    private final Context mContext;
    private final ObjectKeeper objectKeeper;

    public PeriodAdapter(Context context, ArrayList<Period> periodArrayList) {
        // Passes 0 as the layout resource because both views below inflate their own layout.
        super(context, 0, periodArrayList);
        mContext = context;
        objectKeeper = new ObjectKeeper(context);
    }

    @NonNull
    @NotNull
    @Override
    public View getView(int position, @Nullable @org.jetbrains.annotations.Nullable View convertView, @NonNull @NotNull ViewGroup parent) {
        Period period = getItem(position);
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.period_spinner_item, parent, false);

        TextView monthOfPeriod = convertView.findViewById(R.id.month_icon);

        // Only the month number is set here, so the closed spinner never fills month_name.
        monthOfPeriod.setText(String.valueOf(period.getMonth()));
        monthOfPeriod.setTextColor(ContextCompat.getColor(mContext, R.color.white));
        return convertView;
    }

    @Override
    public View getDropDownView(int position, @Nullable @org.jetbrains.annotations.Nullable View convertView, @NonNull @NotNull ViewGroup parent) {

        Period period = getItem(position);

        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.period_spinner_item, parent, false);

        TextView monthName = convertView.findViewById(R.id.month_name);
        TextView monthOfPeriod = convertView.findViewById(R.id.month_icon);
        monthName.setText(period.getMonthName());

        // Color, text, background and typeface are all set on every call, because a reused
        // convertView keeps the values of the row it showed before.
        monthOfPeriod.setTextColor(Color.WHITE);
        monthOfPeriod.setText(String.valueOf(period.getMonth()));

        // The stored period is read as an index into this list and is read on each call, so a new
        // selection shows the next time the drop-down rows are built.
        if (objectKeeper.getPeriod() != position) {
            monthOfPeriod.setBackgroundResource(R.drawable.rounded_period_background_not_selected);
            monthName.setTypeface(null, Typeface.NORMAL);
        } else {
            monthOfPeriod.setBackgroundResource(R.drawable.rounded_period_background);
            monthName.setTypeface(null, Typeface.BOLD);
        }
        return convertView;
    }

}
