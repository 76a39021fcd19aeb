/*
 * Lists Destination items as rows showing a description and a formatted quantity, reusing recycled
 * rows through a ViewHolder kept in each view's tag. Every row is disabled and has its click
 * listener cleared, so the list is display-only.
 */
package com.t2.mobile.usage.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.t2.mobile.usage.DataStructure.Destination;
import com.t2.mobile.usage.R;
import com.t2.mobile.usage.Utils.Utils;

import java.util.List;

public class DataSumarizationAdapter extends ArrayAdapter<Destination> {

    public DataSumarizationAdapter(Context context, List<Destination> destinations) {
        // Resource 0 is passed because getView inflates data_item_layout itself.
        super(context, 0, destinations);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.data_item_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.description = convertView.findViewById(R.id.description);
            viewHolder.actualQuantity = convertView.findViewById(R.id.actualQuantity);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        Destination destination = getItem(position);
        if (destination != null) {
            viewHolder.description.setText(destination.getDescription());
            // The quantity is formatted by Utils.volumeConversion; a null item leaves the recycled
            // row's old text in place.
            viewHolder.actualQuantity.setText(Utils.volumeConversion(destination.getActualQuantity()));
        }
        convertView.setEnabled(false);
        convertView.setOnClickListener(null);
        return convertView;
    }

    private static class ViewHolder {
        private TextView actualQuantity, description;
    }
}
