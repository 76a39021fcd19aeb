/*
 * Builds the single mixed list that a RecyclerView shows, from values set on the fragment
 * beforehand: units filtered by event type, a block of destinations, and details grouped under
 * date headers. The setters only store these values. onCreateView inflates the layout and creates
 * the adapter. onViewCreated passes the event type to the adapter and, on a fresh start, calls
 * notifyDataAdapterChange, which flattens everything into one List<Object> for the adapter.
 * notifyDataAdapterChange uses the adapter, so it must not run before onCreateView has created it.
 */
package com.t2.mobile.usage.Fragmetns;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.t2.mobile.usage.Adapter.DetailsAdapter;
import com.t2.mobile.usage.DataStructure.DataItems;
import com.t2.mobile.usage.DataStructure.DateItem;
import com.t2.mobile.usage.DataStructure.Destination;
import com.t2.mobile.usage.DataStructure.Detail;
import com.t2.mobile.usage.DataStructure.Information;
import com.t2.mobile.usage.DataStructure.Units;
import com.t2.mobile.usage.R;
import com.t2.mobile.usage.Utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class UniversalFragment extends Fragment {
    private DetailsAdapter adapter;
    /**
     * Starts empty, but setData can replace it with null, which makes notifyDataAdapterChange skip
     * the detail section.
     */
    private List<Detail> list = new ArrayList<>();
    private List<Destination> destinationList = new ArrayList<>();
    private Units units;
    /**
     * Chooses the units list ("VOL" selects the data balance) and is the substring each entry's
     * rum must contain. It must be set before notifyDataAdapterChange runs with units present.
     */
    private String eventType;
    /**
     * Kept between onCreateView calls so a restore into the same instance returns the existing
     * view and adapter.
     */
    private View view;

    public UniversalFragment() {

    }

    public void setUnits(Units units) {
        this.units = units;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getEventType() {
        return this.eventType;
    }

    public void setData(List<Detail> details) {
        this.list = details;
    }

    public void setDestinationList(List<Destination> destinations) {
        this.destinationList = destinations;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and adapter are built on a fresh creation, and on a restore into an instance
        // that holds no view yet. Otherwise the view field already holds them.
        if (savedInstanceState == null || view == null) {
            view = inflater.inflate(R.layout.recycler_view_layout, container, false);
            RecyclerView recyclerView = view.findViewById(R.id.recycler_list);

            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            adapter = new DetailsAdapter(getContext(), eventType);
            recyclerView.setAdapter(adapter);
        }

        return view;
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // The adapter was made on the onCreateView path that created the view, so it is non-null
        // here.
        adapter.setEventType(eventType);

        // On a restore the list is not rebuilt here.
        if (savedInstanceState == null) {
            notifyDataAdapterChange();
        }
    }

    /**
     * Output order is the matching units sorted by description, then one DataItems row holding all
     * destinations, then each day's details behind a DateItem header. For example, details whose
     * relative spans are "A", "B", "A" give header A (first), detail 1, detail 3, header B, detail
     * 2.
     */
    public void notifyDataAdapterChange() {
        List<Object> datas = new ArrayList<>();
        List<Information> informations = new ArrayList<>();

        if (units != null) {
            List<Information> unitList;

            // Only the exact string "VOL" picks the data balance; any other event type, null
            // included, reads the information list.
            if ("VOL".equals(eventType)) {
                unitList = units.getDataBalance();
            } else {
                unitList = units.getInformation();
            }

            for (Information information : unitList) {
                String matchedRum;

                // For "EUR" entries the targeted rum is matched instead of the rum. Matching is by
                // substring, and eventType must be non-null because contains rejects null. An
                // entry without the rum it is matched by is left out.
                if ("EUR".equals(information.getRum())) {
                    matchedRum = information.getTargetedRum();
                } else {
                    matchedRum = information.getRum();
                }

                if (matchedRum != null && matchedRum.contains(eventType)) {
                    informations.add(information);
                }

            }

            // Sorted by description in natural, case-sensitive String order; a missing description
            // sorts as empty.
            Collections.sort(informations, new Comparator<Information>() {
                public int compare(Information o1, Information o2) {
                    return Objects.toString(o1.getDescription(), "").compareTo(Objects.toString(o2.getDescription(), ""));
                }
            });

            datas.addAll(informations);
        }

        // All destinations go into one row rather than one row each; a null or empty list adds no
        // row.
        if (destinationList != null && destinationList.size() > 0) {
            DataItems item = new DataItems();
            item.setDataItemList(destinationList);
            datas.add(item);
        }

        if (list != null) {
            // LinkedHashMap keeps the groups in the order each span key first appears, and each
            // group keeps the input order of its details.
            LinkedHashMap<String, List<Detail>> detailsByDay = new LinkedHashMap<>();

            for (Detail detail : list) {
                String relativeTimeSpan = Utils.getRelativeTimeSpan(detail.getDate());

                if (detailsByDay.get(relativeTimeSpan) == null) {
                    List<Detail> group = new ArrayList<>();
                    group.add(detail);
                    detailsByDay.put(relativeTimeSpan, group);
                } else {
                    Objects.requireNonNull(detailsByDay.get(relativeTimeSpan)).add(detail);
                }
            }

            // Only the first header is created with true; every later one gets false.
            boolean firstHeader = true;

            for (Map.Entry<String, List<Detail>> stringListEntry : detailsByDay.entrySet()) {
                datas.add(new DateItem(stringListEntry.getKey(), firstHeader));
                datas.addAll(stringListEntry.getValue());
                firstHeader = false;
            }
        }

        adapter.setAdapterData(datas);
    }

    public DetailsAdapter getDetailsAdapter() {
        return adapter;
    }
}
