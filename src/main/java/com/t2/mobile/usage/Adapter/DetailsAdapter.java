/*
 * Shows a mixed list of usage rows in a RecyclerView and picks one of five layouts from each
 * item's runtime class: call or event details, date headers, unit-limit progress rows, data
 * summaries, and an empty-state row. setAdapterData copies the given list into both the shown list
 * (fitems) and the unfiltered source (forigData). It also fills in missing contact ids and names
 * from the contacts provider through a per-number cache, and appends an empty-state row when no
 * Detail is present. The Filter rebuilds fitems from forigData by matching each Detail's shown
 * name or number, then regroups the matches under date headers. Tapping a data summary row opens a
 * dialog that lists its destinations.
 */
package com.t2.mobile.usage.Adapter;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.t2.mobile.usage.DataStructure.DataItems;
import com.t2.mobile.usage.DataStructure.DateItem;
import com.t2.mobile.usage.DataStructure.Destination;
import com.t2.mobile.usage.DataStructure.Detail;
import com.t2.mobile.usage.DataStructure.Information;
import com.t2.mobile.usage.Operations.ObjectKeeper;
import com.t2.mobile.usage.R;
import com.t2.mobile.usage.Utils.Utils;

import org.jetbrains.annotations.NotNull;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import jp.wasabeef.picasso.transformations.CropCircleTransformation;

