/*
 * Runs the MSTLoginRootIndex React Native screen from an asset bundle and logs each lifecycle
 * callback under TAG, so the order of create, start, resume, pause, stop, restart and destroy can
 * be followed in logcat.
 */
package com.tormevel.frame;

import android.os.Bundle;
import android.util.Log;

import com.facebook.react.AsyncReactActivity;
import com.tormevel.frame.util.RnBundle;
import com.tormevel.utils.StatusBarUtil;

public class LoginActivity extends AsyncReactActivity {
  private static final String TAG = "zll--LoginActivity";

  /**
   * Private here, unlike the public name fields of the tab activities, so no other class can
   * reassign it.
   */
  private static String name = "MSTLoginRootIndex";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Logged before super.onCreate, so the entry appears even if the base setup throws.
    Log.d(TAG, "onCreate: ");
    super.onCreate(savedInstanceState);

    StatusBarUtil.setStatusBarMode(this, true, -1512725);
  }

  @Override
  protected String getMainComponentName() {
    return name;
  }

  @Override
  protected RnBundle getBundle() {
    RnBundle rnBundle = new RnBundle();
    rnBundle.scriptType = ScriptType.ASSET;
    rnBundle.scriptPath = "MSTLoginRootIndex.android.bundle";
    rnBundle.scriptUrl = "MSTLoginRootIndex.android.bundle";
    return rnBundle;
  }

  @Override
  protected void onStop() {
    super.onStop();
    Log.d(TAG, "onStop: ");
  }

  @Override
  protected void onPause() {
    super.onPause();
    Log.d(TAG, "onPause: ");
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    Log.d(TAG, "onRestart: ");
  }

  @Override
  protected void onStart() {
    super.onStart();
    Log.d(TAG, "onStart: ");
  }

  @Override
  protected void onResume() {
    super.onResume();
    Log.d(TAG, "onResume: ");
  }

  @Override
  protected void onDestroy() {
    // Logged before super.onDestroy, so it comes ahead of any output from the base teardown.
    Log.d(TAG, "onDestroy: ");
    super.onDestroy();
  }
}
