/*
 * Connects to a blood glucose meter over Bluetooth LE and turns what it sends into callbacks.
 * After service discovery it finds the glucose service and its measurement characteristic. It
 * keeps that characteristic in a field and turns on notifications by writing the client
 * configuration descriptor, on the update loop when needed. setIsGetWriteDescription then reads
 * the serial number from the Device Information service. receiveData sends each incoming value to
 * the callback: the serial-number characteristic goes to onSerialNumber and anything else to
 * onResult, on the main loop when needed. disableNotifications later reuses the stored
 * characteristic to switch notifications off.
 */
package com.velraria.comm.mylibrary.NativeDevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.velraria.comm.mylibrary.BleDevice;
import com.velraria.comm.mylibrary.BleDeviceConnect;
import com.velraria.comm.mylibrary.BleDeviceManager;

import java.util.ArrayList;
import java.util.UUID;

/**
 * 好轻松血糖仪
 */

public class BleNativeHMDGlucoseDevice extends BleNativeDevice {

    /**
     * Standard Bluetooth UUIDs: 0x1808 is the Glucose service and 0x2A18 its Glucose Measurement
     * characteristic, whose notifications carry the readings.
     */
    public static final String UUID_BTLE_SERVICE = "00001808-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BTLE_SEND = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    public static final String UUID_BTLE_RECEIVE = "00002a18-0000-1000-8000-00805f9b34fb";


    /**
     * 0x180A is the standard Device Information service and 0x2A25 its Serial Number String
     * characteristic.
     */
    public static String SERVICES_DEVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    private static String UUID_DEVICE_INFO = "00002a25-0000-1000-8000-00805f9b34fb";

    private String TAG = "BLE_ENUO_GLUCOSE_DEVICE";
    /**
     * Standard Client Characteristic Configuration descriptor (0x2902); writing it tells the
     * peripheral itself to start or stop sending notifications.
     */
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";

    @Override
    public void setNativeDeviceCallback(BleNativeDeviceCallback deviceCallback) {
        // The cast throws ClassCastException if a callback of another BleNativeDeviceCallback type
        // is passed, so callers must supply this device's own callback interface.
        mDeviceCallback = (BleNativeHMDGlucoseDeviceCallback)deviceCallback;
    }

    /**
     * Callbacks for results; receiveData calls them on the main update loop whenever that loop
     * reports posting is needed.
     */
    public interface BleNativeHMDGlucoseDeviceCallback extends BleNativeDeviceCallback
    {
        public void onResult(BleDevice device, double glucose);
        public void onSerialNumber(BleDevice device, String serialNumber);
    }

    BleDevice mDevice = null;
    BleDeviceManager mDeviceManager = null;
    BleNativeHMDGlucoseDeviceCallback mDeviceCallback = null;
    /**
     * Set in onServicesDiscovered_mainThread and read by disableNotifications, which returns false
     * while it is still null.
     */
    BluetoothGattCharacteristic mNotifyCharacteristic = null;
    BluetoothGattService mDeviceService = null;
    BluetoothGattCharacteristic mGattCharacteristicTrans = null;

    public BleNativeHMDGlucoseDevice(BleDevice device, BleDeviceManager deviceMgr) {
        mDevice = device;
        mDeviceManager = deviceMgr;
    }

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


