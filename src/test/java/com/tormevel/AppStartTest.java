/*
 * Checks that the app starts as it does from the launcher: the login screen first, then, when JS
 * asks for it, the tab shell with four tabs and four pages. It also checks that closing the shell
 * destroys its embedded page. print and collect walk a view tree and print the text of each
 * visible TextView for reading in the test output.
 */
package com.tormevel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.jpeng.jptabbar.JPTabBar;
import com.tormevel.frame.LoginActivity;
import com.tormevel.frame.MyTabActivity;
import com.tormevel.frame.RootTabActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app's start; it also prints what the screens show and what was sent to JS. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherOpensLoginThenTheFourTabShell() throws Throwable {
        Activity login = AppHarness.launch();
        assertTrue(login instanceof LoginActivity);
        print("launcher", login);

        ReactApplicationContext react = AppHarness.reactContext();
        // Called by module and method name as JS would call it; the module starts the shell
        // activity, which openStarted then builds.
        react.callMethod("RNNativeMethods", "startFrameNativePage", "RootTab");
        RootTabActivity root = (RootTabActivity) AppHarness.openStarted();

        JPTabBar tabBar = root.getTabbar();
        ViewPager pager = root.findViewById(R.id.view_pager);
        assertEquals(4, tabBar.getChildCount());
        assertEquals(4, pager.getAdapter().getCount());
        tabBar.getChildAt(2).performClick();
        // Clicking the third tab view selects page 2 of the pager.
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(1);
        print("RootTabActivity's pager (pages 0 to 2 laid out)", pager);
        print("tab bar", tabBar);
        System.out.println("ReactNativeJS log: " + AppHarness.jsEvents());
    }

    @Test
    public void closingTheTabShellEndsItsPages() throws Throwable {
        AppHarness.launch();
        ActivityController<RootTabActivity> shell = Robolectric.buildActivity(RootTabActivity.class).setup();
        // Read after setup, once the shell has created its page, so that page's own end can be
        // checked after the shell is destroyed.
        MyTabActivity page = MyTabActivity.getInstance();
        shell.pause().stop().destroy();
        assertTrue(page.isDestroyed());
    }

    private static void print(String screen, Activity activity) {
        print(screen, activity.getWindow().getDecorView());
    }

    private static void print(String screen, View view) {
        StringBuilder text = new StringBuilder();
        collect(view, text);
        System.out.println(screen + " shows:" + text);
    }

    private static void collect(View view, StringBuilder text) {
        // Only the TextView's own visibility is checked, so a visible TextView inside a hidden
        // group is still printed; Buttons and other TextView subclasses count too.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            text.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
