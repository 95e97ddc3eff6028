/* Stand-in for the JPTabBar library (not served): a small working tab bar; not its code. */
package com.jpeng.jptabbar;

public interface OnTabSelectListener {
    void onTabSelect(int index);

    /** True keeps the current tab. */
    boolean onInterruptSelect(int index);
}
