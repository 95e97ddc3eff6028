/*
 * Bridges BLE device scanning, bonding, connecting and device commands from JavaScript to the
 * native device layer, and reports results back as named events through mEventManager. startScan
 * sets the search type and auto-connect list, hands back the devices already known through its
 * callback, then enables scanning and forwards newly discovered devices as DISCOVER_BT_DEVICE
 * events. connect checks the system bonded set: an unbonded MAC goes through createBond, and
 * onBonded calls connect again after 300 ms. Each command method looks the device up by MAC, casts
 * its native device to BleIP4Device and posts the call to the manager's update loop with zero
 * delay. Replies reach the callback methods at the end, which turn each one into an event map;
 * connectDeviceMac links connect and createBond to disconnect.
 */
package com.velraria.comm.mylibrary;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;

import com.velraria.comm.mylibrary.NativeDevice.BleIP4Device;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Implements both callback interfaces so that this module can register itself on a BleDevice
 * (setDeviceCallback, autoConnect) and on its native device (setNativeDeviceCallback), and so
 * receive both connection events and command replies.
 */
public class RNIP4Module extends ReactContextBaseJavaModule implements BleDevice.BleDeviceCallback, BleIP4Device.BleNativeIPDeviceCallback {
    /**
     * The only way results leave this module apart from the startScan callback: every reply or
     * status change becomes a sendCustomEvent call with an event name and a map.
     */
    public KOJNativeEventManager mEventManager;
    private static String TAG = "RN_BLE_IP4_MODULE";
    /**
     * Obtained once in the constructor through BleDeviceManager.get; every method looks devices up
     * in it by MAC string.
     */
    private BleDeviceManager deviceManager = null;

    private Context mContext;
    /**
     * Empty until createBond or connect stores a MAC; disconnect uses it, and nothing here clears
     * it after a disconnect.
     */
    private String connectDeviceMac = "";

    public RNIP4Module(ReactApplicationContext context) {
        super(context);
        this.mContext = context;
        mEventManager = new KOJNativeEventManager(context);
        deviceManager = BleDeviceManager.get(mContext);
    }

    @Override
    public String getName() {
        // The name under which React Native exposes this module to JavaScript.
        return "RNIP4Module";
    }

    @ReactMethod
    public synchronized void startScan(boolean isAutoConnect,final Callback successCallback) {
        deviceManager.setSearchedDeviceType(ENDeviceConst.SEARCH_TYPE_INSULIN_PUMP);

        // True adds both device types to the auto-connect list; false empties that list entirely.
        if(isAutoConnect){
            deviceManager.addAutoConnectDevice(ENDeviceConst.DEVICE_TYPE_IP4);
            deviceManager.addAutoConnectDevice(ENDeviceConst.DEVICE_TYPE_IP2);
        }else{
            deviceManager.removeAllAutoConnectDevice();
        }

        WritableArray deviceArray = getUpdateDeviceList(deviceManager.getDevices());
        successCallback.invoke(deviceArray);
        deviceManager.enableBleScan();
        Log.i(TAG, "开启启动设备");

        // Registered on each startScan call, after scanning has already been enabled.
        BleDeviceManager.get(mContext).setDiscoverListener(new BleDeviceManager.DiscoverListener() {
            @Override
            public void onEvent(BleDeviceManager.DiscoverEvent event) {
                // Repeated sightings of an already known device are dropped, so each device
                // produces one event here.
                if (!event.isNewlyDiscovered()) {
                    return;
                }
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", event.getDevice().getDeviceName());
                map.putString("deviceMac", event.getDevice().getMacAddress());
                map.putString("deviceStatusDescription", "开始连接");
                // The status "startConnect" is set unconditionally in this map; this listener
                // itself starts no connection.
                map.putString("deviceStatus", "startConnect");
                mEventManager.sendCustomEvent("DISCOVER_BT_DEVICE", map);
            }
        });
    }

