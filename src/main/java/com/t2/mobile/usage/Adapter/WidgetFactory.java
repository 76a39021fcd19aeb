/*
 * Builds the rows of a widget list from Information entries passed in the launching Intent as JSON
 * under "information", with a "rows" extra choosing the layout. The list is parsed once in the
 * constructor, and getCount and getViewAt read it; onCreate and onDataSetChanged leave it
 * unchanged. Each row shows a description, a usage percentage with a progress bar, and the used
 * and limit amounts with their unit.
 */
package com.t2.mobile.usage.Adapter;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.t2.mobile.usage.DataStructure.Information;
import com.t2.mobile.usage.R;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.List;

public class WidgetFactory implements RemoteViewsService.RemoteViewsFactory {

    private final Context mContext;
    private final int rows;

    private final List<Information> informationList;

    public WidgetFactory(Context context, Intent intent) {
        mContext = context;
        // A missing rows extra defaults to 1, and then the layout is chosen by list size.
        rows = intent.getIntExtra("rows", 1);

        String json = intent.getStringExtra("information");
        Type type = new TypeToken<List<Information>>() {
        }.getType();
        // A missing or null JSON string leaves informationList null, so getCount reports 0.
        informationList = new Gson().fromJson(json, type);
    }

    @Override
    public void onCreate() {
        updateWidgetListView();
    }

    @Override
    public void onDataSetChanged() {
        updateWidgetListView();
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public int getCount() {
        return informationList != null ? informationList.size() : 0;
    }

    @Override
    public RemoteViews getViewAt(int position) {
        if (position == -1) {
            return null;
        }

        RemoteViews remoteView = null;
        try {

            // With one row, the layout depends on list size: a list of 1 entry, of 2 entries and
            // of more entries each get a different layout.
            if (rows != 1) {
                remoteView = new RemoteViews(
                        mContext.getPackageName(), R.layout.widget_item_layout_other
                );
            } else {
                if (informationList.size() == 1) {
                    remoteView = new RemoteViews(
                            mContext.getPackageName(), R.layout.widget_item_layout
                    );
                } else if (informationList.size() == 2)
                    remoteView = new RemoteViews(
                            mContext.getPackageName(), R.layout.widget_item_layout_2
                    );
                else
                    remoteView = new RemoteViews(
                            mContext.getPackageName(), R.layout.widget_item_layout_multiple
                    );
            }

            Information information = informationList.get(position);
            remoteView.setTextViewText(R.id.unit_description, information.getDescription());

            // For example, 250 used of a limit of 1000 gives 25, shown as "25%". For EUR entries
            // both values are scaled by the same factor, so the ratio is unchanged.
            double progress = (information.getUsedUnit() / information.getLimit()) * 100;
            // Any nonzero usage under 1%, such as 3 of 1000 giving 0.3, shows as 1% so that it
            // does not read as zero.
            if (progress > 0 && progress < 1) {
                progress = 1.0d;
            }
            remoteView.setTextViewText(R.id.txtProgress, ((int) progress) + "%");
            remoteView.setProgressBar(R.id.unit_progressbar, 100, (int) progress, false);

            // Prints up to four decimals and drops trailing zeros, so 2.0 gives "2" and 1.23456
            // gives "1.2346".
            DecimalFormat df = new DecimalFormat("##.####");

            String usedUnits = df.format(information.getUsedUnit());
            String unitLimit = checkDecimal(information.getLimit()) ?
                    df.format(information.getLimit()) :
                    String.valueOf(information.getLimit().intValue());

            if (information.getUnit() != null) {
                // For EUR entries the unit is " €", which gives text such as "12.5 €".
                usedUnits = usedUnits + information.getUnit();
                unitLimit = unitLimit + information.getUnit();
            }

            remoteView.setTextViewText(R.id.used_units, usedUnits);
            remoteView.setTextViewText(R.id.unit_limit, unitLimit);

            // A zero limit shows the infinity sign and an empty bar, replacing the values set
            // above.
            if (information.getLimit() == 0.0d) {
                remoteView.setTextViewText(R.id.unit_limit, "\u221E");
                remoteView.setProgressBar(R.id.unit_progressbar, 0, 0, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return remoteView;
    }

    /**
     * True only when the fractional part is positive: 5.5 gives 0.5 and true, 5.0 gives false and
     * prints as "5", and -5.5 gives -0.5 and false.
     */
    private boolean checkDecimal(Double limit) {
        return limit - limit.intValue() > 0;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean hasStableIds() {
        // IDs are the positions themselves, which stay stable because the list does not change
        // after construction.
        return true;
    }

    private void updateWidgetListView() {

    }
}
