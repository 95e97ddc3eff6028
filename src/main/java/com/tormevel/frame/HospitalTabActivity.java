/*
 * Hosts the MSTDoctorRootIndex React Native screen used as the first page of RootTabActivity:
 * onCreate sets the status bar mode, and the two overrides name the component and the asset bundle
 * it comes from.
 */
package com.tormevel.frame;

import android.os.Bundle;

import com.facebook.react.AsyncReactActivity;
import com.tormevel.frame.util.RnBundle;
import com.tormevel.utils.StatusBarUtil;

import javax.annotation.Nullable;

public class HospitalTabActivity extends AsyncReactActivity {

  public static String name = "MSTDoctorRootIndex";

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
    // Path and URL hold one asset file name whose stem is the component name.
    rnBundle.scriptType = ScriptType.ASSET;
    rnBundle.scriptPath = "MSTDoctorRootIndex.android.bundle";
    rnBundle.scriptUrl = "MSTDoctorRootIndex.android.bundle";
    return rnBundle;
  }
}
