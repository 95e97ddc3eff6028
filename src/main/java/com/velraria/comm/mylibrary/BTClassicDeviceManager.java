/*
 * Tracks classic Bluetooth devices found by adapter discovery and routes system broadcasts about
 * them to per-device objects. The constructor registers a receiver for found, bond-change,
 * discovery-finished and ACL-disconnect broadcasts. Found devices whose name starts with the
 * supported prefix are wrapped once per MAC address, stored in both a list and a map, and reported
 * to the discovery listener. Scanning is started and stopped through the update loop owned by the
 * BLE device manager, and mIsScan decides whether found broadcasts are still accepted.
 */
package com.velraria.comm.mylibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class BTClassicDeviceManager {
    private String TAG = "BT_CLASSIC_DEVICE_MANAGER";

    /**
     * Name prefix every handled device must carry; a device named "RBP-01" passes, while one named
     * "Scale" is ignored for all actions, including bond and disconnect events.
     */
    private String supportDeviceName = "RBP";
    /**
     * Set when discovery starts and cleared by stopScan; while false, ACTION_FOUND broadcasts are
     * dropped even if the adapter is still discovering.
     */
    private boolean mIsScan = false;

    /**
     * Keyed by MAC address and kept in step with m_list by add and remove, so broadcasts look
     * devices up by address while the list keeps insertion order.
     */
    private final HashMap<String, BTClassicDevice> m_map = new HashMap<String, BTClassicDevice>();

    private final ArrayList<BTClassicDevice> m_list = new ArrayList<BTClassicDevice>();

    private BluetoothAdapter mBluetoothAdapter;

    private BleDeviceManager mDeviceManager;

    BTClassicDiscoverListener mDiscoverListener = null;

    private Context mContext;

    private BTClassicDeviceManager selfDeviceManager = this;

    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private P_DeviceManager m_deviceMngr;

    /**
     * The receiver is registered here, so broadcasts can arrive as soon as the constructor
     * returns.
     */
    public BTClassicDeviceManager(BluetoothAdapter adapter, BleDeviceManager deviceManager, Context context) {
        this.mBluetoothAdapter = adapter;
        this.mDeviceManager = deviceManager;
        this.mContext = context;

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        mContext.registerReceiver(mReceiver, filter);
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                Log.d(TAG, "异常");
                return;
            }
            String action = intent.getAction();

            Log.i(TAG, "接收到血压计 消息:" + action);

            // Discovery-finished carries no device extra, so it is handled before the device and
            // name checks below.
            if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.d(TAG, "经典蓝牙扫描被停止");
                if (mDiscoverListener == null) {
                    return;
                }
                mDiscoverListener.onStopDiscover();
                return;
            }

            BluetoothDevice outerDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (outerDevice == null) {
                Log.d(TAG, "异常");
                return;
            }
            Log.d(TAG, "Native mac:" + outerDevice.getAddress());
            Log.d(TAG, "bond:"+outerDevice.getBondState());
            String name = outerDevice.getName();
            // A name that is null, empty or the literal "null" makes the broadcast ignored.
            if (stringIsEmpty(name)) {
                Log.d(TAG, "异常");
                return;
            }
            if (!name.startsWith(supportDeviceName)) {
                Log.d(TAG, "扫描到非支持设备");
                return;
            }

            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                if (!mIsScan) {
                    Log.d(TAG, "已经关闭扫描");
                    return;
                }
                String mac = outerDevice.getAddress();
                DiscoverEvent event;
                BTClassicDevice device = getDevice(mac);
                // First sighting of this MAC: the device is wrapped and registered, and the event
                // is flagged as new; later sightings reuse the stored wrapper with the flag false.
                if (device == null) {
                    Log.d(TAG, "Discovered device " + name + " " + mac + " not in list.");
                    device = new BTClassicDevice(mBluetoothAdapter, selfDeviceManager, outerDevice);
                    add(device);
                    event = selfDeviceManager.new DiscoverEvent(device, true);
                } else {
                    // Equality with the stored native instance only selects the log line; the
                    // stored wrapper is kept either way.
                    if (!device.getBluetoothDevice().equals(outerDevice))
                        Log.e(TAG, "Discovered device " + name + " " + mac + " already in list but with new native device instance.");
                    else
                        Log.d(TAG, "Discovered device " + name + " " + mac + " already in list.");

                    event = selfDeviceManager.new DiscoverEvent(device, false);
                }
                mDiscoverListener.onDiscover(event);
            } else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                Log.d(TAG, "Native mac:" + outerDevice.getAddress());
                BTClassicDevice device = getDevice(outerDevice.getAddress());
                if (device == null) {
                    Log.d(TAG, "没有找到可以连接的设备");
                    return;
                }
                // Bond changes reach only devices already registered by discovery; unknown
                // addresses are ignored.
                device.actionBondStateChanged();
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                String mac = outerDevice.getAddress();
                BTClassicDevice device = getDevice(mac);
                if (device != null) {
                    Log.d(TAG, "接收到 ACTION_ACL_DISCONNECTED");
                    device.disconnect();
                }

            }
        }
    };


    public void stopScan() {
        // Cleared before cancelDiscovery runs, so a found broadcast arriving in between is already
        // rejected.
        mIsScan = false;
        if (postNeeded()) {
            post(new Runnable() {
                public void run() {
                    mBluetoothAdapter.cancelDiscovery();
                }
            });
        } else {
            mBluetoothAdapter.cancelDiscovery();
        }
    }

    /**
     * Stores the listener and stops BLE scanning, then starts discovery on the update loop thread,
     * or directly when no post is needed.
     */
    public void startDiscover(BTClassicDiscoverListener discoverListener) {
        Log.d(TAG, "开始扫描经典蓝牙");
        mDiscoverListener = discoverListener;
        mDeviceManager.disableBleScan();
        if (postNeeded()) {
            post(new Runnable() {
                public void run() {
                    startScanBT();
                }
            });
        } else {
            startScanBT();
        }
    }

    /**
     * Starts classic Bluetooth discovery.
     */
    private void startScanBT() {
        // Set before startDiscovery so found broadcasts are accepted as soon as they arrive; it
        // stays true even when startDiscovery returns false.
        mIsScan = true;
        if (!mBluetoothAdapter.startDiscovery()) {
            Log.d(TAG, "开始经典蓝牙扫描失败");
        } else {
            Log.d(TAG, "开始经典蓝牙扫描成功");
        }
    }

    /**
     * These helpers delegate to the BLE manager's loops, so this class runs work on the same
     * update or main loop as the BLE side.
     */
    private boolean postNeeded() {
        return mDeviceManager.getUpdateLoop().postNeeded();
    }

    private void post(Runnable runnable) {
        mDeviceManager.getUpdateLoop().postIfNeeded(runnable);
    }

    private boolean postMainThreadNeeded() {
        return mDeviceManager.getMainUpdateLoop().postNeeded();
    }

    private void postMainThread(Runnable runnable) {
        mDeviceManager.getMainUpdateLoop().postIfNeeded(runnable);
    }

    public UpdateLoop getUpdateLoop() {
        return mDeviceManager.getUpdateLoop();
    }

    public UpdateLoop getMainUpdateLoop() {
        return mDeviceManager.getMainUpdateLoop();
    }

    /**
     * 判断字符串 是否为空
     * 为空指 null，size=0、"" 与 "null"。
     *
     * @param str 要判断的对象
     * @return 为空时返回 true
     */
    public static boolean stringIsEmpty(String str) {
        // For example "null" and "" both give true, while " " gives false because no trimming is
        // done.
        return (str == null || str.length() == 0 || str.equals("") || str.equals("null"));
    }

    public ArrayList<BTClassicDevice> getList() {
        return m_list;
    }

    /**
     * Compares by reference, so a different wrapper with the same MAC address is not found;
     * getDevice looks up by address.
     */
    public boolean has(BTClassicDevice device) {
        for (int i = 0; i < m_list.size(); i++) {
            BleDevice d = m_list.get(i);
            if (d == device)
                return true;
        }

        return false;
    }

    public BTClassicDevice get(int i) {
        return m_list.get(i);
    }

    int getCount() {
        return m_list.size();
    }

    public BTClassicDevice getDevice(String macAddress) {
        Log.d(TAG, "map: " + m_map.toString());
        return m_map.get(macAddress);
    }

    /**
     * A MAC already in the map is ignored, so the first wrapper registered for an address stays in
     * both collections.
     */
    public void add(BTClassicDevice device) {
        if (m_map.containsKey(device.getMacAddress())) {
            Log.d(TAG, "Already registered device " + device.getMacAddress());
            return;
        }

        m_list.add(device);
        m_map.put(device.getMacAddress(), device);
    }

    public void remove(BTClassicDevice device) {
        m_list.remove(device);
        m_map.remove(device.getMacAddress());
    }

    void disconnectAll() {
        // Walks from the end so that, if a disconnect removes the device from m_list, devices not
        // yet visited keep their indices.
        for (int i = m_list.size() - 1; i >= 0; i--) {
            BTClassicDevice device = get(i);
            device.disconnect();
        }
    }

    public void uhOh(final BTClassicDevice device, String message) {
        Log.e(TAG, message);

        if (postNeeded()) {
            post(new Runnable() {
                public void run() {
                    device.disconnect();
                }
            });
        } else {
            device.disconnect();
        }
    }

    /**
     * Inner class, so instances are created through a manager instance, as the receiver does with
     * selfDeviceManager.new.
     */
    public class DiscoverEvent {
        private BTClassicDevice mDevice;
        private boolean mNewlyDiscovered;

        public DiscoverEvent(BTClassicDevice device, boolean newlyDiscovered) {

            mDevice = device;
            mNewlyDiscovered = newlyDiscovered;
        }

        public BTClassicDevice getDevice() {

            return mDevice;
        }

        public boolean isNewlyDiscovered() {

            return mNewlyDiscovered;
        }
    }

    public interface BTClassicDiscoverListener {

        void onDiscover(DiscoverEvent e);

        public void onBound(DiscoverEvent e);

        public void onStopDiscover();
    }

}
