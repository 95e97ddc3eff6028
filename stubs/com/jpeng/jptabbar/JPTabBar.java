/* Stand-in for the JPTabBar library (not served): a small working tab bar; not its code. */
package com.jpeng.jptabbar;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.jpeng.jptabbar.anno.NorIcons;
import com.jpeng.jptabbar.anno.SeleIcons;
import com.jpeng.jptabbar.anno.Titles;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

/**
 * A tab per entry of the inflating activity's @Titles, @SeleIcons and @NorIcons arrays: icon,
 * title and a badge. A tap selects the tab and the linked pager's page; a page change selects its
 * tab.
 */
public class JPTabBar extends LinearLayout {
    private static final int SELECTED_COLOR = Color.rgb(0x1E, 0x6F, 0xD9);
    private static final int NORMAL_COLOR = Color.rgb(0x75, 0x75, 0x75);

    private final int[] mSelectedIcons;
    private final int[] mNormalIcons;
    private final ImageView[] mIcons;
    private final TextView[] mTitles;
    private final TextView[] mBadges;
    private int mSelected = -1;
    private ViewPager mPager;
    private OnTabSelectListener mTabListener;
    private BadgeDismissListener mDismissListener;
    private boolean mGradientEnable;
    private boolean mPageAnimateEnable;

    public JPTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        int[] titles = annotatedArray(context, Titles.class);
        mSelectedIcons = annotatedArray(context, SeleIcons.class);
        mNormalIcons = annotatedArray(context, NorIcons.class);
        mIcons = new ImageView[titles.length];
        mTitles = new TextView[titles.length];
        mBadges = new TextView[titles.length];
        for (int i = 0; i < titles.length; i++) {
            LinearLayout tab = new LinearLayout(context);
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            mIcons[i] = new ImageView(context);
            mTitles[i] = new TextView(context);
            mTitles[i].setText(titles[i]);
            mBadges[i] = new TextView(context);
            mBadges[i].setTextColor(Color.WHITE);
            mBadges[i].setBackgroundColor(Color.RED);
            mBadges[i].setVisibility(GONE);
            tab.addView(mBadges[i]);
            tab.addView(mIcons[i]);
            tab.addView(mTitles[i]);
            final int index = i;
            tab.setOnClickListener(v -> select(index));
            addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        }
        setSelectTab(0);
    }

    private static int[] annotatedArray(Object host, Class<? extends Annotation> type) {
        for (Field field : host.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(type)) {
                try {
                    field.setAccessible(true);
                    return (int[]) field.get(host);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return new int[0];
    }

    private void select(int index) {
        if (mTabListener != null && mTabListener.onInterruptSelect(index)) {
            return;
        }
        setSelectTab(index);
        if (mPager != null) {
            mPager.setCurrentItem(index, mPageAnimateEnable);
        }
        if (mTabListener != null) {
            mTabListener.onTabSelect(index);
        }
    }

    public void setSelectTab(int index) {
        mSelected = index;
        for (int i = 0; i < mTitles.length; i++) {
            boolean selected = i == index;
            mIcons[i].setImageResource(selected ? mSelectedIcons[i] : mNormalIcons[i]);
            mTitles[i].setTextColor(selected ? SELECTED_COLOR : NORMAL_COLOR);
        }
    }

    public void setContainer(ViewPager pager) {
        mPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (position != mSelected) {
                    setSelectTab(position);
                    if (mTabListener != null) {
                        mTabListener.onTabSelect(position);
                    }
                }
            }
        });
    }

    public void showBadge(int position, String text) {
        mBadges[position].setText(text);
        mBadges[position].setVisibility(VISIBLE);
    }

    public void hideBadge(int position) {
        mBadges[position].setVisibility(GONE);
    }

    /** No middle view is configured. */
    public View getMiddleView() {
        return null;
    }

    public void setGradientEnable(boolean enable) {
        // Only stored: nothing here reads it, while in the library it fades tab colors as the
        // pager slides.
        mGradientEnable = enable;
    }

    public void setPageAnimateEnable(boolean enable) {
        mPageAnimateEnable = enable;
    }

    public void setTabListener(OnTabSelectListener listener) {
        mTabListener = listener;
    }

    public void setDismissListener(BadgeDismissListener listener) {
        // Kept but never called, since badges here cannot be dragged away; in the library dragging
        // a badge off dismisses it and calls onDismiss.
        mDismissListener = listener;
    }
}
