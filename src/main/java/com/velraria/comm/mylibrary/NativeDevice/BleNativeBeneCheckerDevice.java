/*
 * Handles a BLE meter that sends glucose and uric acid readings over a custom GATT service. After
 * service discovery, onServicesDiscovered_mainThread finds the service and its receive and send
 * characteristics, then turns on notifications through enableNotification. Each notified frame
 * goes to receiveData. It checks the length, drops a frame equal to the last accepted one, slices
 * from frame byte 4 and dispatches on the command byte. Glucose and acid frames are decoded by
 * data2Glucose, passed to the callback given to setNativeDeviceCallback, and acknowledged through
 * sendData after a half-second pause. Service discovery must fill the characteristic fields before
 * any frame is received or sent.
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
import com.velraria.comm.mylibrary.RNLog;

import java.util.UUID;

public class BleNativeBeneCheckerDevice extends BleNativeDevice {
    private String TAG = "RN_BLE_BENE_CHECKER";
    public static final String UUID_BTLE_SERVICE = "00001000-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BTLE_SEND = "00001001-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BTLE_RECEIVE = "00001002-0000-1000-8000-00805f9b34fb";
    /**
     * The standard Client Characteristic Configuration descriptor; the device only starts
     * notifying once this descriptor is written on the receive characteristic.
     */
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";



    BleDevice mDevice = null;
    BleDeviceManager mDeviceManager = null;
    BleNativeBeneCheckerCallback mDeviceCallback = null;

    BluetoothGattCharacteristic mNotifyCharacteristic = null;
    BluetoothGattService mDeviceService = null;
    BluetoothGattCharacteristic mGattCharacteristicTrans = null;


    /**
     * Static, so the last frame id seen by checkedRepeatCommand is shared by every instance of
     * this class. The value -1 never equals an id read as 0 to 255, so the first frame is never a
     * repeat.
     */
    private static int queId = -1;

    public interface BleNativeBeneCheckerCallback extends BleNativeDeviceCallback {
        void onResult(BleDevice device, GlucoseData glucoseData, String msg);
    }

    public BleNativeBeneCheckerDevice(BleDevice device, BleDeviceManager deviceManager) {
        mDevice = device;
        mDeviceManager = deviceManager;
    }


    /**
     * postNeeded and post forward to the manager's update loop; onServicesDiscovered_mainThread
     * asks postNeeded first and posts only when it says so.
     */
    private boolean postNeeded() {
        return mDeviceManager.getUpdateLoop().postNeeded();
    }
    private void post(Runnable r) {
        mDeviceManager.getUpdateLoop().postIfNeeded(r);
    }

    private boolean postMainThreadNeeded() {
        return mDeviceManager.getMainUpdateLoop().postNeeded();
    }
    private void postMainThread(Runnable r) {
        mDeviceManager.getMainUpdateLoop().postIfNeeded(r);
    }

    /**
     * The callback must implement BleNativeBeneCheckerCallback, since any other type throws
     * ClassCastException here. It must be set before the first glucose or acid frame, because
     * those handlers call it without a null check.
     */
    public void setNativeDeviceCallback(BleNativeDeviceCallback  callback) {
        RNLog.d(TAG, "set native callback");
        mDeviceCallback = (BleNativeBeneCheckerCallback) callback;
    }
    public  void onServicesDiscovered_mainThread(final BluetoothGatt gatt, int status) {
        Log.d(TAG, "找到服务,开始处理");
        // Each failure, whether a bad status or a missing service or characteristic, is reported
        // through uhOh and ends setup, leaving the later fields unset.
        if(status == BluetoothGatt.GATT_SUCCESS) {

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
            // Acknowledgements written to the send characteristic do not wait for a response from
            // the device.
            mGattCharacteristicTrans.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            // 设置通知后，还要写入对应的Descriptor才能完成设置
            if(postNeeded()) {
                // The characteristic is read from the field when the runnable runs, not when it is
                // posted.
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
     * Sets notification locally first, then writes the configuration descriptor so the device
     * starts sending. A missing descriptor ends quietly after the local step, while a failed local
     * step or a rejected write is reported through uhOh.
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
            // This value is replaced below before the write, so only the enable or disable value
            // reaches the device.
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
            Log.e(TAG, "write descriptor error");
            mDeviceManager.uhOh(mDevice, "write descriptor error" );
        }
    }
    // 告诉设备我收到数据
    private void  sendData(byte[] data) {
        // Only payloads of 1 to 20 bytes are written; null or any other length is dropped without
        // a log. The write uses the gatt held by the device connection, not the one passed to
        // service discovery.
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
        byte[] data = characteristic.getValue();
        RNLog.d(TAG, Bytes2HexString(data, 0, data.length));
        if (!checkedCommandIntegrity(data)) { // 1.测试完整性
            RNLog.d(TAG, "完整性检测失败");
            return;
        }
        // mLastData is updated only after both checks pass, so a rejected frame never becomes the
        // reference for the next comparison.
        if (isRepeatData(data)) {
            RNLog.d(TAG, "重复数据");
            return;
        }
        mLastData = data;
        RNLog.d(TAG, "完整性检测成功");
        // From here on everything works on this slice, so indices in executeCommand,
        // rcvGlucoseData, rcvAcidData and data2Glucose count from frame byte 4, not from the raw
        // frame.
        byte[] mainData = ByteUtil.getByteArr(data, 4, 20);
        RNLog.d(TAG, Bytes2HexString(mainData, 0, mainData.length));
        executeCommand(mainData);
    }
    public boolean checkedCommandIntegrity(byte[] data) {
        // Only the length is checked here; content and CRC are not examined.
        if (data.length < 20) {
            return false;
        }
        return true;
    }
    private void executeCommand(byte[] data) {
        // The slice's first byte is frame byte 4, read unsigned so that 0xD0 matches as 208 rather
        // than as a negative byte.
        int command = data[0]&0xFF;
        switch (command) {
            case CMD_GLUCOSE_RESULT :
                RNLog.d(TAG, "rcv glucose");
                rcvGlucoseData(data);
                break;
            case CMD_ACID_RESULT:
                RNLog.d(TAG, "rcv acid");
                rcvAcidData(data);
                break;
            // CMD_CHO_RESULT frames are only logged, with no callback and no acknowledgement.
            case CMD_CHO_RESULT:
                RNLog.d(TAG, "rcv cho");
                break;
            // There is no break here, so an error frame logs and then also runs the default
            // branch.
            case CMD_RCV_ERROR:
                RNLog.d(TAG, "rcv error");
            default:
                RNLog.d(TAG, "no execute");
        }
    }
    static final int CMD_GLUCOSE_RESULT = 0x41;
    static final int CMD_ACID_RESULT = 0x51;
    static final int CMD_CHO_RESULT = 0x61;
    static final int CMD_RCV_ERROR = 0xD0;
    // 尿酸
    private void rcvAcidData(byte[] data) {
        // The time and value slices are used only for logging; data2Glucose reads the date and
        // value straight from the slice.
        byte[] timeArr = ByteUtil .getByteArr(data, 8, 13);
        byte[] valueArr = ByteUtil.getByteArr(data, 13, 15);
        RNLog.d(TAG, "time:" + Bytes2HexString(timeArr, 0, timeArr.length));
        RNLog.d(TAG, "value:" + Bytes2HexString(valueArr, 0, valueArr.length));
        GlucoseData glucoseData = data2Glucose(data);
        // Uric acid readings reuse GlucoseData and differ from glucose results only by the message
        // string passed to the callback.
        mDeviceCallback.onResult(mDevice, glucoseData, "adid");
        try {
            // The acknowledgement goes out half a second after the callback returns, and the
            // thread that delivered the frame is blocked meanwhile.
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendRespondData();
    }

    // 血糖
    private void rcvGlucoseData(byte[] data) {
        byte[] timeArr = ByteUtil .getByteArr(data, 8, 13);
        byte[] valueArr = ByteUtil.getByteArr(data, 13, 15);
        RNLog.d(TAG, "time:" + Bytes2HexString(timeArr, 0, timeArr.length));
        RNLog.d(TAG, "value:" + Bytes2HexString(valueArr, 0, valueArr.length));
        GlucoseData glucoseData = data2Glucose(data);
        // Same flow as rcvAcidData, but with "glucose" as the message.
        mDeviceCallback.onResult(mDevice, glucoseData, "glucose");
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendRespondData();
    }
    private void sendRespondData() {
        // A fixed 11-byte acknowledgement, which fits the 20-byte limit of sendData.
        byte[] rspData = new byte[] {0x24, 0x50, 0x43, 0x4C, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x0E};
        sendData(rspData);
    }
    // 检测重复操作
    private byte[] mLastTimeData = null;
    /**
     * Last accepted frame. Both receiveData and checkedTimeRepeatCommand write it, so they share
     * one reference.
     */
    private byte[] mLastData = null;


    /**
     * Compares every byte with the stored frame; no stored frame, or a different length, counts as
     * new data.
     */
    private boolean isRepeatData(byte[] data) {
        if (mLastData == null) {
            return false;
        }
        if (data.length != mLastData.length) {
            return false;
        }
        for (int i = 0; i < data.length; i++) {
            if (data[i] != mLastData[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs CRC-16 with start value 0xFFFF over frame bytes 4 to 11, the first 8 of the 10 copied,
     * and compares it with byte 12 (low) and byte 13 (high). For example, 0xCD and 0xAB mean
     * 0xABCD. Needs at least 14 bytes.
     */
    public static boolean checkedCommandCRC(byte[] data) {
        byte[] crcData = new byte[10];
        System.arraycopy(data, 4, crcData, 0, 10);
        int crc16 = BleDeviceCRC.calcCrc16(crcData, 0, 8, 0xFFFF);
        long realHigh = 256 * (data[13]&0xFF);
        long realLow = data[12]&0xFF;
        if (realHigh + realLow == crc16) {
            return true;
        }
        else {
            return false;
        }
    }
    public static boolean checkedRepeatCommand(byte[] data) {
        // Byte 2 is the frame id. Only the latest id is kept, so the ids 7, 7 give true on the
        // second call, while 7, 8, 7 never repeat.
        int id = data[2] & 0xFF;
        if (id == queId) {
            return true;
        }
        queId = id;
        return false;
    }
    // 根据字节4到9判断是否与上次数据重复
    private boolean checkedTimeRepeatCommand(byte[] data) {
        // The first call only stores the frame. A stored frame under 10 bytes is kept but never
        // matched. Otherwise bytes 4 to 9 are compared: any difference replaces the stored frame
        // and counts as new, and a full match counts as a repeat.
        if (mLastData == null) {
            mLastData = data;
            return false;
        }
        if (mLastData.length < 10) {
            return false;
        }
        if (data[6] != mLastData[6] ||
                data[4] != mLastData[4] ||
                data[5] != mLastData[5] ||
                data[7] != mLastData[7] ||
                data[8] != mLastData[8] ||
                data[9] != mLastData[9]) {
            mLastData = data;
            return false;
        }
        return true;
    }
    /**
     * Takes the slice from receiveData. Slice bytes 8 to 12 are the year offset from 2000, month,
     * day, hour and minute. Byte 13 is the low byte of the value and byte 14 the high byte with
     * its top bit cleared. For example, 0x2C and 0x81 give 1*256 + 44 = 300.
     */
    public GlucoseData data2Glucose(byte[] data) {
        GlucoseData glucoseData = new GlucoseData();
        glucoseData.setYear(2000 + (data[8]&0xFF));
        glucoseData.setMonth(data[9]&0xFF);
        glucoseData.setDay(data[10]&0xFF);
        glucoseData.setHour(data[11]&0xFF);
        glucoseData.setMinute(data[12]&0xFF);
        int realHigh = 256 * (data[14]&0x7F);
        int realLow = data[13]&0xFF;
        glucoseData.setGlucose(realHigh + realLow);
        return glucoseData;
    }
    /**
     * Returns false if there is no connection, gatt or discovered characteristic, if the local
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
        return  "BeneCheck";
    }
    public String getDeviceServiceUUID() { return UUID_BTLE_SERVICE;}
    public String getNotifyCharacteristicUUID() { return UUID_BTLE_RECEIVE;}

}
