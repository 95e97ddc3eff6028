/*
 * Builds the list of Bluetooth device names the library counts as supported, mixing literal
 * strings with names taken from ENDeviceConst.
 */
package com.velraria.comm.mylibrary;

import java.util.Arrays;
import java.util.List;

public class BleDeviceManagerConfigure {
    public static List<String> getSupportDeviceName() {
        // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries. A new
        // list is built on each call, and because the ENDeviceConst fields are mutable statics, it
        // reflects their values at that moment.
        return Arrays.asList("BLE-",
                ENDeviceConst.DEVICE_TYPE_IGATE,
                "ENUO_",
                ENDeviceConst.DEVICE_TYPE_HMD_GLUCOSE,
                ENDeviceConst.DEVICE_TYPE_CLINK_BP,
                ENDeviceConst.DEVICE_TYPE_RBP,
                ENDeviceConst.DEVICE_TYPE_CARD_TYPE,
                ENDeviceConst.DEVICE_TYPE_BIO_HERMES,
                ENDeviceConst.DEVICE_TYPE_DYNAMIC_GLUCOSE,
                ENDeviceConst.DEVICE_TYPE_DG_TYPE_2,
                ENDeviceConst.DEVICE_TYPE_G_GLUCOSE,
                "MTC-TC",
                ENDeviceConst.DEVICE_TYPE_BENE_CHECKER,
                ENDeviceConst.DEVICE_TYPE_BIOLAND_GLUCOSE,
                ENDeviceConst.DEVICE_TYPE_DY_BP,
                ENDeviceConst.DEVICE_TYPE_YASEE_BP,
                ENDeviceConst.DEVICE_TYPE_ACCU_CHEK,
                ENDeviceConst.DEVICE_TYPE_IP4,
                ENDeviceConst.DEVICE_TYPE_IP2);
    }
}
