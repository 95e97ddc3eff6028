/*
 * Base type for per-model Bluetooth LE device handlers. A name-prefix factory picks the subclass,
 * and the hook methods (service discovery, descriptor write, MTU change, incoming data and
 * notification teardown) default to doing nothing, so a subclass overrides only what its device
 * needs. A connection status string and a hex-dump helper are shared by every handler.
 */
package com.velraria.comm.mylibrary.NativeDevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import com.velraria.comm.mylibrary.BleDevice;
import com.velraria.comm.mylibrary.BleDeviceManager;
import com.velraria.comm.mylibrary.ENDeviceConst;
import com.velraria.comm.mylibrary.UpdateLoop;

/**
 * 用户初始化各种设备的一个基础父类,个别设备需要处理特殊情况的,这里还需要新增方法
 */
public class BleNativeDevice {
    /**
     * Status labels for connectedStatus, which starts as PREPARE; subclasses can reassign it
     * through the protected field.
     */
    public static final String START_AUTHORIZATION = "START_AUTHORIZATION";
    public static final String AUTHORIZATION_SUCCESSFUL = "AUTHORIZATION_SUCCESSFUL";
    public static final String AUTHORIZATION_FAILED = "AUTHORIZATION_FAILED";
    public static final String CREATING_CHANNEL = "CREATING_CHANNEL";
    public static final String CREATED_CHANNEL = "CREATED_CHANNEL";
    public static final String PREPARE = "PREPARE";
    protected String connectedStatus = PREPARE;
    protected UpdateLoop mUpdateLoop;
    public BleNativeDevice() {}
    /**
     * Only this constructor stores the manager's update loop. An instance built through the
     * no-argument constructor has no loop for postDelay to use.
     */
    public BleNativeDevice(BleDevice device, BleDeviceManager deviceManager) {
        mUpdateLoop = deviceManager.getUpdateLoop();
    }
    public interface BleNativeDeviceCallback {}
    public void setNativeDeviceCallback(BleNativeDeviceCallback callback) {}

    /**
     * Tests the name prefixes in order and returns the first match, so a name that matches two
     * prefixes gets the earlier branch. ClinkBlood and the DY_BP prefix share one class, as do IP4
     * and IP2. A name that matches nothing falls back to the same handler as the BLE- prefix.
     * deviceName must not be null, because startsWith is called on it.
     */
    public static BleNativeDevice getNativeDevice(String deviceName, BleDevice device, BleDeviceManager deviceManager) {
        if(deviceName.startsWith("BLE-")) {
            return new BleNativeEnuoGlucoseDevice(device, deviceManager);
        } else if(deviceName.startsWith("ClinkBlood")) {
            return new BleNativeEnuoBPDevice(device, deviceManager);
        }else if(deviceName.startsWith("iGate")){
            return new BleNativeCholesterolDevice(device,deviceManager);
        }else if(deviceName.startsWith("Glucose")){
            return new BleNativeHMDGlucoseDevice(device,deviceManager);
        }else if (deviceName.startsWith("HbA1c")){
            return new BleNativeBioHermesDevice(device,deviceManager);
        }else if(deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DYNAMIC_GLUCOSE)){
            return new BleDynamicGlucose(device,deviceManager);
        } else if(deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_G_GLUCOSE)){
            return new BleNativeEnuoGGlucoseDevice(device, deviceManager);
        }else if(deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DG_TYPE_2)){
            return new BleDGType2Device(device, deviceManager);
        }else if(deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BIOLAND_GLUCOSE)){
            return new BleNativeBioLandGlucoseDevice(device, deviceManager);
        }else if(deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BENE_CHECKER)){
            return new BleNativeBeneCheckerDevice(device,deviceManager);
        }else if(deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DY_BP)){
            return new BleNativeEnuoBPDevice(device,deviceManager);
        }else if(deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_YASEE_BP)){
            return new BleNativeYASEEBPDevice(device,deviceManager);
        }else if(deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_ACCU_CHEK)){
            return new BleNativeAccuGlucoseDevice(device,deviceManager);
        }else if(deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_IP4) || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_IP2)){
            return new BleIP4Device(device, deviceManager);
        }
        return new BleNativeEnuoGlucoseDevice(device, deviceManager);
    }
    public void setIsGetWriteDescription(BluetoothGatt gatt, boolean getWriteDescription) {}
    public void onServicesDiscovered_mainThread(BluetoothGatt gatt, int status) {}
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {}
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {}

    /**
     * The default reports success without touching any notification.
     */
    public boolean disableNotifications() {
        return true;
    }
    public String getDeviceServiceUUID() {
        return "";
    }
    public String getNotifyCharacteristicUUID() {
        return "";
    }
    public void receiveData(BluetoothGattCharacteristic characteristic) {}
    /**
     * Formats b[start] up to, but not including, b[end] as two upper-case hex digits, each
     * followed by a space. For example, bytes 0x0D and 0x0A give "0D 0A " with the trailing space
     * kept. Masking with 0xFF turns negative bytes into 00–FF instead of sign-extended text.
     */
    public  static String Bytes2HexString(byte[] b, int start, int end) {
        String ret = "";
        String hex = "";
        for (int i = start; i < end; i++) {
            hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase() + " ";
        }
        return ret;
    }
    /**
     * Synchronized on this handler and delegates to the stored update loop.
     */
    public synchronized void postDelay(Runnable r, long delayMillis) {
        mUpdateLoop.postDelay(r, delayMillis);
    }

    public String getConnectedStatus() {
        return connectedStatus;
    }
    public String getDeviceDisplayName() {
        return "示例医疗设备";
    }


}
