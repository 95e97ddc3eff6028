/*
 * Starts and tears down a GATT link for one BleDevice. execute checks the device's native state,
 * then calls connectGatt with the device's auto-connect setting and its GATT callback. It keeps
 * the returned BluetoothGatt until closeGatt runs.
 */
package com.velraria.comm.mylibrary;

import android.bluetooth.BluetoothGatt;

/**
 * Opens and closes one device's GATT connection.
 */
public class BleDeviceConnect {
    private final BleDeviceManager mDeviceManager;
    private final BleDevice mDevice;
    private BluetoothGatt mGatt;

    public BleDeviceConnect(BleDeviceManager manager, BleDevice device) {
        mDeviceManager = manager;
        mDevice = device;
    }

    public BleDevice.ConnectResultState execute() {
        // Checked in this order so that an open or pending link is reported instead of starting a
        // second connectGatt.
        if (mDevice.isNativelyConnected()) {
            return BleDevice.ConnectResultState.AlreadyConnected;
        }
        if (mDevice.isNativelyConnecting()) {
            return BleDevice.ConnectResultState.AlreadyConnecting;
        }
        // A non-null result only means the attempt started; the connection outcome arrives later
        // through deviceGattCallback.
        mGatt = mDevice.getBluetoothDevice().connectGatt(mDeviceManager.getContext(),
                mDevice.shouldUseAutoConnect(), mDevice.deviceGattCallback);
        if (mGatt == null) {
            return BleDevice.ConnectResultState.TryConnectFailed;
        }
        return BleDevice.ConnectResultState.TryConnectingSuccessful;
    }

    /* Null once the connection is closed. */
    public BluetoothGatt getGatt() {
        return mGatt;
    }

    public void closeGatt(boolean notify) {
        // The field is cleared before disconnect and close, so a second call, or getGatt
        // meanwhile, sees null rather than a closed object.
        BluetoothGatt gatt = mGatt;
        mGatt = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }
}