    /**
     * Builds one map per device that has a native device, with name, MAC, state, connected status
     * and display name, and returns them in list order.
     */
    public synchronized WritableArray getUpdateDeviceList(ArrayList<BleDevice> devices){
        WritableArray deviceInfoList = Arguments.createArray();

        // ArrayList.clone is shallow: the list is copied, so the loop runs on a fixed-size
        // snapshot, but the BleDevice objects are shared.
        ArrayList<BleDevice> cloneDevice = (ArrayList<BleDevice>)devices.clone();
        int count = cloneDevice.size();
        for (int i = 0; i < count; i++) {
            try{
                BleDevice device = cloneDevice.get(i);
                if(null == device.getNativeDevice()){
                    // Devices without a native device are left out instead of failing on
                    // getConnectedStatus below.
                    continue;
                }
                String deviceName = device.getDeviceName();
                RNLog.d(TAG,"device name:" + deviceName);

                WritableMap deviceInfo = Arguments.createMap();
                deviceInfo.putString("deviceName", device.getDeviceName());
                deviceInfo.putString("deviceMac", device.getMacAddress());
                // The device state is turned into a string by concatenation with "".
                deviceInfo.putString("deviceStatus", device.getDeviceState() + "");
                deviceInfo.putString("connectedStatus", device.getNativeDevice().getConnectedStatus());
                deviceInfo.putString("deviceDisplayName", device.getNativeDevice().getDeviceDisplayName());

                deviceInfoList.pushMap(deviceInfo);
            }catch(Exception e){
                e.printStackTrace();
                break;
            }
        }
        return deviceInfoList;
    }

