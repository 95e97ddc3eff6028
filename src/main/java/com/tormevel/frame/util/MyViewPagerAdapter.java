/*
 * Adapts a fixed list of prebuilt views to a ViewPager: each page's object is the view itself,
 * added to the container when instantiated and removed when destroyed.
 */
package com.tormevel.frame.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * Pages over views that already exist, such as the tab shell's embedded activities.
 */
public class MyViewPagerAdapter extends PagerAdapter {
    /**
     * Held as passed, not copied; if the caller changes the list, the pager has to be told through
     * notifyDataSetChanged.
     */
    private final List<View> mViews;

    public MyViewPagerAdapter(List<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page's key object is its own view, so identity comparison matches them.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = mViews.get(position);
        // A view can have only one parent, so destroyItem must remove it before the same position
        // is instantiated again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
