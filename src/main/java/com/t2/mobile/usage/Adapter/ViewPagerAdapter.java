/*
 * Supplies the pages of a ViewPager, with one page per title in R.array.services, and gives
 * positions 0, 1 and 2 a UniversalFragment tagged DUR, EVT or VOL. Fragments are cached by
 * position in fragmentList, so getItem reuses them and notifyChange can reach every fragment
 * created so far. Data comes from the Response passed to setResponse. getItem pushes it into a
 * fragment by position, while notifyChange pushes it by event type and tells each tagged fragment
 * to refresh. setResponse must run before either of these, because both do nothing while response
 * is null.
 */
package com.t2.mobile.usage.Adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;

import com.t2.mobile.usage.DataStructure.Response;
import com.t2.mobile.usage.Fragmetns.UniversalFragment;
import com.t2.mobile.usage.R;

import java.util.WeakHashMap;

public class ViewPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Cache of created fragments keyed by page position; getItem reuses its entries and
     * notifyChange walks its values.
     */
    private final WeakHashMap<Integer, UniversalFragment> fragmentList = new WeakHashMap<Integer, UniversalFragment>(3);
    @Nullable
    private Response response;
    private String[] items;

    public ViewPagerAdapter(FragmentManager fragmentManager, Context context) {
        super(fragmentManager);
        items = context.getResources().getStringArray(R.array.services);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        UniversalFragment fragment = fragmentList.get(position);
        if (fragment == null) {
            fragment = new UniversalFragment();
            // Positions past 2 can occur when items has more entries, and they get a fragment with
            // no event type and no data.
            if (position == 0) {
                fragment.setEventType("DUR");
            }
            else if (position == 1) {
                fragment.setEventType("EVT");
            }
            else if (position == 2) {
                fragment.setEventType("VOL");
            }
            fragmentList.put(position, fragment);
        }

        // Runs for cached fragments too, so a page that is requested again after POSITION_NONE
        // gets the current response.
        notifyFragmentUpdate(fragment, position);

        return fragment;
    }

    private void notifyFragmentUpdate(UniversalFragment fragment, int position) {

        if (response != null) {
            fragment.setUnits(response.getUnits());
            if (response.getDetails() != null) {
                switch (position) {
                    case 0: {
                        fragment.setData(response.getDetails().getVoice());
                        break;
                    }
                    case 1: {
                        fragment.setData(response.getDetails().getMessage());
                        break;
                    }
                    case 2: {
                        fragment.setData(response.getDetails().getData());
                        // Only the VOL page also receives the destination list for data.
                        fragment.setDestinationList(response.getDestinations().getData());
                        break;
                    }
                }
            }
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside items gives a null title instead of an exception.
        try {
            return items[position];
        } catch (ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    public void setItems(String[] items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        // The page count follows the titles array, not the three event types handled above.
        return items.length;
    }

    @Override
    public int getItemPosition(@NonNull Object object) {
        // Reporting every page as changed makes notifyDataSetChanged rebuild all pages through
        // getItem.
        return PagerAdapter.POSITION_NONE;
    }

    public void setResponse(@NonNull Response response) {
        this.response = response;
    }

    public void notifyChange() {
        try {
            for (UniversalFragment fragment : fragmentList.values()) {
                if (response != null) {
                    fragment.setUnits(response.getUnits());
                    if ("DUR".equals(fragment.getEventType()))
                        fragment.setData(response.getDetails().getVoice());
                    if ("EVT".equals(fragment.getEventType()))
                        fragment.setData(response.getDetails().getMessage());
                    if ("VOL".equals(fragment.getEventType())) {
                        fragment.setData(response.getDetails().getData());
                        fragment.setDestinationList(response.getDestinations().getData());
                    }
                    // Untagged fragments still get the units but are not told to refresh.
                    if (fragment.getEventType() != null)
                        fragment.notifyDataAdapterChange();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
