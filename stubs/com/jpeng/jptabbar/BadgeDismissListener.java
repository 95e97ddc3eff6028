/* Stand-in for the JPTabBar library (not served): a small working tab bar; not its code. */
package com.jpeng.jptabbar;

public interface BadgeDismissListener {
    void onDismiss(int position);
}
