/*
 * Hosts the contact tab as a React Native screen: onCreate sets the status bar mode,
 * getMainComponentName gives the component to run, and getBundle describes the asset bundle that
 * holds it.
 */
package com.tormevel.frame;

import android.os.Bundle;

import com.facebook.react.AsyncReactActivity;
import com.tormevel.frame.util.RnBundle;
import com.tormevel.utils.StatusBarUtil;

import javax.annotation.Nullable;

public class ContactTabActivity extends AsyncReactActivity {

  public static String name = "YNContactRootIndex";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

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
    // The asset path and URL hold the same file name, and its stem matches name.
    rnBundle.scriptType = ScriptType.ASSET;
    rnBundle.scriptPath = "YNContactRootIndex.android.bundle";
    rnBundle.scriptUrl = "YNContactRootIndex.android.bundle";
    return rnBundle;
  }
}
