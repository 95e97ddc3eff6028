/*
 * Keeps the manager's device list, with every access synchronized on this object. Devices are
 * found by MAC address with a linear scan and are added only once.
 */
package com.velraria.comm.mylibrary;

import java.util.ArrayList;

/**
 * The manager's list of known devices, by MAC address; used from several threads.
 */
class P_DeviceManager {
    private final BleDeviceManager mManager;
    private final ArrayList<BleDevice> mDevices = new ArrayList<>();

    P_DeviceManager(BleDeviceManager manager) {
        mManager = manager;
    }

    /* The live list; callers clone it before they iterate. */
    public synchronized ArrayList<BleDevice> getDevices() {
        return mDevices;
    }

    public synchronized BleDevice get(String macAddress) {
        for (BleDevice device : mDevices) {
            // Returns the first match by exact, case-sensitive string equality, or null if none
            // matches.
            if (device.getMacAddress().equals(macAddress)) {
                return device;
            }
        }
        return null;
    }

    public synchronized void add(BleDevice device) {
        // contains uses BleDevice.equals, so that method, not the MAC address, decides what counts
        // as a duplicate.
        if (!mDevices.contains(device)) {
            mDevices.add(device);
        }
    }

    public synchronized void remove(BleDevice device) {
        mDevices.remove(device);
    }
}
