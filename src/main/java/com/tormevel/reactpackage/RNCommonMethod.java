/*
 * Exposes native actions to React Native JavaScript under the module name RNNativeMethods. Each
 * method is either a one-way call or settles the Promise it receives. Screens are launched from
 * the application context by class name. View changes are posted to the main looper. Decryption
 * runs on the shared ThreadPoolManager pool and Bluetooth switching runs on a new thread, so the
 * calling bridge thread is not held while they work.
 */
package com.tormevel.reactpackage;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.tormevel.MainApplication;
import com.tormevel.MyActivityManager;
import com.tormevel.frame.LoginActivity;
import com.tormevel.method.ThreadPoolManager;
import com.tormevel.utils.AESUtils;
import com.tormevel.utils.MyFileLog;

public class RNCommonMethod extends ReactContextBaseJavaModule {
    private static final String TAG = "zll--RNCommonMethod";
    private ReactApplicationContext reactApplicationContext;

    public RNCommonMethod(ReactApplicationContext reactContext) {
        super(reactContext);
        reactApplicationContext = reactContext;
    }

    @ReactMethod
    public void decryptAES(final String key, final String iv, final String content, final Promise promise) {
        // The bridge call returns at once, and the Promise is settled later from a pool thread.
        ThreadPoolManager.getInstance().addExecuteTask(new Runnable() {
            @Override
            public void run() {
                try {
                    String result = AESUtils.decryptAES(content, key, iv);
                    promise.resolve(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure, such as malformed Base64, a key or IV of the wrong length, or
                    // bad padding, rejects with the code "Err".
                    promise.reject("Err");
                }
            }
        });
    }

    @Override
    public String getName() {
        // JavaScript reaches this module as NativeModules.RNNativeMethods.
        return "RNNativeMethods";
    }

    @ReactMethod
    public void toLoginActivity() {
    }

    @ReactMethod
    public void startLoginActivity() {
        Intent intent = new Intent(reactApplicationContext, LoginActivity.class);
        // The application context is not an Activity, so Android requires FLAG_ACTIVITY_NEW_TASK
        // to start an activity from it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // initDelay is called before the login screen is started.
        MainApplication.instance.initDelay();
        reactApplicationContext.startActivity(intent);
    }

    @ReactMethod
    public void startFrameNativePage(String classname) {
        try {
            // The class name is built from the argument, so "RootTab" opens
            // com.tormevel.frame.RootTabActivity. A name with no matching class only logs an error
            // and opens nothing.
            Class clazz = Class.forName("com.tormevel.frame." + classname + "Activity");
            Intent intent = new Intent(reactApplicationContext, clazz);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Only the RootTab launch calls initDelay first.
            if (TextUtils.equals(classname, "RootTab")) {
                MainApplication.instance.initDelay();
            }
            reactApplicationContext.startActivity(intent);
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "startNativePage: " + e.getStackTrace());
        }
    }

    @ReactMethod
    public void pushNewBundle(String className, ReadableMap params) {
        try {
            // className must be a simple class name inside com.tormevel.jspage, for example
            // "MSTHosInWbRootIndex". A missing class only logs an error.
            Class clazz = Class.forName("com.tormevel.jspage." + className);
            Intent intent = new Intent(reactApplicationContext, clazz);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reactApplicationContext.startActivity(intent);
        } catch (ClassNotFoundException e) {

            Log.e(TAG, "startNativePage: " + e.getStackTrace());
        }
    }

    @ReactMethod
    public void pop() {

        // Finishes whichever activity MyActivityManager reports as current.
        MyActivityManager.getInstance().getCurrentActivity().finish();
    }

    @ReactMethod
    public void showBottomBar(final Boolean show) {
        // Looper.myLooper()
        // 这个方法有可能返回为null（因为当前线程没有关联任何一个Looper对象），
        // 比如在手动启动一个线程的run方法中（而Activity onCreate()方法，Receiver的onReceiver()方法，Service的onStart()方法，内部类中的方法都运行在UI线程或主线程中，这些主线程都是绑定有关联的Looper对象）获取当前线程关联的Looper对象
        Log.d(TAG, "Looper.myLooper: " + Looper.myLooper());
        Log.d(TAG, "Looper.getMainLooper(): " + Looper.getMainLooper());
        // Views may only be changed on the main thread, so the update is posted to the main looper
        // when this call comes from another thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // VISIBLE shows the tab bar; GONE hides it and frees its layout space.
                    if (show) {
                        ((MainApplication) reactApplicationContext.getApplicationContext()).mainActivity.getTabbar().setVisibility(View.VISIBLE);
                    } else {
                        ((MainApplication) reactApplicationContext.getApplicationContext()).mainActivity.getTabbar().setVisibility(View.GONE);
                    }
                }
            });

        }
    }

    @ReactMethod
    public void setBluetooth(final Boolean state) {
        // Switching runs on its own thread so the bridge call returns at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                // 设备不支持蓝牙
                if (bluetoothAdapter == null) {
                    return;
                }
                int status = bluetoothAdapter.getState();
                // The adapter is switched only when its state differs from the request. While it
                // is turning on or off, neither branch matches and nothing changes.
                if (status == BluetoothAdapter.STATE_OFF && state) {
                    bluetoothAdapter.enable();
                } else if (status == BluetoothAdapter.STATE_ON && !state) {
                    bluetoothAdapter.disable();
                }
            }
        }).start();

    }

    @ReactMethod
    public void getBTStatus(Promise promise) {
        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Resolves true only when an adapter exists and is fully on. A missing adapter or a state
        // in transition resolves false.
        if (bluetoothAdapter != null && bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
            promise.resolve(true);
        } else {
            promise.resolve(false);
        }
    }

    @ReactMethod
    public void setScreenOn(Boolean b) {
        Log.d("gnn", "setScreenOn: --");
    }

    @ReactMethod
    public void setNewsBadge(final String num) {
        Log.d(TAG, "setNewsBadge: " + num + "0");
        // JS calls arrive on the native-modules thread; the tab bar is changed on the UI thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // "0" hides the badge on tab index 1. Any other string, such as "5", is shown as
                // that tab's badge text.
                if (num.equals("0")) {
                    ((MainApplication) reactApplicationContext.getApplicationContext()).mainActivity.getTabbar().hideBadge(1);
                } else {
                    ((MainApplication) reactApplicationContext.getApplicationContext()).mainActivity.getTabbar().showBadge(1, num);
                }
            }
        });
    }

    //==========================JS写日志到本地
    @ReactMethod
    public void logToFile(boolean isOpen,
                          String tag,
                          String message) {
        // The switch is global, so a call with isOpen false silences every other MyFileLog caller
        // until a later call turns it back on. The message is then written at debug level.
        MyFileLog.MYLOG_SWITCH = isOpen;
        MyFileLog.d(tag, message);
    }
}
