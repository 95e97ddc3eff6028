/*
 * Drives a cholesterol meter over Bluetooth LE. After service discovery it finds the meter's
 * service and receive characteristic, then turns on notifications by writing the client
 * configuration descriptor. Each notification chunk arrives through receiveData, is decoded as
 * UTF-8 and appended to one buffer until a chunk ends with a double line break. The buffer is then
 * split into lines, four readings are picked out and passed to the registered callback. The small
 * post helpers move work onto the manager's worker or main loop.
 */
package com.velraria.comm.mylibrary.NativeDevice;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Log;

import com.velraria.comm.mylibrary.BleDevice;
import com.velraria.comm.mylibrary.BleDeviceConnect;
import com.velraria.comm.mylibrary.BleDeviceManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.UUID;

public class BleNativeCholesterolDevice extends BleNativeDevice {

    private String TAG = "BLE_CHOLESTEROL_DEVICE";
    /**
     * Standard Bluetooth client characteristic configuration descriptor; writing it makes the
     * meter start or stop sending notifications.
     */
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * One UUID serves for both the readable and the write-without-response characteristic;
     * onServicesDiscovered_mainThread tells them apart only by property bits.
     */
    public static final String UUID_BTLE_RECEIVE = "81eb77bd-89b8-4494-8a09-7f83d986ddc7";
    public static final String UUID_BTLE_SERVICE = "C14D2C0A-401F-B7A9-841F-E2E93B80F631";
    BleDevice mDevice = null;BleDeviceManager mDeviceManager = null;
    BleNativeCholesterolDeviceCallback mDeviceCallback = null;
    BluetoothGattCharacteristic mNotifyCharacteristic = null;
    BluetoothGattService mDeviceService = null;
    BluetoothGattCharacteristic mGattCharacteristicTrans = null;
    boolean mIsGetWriteDescription = false;
    /**
     * Accumulates decoded text across notification chunks and is cleared after each complete
     * record, whether it parsed or not.
     */
    private String mXuezhiValue = "";
    String[] dataString = null;
    String[] dataString2 = null;

    /**
     * Each helper fetches its loop from the manager at call time; callers check the matching
     * *Needed method and run the work inline when it returns false.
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
    private Timer mCheckTimer;

    public interface BleNativeCholesterolDeviceCallback extends BleNativeDeviceCallback {
        void onResult(BleDevice device, String[] mXueZhiData);
    }

    public BleNativeCholesterolDevice(BleDevice device, BleDeviceManager deviceManager) {
        mDevice = device;mDeviceManager = deviceManager;
    }

    /**
     * The cast requires a BleNativeCholesterolDeviceCallback, so any other callback type throws
     * ClassCastException here. It must be set before a record completes, since getXuezhiData calls
     * onResult on this field.
     */
    public void setNativeDeviceCallback(BleNativeDeviceCallback callback) {
        mDeviceCallback = (BleNativeCholesterolDeviceCallback)callback;
    }

    public void setIsGetWriteDescription(BluetoothGatt gatt, boolean getWriteDescription) {
        Log.i(TAG, "set WriteDescription" + getWriteDescription);
        mIsGetWriteDescription = getWriteDescription;
    }