    /**
     * 找到服务,开启通知
     * @param gatt
     * @param status
     */
    @Override
    public void onServicesDiscovered_mainThread(BluetoothGatt gatt, int status)  {
        Log.d(TAG, "找到服务,开始处理");

        // Any non-success status, a missing glucose service or a missing measurement
        // characteristic is reported through uhOh, and notifications are not enabled.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mDeviceService = gatt.getService(UUID.fromString(UUID_BTLE_SERVICE));
            if (mDeviceService == null) {
                mDeviceManager.uhOh(mDevice, "not get device server");
                return;
            }
            mNotifyCharacteristic = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_RECEIVE));
            if (mNotifyCharacteristic == null) {
                mDeviceManager.uhOh(mDevice, "not get device Characteristic");
                return;
            }
            // Enabling runs on the device manager's update loop if postNeeded says so, otherwise
            // inline on the current thread.
            if (postNeeded()){
                post(new Runnable() {
                    @Override
                    public void run() {
                        enableNotification(gatt, true, mNotifyCharacteristic);
                    }
                });
            } else {
                enableNotification(gatt, true, mNotifyCharacteristic);
            }
        } else {
            mDeviceManager.uhOh(mDevice, "service status error:"+status);
        }

    }

    /**
     * 设置血糖仪传输数据的通知
     * @param gatt
     * @param enable
     * @param characteristic
     */
    private void enableNotification(BluetoothGatt gatt, boolean enable, BluetoothGattCharacteristic characteristic) {
        if (gatt == null) {
            Log.e(TAG, "gatt 为空");
            return ;
        }
        // This call only changes local Android routing of notifications; the descriptor write
        // below is still needed for the meter to send anything.
        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            Log.e(TAG, "设置Gatt失败");
            mDeviceManager.uhOh(mDevice,"set gatt notify error");
            return;
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID
            .fromString(CLIENT_CHARACTERISTIC_CONFIG));
        // A missing descriptor is logged and returned from without calling uhOh, so the connection
        // carries on with local notification only.
        if (clientConfig == null) {
            Log.e(TAG, "clientConfig为空,但好像也不是特别影响");
            return;
        }
        try {
            clientConfig.setValue(new byte[]{0,1});
        }catch (Exception e){
            mDeviceManager.uhOh(mDevice, "null exception");
            return;
        }
        // This branch overwrites the bytes set just above, so the value written is
        // ENABLE_NOTIFICATION_VALUE or DISABLE_NOTIFICATION_VALUE depending on enable.
        if (enable) {
            Log.i(TAG, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        if (!gatt.writeDescriptor(clientConfig)) {
            Log.e(TAG, "write descriptor error");
            mDeviceManager.uhOh(mDevice,"write descriptor error");
        }
    }

    /**
     * 读取设备编号
     * @param gatt
     * @param status
     */
    @Override
    public void setIsGetWriteDescription(BluetoothGatt gatt, boolean status) {
        Log.i(TAG, "开始读取设备编号");
        if (gatt == null) {
            mDeviceManager.uhOh(mDevice, "not get device server");
            return;
        }
        // Each missing piece (gatt, Device Information service, serial-number characteristic) is
        // reported through uhOh and stops before any read.
        BluetoothGattService service = gatt.getService(UUID.fromString(SERVICES_DEVICE));
        if (service == null) {
            mDeviceManager.uhOh(mDevice, "not get device server");
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(UUID_DEVICE_INFO));
        if (characteristic == null) {
            mDeviceManager.uhOh(mDevice, "not get device Characteristic");
            return;
        }
        // Blocks the calling thread for 200 ms before issuing the read; an interrupt only prints
        // the stack trace and the read still goes ahead.
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        gatt.readCharacteristic(characteristic);

    }

    @Override
    public void receiveData(BluetoothGattCharacteristic characteristic) {
        ArrayList<String> data = broadcastUpdate(characteristic);
        // Only the serial-number characteristic is matched by UUID; any other characteristic
        // reaching here is parsed as a glucose measurement.
        if (characteristic.getUuid().equals(UUID.fromString(UUID_DEVICE_INFO))) {
            final String serialNumber = parseSerialNumber(data);
            Log.i(TAG, "parse serial number"+ serialNumber);
            // The value is final so the posted Runnable can capture it; the callback fires either
            // later on the main loop or immediately on this thread.
            if (postMainThreadNeeded()) {
                postMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceCallback.onSerialNumber(mDevice, serialNumber);
                    }
                });
            } else {
                mDeviceCallback.onSerialNumber(mDevice, serialNumber);
            }
        } else {
            final double glucose = parseData(data);
            if (postMainThreadNeeded()) {
                postMainThread(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceCallback.onResult(mDevice, glucose);
                    }
                });
            } else {
                mDeviceCallback.onResult(mDevice, glucose);
            }
        }
    }


    //将特征值转为两位十六进制字符串列表
    private ArrayList<String> broadcastUpdate(BluetoothGattCharacteristic characteristic) {
        final byte[] value = characteristic.getValue();
        Log.e(TAG, ""+value);
        ArrayList<String> data =new ArrayList<>();
        if (value != null && value.length > 0) {
            int len = value.length;
            for (int n = 0; n < len; n++) {
                // Masking with 0xFF turns the signed byte into 0..255, and single digits are
                // zero-padded: byte -1 gives "ff", byte 5 gives "05". A null or empty value yields
                // an empty list.
                String temp = Integer.toHexString(value[n] & 0xFF);
                if(temp.length()==1){
                    temp = "0"+temp;
                }
                data.add(temp);
            }
        }

        return data;
    }


    /**
     * Joins the hex pairs, so the result is the bytes written as hex and not decoded text: bytes
     * 0x41, 0x0a give "410a". An empty list gives "".
     */
    private String parseSerialNumber(ArrayList<String> data) {
        String str = "";
        for (int i = 0; i < data.size() ; i++) {
            str += data.get(i);
        }
        return str;

    }

    /**
     * Needs at least 14 entries, or get(12) throws. Entries 12 and 13 form four hex digits. The
     * first of the four hex digits is dropped to make the mantissa, and the leading four binary
     * digits give n. The result is the mantissa / 10^(16 - n). Example: "b0","64" gives "b064",
     * mantissa 0x064 = 100, n = 0b1011 = 11, so 100 / 10^5 = 0.001.
     */
    private double parseData(ArrayList<String> data) {
        String hex = data.get(12)+data.get(13);
        String binary = Integer.toBinaryString(Integer.parseInt(hex,16));
        String mantissaHex = hex.substring(1);
        String exponentBits = binary.substring(0, 4);
        // Dividing by 10^(16 - n) treats the four bits as a negative exponent in two's complement:
        // n = 11 stands for -5.
        return Integer.parseInt(mantissaHex,16)/Math.pow(10, 16-Integer.parseInt(exponentBits,2));
    }

    /**
     * Reads fixed byte positions and needs at least 14 bytes, or indexing throws. Month, day and
     * year come from bytes 4, 5 and 6, in that order, and a year byte of n gives 2000 + n.
     */
    public GlucoseData data2Glucose(byte[] data) {
        GlucoseData glucoseData = new GlucoseData();
        glucoseData.setYear((data[6]&0xFF)+2000);
        glucoseData.setMonth((data[4]&0xFF));
        glucoseData.setDay((data[5]&0xFF));
        glucoseData.setHour((data[7]&0xFF));
        glucoseData.setMinute((data[8]&0xFF));
        // Glucose and flag are 16-bit little-endian: low byte first, so bytes 0x64, 0x00 give 100
        // and 0x00, 0x01 give 256.
        glucoseData.setGlucose((data[9]&0xFF)+256*(data[10]&0xFF));
        glucoseData.setMask((data[11]&0xFF));
        glucoseData.setFlagValue((data[12]&0xFF)+256*(data[13]&0xFF));

        return glucoseData;
    }


    @Override
    public boolean disableNotifications() {
        BleDeviceConnect connect = mDevice.getDeviceConnect();
        if (connect == null) return false;

        BluetoothGatt gatt = connect.getGatt();
        if (gatt == null) return false;

        if (mNotifyCharacteristic == null) return false;
        if (!gatt.setCharacteristicNotification(mNotifyCharacteristic, false)) {
            return false;
        } else {
            BluetoothGattDescriptor clientConfig = mNotifyCharacteristic.getDescriptor(UUID
                    .fromString(CLIENT_CHARACTERISTIC_CONFIG));
            // Unlike enableNotification, a missing descriptor here counts as failure and nothing
            // is reported to the device manager.
            if (clientConfig == null) return false;
            Log.i(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(clientConfig)) {
                return false;
            } else
                return true;
        }

    }

    @Override
    public String getDeviceDisplayName() {
        return "好轻松血糖仪";
    }

    @Override
    public String getDeviceServiceUUID() {
        // Matches the service and characteristic that onServicesDiscovered_mainThread looks up.
        return UUID_BTLE_SERVICE;
    }

    @Override
    public String getNotifyCharacteristicUUID() {
        return UUID_BTLE_RECEIVE;
    }
}
