/*
 * Handles a BLE glucose meter whose service has one characteristic used both for notifications and
 * for sending. onServicesDiscovered_mainThread finds the service and characteristic and turns on
 * notifications through enableNotification. receiveData appends each notified chunk to mDataList
 * until a fixed six-byte end frame arrives. It then clears the list and checks the callback, on
 * the main loop or on the current thread. Static helpers validate a frame by header byte, length
 * byte, CRC and frame id, and data2Glucose decodes a frame's bytes into a reading.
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

import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;

public class BleNativeBioHermesDevice extends BleNativeDevice {

    private String TAG = "BLE_BIO_NATIVE_DEVICE";

    public static final String UUID_BTLE_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BTLE_SEND = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * The same UUID as UUID_BTLE_SEND, so mNotifyCharacteristic and mGattCharacteristicTrans
     * resolve to one characteristic.
     */
    public static final String UUID_BTLE_RECEIVE = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";







    BleDevice mDevice = null;
    BleDeviceManager mDeviceManager = null;
    // 数据列表
    byte[] mDataList = new byte[0];
    /**
     * setNativeDeviceCallback casts to this nested interface, so a callback of any other type
     * throws ClassCastException there.
     */
    BleNativeEnuoGlucoseDeviceCallback mDeviceCallback = null;

    BluetoothGattCharacteristic mNotifyCharacteristic = null;
    BluetoothGattService mDeviceService = null;
    BluetoothGattCharacteristic mGattCharacteristicTrans = null;


    /**
     * Static, so the last frame id is shared by every instance; -1 never equals an id read
     * unsigned as 0 to 255.
     */
    private static int queId = -1;

    public interface BleNativeEnuoGlucoseDeviceCallback extends BleNativeDeviceCallback {
        void onResult(BleDevice device, GlucoseData glucoseData);
    }

    public BleNativeBioHermesDevice(BleDevice device, BleDeviceManager deviceManager) {
        mDevice = device;
        mDeviceManager = deviceManager;
    }

    /**
     * These forward to the manager's update loop and main loop, which decide whether work is
     * posted.
     */
    private boolean postNeeded() {
        return mDeviceManager.getUpdateLoop().postNeeded();
    }
    private void post(Runnable r) {
        mDeviceManager.getUpdateLoop().postIfNeeded(r);
    }

    private boolean postMainThreadNeeded() { return mDeviceManager.getMainUpdateLoop().postNeeded(); }
    private void postMainThread(Runnable r) { mDeviceManager.getMainUpdateLoop().postIfNeeded(r); }

    public void setNativeDeviceCallback(BleNativeDeviceCallback  callback) {
        mDeviceCallback = (BleNativeEnuoGlucoseDeviceCallback) callback;
    }
    public  void onServicesDiscovered_mainThread(final BluetoothGatt gatt, int status) {
        Log.d(TAG, "找到服务,开始处理");
        if(status == BluetoothGatt.GATT_SUCCESS) {
            // Each missing service or characteristic is reported through uhOh and ends setup
            // early.
            mDeviceService = gatt.getService(UUID.fromString(UUID_BTLE_SERVICE));

            if (mDeviceService == null) {
                mDeviceManager.uhOh(mDevice, "not get device server");
                return;
            }

            // 获取通知特征码
            mNotifyCharacteristic = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_RECEIVE));

            if (mNotifyCharacteristic == null) {
                mDeviceManager.uhOh(mDevice, "not get device Characteristic");
                return;
            }

            mGattCharacteristicTrans = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_SEND));

            if (mGattCharacteristicTrans == null) {
                mDeviceManager.uhOh(mDevice, "not get send device Characteristic");
                return;
            }
            // Because send and receive share one characteristic, this also sets the write type of
            // the characteristic that notifies.
            mGattCharacteristicTrans.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            // 设置通知后，还要写入对应的Descriptor才能完成设置
            if(postNeeded()) {
                // The characteristic is read from the field when the runnable runs.
                post(new Runnable() {
                    @Override
                    public void run() {
                        enableNotification(gatt,true,mNotifyCharacteristic);
                    }
                });
            }
            else {
                enableNotification(gatt, true,mNotifyCharacteristic);
            }


        }
        else
        {
            mDeviceManager.uhOh(mDevice,  "service status error:" + status);
        }
    }

    /**
     * Sets notification locally, then writes the configuration descriptor. A missing descriptor
     * returns quietly after the local step, and the value set inside the try is replaced before
     * the write.
     */
    private void enableNotification(BluetoothGatt gatt, boolean enable,BluetoothGattCharacteristic characteristic) {
        if (gatt == null) {
            Log.e(TAG, "gatt 为空");
            return;
        }
        if (! gatt.setCharacteristicNotification(characteristic, enable)) {
            Log.e(TAG, "设置Gatt失败");
            mDeviceManager.uhOh(mDevice, "set gatt notify error" );
            return;
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig == null) {
            Log.e(TAG, "clientConfig为空,但好像也不是特别影响");
            return;
        }
        try {
            clientConfig.setValue(new byte[] {0x00, 0x01});
        } catch (Exception e) {
            mDeviceManager.uhOh(mDevice, "null exception" );

            return;
        }

        if (enable) {
            Log.i(TAG, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        if (!gatt.writeDescriptor(clientConfig)) {
            Log.i(TAG, "write descriptor error");
            mDeviceManager.uhOh(mDevice, "write descriptor error" );
        }
    }
    // 告诉设备我收到数据
    private void  sendData(byte[] data) {
        // Only payloads of 1 to 20 bytes are written; null or any other length is dropped
        // silently.
        if(data != null && data.length > 0 && data.length < 21) {
            if(mGattCharacteristicTrans.setValue(data)) {
                if (mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicTrans)) {
                    Log.d(TAG, "send data OK");
                } else {
                    Log.d(TAG, "数据长度不在指定范围内");
                }
            }
            else {
                Log.d(TAG, "数据长度不在指定范围内");
            }
        }
    }

    public void receiveData(BluetoothGattCharacteristic characteristic) {
        Log.i(TAG, "received data");
        byte[] data = characteristic.getValue();
        Log.i(TAG, "data:" + Bytes2HexString(data, 0, data.length));
        // Every frame except the exact end frame, including one of odd length, is appended; the
        // end frame itself is never appended. For example, chunks of 20, 20 and 8 bytes followed
        // by the end frame leave 48 bytes just before the clear.
        if (!isTransferFin(data)) {
            // 将当前数据加入
            mDataList = ArrayUtils.addAll(mDataList, data);
            return;
        }
        // the transfer is over: the next one starts from an empty list
        mDataList = ArrayUtils.EMPTY_BYTE_ARRAY;
        // The callback check runs on the main loop when postMainThreadNeeded says so, or inline
        // otherwise; mDataList is already empty by then.
        if (postMainThreadNeeded()) {
            postMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mDeviceCallback == null) {
                        return;
                    }
                }
            });
        } else {
            if (mDeviceCallback == null) {
                return;
            }
        }
    }
    public static boolean checkedCommandIntegrity(byte[] data) {
        // The checks run with the stateful one last: checkedRepeatCommand stores the id, so only
        // frames that passed the header, length and CRC tests are recorded. For example, a 16-byte
        // frame needs byte 3 equal to 10.
        if (data.length < 7) {
            return false;
        }
        // byte[0] = 0x40
        if ((data[0]&0xFF) != 0x40) {
            return false;
        }
        // byte[3] = 总长度 - 6
        if (data[3] != data.length - 6) {
            return false;
        }
        if (!checkedCommandCRC(data)){
            return false;
        }
        if (checkedRepeatCommand(data)){
            return false;
        }
        return true;
    }
    public static boolean isTransferFin(byte[] data) {
        if (data.length != 6) {
            return false;
        }
        int[] codes = new int[]{0x48, 0x42, 0x06, 0x00, 0x00, 0x90};
        for (int i = 0; i < 6; i++) {
            // Bytes are compared unsigned, so a received 0x90, which is -112 as a Java byte,
            // matches 0x90 in codes.
            if (byteToInt(data[i]) != codes[i]) {
                return false;
            }
        }
        return true;
    }
    /**
     * Reads up to index 15, so shorter data fails. The CRC covers bytes 4 to 13 and is stored
     * little-endian in 14 (low) and 15 (high): 0x34 and 0x12 give 0x1234.
     */
    public static boolean checkedCommandCRC(byte[] data) {
        if (data.length < 16) {
            return false;
        }
        byte[] crcData = new byte[10];
        System.arraycopy(data, 4, crcData, 0, 10);
        int crc16 = BleDeviceCRC.calcCrc16(crcData, 0, 10, 0xFFFF);
        long realHigh = 256 * (data[15]&0xFF);
        long realLow = data[14]&0xFF;
        if (realHigh + realLow == crc16) {
            return true;
        }
        else {
            return false;
        }
    }
    public static boolean checkedRepeatCommand(byte[] data) {
        // Byte 2 is the frame id. Only the latest id is kept, so 7, 7 is a repeat but 7, 8, 7 is
        // not.
        int id = data[2] & 0xFF;
        if (id == queId) {
            return true;
        }
        queId = id;
        return false;
    }

    /**
     * Needs at least 14 bytes. Bytes 4 to 8 are month, day, year offset from 2000, hour and
     * minute. The value is little-endian in bytes 9 and 10, the mask is in byte 11, and the flag
     * is little-endian in bytes 12 and 13. For example, 0x2C and 0x01 give a value of 300.
     */
    public GlucoseData data2Glucose(byte[] data) {
        GlucoseData glucoseData = new GlucoseData();
        glucoseData.setYear(2000 + (data[6]&0xFF));
        glucoseData.setMonth(data[4]&0xFF);
        glucoseData.setDay(data[5]&0xFF);
        glucoseData.setHour(data[7]&0xFF);
        glucoseData.setMinute(data[8]&0xFF);
        int realHigh = 256 * (data[10]&0xFF);
        int realLow = data[9]&0xFF;
        glucoseData.setGlucose(realHigh + realLow);
        glucoseData.setMask(data[11]&0xFF);
        glucoseData.setFlagValue(((data[13]&0xFF) * 256) + (data[12]&0xFF));
        return glucoseData;
    }

    /**
     * Maps a signed byte to 0 to 255, so -1 becomes 255.
     */
    public static int byteToInt(byte data)
    {
        return (0xFF&data);
    }
    /**
     * Returns false if the connection, gatt or discovered characteristic is absent, if the local
     * switch fails or if the descriptor is missing; otherwise it returns whether the descriptor
     * write was started.
     */
    public boolean disableNotifications()
    {
        BleDeviceConnect deviceConnect = mDevice.getDeviceConnect();
        if(deviceConnect == null)
        {
            return false;
        }
        BluetoothGatt gatt = deviceConnect.getGatt();
        if(gatt != null && mNotifyCharacteristic != null) {
            if (!gatt.setCharacteristicNotification(mNotifyCharacteristic, false))
                return false;

            BluetoothGattDescriptor clientConfig = mNotifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
            if (clientConfig == null)
                return false;
            Log.i(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            return gatt.writeDescriptor(clientConfig);
        }
        return  false;
    }
    public String getDeviceDisplayName()
    {
        return  "博唐平";
    }
    public String getDeviceServiceUUID() { return UUID_BTLE_SERVICE;}
    public String getNotifyCharacteristicUUID() { return UUID_BTLE_RECEIVE;}

}
