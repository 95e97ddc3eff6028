package com.velraria.comm.mylibrary.NativeDevice;

/**
 * The blood-pressure callback under its own name; it extends the nested one, so one callback
 * passes both the BLE monitors and BTClassicDevice.
 */
public interface BleNativeRBPDeviceCallback extends BleNativeEnuoBPDevice.BleNativeRBPDeviceCallback {
}