    @ReactMethod
    public synchronized void createBond(final String deviceMac){
        Log.d(TAG,"android start create bond");
        final BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null){
            sendConnectError(deviceMac);
            return;
        }
        this.connectDeviceMac = deviceMac;
        device.setDeviceCallback(this);
        device.createBond();
    }

    @ReactMethod
    public synchronized void connect(final String deviceMac) {
        Log.d(TAG,"android start connect" + deviceMac);
        boolean isBonded = false;
        // The bonded set is copied into an array and each element is cast to BluetoothDevice.
        Object[] bondedArr = deviceManager.getBondedDevice().toArray();
        for (int i = 0, len = bondedArr.length; i < len; i++) {
            BluetoothDevice ble = (BluetoothDevice) bondedArr[i];
            RNLog.d(TAG,"device:" + ble.getName() + " " + ble.getAddress());
            // Exact, case-sensitive string comparison, so the MAC must be given in the same form
            // the system reports.
            if (ble.getAddress().equals(deviceMac)) {
                RNLog.d(TAG,"find paired device");
                isBonded = true;
                break;
            }
        }
        if (!isBonded) {
            RNLog.d(TAG,"not paired,start to create bond");
            createBond(deviceMac);
            // Nothing further happens in this call; the connection continues only when onBonded
            // fires.
            return;
        }
        final BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        this.connectDeviceMac = deviceMac;
        // Scanning is turned off before the connection attempt; onConnect turns it off again.
        deviceManager.disableBleScan();
        // Must be registered before autoConnect so that command replies from the native device
        // reach the callbacks below.
        device.getNativeDevice().setNativeDeviceCallback(this);

        // Zero delay: autoConnect runs from the update loop instead of inside this synchronized
        // method.
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        device.autoConnect(RNIP4Module.this);
                                                    }
                                                }
                , 0);

    }

    @ReactMethod
    public synchronized void disconnectAllDevice(){
        // Disconnects whatever the manager holds, not only the device stored in connectDeviceMac.
        deviceManager.disconnectAllDevices();
    }

    @ReactMethod
    public synchronized void disconnect(){
        // Nothing to disconnect before createBond or connect has stored a MAC.
        if(connectDeviceMac == ""){
            return;
        }
        BleDevice device = deviceManager.getDevice(connectDeviceMac);
        if(device == null){
            return;
        }
        device.disconnect();
    }

    @ReactMethod
    public synchronized void getDeviceInfo(String deviceMac){
        Log.d(TAG,"android get device info :" + deviceMac);
        if( deviceMac == null){
            sendConnectError("");
            return;
        }
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        // The cast throws ClassCastException if the attached native device is of another type.
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getDeviceInfo();
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getBMR(String deviceMac, final int index){
        Log.d(TAG,"android get bmr");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                // The int index is cast to byte, so only the low 8 bits are sent: 300 becomes 44,
                // and 200 becomes -56.
                nativeDevice.getBMR((byte) index);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getBMRWithLastDate(String deviceMac, final int index, final String date){
        Log.d(TAG,"android get bmr");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getBMRWithLastDate((byte) index, date);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getMaxIndexBMR(String deviceMac){
        Log.d(TAG,"android get max bmr");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getMaxIndexBMR();
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getLargeDose(String deviceMac, final int index){
        Log.d(TAG,"android get large bmr");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getLargeDose((byte) index);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getLargeDoseWithLastDate(String deviceMac, final int index, final String date){
        Log.d(TAG,"getLargeDoseWithLastDate index=" + index);
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getLargeDoseWithLastDate((byte) index, date);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getFill(String deviceMac, final int index){
        Log.d(TAG,"android get fill");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getFill((byte) index);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getFillWithLastDate(String deviceMac, final int index, final String date){
        Log.d(TAG,"android get fill");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getFillWithLastDate((byte) index, date);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getAlarm(String deviceMac, final int index){
        Log.d(TAG,"android get alarm");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getAlarm((byte) index);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getAlarmWithLastDate(String deviceMac, final int index, final String date){
        Log.d(TAG,"android get alarm");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getAlarmWithLastDate((byte) index, date);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getReset(String deviceMac, final int index){
        Log.d(TAG,"android set bmr");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getReset((byte) index);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getDaily(String deviceMac, final int index){
        Log.d(TAG,"android get daily");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getDaily((byte) index);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void getDailyWithLastDate(String deviceMac, final int index, final String date){
        Log.d(TAG,"android get daily");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.getDailyWithLastDate((byte) index, date);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void setBMR(String deviceMac, final ReadableArray basalRate){
        Log.d(TAG,"android set bmr");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        final ArrayList<Integer> basalRates = new ArrayList<Integer>();
        for(int i=0;i<basalRate.size();i++){
            basalRates.add(basalRate.getInt(i));
        }
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.setBMR(basalRates);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void setLargeDose(String deviceMac, final int largeDoseValue){
        Log.d(TAG,"android set large dose");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.setLargeDose(largeDoseValue);
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void interruptLargeDose(String deviceMac){
        Log.d(TAG,"interrupt large dose");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.interruptLargeDose();
            }
        }, 0);
    }

    @ReactMethod
    public synchronized void setLargeDosePresets(String deviceMac, final int breakfast, final int lunch, final int dinner){
        Log.d(TAG,"android set large dose presets");
        BleDevice device = deviceManager.getDevice(deviceMac);
        if(device == null || device.getNativeDevice() == null){
            sendConnectError(deviceMac);
            return;
        }
        final BleIP4Device nativeDevice = (BleIP4Device) device.getNativeDevice();
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                nativeDevice.setLargeDosePresets(breakfast, lunch, dinner);
            }
        }, 0);
    }

    /**
     * Sent as ERROR_BT_DEVICE when a MAC can't be resolved; this differs from
     * CONNECT_ERROR_BT_IP_DEVICE, which onConnectError sends for a device that exists, and the
     * name field is always "no device".
     */
    private void sendConnectError(String deviceMac){
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", "no device");
        map.putString("deviceMac", deviceMac);
        map.putString("deviceStatusDescription", "连接失败");
        map.putString("deviceStatus", "connectError");
        mEventManager.sendCustomEvent("ERROR_BT_DEVICE", map);
    }

    @Override
    public void onGetServices(BleDevice bleDevice) {
    }

    @Override
    public void onConnect(BleDevice bleDevice) {
        RNLog.d(TAG,"on connect");
        deviceManager.disableBleScan();
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putString("deviceStatus", "connect");
        mEventManager.sendCustomEvent("CONNECTED_BT_IP_DEVICE", map);
    }

    @Override
    public void onBonded(final BleDevice device) {
        RNLog.d(TAG,"pair success");
        deviceManager.getUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                RNIP4Module.this.connect(device.getMacAddress());
            }
        },300);
    }

    @Override
    public void onDisconnect(BleDevice bleDevice) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putString("deviceStatus", "disconnect");
        mEventManager.sendCustomEvent("DISCONNECT_BT_IP_DEVICE", map);
    }

    @Override
    public void onConnectError(BleDevice bleDevice, String s) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putString("deviceStatusDescription", "连接失败");
        map.putString("deviceStatus", "connectError");
        mEventManager.sendCustomEvent("CONNECT_ERROR_BT_IP_DEVICE", map);
    }

    @Override
    public void onError(BleDevice bleDevice, int code, String message) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putInt("code", code);
        map.putString("message", message);
        mEventManager.sendCustomEvent("ERROR_BT_IP_DEVICE", map);
    }

    @Override
    public void onGetDeviceInfo(BleDevice bleDevice, Hashtable hashtable) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putString("deviceStatus", "onGetDeviceInfo");
        map.putInt("boxValue", (Integer) hashtable.get("boxValue"));
        map.putInt("dayTotaled", (Integer) hashtable.get("dayTotaled"));
        map.putInt("battery", (Integer) hashtable.get("battery"));
        map.putInt("restBolus", (Integer) hashtable.get("restBolus"));
        map.putInt("breakfast", (Integer) hashtable.get("breakfast"));
        map.putInt("lunch", (Integer) hashtable.get("lunch"));
        map.putInt("dinner", (Integer) hashtable.get("dinner"));
        map.putString("date", (String) hashtable.get("date"));
        mEventManager.sendCustomEvent("GET_IP_DEVICE_INFO", map);
    }

    @Override
    public void onRespondSuccessful(BleDevice bleDevice, int command, int value) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putString("deviceStatus", "onGetDeviceInfo");
        map.putInt("command", command);
        map.putInt("value", value);
        mEventManager.sendCustomEvent("GET_IP_RESPOND_SUCCESSFUL", map);
    }

    @Override
    public void onProgress(BleDevice bleDevice, int progress) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putString("deviceStatus", "onGetDeviceInfo");
        map.putInt("value", progress);
        mEventManager.sendCustomEvent("GET_IP_PROGRESS", map);
    }

    @Override
    public void onReceivedCommand(BleDevice bleDevice, int command) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putInt("command", command);
        mEventManager.sendCustomEvent("GET_IP_RECEIVED_COMMAND", map);
    }

    @Override
    public void onGetBaseRate(BleDevice bleDevice, int command, int deviceId, int index, String recordDateTime, ArrayList<Integer> data) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putInt("command", command);
        map.putInt("dataId", deviceId);
        map.putInt("index", index);
        map.putString("date", recordDateTime);
        Log.d(TAG,"onGetBaseRate date:" + recordDateTime);
        Log.d(TAG,"onGetBaseRate list:" + data);
        WritableArray list = Arguments.createArray();
        for(Integer value:data){
            list.pushInt(value);
            Log.d(TAG,"onGetBaseRate data:" + value);
        }
        map.putArray("list", list);
        mEventManager.sendCustomEvent("GET_IP_RECEIVED_COMMAND", map);
    }

    @Override
    public void onGetDeviceData(BleDevice bleDevice, int command, int deviceId, int index, String recordDateTime, int data) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putInt("command", command);
        map.putInt("dataId", deviceId);
        map.putInt("index", index);
        map.putString("date", recordDateTime);
        map.putInt("value", data);
        Log.d(TAG,"onGetDeviceData date:" + recordDateTime + " value:" + data);
        mEventManager.sendCustomEvent("GET_IP_RECEIVED_COMMAND", map);
    }

    @Override
    public void onGetInterruptError(BleDevice bleDevice, int command, int data) {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", bleDevice.getDeviceName());
        map.putString("deviceMac", bleDevice.getMacAddress());
        map.putInt("command", command);
        map.putInt("dataId", data);
        map.putInt("index", 0);
        map.putString("date", "");
        map.putInt("value", 0);
        mEventManager.sendCustomEvent("GET_IP_RESPOND_SUCCESSFUL", map);
    }
}
