package com.t2.mobile.usage.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A row of tabs, one per page of the ViewPager: the page title with its icon above. Tapping a
 * tab selects its page, and the tab of the selected page is marked as selected.
 */
public class SlidingTabLayout extends LinearLayout {
    private boolean distributeEvenly;
    private int tabViewLayoutId;
    private int tabViewTextViewId;
    private int[] iconIds;

    private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            markSelected(position);
        }
    };

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    public void setCustomTabView(int layoutResId, int textViewId, int[] iconIds) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
        this.iconIds = iconIds;
    }

    public void setViewPager(ViewPager viewPager) {
        removeAllViews();
        viewPager.removeOnPageChangeListener(pageListener);
        viewPager.addOnPageChangeListener(pageListener);

        PagerAdapter adapter = viewPager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, this, false);
            TextView title = tab.findViewById(tabViewTextViewId);
            title.setText(adapter.getPageTitle(i));
            if (i < iconIds.length) {
                title.setCompoundDrawablesWithIntrinsicBounds(0, iconIds[i], 0, 0);
            }
            if (distributeEvenly) {
                LayoutParams lp = (LayoutParams) tab.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            final int position = i;
            tab.setOnClickListener(v -> viewPager.setCurrentItem(position));
            addView(tab);
        }
        markSelected(viewPager.getCurrentItem());
    }

    private void markSelected(int position) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setSelected(i == position);
        }
    }
}