    /**
     * Any failure stops setup and is reported through uhOh: a non-success status, a missing
     * service or no readable receive characteristic. If the device is not yet bonded, only a read
     * of the characteristic is issued and notifications are not enabled in this call. Otherwise
     * the write characteristic is set to write-without-response and enableNotification runs on the
     * worker loop, or inline when no post is needed.
     */
    public void onServicesDiscovered_mainThread(final BluetoothGatt gatt, int status) {
        Log.i(TAG, "找到服务,开始处理" + status);
        if(status != BluetoothGatt.GATT_SUCCESS) {
            mDeviceManager.uhOh(mDevice, "service status error:" + status);
            return;
        }
        mDeviceService = gatt.getService(UUID.fromString(UUID_BTLE_SERVICE));
        if(mDeviceService == null) {
            mDeviceManager.uhOh(mDevice, "not get device server");
            return;
        }
        List<BluetoothGattCharacteristic> characteristList = mDeviceService.getCharacteristics();
        // Both checks run on every characteristic, so one characteristic with both property bits
        // fills both fields. A later match overwrites an earlier one.
        for(final BluetoothGattCharacteristic tmp : characteristList) {
            try{Thread.sleep(200);}catch(InterruptedException e){e.printStackTrace();}
            if (tmp.getUuid().equals(UUID.fromString(UUID_BTLE_RECEIVE))
                    && (tmp.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
                Log.i(TAG, "找到读属性");
                mNotifyCharacteristic = tmp;
            }
            if (tmp.getUuid().equals(UUID.fromString(UUID_BTLE_RECEIVE))
                    && (tmp.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
                Log.i(TAG, "找到写属性");
                mGattCharacteristicTrans = tmp;
            }
        }
        try{Thread.sleep(200);}catch(InterruptedException e){e.printStackTrace();}
        if(mNotifyCharacteristic == null) {
            mDeviceManager.uhOh(mDevice, "not get send device Characteristic");
            return;
        }
        if(mDevice.getBluetoothDevice().getBondState() != BluetoothDevice.BOND_BONDED) {
            Log.i(TAG, "还没绑定,绑定后再进行");
            gatt.readCharacteristic(mNotifyCharacteristic);
            return;
        }
        // Assumes the loop above also found a write-without-response characteristic; only the
        // readable one was checked for null.
        mGattCharacteristicTrans.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        try{Thread.sleep(200);}catch(InterruptedException e){e.printStackTrace();}
        if(postNeeded()) {
            post(new Runnable() {
                @Override
                public void run() {
                    enableNotification(gatt, true, mNotifyCharacteristic);
                }
            });
        } else {
            enableNotification(gatt, true, mNotifyCharacteristic);
        }
    }

    /**
     * Works in two steps: local registration through setCharacteristicNotification, then a write
     * of the standard enable or disable value to the device's configuration descriptor. A failed
     * registration or a failed descriptor write goes to uhOh. A missing descriptor only logs and
     * returns, leaving the local registration in place.
     */
    private void enableNotification(BluetoothGatt gatt, boolean enable, BluetoothGattCharacteristic characteristic) {
        if(gatt == null) {
            Log.e(TAG, "gatt 为空");
            return;
        }
        if(!gatt.setCharacteristicNotification(characteristic, enable)) {
            Log.e(TAG, "设置Gatt失败");
            mDeviceManager.uhOh(mDevice, "set gatt notify error");
            return;
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig == null) {
            Log.e(TAG, "clientConfig为空,但好像也不是特别影响");
            return;
        }
        try {
            clientConfig.setValue(new byte[] {0x00, 0x01});
        } catch(Exception e) {
            mDeviceManager.uhOh(mDevice, "null exception");
            return;
        }
        if(enable) {
            Log.i(TAG, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        if(!gatt.writeDescriptor(clientConfig)) {
            Log.e(TAG, "write descriptor error");
            mDeviceManager.uhOh(mDevice, "write descriptor error");
            return;
        }
    }


    private void sendData(byte[] data){
        if (data != null && data.length > 0 && data.length < 21){
            boolean ret = mGattCharacteristicTrans.setValue(data);
            boolean isWriteSuccess = ret && mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicTrans);
            if(ret && isWriteSuccess){
                Log.d(TAG,"send data OK");
            }else{
                Log.d(TAG,"数据长度不在指定范围内");
            }
        }
    }


    public void receiveData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();
        getXuezhiData(data);
    }


    /**
     * Each chunk is appended before the end check, so the terminator bytes are part of the text
     * handed to getValue. A record ends when a chunk's last four bytes are 0D 0A 0D 0A or 0A 0D 0A
     * 0D. A chunk shorter than four bytes never ends a record, even when it carries the tail of a
     * terminator split across chunks.
     */
    private void getXuezhiData(final byte[] data) {
        Log.e(TAG, "血脂数据:" + Bytes2HexString(data, 0, data.length));
        try {
            String s = new String(data, "UTF-8");
            mXuezhiValue += s;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        Log.d(TAG,mXuezhiValue);
        if(data.length >= 4){
            if((data[data.length-2] == 0x0D && data[data.length-1] == 0X0A && data[data.length-4] == 0X0D && data[data.length-3] == 0X0A)
                    || (data[data.length-2] == 0X0A && data[data.length-1] == 0X0D && data[data.length-4] == 0X0A && data[data.length-3] == 0X0D)){
                final String[] myDataArray = getValue(mXuezhiValue);
                if (myDataArray == null) {
                    // fewer than seven lines: not a whole record, so it is dropped
                    mXuezhiValue = "";
                    return;
                }
                Log.d(TAG, "chol" + myDataArray[0]);
                Log.d(TAG, "hdl" + myDataArray[1]);
                Log.d(TAG, "trig" + myDataArray[2]);
                Log.d(TAG, "ldl" + myDataArray[3]);
                mXuezhiValue = "";
                if(postMainThreadNeeded()) {
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceCallback.onResult(mDevice, myDataArray);
                        }
                    });
                }else{
                    mDeviceCallback.onResult(mDevice, myDataArray);}
            }
        }
    }