public class DetailsAdapter extends RecyclerView.Adapter<DetailsAdapter.DetailsHolder> implements Filterable {
    /**
     * These four constants are matched against a detail's description to choose its text color.
     * The checks run in the order they appear in onBindViewHolder, so a description that contains
     * two of them takes the color of the earlier check.
     */
    private static final String TELEKOM = "Telekom Slo";
    private static final String TELEMACH = "Telemach";
    private static final String T2 = "T-2";
    private static final String A1 = "A1";
    /**
     * The list the RecyclerView currently shows. It is replaced wholesale by setAdapterData and by
     * each filter result.
     */
    private ArrayList<Object> fitems;
    /**
     * The unfiltered source the filter searches. It never holds the empty-state row, because
     * setAdapterData adds that row only to fitems.
     */
    private ArrayList<Object> forigData;
    private final Context mContext;
    private String eventType;
    /**
     * The columns retrieveContactInformation reads from each phone lookup row: the display name
     * and the contact id.
     */
    private static final String[] PROJECTION = new String[]{ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
    private final ObjectKeeper objectKeeper;
    /**
     * Created on the first setAdapterData call and kept across later calls. Each number is
     * therefore queried at most once per adapter, including numbers that found no contact.
     */
    private ConcurrentHashMap<String, Cache> cacheObj;
    private final ContentResolver cr;

    public DetailsAdapter(Context context, String eventType) {
        mContext = context;
        this.eventType = eventType;
        objectKeeper = new ObjectKeeper(mContext);
        fitems = new ArrayList<>();
        forigData = new ArrayList<>();
        cr = context.getContentResolver();
    }

    /**
     * Only the duration text reads eventType, and nothing is re-bound here, so a new value shows
     * on the next bind of each row.
     */
    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    /**
     * Copying into two fresh lists means later changes to the caller's list do not reach the
     * adapter. The contact lookups below run on the calling thread, one provider query per number
     * not yet cached.
     */
    public void setAdapterData(List<Object> items) {
        fitems = new ArrayList<>(items);
        forigData = new ArrayList<>(items);

        if (cacheObj == null)
            cacheObj = new ConcurrentHashMap<>(10);

        for (Object obj : fitems) {
            if (obj instanceof Detail) {
                Detail detailItem = (Detail) obj;
                // Only details without contact info are looked up. When the contacts setting is
                // off or READ_CONTACTS is not granted, contactInfo stays null and the row shows
                // the number instead.
                if (detailItem.getContactInfo() == null) {
                    if (objectKeeper.isContactsDataEnabled() && ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                        String number = Utils.getNumber(detailItem);

                        // A miss is cached as well, as an array of two nulls, so a number with no
                        // contact is not queried again.
                        if (cacheObj.get(number) == null) {
                            String[] info = retrieveContactInformation(number);
                            Cache cache = new Cache();
                            cache.contactInfo = info;
                            cacheObj.put(number, cache);
                        }
                        // The stored array is {contactId, displayName}. Details with the same
                        // number share the same array.
                        detailItem.setContactInfo(Objects.requireNonNull(cacheObj.get(number)).contactInfo);
                    }
                }
            }
        }

        // The passed list is checked with an exact class match, so subclasses of Detail do not
        // count here, unlike in getItemViewType.
        if(!containsDetail(items)){
            EmptyDestination empty = new EmptyDestination();
            empty.description = mContext.getString(R.string.no_usage);
            fitems.add(empty);
        }
        notifyDataSetChanged();
    }

    @NonNull
    @NotNull
    @Override
    public DetailsHolder onCreateViewHolder(@NonNull @NotNull ViewGroup parent, int viewType) {
        // The view type numbers match getItemViewType. Every other item, including
        // EmptyDestination, gets the no_usage layout.
        View view;
        if (viewType == 0)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.details_item_layout, parent, false);
        else if (viewType == 1)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.date_item_layout, parent, false);
        else if (viewType == 2)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.unit_item_layout, parent, false);
        else if (viewType == 3)
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sumarization_data_item_layout, parent, false);
        else
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.no_usage_layout, parent, false);

        return new DetailsHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull @NotNull DetailsHolder holder, int position) {
        // Holders are recycled across rows, so every branch sets each view it uses, even to a
        // default, to avoid showing a previous row's state.
        int viewType = getItemViewType(position);
        if (viewType == 0) {
            Detail details = (Detail) fitems.get(position);

            // Falls back to the number when no lookup was done or no contact name was found.
            String name = (details.getContactInfo() == null || details.getContactInfo()[1] == null) ? Utils.getNumber(details) :  details.getContactInfo()[1];

            holder.detailsName.setText(name);

            // Parts of the description separated by " | " are shown on separate lines.
            holder.detailsDescription.setText(details.getDescription().replace(" | ", "\r\n"));
            if (!details.getDescription().contains("donacija")) {
                // Clears any donation icon left on this holder by a donation row it showed before.
                holder.detailsName.setCompoundDrawables(null, null, null, null);
                // Cancels a photo load still pending for the previous row, so it cannot land in
                // this row's image after the new one is set.
                Picasso.get().cancelRequest(holder.detailsPhoto);
                Picasso.get().load(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, details.getContactInfo() == null ? null : details.getContactInfo()[0]))
                        .placeholder(R.drawable.ic_person)
                        .transform(new CropCircleTransformation())
                        .fit()
                        .centerCrop()
                        .into(holder.detailsPhoto);
            } else {
                // Descriptions containing this marker show the donation label instead of the
                // contact name or number.
                holder.detailsName.setText(mContext.getResources().getString(R.string.donation));
                Drawable drawable = mContext.getResources().getDrawable(R.drawable.ic_donation);
                // setCompoundDrawables draws the drawable only within bounds it already has, so a
                // 30 by 30 pixel box is set first.
                drawable.setBounds(0, 0, 30, 30);
                holder.detailsName.setCompoundDrawables(drawable, null, null, null);
                holder.detailsName.setCompoundDrawablePadding(5);
                Picasso.get().cancelRequest(holder.detailsPhoto);
                Picasso.get().load(R.drawable.ic_person).into(holder.detailsPhoto);
            }
            holder.detailsDate.setText(Utils.getLocalizedDateTime(mContext, details.getDate()));
            holder.detailsAmount.setText(Utils.calculateAmount(details));
            // The amount is shown bold only when the calculated amount is above zero.
            if (details.getCalculatedAmount() > 0)
                holder.detailsAmount.setTypeface(null, Typeface.BOLD);
            else
                holder.detailsAmount.setTypeface(null, Typeface.NORMAL);

            holder.detailsDuration.setText(Utils.durationConverter(eventType, details));

            if (details.getDescription().contains(T2))
                holder.detailsDescription.setTextColor(mContext.getResources().getColor(R.color.color_t2));
            else if (details.getDescription().contains(TELEKOM))
                holder.detailsDescription.setTextColor(mContext.getResources().getColor(R.color.color_telekom));
            else if (details.getDescription().contains(A1))
                holder.detailsDescription.setTextColor(mContext.getResources().getColor(R.color.color_a1));
            else if (details.getDescription().contains(TELEMACH))
                holder.detailsDescription.setTextColor(mContext.getResources().getColor(R.color.color_telemach));
            else
                holder.detailsDescription.setTextColor(mContext.getResources().getColor(R.color.hint_color));
        } else if (viewType == 1) {
            DateItem dateItem = (DateItem) fitems.get(position);
            holder.groupDate.setText(dateItem.getDate());
        } else if (viewType == 2) {
            Information information = (Information) fitems.get(position);
            holder.description.setText(information.getDescription());

            // Prints up to four decimals and drops trailing zeros: 2.5 shows as "2.5" and 3.0 as
            // "3".
            NumberFormat formatter = new DecimalFormat("##.####");
            holder.unitsUsed.setText(formatter.format(information.getUsedUnit()));
            // Percent of the limit, e.g. 250 used of 1000 -> 25. Any usage below 1% is raised to 1
            // so it stays visible, e.g. 0.5 of 100 -> 1. Usage of a zero limit shows as 100.
            double progress = ((information.getUsedUnit() / information.getLimit()) * 100);
            if (progress > 0.0 && progress < 1) progress = 1;
            // Zero used of a zero limit gives NaN rather than infinity, which the int casts below
            // turn into 0.
            if (Double.isInfinite(progress)) progress = 100;

            // A limit with a fractional part uses the formatter, and a whole limit prints as an
            // int: 10.5 shows "10.5" and 1000.0 shows "1000".
            if (checkDecimal(information.getLimit()))
                holder.unitsLimit.setText(formatter.format(information.getLimit()));
            else
                holder.unitsLimit.setText(String.valueOf(information.getLimit().intValue()));


            // The unit is appended right after the number, with no space in between.
            if (information.getUnit() != null) {
                holder.unitsUsed.append(information.getUnit());
                holder.unitsLimit.append(information.getUnit());
            }

            // A zero limit whose getRum is "VOL" hides the progress bar and replaces the limit
            // text, including its unit, with the infinity sign.
            if (information.getLimit().doubleValue() == 0.0 && information.getRum().equals("VOL")) {
                holder.itemView.findViewById(R.id.progressContainer).setVisibility(View.GONE);
                holder.unitsLimit.setText("∞");
            } else
                holder.itemView.findViewById(R.id.progressContainer).setVisibility(View.VISIBLE);

            holder.unitProgress.setMax(100);
            holder.unitProgress.setProgress((int) progress);
            // The percent text is truncated, not rounded: 25.9 shows as "25%".
            holder.unitsPercentText.setText(String.format(Locale.getDefault(), "%d%%", (int) progress));
        } else if(viewType == 3){
            // Adds up the actual quantity of every destination in the summary before
            // Utils.volumeConversion formats the total.
            double quantity = 0;
            DataItems dataItem = (DataItems) fitems.get(position);
            for(Destination destination : dataItem.getDataItemList())
                quantity = quantity + destination.getActualQuantity();

            holder.dataQuantity.setText(Utils.volumeConversion(quantity));
        }

    }

    @Override
    public int getItemViewType(int position) {
        // Uses instanceof, so subclasses count, and the order of the checks decides which type a
        // class that matches more than one gets.
        if (fitems.get(position) instanceof Detail)
            return 0;
        else if (fitems.get(position) instanceof DateItem)
            return 1;
        else if (fitems.get(position) instanceof Information)
            return 2;
        else if (fitems.get(position) instanceof DataItems)
            return 3;
        return 4;
    }

    @Override
    public int getItemCount() {
        return fitems == null ? 0 : fitems.size();
    }

    /**
     * True only when the value has a positive fractional part, e.g. 2.75 - 2 = 0.75 gives true and
     * 4.0 - 4 = 0 gives false.
     */
    private boolean checkDecimal(Double unitLimit) {
        return (unitLimit - unitLimit.intValue()) > 0;
    }

    /**
     * One holder class serves every layout. findViewById returns null for ids missing from the
     * inflated layout, so only the fields of the row's own layout are set.
     */
    protected class DetailsHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView detailsPhoto;
        TextView detailsName;
        TextView detailsAmount;
        TextView detailsDate;
        TextView detailsDuration;
        TextView detailsDescription;
        TextView description;
        ProgressBar unitProgress;
        TextView unitsPercentText;
        TextView unitsUsed;
        TextView unitsLimit;
        TextView groupDate;
        TextView amount;
        TextView numberOfEvents;
        TextView billingCode;
        TextView dataQuantity;


        private DetailsHolder(@NonNull View itemView) {
            super(itemView);
            // Every row gets the click listener, but onClick acts only on data summary rows.
            itemView.setOnClickListener(this);
            unitsUsed = itemView.findViewById(R.id.used_units);
            unitsLimit = itemView.findViewById(R.id.unit_limit);
            unitsPercentText = itemView.findViewById(R.id.txtProgress);
            unitProgress = itemView.findViewById(R.id.unit_progressbar);
            detailsPhoto = itemView.findViewById(R.id.details_image);
            detailsName = itemView.findViewById(R.id.details_number);
            detailsDate = itemView.findViewById(R.id.details_date);
            detailsDuration = itemView.findViewById(R.id.details_duration);
            detailsAmount = itemView.findViewById(R.id.details_item_amount);
            detailsDescription = itemView.findViewById(R.id.details_description);
            description = itemView.findViewById(R.id.description);
            amount = itemView.findViewById(R.id.destination_amount);
            numberOfEvents = itemView.findViewById(R.id.destination_number_of_events);
            billingCode = itemView.findViewById(R.id.billing_code);
            dataQuantity = itemView.findViewById(R.id.data_quantity);
            groupDate = itemView.findViewById(R.id.groupDate);
        }

        @Override
        public void onClick(View v) {

            if(getItemViewType() == 3){
                // Reads from fitems, so the position refers to the list currently shown, which may
                // be filtered.
                DataItems dataItem = (DataItems) fitems.get(getAbsoluteAdapterPosition());

                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                DataSumarizationAdapter adapter = new DataSumarizationAdapter(mContext, dataItem.getDataItemList());
                builder.setNegativeButton(mContext.getResources().getString(R.string.close), (dialogInterface, i) -> dialogInterface.dismiss());
                // The dialog lists the summary's destinations through DataSumarizationAdapter,
                // with no item click listener.
                builder.setAdapter(adapter, null);
                AlertDialog alertDialog = builder.create();
                if(alertDialog.getWindow() != null)
                    alertDialog.getWindow().getAttributes().windowAnimations = R.style.DataSumarizationDialogTheme;

                alertDialog.show();

            }
        }
    }

    /**
     * Queries the phone lookup URI for the encoded number and keeps the id and name from the last
     * matching row. It returns {null, null} when nothing matches or the query gives no cursor.
     */
    private String[] retrieveContactInformation(String number) {
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        Cursor cursor = cr.query(uri, PROJECTION, null, null, null);

        String contactId = null;
        String contactName = null;
        if (cursor != null) {
            while (cursor.moveToNext()) {
                contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                contactName = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
            }
            cursor.close();
        }
        return new String[]{contactId, contactName};
    }

    @Override
    public Filter getFilter() {
        // A new Filter is built on every call. Android runs performFiltering on a worker thread
        // and publishResults on the UI thread.
        return new Filter() {
            @SuppressLint("DefaultLocale")
            @SuppressWarnings("unchecked")
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults result = new FilterResults();
                if (charSequence == null || charSequence.length() == 0) {
                    // An empty query hands back forigData itself, which restores the full list
                    // without the empty-state row.
                    result.values = forigData;
                    result.count = forigData.size();
                } else {
                    String number;
                    ArrayList<Detail> data = new ArrayList<>();
                    if (forigData == null) forigData = fitems;

                    if (forigData != null && forigData.size() > 0) {
                        for (Object g : forigData) {
                            if (g instanceof Detail) {
                                Detail detail = (Detail) g;

                                // Matches on the contact name when a lookup was done, even if that
                                // name is null, and otherwise on the number.
                                number = (detail.getContactInfo() == null) ? Utils.getNumber(detail) : detail.getContactInfo()[1];
                                // The callee is used when present, and the caller otherwise.
                                String dest = (detail.getCallee() == null) ? detail.getCaller() : detail.getCallee();

                                if ((number != null && number.toLowerCase().contains(charSequence.toString().toLowerCase())) ||
                                        dest.toLowerCase().contains(charSequence.toString().toLowerCase()))
                                    data.add(detail);

                            }
                        }

                    }
                    // LinkedHashMap keeps groups in the order first seen. Matches A (today), B
                    // (yesterday), C (today) become [today header, A, C, yesterday header, B].
                    Map<String, ArrayList<Detail>> groupedData = new LinkedHashMap<>();

                    for(Detail detail : data){
                        String category = Utils.getRelativeTimeSpan(detail.getDate());
                        if (groupedData.get(category) == null) {
                            ArrayList<Detail> group = new ArrayList<>();
                            group.add(detail);
                            groupedData.put(category, group);
                        } else
                            Objects.requireNonNull(groupedData.get(category)).add(detail);

                    }
                    ArrayList<Object> list = new ArrayList<>();
                    if (data.size() > 0) {
                        // Only the first header created gets true, so its layout can differ from
                        // the headers after it.
                        boolean firstGroup = true;
                        for (String key : groupedData.keySet()) {
                            // Details whose relative time span is null are left out together with
                            // their group.
                            if (key != null) {
                                list.add(new DateItem(key, firstGroup));
                                list.addAll(Objects.requireNonNull(groupedData.get(key)));
                                firstGroup = false;
                            }
                        }
                    }

                    // With no matches the result is an empty list: no headers and no empty-state
                    // row.
                    result.count = list.size();
                    result.values = list;
                }

                return result;
            }

            @SuppressLint("NotifyDataSetChanged")
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults filterResults) {
                try {
                    // Replaces the shown list with the filter result, then redraws every row.
                    fitems = (ArrayList<Object>) filterResults.values;
                } catch (Exception e){}
                notifyDataSetChanged();
            }
        };
    }

    /**
     * Holds the {contactId, displayName} array from retrieveContactInformation for one number.
     */
    private static class Cache {
        String[] contactInfo;
    }


    /**
     * Requires the exact Detail class and skips null elements. A null collection gives false.
     */
    private boolean containsDetail(Collection<?> coll) {
        if (coll != null) {
            for (Object o : coll){
                if (o != null && o.getClass() == Detail.class){
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Marker item that falls to view type 4 and is shown with the no_usage layout.
     */
    private static class EmptyDestination {
        public String description;
    }
}
