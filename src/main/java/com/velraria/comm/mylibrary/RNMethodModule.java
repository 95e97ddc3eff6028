/*
 * Bridges a React Native screen to Bluetooth medical devices and to scanner broadcasts. JS calls
 * the @ReactMethod entry points to scan, connect and send commands, and almost every outcome comes
 * back later as a named event through mEventManager rather than as a return value. One shared
 * BleDeviceManager holds the discovered devices and the discover listener, so each start-scan call
 * sets a search type, enables scanning and installs the listener that picks the event name.
 * Connect methods attach a connection callback that, once services are found, installs a
 * device-specific result callback chosen by name prefix. Card-reader and query calls answer
 * through Promises instead.
 */
package com.velraria.comm.mylibrary;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.velraria.comm.DGMS.algorithm.Algorithm20;
import com.velraria.comm.mylibrary.NativeDevice.BleDGType2Device;
import com.velraria.comm.mylibrary.NativeDevice.BleDynamicGlucose;
import com.velraria.comm.mylibrary.NativeDevice.BleNativeAccuGlucoseDevice;
import com.velraria.comm.mylibrary.NativeDevice.BleNativeBeneCheckerDevice;
import com.velraria.comm.mylibrary.NativeDevice.BleNativeBioLandGlucoseDevice;
import com.velraria.comm.mylibrary.NativeDevice.BleNativeDYDevice;
import com.velraria.comm.mylibrary.NativeDevice.BleNativeEnuoBPDevice;
import com.velraria.comm.mylibrary.NativeDevice.BleNativeEnuoGlucoseDevice;
import com.velraria.comm.mylibrary.NativeDevice.BleNativeHMDGlucoseDevice;
import com.velraria.comm.mylibrary.NativeDevice.BleNativeRBPDeviceCallback;
import com.velraria.comm.mylibrary.NativeDevice.GlucoseData;
import com.velraria.comm.mylibrary.NativeDevice.InvsIdCard;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.fenretro.gluc.McuDataOperateAndAnysis;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * Acts as the manager's device-list and Bluetooth-status listener as well as a React module. Most
 * public methods are synchronized on this instance, so a blocking step inside one, such as the 500
 * ms sleeps in connectDynamicGlucose and connectACID, holds back every other synchronized call
 * until it ends.
 */
public class RNMethodModule extends ReactContextBaseJavaModule implements BleDeviceManager.UpdateDeviceListCallback, BleDeviceManager.BTStatusCallback {
    /**
     * Created in the constructor and used by every callback to push events to JS; it is public, so
     * code outside this class can emit through the same emitter.
     */
    public KOJNativeEventManager mEventManager;

    private ReactApplicationContext mReactContext;
    private Activity _activity = null;
    private String TAG = "RN_Android";
    /**
     * Gate for onUpdateDeviceList; it starts false, so device lists from the manager are discarded
     * until JS calls startUpdateDeviceList.
     */
    private boolean mIsUpdateDeviceList = false;

    /**
     * Last card reader chosen by startCardReaderScan or connectCardReader, written from their
     * worker threads; stopCardReaderScan and readCard do not read it and look the reader up again
     * in the manager's list.
     */
    BTCSFZReaderDevice mReaderDevice;

    /**
     * Static, so every instance of the module shares it; when true, onUpdateDeviceList appends a
     * fixed pseudo-device entry to each list it emits.
     */
    public static boolean includeAllInOne = false;

