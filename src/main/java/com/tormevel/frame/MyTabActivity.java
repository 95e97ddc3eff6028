/*
 * Hosts the MSTMyRootIndex React Native screen and keeps the last created instance in a static
 * field, so RootTabActivity can reach it and call resume when its fourth tab is selected.
 */
package com.tormevel.frame;

import android.os.Bundle;

import com.facebook.react.AsyncReactActivity;
import com.tormevel.frame.util.RnBundle;
import com.tormevel.utils.StatusBarUtil;

public class MyTabActivity extends AsyncReactActivity {
  private static final String TAG = "zll--MyTabActivity";
  public static MyTabActivity instance = null;
  public static String name = "MSTMyRootIndex";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Set after super.onCreate; getInstance returns null until this runs and afterwards returns
    // the most recently created instance.
    instance = this;

    StatusBarUtil.setStatusBarMode(this, true, -1512725);
  }

  public static MyTabActivity getInstance() {
    return instance;
  }

  public void resume() {
    super.onResume();
  }

  @Override
  protected String getMainComponentName() {
    return name;
  }

  @Override
  protected RnBundle getBundle() {
    RnBundle rnBundle = new RnBundle();
    rnBundle.scriptType = ScriptType.ASSET;
    rnBundle.scriptPath = "MSTMyRootIndex.android.bundle";
    rnBundle.scriptUrl = "MSTMyRootIndex.android.bundle";
    return rnBundle;
  }
}
