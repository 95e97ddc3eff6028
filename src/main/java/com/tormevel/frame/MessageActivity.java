/*
 * Hosts a React Native screen whose JS comes from an asset bundle. getBundle tells
 * AsyncReactActivity where to load the script from, and getMainComponentName names the component
 * to start.
 */
package com.tormevel.frame;

import android.os.Bundle;

import com.facebook.react.AsyncReactActivity;
import com.tormevel.frame.util.RnBundle;
import com.tormevel.utils.StatusBarUtil;

import javax.annotation.Nullable;

/**
 * Shows the message tab page (tab 1, which setNewsBadge badges) from the YNMessageRootIndex
 * bundle. Its status bar uses the same mode and value as the other screens.
 */
public class MessageActivity extends AsyncReactActivity {

  /**
   * Must equal the component name registered inside YNMessageRootIndex.android.bundle, which
   * getBundle loads from assets.
   */
  public static String name = "YNMessageRootIndex";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Runs after super.onCreate so the window exists; true asks for dark status-bar icons over the
    // given colour.
    StatusBarUtil.setStatusBarMode(this, true, -1512725);

  }

  @Nullable
  @Override
  protected String getMainComponentName() {
    return name;
  }

  @Override
  protected RnBundle getBundle() {
    RnBundle rnBundle = new RnBundle();
    // Path and URL both hold the same asset file name, and scriptType says it comes from assets.
    rnBundle.scriptType = ScriptType.ASSET;
    rnBundle.scriptPath = "YNMessageRootIndex.android.bundle";
    rnBundle.scriptUrl = "YNMessageRootIndex.android.bundle";
    return rnBundle;
  }
}