    /**
     * Splits on line feed only, so carriage returns stay at the line ends. Lines at indexes 2, 3,
     * 4 and 6 each yield the text after the first colon of the part before the first "mg"; for
     * example, "CHOL:180mg/dL" gives "180". Only slots 0 to 3 of the seven are filled. With fewer
     * than seven lines the method returns null, and a chosen line with no colon there throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] getValue(String str) {
        dataString = str.split("\n");
        dataString2 = new String[7];
        Log.e("text",str);

        Log.e("dataString",dataString.length+"");
        if(dataString.length >= 7){
            dataString2[0] = dataString[2].split("mg")[0].split(":")[1];
            dataString2[1] = dataString[3].split("mg")[0].split(":")[1];
            dataString2[2] = dataString[4].split("mg")[0].split(":")[1];
            dataString2[3] = dataString[6].split("mg")[0].split(":")[1];
            dataR = true;
        }
        else if(dataString != null && dataString2 != null){
            dataString = null;
            dataString2 = null;
        }
        return dataString2;

    }
    private boolean dataR;
    private int uiCRC16(int iOldCRC, ArrayList<Byte> pchMsg)
    {
        int wCRCin = iOldCRC;
        int wCPoly = 0xa001;
        int wChar = 0;
        for (int i = 0; i < pchMsg.size(); i++)
        {
            if (pchMsg.get(i) == 6) break;
            wChar = pchMsg.get(i) & 0xff;
            // Only the low byte takes the XOR; bits above 16 are dropped
            wCRCin = (wCRCin & 0xff00) + ((wCRCin & 0xff ^ wChar) & 0xff);
            for (int j = 0; j < 8; j++)
            {
                int lowBit = wCRCin & 0x01;
                wCRCin >>= 1;
                if (lowBit == 0x01)
                {
                    wCRCin ^= wCPoly;
                }
            }
        }
        return wCRCin;
    }


    /**
     * Returns false if the connection, the gatt, the notify characteristic or its descriptor is
     * missing, or if local deregistration fails. Otherwise it returns whether the disable-value
     * descriptor write was accepted.
     */
    public boolean disableNotifications() {
        BleDeviceConnect connectInfo = mDevice.getDeviceConnect();
        if(connectInfo == null)
            return false;
        BluetoothGatt aGatt = connectInfo.getGatt();
        if (aGatt == null) {
            return false;
        }
        if (mNotifyCharacteristic != null) {
            if (!aGatt.setCharacteristicNotification(mNotifyCharacteristic, false)) {
                return false;
            } else {
                BluetoothGattDescriptor claimDescriptor = mNotifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                if (claimDescriptor == null)
                    return false;
                Log.i(TAG, "disable notification");
                claimDescriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                return aGatt.writeDescriptor(claimDescriptor);
            }
        }
        return false;
    }


    /**
     * Overrides the base getters with this device's receive characteristic and service UUIDs, the
     * same constants used during discovery.
     */
    public String getNotifyCharacteristicUUID() {
        return UUID_BTLE_RECEIVE;
    }

    public String getDeviceServiceUUID() {
        return UUID_BTLE_SERVICE;
    }
}