    /**
     * Turns scanner broadcasts into SCAN_CODE events. Both actions carry the text in the
     * Scan_context extra and differ only in the deviceStatus they report, ScanResultFront or
     * ScanResultBackground.
     */
    private BroadcastReceiver mScanDataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if(action.equals("com.android.scancontext")){//前
                String result = intent.getStringExtra("Scan_context");
                Log.i(TAG, "card info1:" + intent.getExtras().toString());
                WritableMap map = Arguments.createMap();
                map.putString("deviceStatus", "ScanResultFront");
                map.putString("result", result);
                mEventManager.sendCustomEvent("SCAN_CODE", map);
            }else if(action.equals("com.android.scanservice.scancontext")){//后
                String result = intent.getStringExtra("Scan_context");
                Log.i(TAG, "card info2:" + intent.getExtras().toString());
                WritableMap map = Arguments.createMap();
                map.putString("deviceStatus", "ScanResultBackground");
                map.putString("result", result);
                mEventManager.sendCustomEvent("SCAN_CODE", map);
            }
        }
    };

    /**
     * Registers the scan receiver for its two actions, creates the event emitter, and subscribes
     * this module to the shared manager's list and Bluetooth-status callbacks, then mutes the
     * manager's log; JS can turn logging back on through showLog.
     */
    public RNMethodModule(ReactApplicationContext reactContext) {
        super(reactContext);
        mReactContext = reactContext;
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.android.scancontext");
        filter.addAction("com.android.scanservice.scancontext");

        mReactContext.registerReceiver(mScanDataReceiver, filter);
        mEventManager = new KOJNativeEventManager(mReactContext);
        BleDeviceManager.get(mReactContext).setUpdateDeviceListCallback(this);
        BleDeviceManager.get(mReactContext).setStatusCallback(this);
        BleDeviceManager.get(reactContext).showLog(false);
    }

    @Override
    public String getName() {
        return "RNMethodModule";
    }

    @Override
    public synchronized void onUpdateDeviceList(ArrayList<BleDevice> deviceList) {
        // Lists that arrive while updates are off are dropped, not queued; the flag is read under
        // the same lock that the start and stop methods take.
        if (!mIsUpdateDeviceList) {
            return;
        }
        WritableArray deviceArray = Arguments.createArray();
        int deviceCount = deviceList.size();
        for (int i = 0; i < deviceCount; i++) {
            BleDevice device = deviceList.get(i);
            // Devices without a native device object are left out, which also keeps the
            // getNativeDevice() calls below from running on null.
            if (device.getNativeDevice() == null) {
                continue;
            }
            WritableMap map = Arguments.createMap();
            map.putString("deviceName", device.getDeviceName());
            map.putString("deviceMac", device.getMacAddress());
            // The state is turned into text by string concatenation, so JS receives the string
            // form of the DeviceConnectState value.
            map.putString("deviceStatus", device.getDeviceState() + "");
            map.putString("connectedStatus", device.getNativeDevice().getConnectedStatus());
            map.putString("deviceDisplayName", device.getNativeDevice().getDeviceDisplayName());
            deviceArray.pushMap(map);
        }
        // The pseudo entry has an empty MAC and a fixed Connected status; it is appended after the
        // real devices, so when enabled it is always the last element.
        if (includeAllInOne) {
            WritableMap allInOneMap = Arguments.createMap();
            allInOneMap.putString("deviceName", "一体机");
            allInOneMap.putString("deviceMac", "");
            allInOneMap.putString("deviceStatus", "Connected");
            allInOneMap.putString("connectedStatus", "Connected");
            allInOneMap.putString("deviceDisplayName", "一体机");
            deviceArray.pushMap(allInOneMap);
        }
        // The whole list goes out as one UPDATE_DEVICE_LIST event; an empty device list still
        // produces an event, carrying an empty array or only the pseudo entry.
        mEventManager.sendCustomEvent("UPDATE_DEVICE_LIST", deviceArray);
    }

    /**
     * Only flips the gate; the next list the manager reports is the first one forwarded to JS.
     */
    @ReactMethod
    public synchronized void startUpdateDeviceList() {
        mIsUpdateDeviceList = true;
    }

    @ReactMethod
    public synchronized void stopUpdateDeviceList() {
        mIsUpdateDeviceList = false;
    }

    /**
     * Asks the manager to post its current list; a list posted back through onUpdateDeviceList is
     * still dropped unless startUpdateDeviceList has been called.
     */
    @ReactMethod
    public synchronized void forceUpdateDeviceList() {
        BleDeviceManager.get(mReactContext).postUpdateDeviceList();
    }

    @ReactMethod
    public synchronized void showLog(boolean needShow) {
        BleDeviceManager.get(mReactContext).showLog(needShow);
    }

    /**
     * Runs on its own thread and acts only when the adapter is fully off or fully on. While the
     * adapter is turning on or off, or is already in the asked state, nothing happens; JS learns
     * the outcome only through the UPDATE_BT_STATUS events from turnOnBT and turnOffBT.
     */
    @ReactMethod
    public void setBluetooth(Boolean isOpen) {
        new Thread(() -> {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            int currentState = bluetoothAdapter.getState();
            if (currentState == BluetoothAdapter.STATE_OFF && isOpen) {
                bluetoothAdapter.enable();
            } else if (currentState == BluetoothAdapter.STATE_ON && !isOpen) {
                bluetoothAdapter.disable();
            }
        }).start();
    }

    /**
     * The lock covers only starting the worker thread; scanning, the listener and the connection
     * all run after this method has returned. The promise settles only when a device named with
     * the DEVICE_TYPE_CARD_TYPE prefix is discovered, so it stays pending if no reader is ever
     * seen.
     */
    @ReactMethod
    public synchronized void startCardReaderScan(Promise promise) {
        new Thread() {
            @Override
            public void run() {
                BleDeviceManager.get(mReactContext).setSearchedDeviceType(ENDeviceConst.SEARCH_TYPE_CARD_READER);
                BleDeviceManager.get(mReactContext).enableBleScan();
                BleDeviceManager.get(mReactContext).setDiscoverListener(new BleDeviceManager.DiscoverListener() {

                    @Override
                    public void onEvent(BleDeviceManager.DiscoverEvent discoverEvent) {

                        BleDevice device = discoverEvent.getDevice();
                        String deviceName = device.getDeviceName();
                        // Discoveries of other devices are ignored and scanning goes on; there is
                        // no newly-discovered filter here, so repeated sightings of non-readers
                        // also return here.
                        if (!deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_CARD_TYPE)) {
                            return;
                        }

                        // Waits 200 ms before stopping the scan and connecting; an interrupt only
                        // prints its stack trace and the steps go on.
                        try {
                            Thread.sleep(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                        BleDeviceManager.get(null).disableBleScan();
                        // one reader per scan: a later sighting must not connect and answer again
                        BleDeviceManager.get(null).setDiscoverListener(null);
                        // The cast assumes every device with the reader name prefix is a
                        // BTCSFZReaderDevice. Its callback forwards only disconnects, as
                        // DISCONNECT_BT_DEVICE, and leaves every other reader event unhandled.
                        mReaderDevice = (BTCSFZReaderDevice) device;
                        mReaderDevice.setDeviceCallback(new BTCSFZReaderDevice.BTCSFZReaderDeviceCallback() {
                            @Override
                            public void onDisconnect(BleDevice device) {
                                WritableMap map = Arguments.createMap();
                                map.putString("deviceName", device.getDeviceName());
                                map.putString("deviceMac", device.getMacAddress());
                                map.putString("deviceStatus", "disconnect");
                                mEventManager.sendCustomEvent("DISCONNECT_BT_DEVICE", map);
                            }

                            @Override
                            public void onBonded(BleDevice device) {

                            }

                            @Override
                            public void onConnect(BleDevice device) {

                            }

                            @Override
                            public void onConnectError(BleDevice device, String errorMsg) {

                            }

                            @Override
                            public void onResult(BleDevice device, InvsIdCard idCard) {

                            }

                            @Override
                            public void onGetServices(BleDevice device) {

                            }

                            @Override
                            public void onError(BleDevice device, String errorMsg) {

                            }
                        });
                        // The state is read right after tryConnect returns, so the promise
                        // resolves with connected only if the device already reports Connected at
                        // that moment; any other state rejects with code 400.
                        mReaderDevice.tryConnect();
                        if (mReaderDevice.getDeviceState() == BleDevice.DeviceConnectState.Connected) {
                            promise.resolve("connected");
                        } else {
                            promise.reject("400", "error");
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * Connects a reader the manager already knows by MAC, on a worker thread. It rejects with no
     * device both when the MAC is unknown and when the name lacks the reader prefix.
     */
    @ReactMethod
    public synchronized void connectCardReader(String mac, Promise promise) {
        new Thread() {
            @Override
            public void run() {
                BleDevice device = BleDeviceManager.get(mReactContext).getDevice(mac);
                if (device == null) {
                    promise.reject("400", "no device");
                    return;
                }
                String deviceName = device.getDeviceName();
                if (!deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_CARD_TYPE)) {
                    promise.reject("400", "no device");
                    return;
                }
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // Scanning is paused for the connection attempt and switched back on after
                // tryConnect, whether or not a scan was running before this call.
                BleDeviceManager.get(null).disableBleScan();
                mReaderDevice = (BTCSFZReaderDevice) device;
                mReaderDevice.setDeviceCallback(new BTCSFZReaderDevice.BTCSFZReaderDeviceCallback() {
                    @Override
                    public void onDisconnect(BleDevice device) {
                        WritableMap map = Arguments.createMap();
                        map.putString("deviceName", device.getDeviceName());
                        map.putString("deviceMac", device.getMacAddress());
                        map.putString("deviceStatus", "disconnect");
                        mEventManager.sendCustomEvent("DISCONNECT_BT_DEVICE", map);
                    }

                    @Override
                    public void onBonded(BleDevice device) {

                    }

                    @Override
                    public void onConnect(BleDevice device) {

                    }

                    @Override
                    public void onConnectError(BleDevice device, String errorMsg) {

                    }

                    @Override
                    public void onResult(BleDevice device, InvsIdCard idCard) {

                    }

                    @Override
                    public void onGetServices(BleDevice device) {

                    }

                    @Override
                    public void onError(BleDevice device, String errorMsg) {

                    }
                });
                mReaderDevice.tryConnect();
                BleDeviceManager.get(null).enableBleScan();
                // Same post-tryConnect state check as in startCardReaderScan; the scan is
                // re-enabled before the promise settles.
                if (mReaderDevice.getDeviceState() == BleDevice.DeviceConnectState.Connected) {
                    promise.resolve("connected");
                } else {
                    promise.reject("400", "error");
                }
            }
        }.start();

    }
    /**
     * Stops scanning, removes the discover listener, then disconnects the first known device with
     * the reader name prefix. When promise is null every answer is skipped; otherwise an absent
     * reader rejects with no device and a disconnect resolves with disconnect.
     */
    @ReactMethod
    public synchronized void stopCardReaderScan(Promise promise) {
        BleDeviceManager.get(mReactContext).disableBleScan();
        BleDeviceManager.get(mReactContext).setDiscoverListener(null);
        BTCSFZReaderDevice readerDevice = null;
        int deviceCount = BleDeviceManager.get(null).getDevices().size();
        for (int i = 0; i < deviceCount; i++) {
            BleDevice device = BleDeviceManager.get(null).getDevices().get(i);
            String deviceName = device.getDeviceName();
            if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_CARD_TYPE)) {
                readerDevice = (BTCSFZReaderDevice)device;
                break;
            }
        }
        if (readerDevice == null) {
            Log.i(TAG, "no reader device");
            if (promise == null) {
                return;
            }
            promise.reject("400", "no device");
            return;
        }
        // The reader callback that emits DISCONNECT_BT_DEVICE is removed first, so this disconnect
        // is requested with no reader callback attached.
        readerDevice.setDeviceCallback(null);
        readerDevice.disconnect();
        if (promise == null) {
            return;
        }
        promise.resolve("disconnect");
    }

    /**
     * Reads the card on a worker thread, since readerDevice.readCard() hands back the card data
     * directly. The reader is found by name prefix among the manager's devices, not taken from
     * mReaderDevice.
     */
    @ReactMethod
    public synchronized void readCard(Promise promise) {
        new Thread() {
            @Override
            public void run() {
                BTCSFZReaderDevice readerDevice = null;
                int deviceCount = BleDeviceManager.get(null).getDevices().size();
                for (int i = 0; i < deviceCount; i++) {
                    BleDevice device = BleDeviceManager.get(null).getDevices().get(i);
                    String deviceName = device.getDeviceName();
                    if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_CARD_TYPE)) {
                        readerDevice = (BTCSFZReaderDevice)device;
                        break;
                    }
                }
                if (readerDevice == null) {
                    Log.i(TAG, "no reader device");
                    if (promise == null) {
                        return;
                    }
                    promise.reject("400", "no device");
                    return;
                }
                InvsIdCard idCard = readerDevice.readCard();
                // A null card means nothing was read and rejects with no data; otherwise the nine
                // text fields of InvsIdCard are copied one to one into the resolved map.
                if (idCard == null) {
                    Log.i(TAG, "得到的数据为空");
                    if (promise == null) {
                        return;
                    }
                    promise.reject("400", "no data");
                    return;
                } else {
                    Log.i(TAG, idCard.getName() + idCard.getAddress() + idCard.getBirth());
                    WritableMap map = Arguments.createMap();
                    map.putString("name", idCard.getName());
                    map.putString("address", idCard.getAddress());
                    map.putString("birth", idCard.getBirth());
                    map.putString("end", idCard.getEnd());
                    map.putString("idNo", idCard.getIdNo());
                    map.putString("nation", idCard.getNation());
                    map.putString("police", idCard.getPolice());
                    map.putString("sex", idCard.getSex());
                    map.putString("start", idCard.getStart());
                    promise.resolve(map);
                }
            }
        }.start();
    }

    /**
     * Starts a blood-glucose scan: the search type is set before scanning is enabled, and each
     * device's first sighting becomes one DISCOVER_BT_DEVICE event while repeats are dropped by
     * the isNewlyDiscovered check. The startConnect status is only a label; nothing here connects.
     */
    @ReactMethod
    public synchronized void startScanGlucose() {
        BleDeviceManager.get(mReactContext).setSearchedDeviceType(ENDeviceConst.SEARCH_TYPE_BLOOD_GLUCOSE);
        BleDeviceManager.get(mReactContext).enableBleScan();
        Log.i(TAG, "开启启动设备");
        BleDeviceManager.get(mReactContext).setDiscoverListener(new BleDeviceManager.DiscoverListener() {
            @Override
            public void onEvent(BleDeviceManager.DiscoverEvent discoverEvent) {
                if (!discoverEvent.isNewlyDiscovered()) {
                    return;
                }
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", discoverEvent.getDevice().getDeviceName());
                map.putString("deviceMac", discoverEvent.getDevice().getMacAddress());
                map.putString("deviceStatusDescription", "开始连接");
                map.putString("deviceStatus", "startConnect");
                mEventManager.sendCustomEvent("DISCOVER_BT_DEVICE", map);
            }
        });
    }


    /**
     * Same flow as startScanGlucose, but with SEARCH_TYPE_ALL and the DISCOVER_ALL_BT_DEVICE event
     * name, so JS can tell which scan produced a discovery.
     */
    @ReactMethod
    public synchronized void startScanDevice() {
        BleDeviceManager.get(mReactContext).setSearchedDeviceType(ENDeviceConst.SEARCH_TYPE_ALL);
        BleDeviceManager.get(mReactContext).enableBleScan();
        Log.i(TAG, "开启启动设备");
        BleDeviceManager.get(mReactContext).setDiscoverListener(new BleDeviceManager.DiscoverListener() {
            @Override
            public void onEvent(BleDeviceManager.DiscoverEvent discoverEvent) {
                if (!discoverEvent.isNewlyDiscovered()) {
                    return;
                }
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", discoverEvent.getDevice().getDeviceName());
                map.putString("deviceMac", discoverEvent.getDevice().getMacAddress());
                map.putString("deviceStatusDescription", "开始连接");
                map.putString("deviceStatus", "startConnect");
                mEventManager.sendCustomEvent("DISCOVER_ALL_BT_DEVICE", map);
            }
        });
    }

    /**
     * The stop methods are identical: scanning is disabled and the listener removed, whichever
     * start method installed it.
     */
    @ReactMethod
    public synchronized void stopScanDevice() {
        BleDeviceManager.get(mReactContext).disableBleScan();
        BleDeviceManager.get(mReactContext).setDiscoverListener(null);
    }


    @ReactMethod
    public synchronized void stopScanGlucose() {
        BleDeviceManager.get(mReactContext).disableBleScan();
        BleDeviceManager.get(mReactContext).setDiscoverListener(null);
    }

    /**
     * An unknown MAC is ignored with no event to JS.
     */
    @ReactMethod
    public synchronized void disconnectGlucose(String deviceMac) {
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            return;
        }
        device.disconnect();
    }


    /**
     * Connects one glucose meter, then force-disconnects other known meters of the AIKE, HMD, G
     * and BIOLAND kinds. The device list is cloned first, so the disconnect loop below walks a
     * snapshot taken before connect() and is not affected by list changes during the connection.
     */
    @ReactMethod
    public synchronized void connectSingleDevice(String deviceMac) {
        ArrayList<BleDevice> deviceList = (ArrayList<BleDevice>) BleDeviceManager.get(mReactContext).getDevices().clone();
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        // An unknown MAC is reported as ERROR_BT_DEVICE with the literal name no device, and the
        // disconnect loop below is skipped.
        if (device == null) {
            Log.i(TAG, "no device");
            WritableMap map = Arguments.createMap();
            map.putString("deviceName", "no device");
            map.putString("deviceMac", deviceMac);
            map.putString("deviceStatusDescription", "连接失败");
            map.putString("deviceStatus", "connectError");
            mEventManager.sendCustomEvent("ERROR_BT_DEVICE", map);
            return;
        }
        // Of the connection events, bonding, connect errors and disconnects reach JS directly;
        // success is reported from onGetServices once the result callback is chosen.
        device.connect(new BleDevice.BleDeviceCallback() {
            @Override
            public void onConnect(BleDevice device) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatus", "connect");
            }

            @Override
            public void onBonded(BleDevice device) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatus", "bounded");
                mEventManager.sendCustomEvent("BOUNDED_BT_DEVICE", map);
            }

            @Override
            public void onConnectError(BleDevice device, String errorMsg) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "连接失败");
                map.putString("deviceStatus", "connectError");
                mEventManager.sendCustomEvent("ERROR_BT_DEVICE", map);
            }

            @Override
            public void onDisconnect(BleDevice device) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatus", "disconnect");
                mEventManager.sendCustomEvent("DISCONNECT_BT_DEVICE", map);
            }

            @Override
            public void onGetServices(BleDevice device) {
                // CONNECTED_BT_DEVICE is sent here, after services are found, and the result
                // callback depends only on the name prefix. Names starting with BLE- or ENUO_ take
                // the last branch; other names go through the prefix checks in order, and a name
                // matching none of them gets no result callback and no connected event.
                String deviceName = device.getDeviceName();
                if (!deviceName.startsWith("BLE-") && !deviceName.startsWith("ENUO_")) {
                    // hmd
                    if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_HMD_GLUCOSE)) {
                        Log.d(TAG, "血糖" + deviceName);
                        WritableMap map = Arguments.createMap();
                        map.putString("deviceName", device.getDeviceName());
                        map.putString("deviceMac", device.getMacAddress());
                        map.putString("deviceStatusDescription", "连接成功");
                        map.putString("deviceStatus", "connectSuc");
                        mEventManager.sendCustomEvent("CONNECTED_BT_DEVICE", map);
                        device.setNativeDeviceCallback(new BleNativeHMDGlucoseDevice.BleNativeHMDGlucoseDeviceCallback() {
                            @Override
                            public void onSerialNumber(BleDevice device, String sn) {
                                Log.i(TAG, "设备编号:" + sn);
                            }

                            @Override
                            public void onResult(BleDevice device, double result) {
                                // Each result builds its own SimpleDateFormat from the phone's
                                // clock, so no formatter instance is shared between callbacks;
                                // SimpleDateFormat is not thread-safe.
                                String currenttime = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss").format(new Date(System.currentTimeMillis()));
                                Log.d(TAG, "time:" + currenttime + "\n" + "血糖值:" + result);
                                // new BigDecimal(double) keeps the exact binary value before
                                // rounding half-up to one decimal, so 6.25 shows 6.3 while 5.55,
                                // stored just below 5.55, shows 5.5; value keeps the unrounded
                                // double.
                                BigDecimal dataResult = (new BigDecimal(result).setScale(1, BigDecimal.ROUND_HALF_UP));
                                WritableMap map = Arguments.createMap();
                                map.putString("deviceName", device.getDeviceName());
                                map.putString("deviceMac", device.getMacAddress());
                                map.putString("deviceStatusDescription", "测量成功");
                                map.putString("deviceStatus", "result");
                                map.putString("resultType", "glucose");
                                map.putString("time", currenttime);
                                map.putString("value", result + "");
                                map.putString("displayValue", dataResult + "");
                                mEventManager.sendCustomEvent("RESULT_BT_DEVICE", map);
                            }
                        });
                    }
                    // g
                    else if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_G_GLUCOSE)) {
                        Log.d(TAG, "血糖" + deviceName);
                        WritableMap map = Arguments.createMap();
                        map.putString("deviceName", device.getDeviceName());
                        map.putString("deviceMac", device.getMacAddress());
                        map.putString("deviceStatusDescription", "连接成功");
                        map.putString("deviceStatus", "connectSuc");
                        mEventManager.sendCustomEvent("CONNECTED_BT_DEVICE", map);
                        device.setNativeDeviceCallback(new BleNativeEnuoGlucoseDevice.BleNativeEnuoGlucoseDeviceCallback() {
                            @Override
                            public void onResult(BleDevice device, GlucoseData data) {
                                String currenttime = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss").format(new Date(System.currentTimeMillis()));

                                SimpleDateFormat deviceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                                // The device's date fields are joined with dashes and no zero
                                // padding, then parsed in the local time zone into epoch
                                // milliseconds; SimpleDateFormat parses leniently by default, and
                                // any parse failure leaves deviceTime as 0.
                                String deviceDateString = data.getYear() + "-" + data.getMonth() + "-" + data.getDay() + " " + data.getHour() + "-" + data.getMinute() + "-" + data.getSecond();
                                String deviceTimeStamp = "0";
                                try {
                                    deviceTimeStamp = deviceDateFormat.parse(deviceDateString).getTime() + "";
                                } catch (Exception ignored) {

                                }
                                // displayValue is glucose times 0.055 plus 0.0001, rounded half-up
                                // to one decimal: a reading of 100 gives 5.5001 and shows as 5.5.
                                String dataResult = (new BigDecimal(data.getGlucose() * 0.055 + 0.0001).setScale(1, BigDecimal.ROUND_HALF_UP)).toString();
                                WritableMap map = Arguments.createMap();
                                map.putString("deviceName", device.getDeviceName());
                                map.putString("deviceMac", device.getMacAddress());
                                map.putString("deviceStatusDescription", "测量成功");
                                map.putString("deviceStatus", "result");
                                map.putString("time", currenttime);
                                map.putString("deviceTime", deviceTimeStamp);
                                map.putString("value", data.getGlucose() + "");
                                map.putString("displayValue", dataResult + "");
                                map.putString("resultType", "glucose");
                                mEventManager.sendCustomEvent("RESULT_BT_DEVICE", map);
                            }
                        });
                    }
                    //bioland
                    else if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BIOLAND_GLUCOSE)) {
                        Log.d(TAG, "血糖" + deviceName);
                        WritableMap map = Arguments.createMap();
                        map.putString("deviceName", device.getDeviceName());
                        map.putString("deviceMac", device.getMacAddress());
                        map.putString("deviceStatusDescription", "连接成功");
                        map.putString("deviceStatus", "connectSuc");
                        mEventManager.sendCustomEvent("CONNECTED_BT_DEVICE", map);
                        BleNativeBioLandGlucoseDevice.BleNativeGlucoseDeviceCallback callback = new BleNativeBioLandGlucoseDevice.BleNativeGlucoseDeviceCallback() {
                            @Override
                            public void onResult(BleDevice bleDevice, GlucoseData data, String displayValue) {
                                String currentTime = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss").format(new Date(System.currentTimeMillis()));
                                SimpleDateFormat deviceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
                                // Same device-time conversion as the G branch, seconds included.
                                String deviceDateString = data.getYear() + "-" + data.getMonth() + "-" + data.getDay() + " " + data.getHour() + "-" + data.getMinute() + "-" + data.getSecond();
                                String deviceTimeStamp = "0";
                                try {
                                    deviceTimeStamp = deviceDateFormat.parse(deviceDateString).getTime() + "";
                                } catch (Exception ignored) {

                                }
                                WritableMap map = Arguments.createMap();
                                map.putString("deviceName", bleDevice.getDeviceName());
                                map.putString("deviceMac", bleDevice.getMacAddress());
                                map.putString("deviceStatusDescription", "测量成功");
                                map.putString("deviceStatus", "result");
                                map.putString("time", currentTime);
                                map.putString("deviceTime", deviceTimeStamp);
                                map.putString("value", data.getGlucose() + "");
                                map.putString("displayValue", displayValue + "");
                                map.putString("resultType", "glucose");
                                RNLog.d(TAG, "glucose info:" + map);
                                mEventManager.sendCustomEvent("RESULT_BT_DEVICE", map);

                            }
                        };
                        device.setNativeDeviceCallback(callback);
                    }
                    // bene
                    else if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BENE_CHECKER)) {
                        Log.d(TAG, "血糖" + deviceName);
                        WritableMap map = Arguments.createMap();
                        map.putString("deviceName", device.getDeviceName());
                        map.putString("deviceMac", device.getMacAddress());
                        map.putString("deviceStatusDescription", "连接成功");
                        map.putString("deviceStatus", "connectSuc");
                        mEventManager.sendCustomEvent("CONNECTED_BT_DEVICE", map);
                        device.setNativeDeviceCallback(new BleNativeBeneCheckerDevice.BleNativeBeneCheckerCallback() {
                            @Override
                            public void onResult(BleDevice bleDevice, GlucoseData data, String resultType) {
                                String currenttime = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss").format(new Date(System.currentTimeMillis()));
                                // This meter's time is built without seconds, so the pattern stops
                                // at minutes.
                                SimpleDateFormat deviceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm");
                                String deviceDateString = data.getYear() + "-" + data.getMonth() + "-" + data.getDay() + " " + data.getHour() + "-" + data.getMinute();
                                String deviceTimeStamp = "0";
                                try {
                                    deviceTimeStamp = deviceDateFormat.parse(deviceDateString).getTime() + "";
                                } catch (Exception ignored) {

                                }
                                // The reading is divided by 18.0, narrowed to float and floored to
                                // one decimal: 100 gives 5.5555..., shown as 5.5, where
                                // getXueTangData would give 5.6. resultType comes from the device
                                // callback instead of being fixed to glucose.
                                String dataResult = (new BigDecimal((float) (data.getGlucose() / 18.0)).setScale(1, BigDecimal.ROUND_FLOOR)).toString();
                                WritableMap map = Arguments.createMap();
                                map.putString("deviceName", bleDevice.getDeviceName());
                                map.putString("deviceMac", bleDevice.getMacAddress());
                                map.putString("deviceStatusDescription", "测量成功");
                                map.putString("resultType", resultType);
                                map.putString("deviceStatus", "result");
                                map.putString("time", currenttime);
                                map.putString("deviceTime", deviceTimeStamp);
                                map.putString("value", data.getGlucose() + "");
                                map.putString("displayValue", dataResult + "");
                                RNLog.d(TAG, map.toString());
                                mEventManager.sendCustomEvent("RESULT_BT_DEVICE", map);
                            }
                        });
                    }
                    // accu-chek
                    else if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_ACCU_CHEK)) {
                        Log.d(TAG, "血糖" + deviceName);
                        WritableMap map = Arguments.createMap();
                        map.putString("deviceName", device.getDeviceName());
                        map.putString("deviceMac", device.getMacAddress());
                        map.putString("deviceStatusDescription", "连接成功");
                        map.putString("deviceStatus", "connectSuc");
                        mEventManager.sendCustomEvent("CONNECTED_BT_DEVICE", map);
                        device.setNativeDeviceCallback(new BleNativeAccuGlucoseDevice.BleNativeAccuGlucoseDeviceCallback() {
                            @Override
                            public void onResult(BleDevice device, GlucoseData data) {
                                // glucose holds mmol/L times 10
                                String currenttime = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss").format(new Date(System.currentTimeMillis()));
                                WritableMap map = Arguments.createMap();
                                map.putString("deviceName", device.getDeviceName());
                                map.putString("deviceMac", device.getMacAddress());
                                map.putString("deviceStatusDescription", "测量成功");
                                map.putString("deviceStatus", "result");
                                map.putString("time", currenttime);
                                map.putString("value", data.getGlucose() + "");
                                // A reading of 56 shows as 5.6; no deviceTime is sent for this
                                // meter.
                                map.putString("displayValue", data.getGlucose() / 10.0 + "");
                                map.putString("resultType", "glucose");
                                mEventManager.sendCustomEvent("RESULT_BT_DEVICE", map);
                            }
                        });
                    }
                }
                // sp20
                else {
                    // Names starting with BLE- or ENUO_ use the same callback interface as the G
                    // branch, but here the unit and scaling are chosen by the flag value.
                    Log.d(TAG, "血糖" + deviceName);
                    WritableMap map = Arguments.createMap();
                    map.putString("deviceName", device.getDeviceName());
                    map.putString("deviceMac", device.getMacAddress());
                    map.putString("deviceStatusDescription", "连接成功");
                    map.putString("deviceStatus", "connectSuc");
                    mEventManager.sendCustomEvent("CONNECTED_BT_DEVICE", map);
                    device.setNativeDeviceCallback(new BleNativeEnuoGlucoseDevice.BleNativeEnuoGlucoseDeviceCallback() {
                        @Override
                        public void onResult(BleDevice device, GlucoseData data) {
                            String currenttime = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss").format(new Date(System.currentTimeMillis()));
                            String deviceData = data.getYear() + "年" + data.getMonth() + "月" + data.getDay() + "日" + data.getHour() + "时" + data.getMinute() + "分\n 结果：" + (new BigDecimal((float) (data.getGlucose() / 18.0) + 0.05).setScale(1, BigDecimal.ROUND_HALF_UP)).floatValue() + "指示：" + data.getFlagValue();
                            SimpleDateFormat deviceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm");
                            String deviceDateString = data.getYear() + "-" + data.getMonth() + "-" + data.getDay() + " " + data.getHour() + "-" + data.getMinute();
                            String deviceTimeStamp = "0";
                            try {
                                deviceTimeStamp = deviceDateFormat.parse(deviceDateString).getTime() + "";
                            } catch (Exception ignored) {

                            }
                            String displayValue;
                            String resultType;
                            // flag values from 0x1000 upwards mark a ketone reading
                            if (data.getFlagValue() >= 4096) {
                                // Ketone readings show the raw value divided by 10, so 25 becomes
                                // 2.5; glucose readings go through getXueTangData, so 100 becomes
                                // 5.6.
                                displayValue = getKetoneData(data.getGlucose()) + "";
                                resultType = "ketone";
                            } else {
                                displayValue = getXueTangData(data.getGlucose()) + "";
                                resultType = "glucose";
                            }
                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            map.putString("deviceStatusDescription", "测量成功");
                            map.putString("resultType", resultType);
                            map.putString("deviceStatus", "result");
                            map.putString("time", currenttime);
                            map.putString("deviceTime", deviceTimeStamp);
                            map.putString("value", data.getGlucose() + "");
                            map.putString("displayValue", displayValue + "");
                            mEventManager.sendCustomEvent("RESULT_BT_DEVICE", map);
                        }
                    });
                }

            }
        });
        // 断开其他活动设备
        int deviceCount = deviceList.size();
        for (int i = 0; i < deviceCount; i++) {
            BleDevice toDisDevice = deviceList.get(i);
            // The prefix test keeps the target whenever deviceMac equals its full MAC, and also
            // keeps any device whose MAC merely starts with deviceMac. The loop runs right after
            // connect() is called, without waiting for the new connection's callbacks.
            if (toDisDevice.getMacAddress().startsWith(deviceMac)) {
                continue;
            }
            String deviceName = toDisDevice.getDeviceName();
            // BENE_CHECKER and ACCU_CHEK meters are not in this list, so connecting another meter
            // leaves them connected.
            if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_AIKE_GLUCOSE) || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_HMD_GLUCOSE) || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_G_GLUCOSE) || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BIOLAND_GLUCOSE)) {
                toDisDevice.forceDisconnect();
            }
        }
    }


    /**
     * Resolves the HMD and AIKE meters that are Connected or Connecting, as name and MAC pairs
     * from a cloned snapshot; null names are skipped, and with no match the promise resolves an
     * empty array.
     */
    @ReactMethod
    public synchronized void getConnectedGlucose(Promise promise) {
        ArrayList<BleDevice> deviceList = (ArrayList<BleDevice>) BleDeviceManager.get(mReactContext).getDevices().clone();
        WritableArray array = Arguments.createArray();
        int deviceLength = deviceList.size();
        for (int i = 0; i < deviceLength; i++) {
            BleDevice device = deviceList.get(i);
            String deviceName = device.getDeviceName();
            boolean isValid = false;
            if (deviceName == null) {
                continue;
            }
            if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_HMD_GLUCOSE)) {
                isValid = true;
            } else if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_AIKE_GLUCOSE)) {
                isValid = true;
            }
            if (isValid) {
                BleDevice.DeviceConnectState state = device.getDeviceState();
                if (state == BleDevice.DeviceConnectState.Connected || state == BleDevice.DeviceConnectState.Connecting) {
                    WritableMap map = Arguments.createMap();
                    map.putString("deviceName", device.getDeviceName());
                    map.putString("deviceMac", device.getMacAddress());
                    array.pushMap(map);
                }
            }
        }
        promise.resolve(array);
    }

    // bp

    @ReactMethod
    public void startScanBP() {
        // The BP methods are not synchronized, unlike the glucose ones; otherwise the flow matches
        // startScanGlucose and emits DISCOVER_BP_BT_DEVICE once per device.
        BleDeviceManager.get(mReactContext).setSearchedDeviceType(ENDeviceConst.SEARCH_TYPE_BLOOD_PRESSURE);
        BleDeviceManager.get(mReactContext).enableBleScan();
        Log.i(TAG, "开启启动设备");
        BleDeviceManager.get(mReactContext).setDiscoverListener(new BleDeviceManager.DiscoverListener() {
            @Override
            public void onEvent(BleDeviceManager.DiscoverEvent discoverEvent) {
                if (!discoverEvent.isNewlyDiscovered()) {
                    return;
                }
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", discoverEvent.getDevice().getDeviceName());
                map.putString("deviceMac", discoverEvent.getDevice().getMacAddress());
                map.putString("deviceStatusDescription", "开始连接");
                map.putString("deviceStatus", "startConnect");
                mEventManager.sendCustomEvent("DISCOVER_BP_BT_DEVICE", map);
            }
        });
    }

    @ReactMethod
    public void stopScanBP() {
        BleDeviceManager.get(mReactContext).disableBleScan();
        BleDeviceManager.get(mReactContext).setDiscoverListener(null);
    }

    /**
     * Connects one BP monitor and then force-disconnects other known CLINK and RBP monitors, using
     * a snapshot taken before connect(). Not synchronized, so it can run alongside the
     * synchronized glucose methods.
     */
    @ReactMethod
    public void connectSingleBPDevice(String deviceMac) {
        ArrayList<BleDevice> deviceList = (ArrayList<BleDevice>) BleDeviceManager.get(mReactContext).getDevices().clone();
        RNLog.d(TAG, "start connect");
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            Log.i(TAG, "no device");
            WritableMap map = Arguments.createMap();
            map.putString("deviceName", "no device");
            map.putString("deviceMac", deviceMac);
            map.putString("deviceStatusDescription", "连接失败");
            map.putString("deviceStatus", "connectError");
            mEventManager.sendCustomEvent("ERROR_BT_DEVICE", map);
            return;
        }
        RNLog.d(TAG, "start connecting");
        device.connect(new BleDevice.BleDeviceCallback() {
            @Override
            public void onConnect(BleDevice device) {
                // an RBP monitor (classic Bluetooth) discovers no services: it takes its callback
                // here, and measures when JS calls startTestBP
                if (device instanceof BTClassicDevice) {
                    onGetServices(device);
                }
            }

            @Override
            public void onBonded(BleDevice device) {

            }

            @Override
            public void onConnectError(BleDevice device, String errorMsg) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "连接失败");
                map.putString("deviceStatus", "connectError");
                mEventManager.sendCustomEvent("ERROR_BT_DEVICE", map);
            }

            @Override
            public void onDisconnect(BleDevice device) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatus", "disconnect");
                mEventManager.sendCustomEvent("DISCONNECT_BT_DEVICE", map);
            }

            @Override
            public void onGetServices(BleDevice device) {
                String deviceName = device.getDeviceName();
                // Only YASEE monitors report CONNECTED_BT_DEVICE as soon as services are found;
                // the other kinds send it from onCheckConnectFinish, and only when that check
                // succeeds.
                if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_YASEE_BP)) {
                    WritableMap map = Arguments.createMap();
                    map.putString("deviceName", device.getDeviceName());
                    map.putString("deviceMac", device.getMacAddress());
                    map.putString("deviceStatusDescription", "连接成功");
                    map.putString("deviceStatus", "connectSuc");
                    mEventManager.sendCustomEvent("CONNECTED_BT_DEVICE", map);
                }
                // One BleNativeRBPDeviceCallback serves CLINK, YASEE, DY and RBP monitors; any
                // other name gets no callback, and for non-YASEE names no connected event either.
                if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_CLINK_BP) || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_YASEE_BP) || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DY_BP) || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_RBP)) {
                    Log.d(TAG, "血压" + deviceName);
                    device.setNativeDeviceCallback(new BleNativeRBPDeviceCallback() {
                        @Override
                        public void onResult(BleDevice device, Map<String, String> result) {
                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            map.putString("deviceStatusDescription", "测量成功");
                            map.putString("deviceStatus", "result");
                            // Readings arrive as a string map keyed pul, dia and sys; a missing
                            // key is passed on as null.
                            map.putString("pul", result.get("pul"));
                            map.putString("dia", result.get("dia"));
                            map.putString("sys", result.get("sys"));
                            mEventManager.sendCustomEvent("RESULT_BP_BT_DEVICE", map);
                        }

                        @Override
                        public void onProgressStatus(BleDevice device, BleNativeEnuoBPDevice.BPStatus status) {
                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            map.putString("deviceStatusDescription", "测量过程");
                            map.putString("deviceStatus", "receivingData");
                            mEventManager.sendCustomEvent("START_RECEIVING_DATA_BP_BT_DEVICE", map);
                        }

                        @Override
                        public void onProgressValue(BleDevice device, Map<String, String> result) {
                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            map.putString("deviceStatusDescription", "测量过程");
                            map.putString("deviceStatus", "receivingData");
                            // The interim value is string-concatenated, so a missing value key
                            // reaches JS as the text null.
                            map.putString("value", result.get("value") + "");
                            mEventManager.sendCustomEvent("RECEIVING_DATA_BP_BT_DEVICE", map);
                        }

                        @Override
                        public void onError(BleDevice device, Map<String, String> errorInfo) {
                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            // The error text fills both deviceStatusDescription and
                            // errorDescription.
                            map.putString("deviceStatusDescription", errorInfo.get("error"));
                            map.putString("errorDescription", errorInfo.get("error"));
                            map.putString("errorCode", errorInfo.get("errorCode"));
                            map.putString("deviceStatus", "BPDeviceError");
                            mEventManager.sendCustomEvent("BP_DEVICE_ERROR", map);
                        }

                        @Override
                        public void onStartTest(BleDevice device) {
                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            map.putString("deviceStatusDescription", "连接成功");
                            map.putString("deviceStatus", "connectSuc");
                            mEventManager.sendCustomEvent("BP_START_TEST", map);
                        }

                        @Override
                        public void onStopTest(BleDevice device) {
                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            map.putString("deviceStatusDescription", "连接成功");
                            map.putString("deviceStatus", "connectSuc");
                            mEventManager.sendCustomEvent("BP_STOP_TEST", map);
                        }

                        @Override
                        public void onStopZero(BleDevice device) {
                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            map.putString("deviceStatusDescription", "连接成功");
                            map.putString("deviceStatus", "connectSuc");
                            mEventManager.sendCustomEvent("BP_STOP_ZERO", map);
                        }

                        @Override
                        public void onPower(BleDevice device, int power) {
                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            map.putString("deviceStatusDescription", "连接成功");
                            map.putString("deviceStatus", "connectSuc");
                            map.putString("value", power + "");
                            mEventManager.sendCustomEvent("BP_POWER", map);
                        }

                        @Override
                        public void onDeviceShutDown(BleDevice device) {
                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            map.putString("deviceStatusDescription", "连接成功");
                            map.putString("deviceStatus", "connectSuc");
                            mEventManager.sendCustomEvent("DEVICE_SHUT_DOWN", map);
                        }

                        @Override
                        public void onCheckConnectFinish(BleDevice device, boolean success) {
                            // A failed connection check is dropped: no event reaches JS.
                            if (!success) {
                                return;
                            }

                            WritableMap map = Arguments.createMap();
                            map.putString("deviceName", device.getDeviceName());
                            map.putString("deviceMac", device.getMacAddress());
                            map.putString("deviceStatusDescription", "连接成功");
                            map.putString("deviceStatus", "connectSuc");
                            mEventManager.sendCustomEvent("CONNECTED_BT_DEVICE", map);
                        }
                    });
                }
            }
        });
        // 断开其他活动设备
        int deviceCount = deviceList.size();
        for (int i = 0; i < deviceCount; i++) {
            BleDevice toDisDevice = deviceList.get(i);
            if (toDisDevice.getMacAddress().startsWith(deviceMac)) {
                continue;
            }
            String deviceName = toDisDevice.getDeviceName();
            if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_CLINK_BP) || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_RBP)) {
                toDisDevice.forceDisconnect();
            }
        }
    }

    /**
     * Classic-Bluetooth monitors take the command on the device object itself; any other device
     * must have a BleNativeEnuoBPDevice as its native device, or the cast fails.
     */
    @ReactMethod
    public void startTestBP(String deviceMac) {
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            Log.i(TAG, "获取不到指定的设备");
            return;
        }
        if (device instanceof BTClassicDevice) {
            ((BTClassicDevice) device).sendStartTest();
            return;
        }
        BleNativeEnuoBPDevice nativeDevice = (BleNativeEnuoBPDevice) device.getNativeDevice();
        nativeDevice.sendStartTest();
    }

    /**
     * Same dispatch as startTestBP: the classic path calls sendBTStopTest, the BLE path
     * sendStopTest.
     */
    @ReactMethod
    public void stopTestBP(String deviceMac) {
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            Log.i(TAG, "获取不到指定的设备");
            return;
        }
        if (device instanceof BTClassicDevice) {
            ((BTClassicDevice) device).sendBTStopTest();
            return;
        }
        BleNativeEnuoBPDevice nativeDevice = (BleNativeEnuoBPDevice) device.getNativeDevice();
        nativeDevice.sendStopTest();
    }

    /**
     * There is no classic-Bluetooth branch here, so the native device must be a
     * BleNativeEnuoBPDevice; nothing is returned, and any reply arrives through the callback set
     * in connectSingleBPDevice.
     */
    @ReactMethod
    public void getBPBatteryValue(String deviceMac) {
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            Log.i(TAG, "获取不到指定的设备");
            return;
        }
        BleNativeEnuoBPDevice nativeDevice = (BleNativeEnuoBPDevice) device.getNativeDevice();
        nativeDevice.sendGetBatteryValue();
    }

    /**
     * Same precondition as getBPBatteryValue: no classic branch, and the native device must be a
     * BleNativeEnuoBPDevice.
     */
    @ReactMethod
    public void powerOffDevice(String deviceMac) {
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            Log.i(TAG, "获取不到指定的设备");
            return;
        }
        BleNativeEnuoBPDevice nativeDevice = (BleNativeEnuoBPDevice) device.getNativeDevice();
        nativeDevice.sendPowerOffDevice();
    }


    /**
     * Accepts CLINK, RBP and YASEE names; DY monitors, although handled in connectSingleBPDevice,
     * are not listed here. Devices still Connecting count as connected.
     */
    @ReactMethod
    public synchronized void getConnectedBP(Promise promise) {
        ArrayList<BleDevice> deviceList = (ArrayList<BleDevice>) BleDeviceManager.get(mReactContext).getDevices().clone();
        WritableArray array = Arguments.createArray();
        int deviceLength = deviceList.size();
        for (int i = 0; i < deviceLength; i++) {
            BleDevice device = deviceList.get(i);
            boolean isValid = false;
            if (device.getDeviceName().startsWith(ENDeviceConst.DEVICE_TYPE_CLINK_BP) || device.getDeviceName().startsWith(ENDeviceConst.DEVICE_TYPE_RBP) || device.getDeviceName().startsWith(ENDeviceConst.DEVICE_TYPE_YASEE_BP)) {
                isValid = true;
            }
            if (isValid) {
                BleDevice.DeviceConnectState state = device.getDeviceState();
                if (state == BleDevice.DeviceConnectState.Connected || state == BleDevice.DeviceConnectState.Connecting) {
                    WritableMap map = Arguments.createMap();
                    map.putString("deviceName", device.getDeviceName());
                    map.putString("deviceMac", device.getMacAddress());
                    array.pushMap(map);
                }
            }
        }
        promise.resolve(array);
    }


    /**
     * Disconnects any device type by MAC; an unknown MAC is ignored.
     */
    @ReactMethod
    public synchronized void disconnectDevice(String deviceMac) {
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            return;
        }
        device.disconnect();
    }

    // mg/dL to mmol/L, rounded to one decimal
    public static synchronized double getXueTangData(int result) {
        // Integer arithmetic does the rounding: 100 gives 10000 / 18 = 555, plus 5 is 560, / 10 is
        // 56, and / 10.0 yields 5.6. result * 100 overflows int once result exceeds 21474836.
        return (result * 100 / 18 + 5) / 10 / 10.0;
    }

    public synchronized double getKetoneData(int result) {
        // Divides by 10.0, so 25 returns 2.5.
        return result / 10.0;
    }


    @ReactMethod
    public synchronized void startScanDynamicGlucose() {
        // No newly-discovered filter here: every discovery event reaches JS as
        // DISCOVER_DYG_BT_DEVICE, repeat sightings included.
        BleDeviceManager.get(mReactContext).setSearchedDeviceType(ENDeviceConst.SEARCH_TYPE_DYNAMIC_GLUCOSE);
        BleDeviceManager.get(mReactContext).enableBleScan();
        Log.i(TAG, "开启动态血糖");
        BleDeviceManager.get(mReactContext).setDiscoverListener(new BleDeviceManager.DiscoverListener() {
            @Override
            public void onEvent(BleDeviceManager.DiscoverEvent discoverEvent) {
                RNLog.d(TAG, "通过E发现设备" + discoverEvent.getDevice().getDeviceName());
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", discoverEvent.getDevice().getDeviceName());
                map.putString("deviceMac", discoverEvent.getDevice().getMacAddress());
                map.putString("deviceStatusDescription", "开始连接");
                map.putString("deviceStatus", "startConnect");
                mEventManager.sendCustomEvent("DISCOVER_DYG_BT_DEVICE", map);
            }
        });
    }

    @ReactMethod
    public synchronized void startScanAllGlucose() {
        // Emits the same event name as startScanDynamicGlucose and startScanACID, so JS cannot
        // tell these scans apart by event; only the search type differs.
        BleDeviceManager.get(mReactContext).setSearchedDeviceType(ENDeviceConst.SEARCH_TYPE_ALL_GLUCOSE);
        BleDeviceManager.get(mReactContext).enableBleScan();
        RNLog.i(TAG, "开启所有血糖扫描");
        BleDeviceManager.get(mReactContext).setDiscoverListener(new BleDeviceManager.DiscoverListener() {
            @Override
            public void onEvent(BleDeviceManager.DiscoverEvent discoverEvent) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", discoverEvent.getDevice().getDeviceName());
                map.putString("deviceMac", discoverEvent.getDevice().getMacAddress());
                map.putString("deviceStatusDescription", "开始连接");
                map.putString("deviceStatus", "startConnect");
                mEventManager.sendCustomEvent("DISCOVER_DYG_BT_DEVICE", map);
            }
        });
    }

    @ReactMethod
    public synchronized void stopScanDynamicGlucose() {
        // The search type is reset to SEARCH_TYPE_ALL_GLUCOSE before scanning stops, and the
        // manager keeps it until the next start call sets its own.
        BleDeviceManager.get(mReactContext).setSearchedDeviceType(ENDeviceConst.SEARCH_TYPE_ALL_GLUCOSE);
        BleDeviceManager.get(mReactContext).disableBleScan();
        RNLog.d(TAG, "关闭动态血糖");
        BleDeviceManager.get(mReactContext).setDiscoverListener(null);
    }


    @ReactMethod
    public synchronized void stopScanAllGlucose() {
        BleDeviceManager.get(mReactContext).setSearchedDeviceType(ENDeviceConst.SEARCH_TYPE_ALL_GLUCOSE);
        BleDeviceManager.get(mReactContext).disableBleScan();
        RNLog.d(TAG, "关闭所有血糖扫描");
        BleDeviceManager.get(mReactContext).setDiscoverListener(null);
    }

    /**
     * Connects one continuous monitor. The 500 ms sleep runs on the calling thread while this
     * module's lock is held, so other synchronized calls wait for it.
     */
    @ReactMethod
    public synchronized void connectDynamicGlucose(String deviceMac) {
        Log.d(TAG, "android start connect dy");
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            RNLog.d(TAG, "no device");
            WritableMap map = Arguments.createMap();
            map.putString("deviceName", "no device");
            map.putString("deviceMac", deviceMac);
            map.putString("deviceStatusDescription", "连接失败");
            map.putString("deviceStatus", "connectError");
            mEventManager.sendCustomEvent("ERROR_BT_DEVICE", map);
            return;
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Of the connection events only connect errors and disconnects reach JS; progress after
        // connecting is reported by DYDeviceCallback.
        BleDevice.BleDeviceCallback callback = new BleDevice.BleDeviceCallback() {
            @Override
            public void onConnect(BleDevice device) {
                RNLog.d(TAG, "on connect");
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatus", "connect");
            }

            @Override
            public void onBonded(BleDevice device) {

            }

            @Override
            public void onDisconnect(BleDevice device) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatus", "disconnect");
                mEventManager.sendCustomEvent("DISCONNECT_BT_DEVICE", map);
            }

            @Override
            public void onGetServices(BleDevice device) {

            }

            @Override
            public void onConnectError(BleDevice device, String errorMsg) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "连接失败");
                map.putString("deviceStatus", "connectError");
                mEventManager.sendCustomEvent("ERROR_BT_DEVICE", map);
            }
        };
        device.connect(callback);
        // one callback for both monitors (TH- and TC-): their callback methods share their signatures
        class DYDeviceCallback implements BleDynamicGlucose.BleNativeDYDeviceCallback, BleDGType2Device.BleNativeDYDeviceCallback {
            @Override
            public void onCreatedChannel(BleDevice device) {
                RNLog.d(TAG, "创建服务完成");
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "创建通道完成");
                map.putString("deviceStatus", "connect");
                map.putString("connectStatus", "createdChannel");
                mEventManager.sendCustomEvent("DYG_CREATED_CHANNEL", map);
            }

            @Override
            public void onAuthenticated(BleDevice device, Boolean isSuc) {
                RNLog.d(TAG, "认证成功");
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "认证成功");
                map.putString("deviceStatus", "connect");
                map.putString("connectStatus", "onAuthenticated");
                map.putBoolean("isSuc", isSuc);
                mEventManager.sendCustomEvent("DYG_ON_DO_AUTHORIZATION", map);
            }

            @Override
            public void onGetBattery(BleDevice device, Double battery) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                // Battery is sent as a number through putDouble, not as a string like most other
                // fields.
                map.putDouble("value", battery);
                mEventManager.sendCustomEvent("DYG_ON_GET_BATTERY", map);
            }

            @Override
            public void onGetMonitorStatus(BleDevice device, Boolean isSuc) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "得到所有数据数量");
                map.putString("deviceStatus", "connect");
                map.putString("connectStatus", "getAllDataCount");
                // The boolean is forwarded under the key isStartMonitor.
                map.putBoolean("isStartMonitor", isSuc);
                mEventManager.sendCustomEvent("DYG_ON_GET_MONITOR_STATUS", map);
            }

            @Override
            public void onGetAllDataCount(BleDevice device, int count) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "得到所有数据数量");
                map.putString("deviceStatus", "connect");
                map.putString("connectStatus", "getAllDataCount");
                map.putInt("count", count);
                mEventManager.sendCustomEvent("DYG_ON_GET_ALL_DATA_COUNT", map);
            }

            @Override
            public void onGetProgressData(BleDevice device, Double[] data, int index) {
                RNLog.d(TAG, data.length + "");
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "得到所有数据数量");
                map.putString("deviceStatus", "connect");
                map.putString("connectStatus", "getAllData");
                WritableArray array = Arguments.createArray();
                for (int i = 0; i < data.length; i++) {
                    array.pushDouble(data[i]);
                }
                map.putArray("dataList", array);
                map.putInt("dataIndex", index);
                mEventManager.sendCustomEvent("DYG_ON_GET_ALL_DATA", map);
            }

            @Override
            public void onStartMonitor(BleDevice device, Boolean isStart) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "得到所有数据数量");
                map.putString("deviceStatus", "connect");
                map.putString("connectStatus", "startMonitor");
                map.putBoolean("isSuc", isStart);
                mEventManager.sendCustomEvent("DYG_ON_START_MONITOR", map);
            }

            @Override
            public void onStopMonitor(BleDevice device, Boolean isStop) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "得到所有数据数量");
                map.putString("deviceStatus", "connect");
                map.putString("connectStatus", "stopMonitor");
                map.putBoolean("isSuc", isStop);
                mEventManager.sendCustomEvent("DYG_ON_STOP_MONITOR", map);
            }

            @Override
            public void onUpdateNewData(BleDevice device, int dateIndex, Double dataValue) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("deviceStatusDescription", "得到所有数据数量");
                map.putString("deviceStatus", "connect");
                map.putString("connectStatus", "getAllData");
                map.putInt("index", dateIndex);
                map.putDouble("value", dataValue);
                mEventManager.sendCustomEvent("DYG_ON_UPDATE_NEW_DATA", map);
            }

            @Override
            public void onGetName(BleDevice device, String name) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", device.getDeviceName());
                map.putString("deviceMac", device.getMacAddress());
                map.putString("name", name);
                mEventManager.sendCustomEvent("DYG_ON_GET_NAME", map);
            }
        }
        // The monitor callback is installed right after connect() is called, not inside
        // onGetServices as in the single-meter path.
        device.setNativeDeviceCallback(new DYDeviceCallback());
    }

    /**
     * Force-disconnects every known continuous monitor except one whose MAC starts with deviceMac;
     * it walks the manager's list directly rather than a clone.
     */
    @ReactMethod
    public synchronized void disconnecAllDYGDevicetWithout(String deviceMac) {
        for (BleDevice device : BleDeviceManager.get(mReactContext).getDevices()) {
            if (device.getMacAddress().startsWith(deviceMac)) {
                continue;
            }
            String deviceName = device.getDeviceName();
            if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DYNAMIC_GLUCOSE)) {
                device.forceDisconnect();
            }
        }
    }

    /**
     * Every DYG command follows this shape: getAssignedDevice reports an unknown MAC, then the
     * native device is cast to BleNativeDYDevice and given the delay; replies come back as
     * DYDeviceCallback events.
     */
    @ReactMethod
    public synchronized void doAuthorizationDYG(String deviceMac, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "do auth");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        glucoseDevice.doAuthorization(delay);
    }

    @ReactMethod
    public synchronized void getBatteryDYG(String deviceMac, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "get battery dyg");
        // a TC- monitor (BleDGType2Device) has no battery request
        if (device.getNativeDevice() instanceof BleDynamicGlucose) {
            ((BleDynamicGlucose) device.getNativeDevice()).getBattery(delay);
        }
    }

    @ReactMethod
    public synchronized void getMonitorStatusDYG(String deviceMac, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "get monitor status");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        glucoseDevice.getMonitorStatus(delay);
    }

    @ReactMethod
    public synchronized void startMonitorDYG(String deviceMac, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "start monitor");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        glucoseDevice.startMonitor(delay);
    }

    @ReactMethod
    public synchronized void stopMonitorDYG(String deviceMac, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "stop monitor");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        glucoseDevice.stopMonitor(delay);
    }

    /**
     * JS passes index, count, delay, but the native call takes delay, count, index; keep this
     * mapping when changing either side.
     */
    @ReactMethod
    public synchronized void getNumberDataFromIndexDYG(String deviceMac, int index, int count, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "get all data count from index");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        glucoseDevice.getNumberDataFromIndex(delay, count, index);
    }

    @ReactMethod
    public synchronized void getAllDataFromIndexDYG(String deviceMac, int index, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "get all data count from index");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        // The delay goes first here too: getAllDataFromIndex(delay, index).
        glucoseDevice.getAllDataFromIndex(delay, index);
    }

    @ReactMethod
    public synchronized void getAllDataCountDYG(String deviceMac, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "get all data count");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        glucoseDevice.getAllDataCount(delay);
    }

    @ReactMethod
    public synchronized void getAllDataDYG(String deviceMac, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "get all data");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        glucoseDevice.getAllData(delay);
    }

    @ReactMethod
    public synchronized void getNameDYG(String deviceMac, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "get name");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        glucoseDevice.getName(delay);
    }

    @ReactMethod
    public synchronized void getSnDYG(String deviceMac, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "get sn");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        glucoseDevice.getSn(delay);
    }

    @ReactMethod
    public synchronized void getVersionDYG(String deviceMac, int delay) {
        BleDevice device = getAssignedDevice(deviceMac);
        if (device == null) {
            return;
        }
        RNLog.d(TAG, "get version");
        BleNativeDYDevice glucoseDevice = (BleNativeDYDevice) device.getNativeDevice();
        glucoseDevice.getVersion(delay);
    }

    /**
     * Shared lookup for the DYG commands; a missing device is reported with deviceStatus noDevice,
     * not the connectError used by the connect methods.
     */
    private synchronized BleDevice getAssignedDevice(String deviceMac) {
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            RNLog.i(TAG, "no device");
            WritableMap map = Arguments.createMap();
            map.putString("deviceName", "no device");
            map.putString("deviceMac", deviceMac);
            map.putString("deviceStatusDescription", "no device");
            map.putString("deviceStatus", "noDevice");
            mEventManager.sendCustomEvent("ERROR_BT_DEVICE", map);
            return null;
        }
        return device;
    }

    /**
     * Runs Algorithm20 over the values array with index and refValue from the same map, and
     * resolves the returned list as a JS array; a new Algorithm20 per call means nothing carries
     * over between calls.
     */
    @ReactMethod
    public void caculateBloodGlucose(ReadableMap map, Promise promise) {
        Algorithm20 algorithm = new Algorithm20();
        ReadableArray valueAr = map.getArray("values");

        ArrayList<Double> list = new ArrayList<>();
        for (int i = 0; i < valueAr.size(); i++) {
            list.add(valueAr.getDouble(i));
        }
        ArrayList<Double> resultList = algorithm.calculateBloodGlucose(map.getInt("index"), map.getDouble("refValue"), list);
        WritableArray array = Arguments.createArray();
        for (Double value : resultList) {
            RNLog.d(TAG, value.toString());
            array.pushDouble(value);
        }
        promise.resolve(array);
    }

    @ReactMethod
    public void caculateDyRoc(ReadableMap map, Promise promise) {
        Algorithm20 algorithm = new Algorithm20();
        ReadableArray valueAr = map.getArray("values");

        ArrayList<Double> list = new ArrayList<>();
        for (int i = 0; i < valueAr.size(); i++) {
            list.add(valueAr.getDouble(i));
        }
        // The returned list is discarded: the calculation runs so that the same instance holds its
        // data when calRoc is called, so these two calls must stay in this order.
        algorithm.calculateBloodGlucose(map.getInt("index"), map.getDouble("refValue"), list);
        promise.resolve(algorithm.calRoc());
    }


    @ReactMethod
    public synchronized void startScanACID() {
        // Scans with SEARCH_TYPE_ACID but reuses the DISCOVER_DYG_BT_DEVICE event, forwarding
        // every discovery with no newly-discovered filter.
        BleDeviceManager.get(mReactContext).setSearchedDeviceType(ENDeviceConst.SEARCH_TYPE_ACID);
        BleDeviceManager.get(mReactContext).enableBleScan();
        RNLog.i(TAG, "开启所有血糖扫描");
        BleDeviceManager.get(mReactContext).setDiscoverListener(new BleDeviceManager.DiscoverListener() {
            @Override
            public void onEvent(BleDeviceManager.DiscoverEvent discoverEvent) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", discoverEvent.getDevice().getDeviceName());
                map.putString("deviceMac", discoverEvent.getDevice().getMacAddress());
                map.putString("deviceStatusDescription", "开始连接");
                map.putString("deviceStatus", "startConnect");
                mEventManager.sendCustomEvent("DISCOVER_DYG_BT_DEVICE", map);
            }
        });
    }

    @ReactMethod
    public synchronized void stopScanACID() {
        BleDeviceManager.get(mReactContext).disableBleScan();
        BleDeviceManager.get(mReactContext).setDiscoverListener(null);
    }

    /**
     * Connects a meter for RESULT_ACID readings; like connectDynamicGlucose it sleeps 500 ms under
     * the module lock first, and it sends no CONNECTED_BT_DEVICE event.
     */
    @ReactMethod
    public synchronized void connectACID(String deviceMac) {
        Log.d(TAG, "android start connect dy");
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            RNLog.d(TAG, "no device");
            WritableMap map = Arguments.createMap();
            map.putString("deviceName", "no device");
            map.putString("deviceMac", deviceMac);
            map.putString("deviceStatusDescription", "连接失败");
            map.putString("deviceStatus", "connectError");
            mEventManager.sendCustomEvent("ERROR_BT_DEVICE", map);
            return;
        }
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        device.connect(new BleDevice.BleDeviceCallback() {
            @Override
            public void onConnect(BleDevice bleDevice) {
                RNLog.d(TAG, "on connect");
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", bleDevice.getDeviceName());
                map.putString("deviceMac", bleDevice.getMacAddress());
                map.putString("deviceStatus", "connect");
            }

            @Override
            public void onBonded(BleDevice bleDevice) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", bleDevice.getDeviceName());
                map.putString("deviceMac", bleDevice.getMacAddress());
                map.putString("deviceStatus", "bounded");
                mEventManager.sendCustomEvent("BOUNDED_BT_DEVICE", map);
            }

            @Override
            public void onDisconnect(BleDevice bleDevice) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", bleDevice.getDeviceName());
                map.putString("deviceMac", bleDevice.getMacAddress());
                map.putString("deviceStatus", "disconnect");
                mEventManager.sendCustomEvent("DISCONNECT_BT_DEVICE", map);
            }

            @Override
            public void onGetServices(BleDevice bleDevice) {
                // The callback is set on the native device, cast to BleNativeBeneCheckerDevice,
                // rather than through bleDevice.setNativeDeviceCallback; any other native type
                // fails the cast.
                RNLog.d(TAG, "on get service");
                BleNativeBeneCheckerDevice.BleNativeBeneCheckerCallback callback = new BleNativeBeneCheckerDevice.BleNativeBeneCheckerCallback() {
                    @Override
                    public void onResult(BleDevice device, GlucoseData data, String resultType) {
                        String currenttime = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss").format(new Date(System.currentTimeMillis()));
                        String deviceData = data.getYear() + "年" + data.getMonth() + "月" + data.getDay() + "日" + data.getHour() + "时" + data.getMinute() + "分\n 结果：" + (new BigDecimal((float) (data.getGlucose() / 168.1) + 0.05).setScale(3, BigDecimal.ROUND_DOWN)).floatValue() + "指示：" + data.getFlagValue();
                        SimpleDateFormat deviceDateFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm");
                        String deviceDateString = data.getYear() + "-" + data.getMonth() + "-" + data.getDay() + " " + data.getHour() + "-" + data.getMinute();
                        String deviceTimeStamp = "0";
                        try {
                            deviceTimeStamp = deviceDateFormat.parse(deviceDateString).getTime() + "";
                        } catch (Exception ignored) {

                        }
                        // The reading is divided by 168.1, narrowed to float, cut to three
                        // decimals and multiplied by 1000: 500 gives 2.97441..., cut to 2.974,
                        // shown as 2974.000 because the product keeps scale 3.
                        String dataResult = (new BigDecimal((float) (data.getGlucose() / 168.1)).setScale(3, BigDecimal.ROUND_DOWN)).multiply(new BigDecimal(1000)).toString();
                        WritableMap map = Arguments.createMap();
                        map.putString("deviceName", device.getDeviceName());
                        map.putString("deviceMac", device.getMacAddress());
                        map.putString("deviceStatusDescription", "测量成功");
                        map.putString("resultType", resultType);
                        map.putString("deviceStatus", "result");
                        map.putString("time", currenttime);
                        map.putString("deviceTime", deviceTimeStamp);
                        map.putString("value", data.getGlucose() + "");
                        map.putString("displayValue", dataResult + "");
                        RNLog.d(TAG, map.toString());
                        // These readings go out as RESULT_ACID, not RESULT_BT_DEVICE.
                        mEventManager.sendCustomEvent("RESULT_ACID", map);
                    }
                };
                RNLog.d(TAG, "start set");
                ((BleNativeBeneCheckerDevice)bleDevice.getNativeDevice()).setNativeDeviceCallback(callback);
            }

            @Override
            public void onConnectError(BleDevice bleDevice, String s) {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", bleDevice.getDeviceName());
                map.putString("deviceMac", bleDevice.getMacAddress());
                map.putString("deviceStatusDescription", "连接失败");
                map.putString("deviceStatus", "connectError");
                mEventManager.sendCustomEvent("ERROR_BT_DEVICE", map);
            }
        });
    }

    /**
     * Lists BENE_CHECKER devices that are Connected or Connecting; connectSingleDevice uses the
     * same prefix, so a meter connected there also appears here.
     */
    @ReactMethod
    public synchronized void getConnectedACID(Promise promise) {
        ArrayList<BleDevice> deviceList = (ArrayList<BleDevice>) BleDeviceManager.get(mReactContext).getDevices().clone();
        WritableArray array = Arguments.createArray();
        int deviceLength = deviceList.size();
        for (int i = 0; i < deviceLength; i++) {
            BleDevice device = deviceList.get(i);
            boolean isValid = false;
            if (device.getDeviceName().startsWith(ENDeviceConst.DEVICE_TYPE_BENE_CHECKER)) {
                isValid = true;
            }
            if (isValid) {
                BleDevice.DeviceConnectState state = device.getDeviceState();
                if (state == BleDevice.DeviceConnectState.Connected || state == BleDevice.DeviceConnectState.Connecting) {
                    WritableMap map = Arguments.createMap();
                    map.putString("deviceName", device.getDeviceName());
                    map.putString("deviceMac", device.getMacAddress());
                    array.pushMap(map);
                }
            }
        }
        promise.resolve(array);
    }

    /**
     * Bluetooth status changes from the manager become UPDATE_BT_STATUS events carrying on or off;
     * the turning-on phase is not reported.
     */
    @Override
    public synchronized void turnOnBT() {
        WritableMap map = Arguments.createMap();
        map.putString("status", "on");
        mEventManager.sendCustomEvent("UPDATE_BT_STATUS", map);
    }

    @Override
    public synchronized void turningOnBT() {

    }

    @Override
    public synchronized void turnOffBT() {
        WritableMap map = Arguments.createMap();
        map.putString("status", "off");
        mEventManager.sendCustomEvent("UPDATE_BT_STATUS", map);
    }


    @ReactMethod
    public void sendSetDyBP(String deviceMac) {
        BleDevice device = BleDeviceManager.get(mReactContext).getDevice(deviceMac);
        if (device == null) {
            Log.i(TAG, "获取不到指定的设备");
            return;
        }
        BleNativeEnuoBPDevice nativeDevice = (BleNativeEnuoBPDevice) device.getNativeDevice();
    }

    /**
     * Each call builds a new McuDataOperateAndAnysis, registers mDataCb and starts receiving,
     * replacing whatever object the field held before.
     */
    @ReactMethod
    public void startMonitT8601MD() {
        Log.d(TAG, "start monit");
        mMcuDataOptAnysis = new McuDataOperateAndAnysis(mReactContext);
        mMcuDataOptAnysis.setCommandAnysisRstCallback(mDataCb);
        mMcuDataOptAnysis.startReceiveData();
    }

    @ReactMethod
    public void autoConnectAccu(String string) {

    }

    public void getMaxNumber(int number) {

    }

    public void getRecord(int index) {

    }
    /**
     * Declared after the methods but, as an instance field, set up when the module is constructed,
     * like mDataCb, so both exist before startMonitT8601MD runs.
     */
    private McuDataOperateAndAnysis mMcuDataOptAnysis = null;
    /**
     * Turns T8601MD callbacks into T8601MD_* events; none of them carries deviceName or deviceMac,
     * and errors, strip codes and temperatures are only logged or ignored.
     */
    McuDataOperateAndAnysis.CommandAnysisRstCallback mDataCb = new McuDataOperateAndAnysis.CommandAnysisRstCallback() {
        public void onError() {
            Log.d(TAG, "get error");
        }
        public void onGetBlood() {
            Log.d(TAG, "get blood");
            WritableMap map = Arguments.createMap();
            map.putString("deviceStatusDescription", "状态");
            map.putString("deviceStatus", "result");
            mEventManager.sendCustomEvent("T8601MD_GET_BLOOD", map);
        }
        public void onGetStripCode(int code) {

        }
        public void onGetResult(int result, int stripType, int stripCode, float temper) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy年MM月dd日HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            String strTime = dateFormat.format(curDate);

            Log.d(TAG, "time:"+strTime + "\n" + "血糖值:" + result);
            // 摩尔
            String displayValue = (new BigDecimal((double)result / 18).setScale(1, BigDecimal.ROUND_FLOOR)).toString();
            WritableMap map = Arguments.createMap();
            map.putString("deviceStatusDescription", "测量成功");
            map.putString("deviceStatus", "result");
            map.putString("resultType", "glucose");
            map.putString("time", strTime);
            map.putString("value", displayValue);
            map.putString("displayValue", displayValue);
            mEventManager.sendCustomEvent("T8601MD_RESULT_BT_DEVICE", map);
        }
        public void onTestCountDown(int count) {
            Log.d(TAG, "get count " + count);
            WritableMap map = Arguments.createMap();
            map.putString("deviceStatusDescription", "状态");
            // Each countdown tick is forwarded as text in value.
            map.putString("value", "" + count);
            mEventManager.sendCustomEvent("T8601MD_TEST_COUNT_DOWN", map);
        }
        public void onInsertStrip(McuDataOperateAndAnysis.STRIP_TYPE type) {
            Log.d(TAG, "insert strip" + type);

            WritableMap map = Arguments.createMap();
            map.putString("deviceStatusDescription", "状态");
            map.putString("deviceStatus", "result");
            // Only NEW_STRIP changes deviceStatus, to insert; used and unknown strips keep result
            // and differ only by event name.
            switch (type) {
                case USED: {
                    mEventManager.sendCustomEvent("T8601MD_INSERT_USED_STRIP", map);
                    break;
                }
                case NEW_STRIP: {
                    map.putString("deviceStatus", "insert");
                    mEventManager.sendCustomEvent("T8601MD_INSERT_NEW_STRIP", map);
                    break;
                }
                case UNKNOW: {
                    mEventManager.sendCustomEvent("T8601MD_INSERT_UNKNOWN_STRIP", map);
                    break;
                }
            }

        }
        public void onStripOutOrSleep() {
            Log.d(TAG, "strip out");

            WritableMap map = Arguments.createMap();
            map.putString("deviceStatusDescription", "Strip out");

            // Strip removal and sleep share one event, so JS cannot tell them apart.
            mEventManager.sendCustomEvent("T8601MD_STRIP_OUT_OR_SLEEP", map);
        }
        public void onGetTemper(float temper) {
            Log.d(TAG, "get temp" + temper);
        }
        public void onGetSupportStripCodesFinished() {

        }
    };
}
