/*
 * Drives a glucose meter over Bluetooth LE, using the standard Glucose service (0x1808) through
 * Android's GATT API. After service discovery, onServicesDiscovered_mainThread resolves the
 * service and its characteristics, then subscribes them one at a time: each completed descriptor
 * write arrives in onDescriptorWrite, which subscribes the next one and, after the last, writes
 * the request bytes {0x01, 0x06}. Incoming values reach receiveData, which decodes an IEEE-11073
 * SFLOAT at offset 12, rescales it and passes a GlucoseData to the optional callback. Static
 * helpers decode SFLOATs, parse a fixed-offset record layout, check length and CRC, and remember
 * the last sequence byte.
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

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.UUID;

public class BleNativeAccuGlucoseDevice extends BleNativeDevice {

    private String TAG = "BLE_ENUO_GLUCOSE_DEVICE";

    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    private static final String CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BTLE_SERVICE = "00001808-0000-1000-8000-00805f9b34fb"; //服务
    public static final String UUID_BTLE_RECEIVE = "00002a18-0000-1000-8000-00805f9b34fb";


    public static final String UUID_BTLE_RECEIVE_GLUCOSE_DATA = "00002a34-0000-1000-8000-00805f9b34fb";

    public static final String UUID_BTLE_SEND = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    public static final String UUID_BTLE_SEND_INDICATION = "00002a52-0000-1000-8000-00805f9b34fb";

    public static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Last sequence byte seen by checkedRepeatCommand. It is static, so every instance shares it;
     * starting at -1 means the first call never matches, since a masked byte is always 0..255.
     */
    private static int queId = -1;

    //******************************************** fields ****************************************************//
    BleDevice mDevice = null;
    BleDeviceManager mDeviceManager = null;
    /**
     * Set through setNativeDeviceCallback; receiveData checks it for null before reporting.
     */
    BleNativeAccuGlucoseDeviceCallback mDeviceCallback = null; //may be null
    BluetoothGattCharacteristic mNotifyCharacteristic = null;
    BluetoothGattCharacteristic mGlucoseDataNotifyCharacteristic = null;
    BluetoothGattCharacteristic mIndicationCharacteristic = null;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");


    //******************************************** constructor ****************************************************//
    public BleNativeAccuGlucoseDevice(BleDevice device, BleDeviceManager deviceManager) {
        super();
        mDevice = device;
        mDeviceManager = deviceManager;
    }


    /**
     * Only turns on local delivery, and only when the characteristic advertises PROPERTY_NOTIFY;
     * it returns false on every path, so the result carries no success signal.
     */
    protected final boolean enableNotifications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt != null && characteristic != null) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) == 0) {
                return false;
            }
            Log.d("BLE", "gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
            gatt.setCharacteristicNotification(characteristic, true);
            characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        }
        return false;
    }

    /**
     * Same as enableNotifications but gated on PROPERTY_INDICATE; it also returns false on every
     * path.
     */
    protected final boolean enableIndications(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        if (gatt != null && characteristic != null) {
            if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0) {
                return false;
            }
            Log.d("BLE", "gatt.setCharacteristicNotification(" + characteristic.getUuid() + ", true)");
            gatt.setCharacteristicNotification(characteristic, true);
            characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        }
        return false;
    }


    /**
     * Returns false on a null argument, a refused local subscription or a missing CCC descriptor;
     * otherwise the result of queuing the descriptor write, whose completion arrives in
     * onDescriptorWrite.
     */
    private boolean enableIndication(BluetoothGatt gatt, boolean isEnableIndication, BluetoothGattCharacteristic characteristic) {
        if (gatt == null || characteristic == null)
            return false;
        if (!gatt.setCharacteristicNotification(characteristic, isEnableIndication))
            return false;

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG_DESCRIPTOR_UUID);
        if (clientConfig == null) {
            return false;
        }
        if (isEnableIndication) {
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);

        } else {
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        return gatt.writeDescriptor(clientConfig);
    }


    /**
     * A null gatt only logs, while a refused local subscription or an exception from setValue is
     * reported to the manager through uhOh before returning.
     */
    private void enableNotification(BluetoothGatt gatt, boolean isEnableNotification, BluetoothGattCharacteristic characteristic) {

        if (gatt == null) {
            Log.e(TAG,"gatt 为空");
            return;
        }


        if (!gatt.setCharacteristicNotification(characteristic, isEnableNotification)) {
            Log.e(TAG,"设置Gatt失败");
            this.mDeviceManager.uhOh(mDevice, "set gatt notify error");
            return;
        }

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));

        if (clientConfig == null) {
            Log.e(TAG,"clientConfig为空,但好像也不是特别影响");
            return;
        }
        try{
            clientConfig.setValue(new byte[]{0x00,0x01});
        }catch (Exception e){
           this.mDeviceManager.uhOh(mDevice, "null exception");
            return;
        }

        if (isEnableNotification) {
            Log.i(TAG,"enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(TAG,"disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }


    }


    /**
     * Subscribes locally, then writes the CCC descriptor with the value matching the
     * characteristic's properties. A characteristic with both flags gets the indication value,
     * because the second setValue replaces the first. With no descriptor it returns true without
     * writing, so no onDescriptorWrite follows and the subscription chain stops there. A null
     * characteristic or a refused subscription gives false.
     */
    private boolean enableNotificationOrIndication(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {


        if ((characteristic != null) && (gatt.setCharacteristicNotification(characteristic, true))) {
            BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(CHARACTERISTIC_CONFIG));

            if (clientConfig != null) {
                boolean isNotification = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0;
                boolean isIndication = (characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0;

                if (isNotification) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                if (isIndication) {
                    clientConfig.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                }
                return gatt.writeDescriptor(clientConfig);
            } else {
                return true;
            }
        }
        return false;
    }




    /**
     * Writes the same two-byte request that onDescriptorWrite sends once the last subscription
     * completes.
     */
    public void sendReqData(){
        byte[] data = new byte[2];
        data[0] = 0x01;
        data[1] = 0x06;
        sendData(data);
    }

    /**
     * Only payloads of 1 to 20 bytes are written; anything else, including null, is dropped
     * without a log. It needs onServicesDiscovered_mainThread to have set mGattCharacteristicTrans
     * and the device to have a connection with a gatt.
     */
    private void sendData(byte[] data) {
        if (data != null && data.length > 0 && data.length < 21) {
            if (mGattCharacteristicTrans.setValue(data)
                    && mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicTrans)) {
                Log.d(TAG,"send data OK");
            } else {
                Log.d(TAG,"数据长度不在指定范围内");
            }
        }
    }


    /**
     * Decodes the value of whichever characteristic fired; the UUID is not checked. Values shorter
     * than 14 bytes are dropped, because the SFLOAT read touches bytes 12 and 13.
     */
    @Override
    public void receiveData(BluetoothGattCharacteristic characteristic) {
        byte[] data = characteristic.getValue();

        if (!checkedCommandIntegrity(data)) {
            Log.d(TAG,"完整性检测失败");
            return;
        }

        // SFLOAT glucose concentration at offset 12
        float res = getFloatValue(data,BluetoothGattCharacteristic.FORMAT_SFLOAT,12);

        // Worked example: bytes 12,13 = 0x5A,0xB0 decode to 90 x 10^-5 = 0.0009, and 0.0009 *
        // 100000 / 18.02 is about 4.994.
        double v = res * 100000f / 18.02;
        // Rounds to one decimal, half up, so 4.994 becomes 5.0.
        BigDecimal bigDecimal = new BigDecimal(v).setScale(1, RoundingMode.HALF_UP);

        double glucose = bigDecimal.doubleValue();
        Log.d(TAG,"glucose value:"+glucose);

        GlucoseData glucoseData = new GlucoseData();

        // Stores the value times ten as an int, so 5.0 is passed on as 50.
        int glucoseX10 = (int)(glucose *10);
        glucoseData.setGlucose(glucoseX10);
        if (mDeviceCallback != null) {
            mDeviceCallback.onResult(mDevice, glucoseData);
        }

    }

    /**
     * A null array throws here, so callers must pass the characteristic's value non-null.
     */
    public static boolean checkedCommandIntegrity(byte[] values) {
        return values.length >= 14;
    }

    /**
     * Runs CRC-16 with initial value 0xFFFF over bytes 4..13 and compares it with the
     * little-endian word in bytes 14 (low) and 15 (high). Arrays shorter than 16 bytes throw
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean checkedCommandCRC(byte[] values) {
        byte[] temp = new byte[10];
        System.arraycopy(values, 4, temp, 0, 10);
        int calculated = BleDeviceCRC.calcCrc16(temp, 0, 10, 0xFFFF);
        int crc = (values[15] & 255) * 256 + (values[14] & 255);
        if (crc == calculated) {

            return true;
        }
        return false;
    }


    /**
     * Returns true when byte 2 equals the previous call's byte 2; otherwise it records the new
     * byte and returns false, so the same id twice in a row reads as a repeat.
     */
    public static boolean checkedRepeatCommand(byte[] value) {
        int k = value[2] & 255;
        if (k == queId) {
            return true;
        }
        queId = k;
        return false;
    }

    /**
     * Fixed layout: month at 4, day at 5, year offset from 2000 at 6, hour at 7, minute at 8. The
     * array needs at least 14 bytes.
     */
    public GlucoseData data2Glucose(byte[] value) {
        GlucoseData glucoseData = new GlucoseData();
        glucoseData.setYear((value[6] & 0xff) + 2000);
        glucoseData.setMonth(value[4] & 0xff);
        glucoseData.setDay(value[5] & 0xff);
        glucoseData.setHour(value[7] & 0xff);
        glucoseData.setMinute(value[8] & 0xff);
        int a = value[9] & 0xff;
        int b = value[10] & 0xff;
        // Little-endian 16-bit value: bytes 9,10 = 0x2C,0x01 give 1 * 256 + 44 = 300.
        glucoseData.setGlucose((b * 256) + a);
        int l = value[11] & 0xff;
        glucoseData.setMask(l);
        int fa = value[12] & 0xff;
        int fb = value[13] & 0xff;
        // Bytes 12 and 13 form another little-endian word, low byte first.
        glucoseData.setFlagValue(fa + fb * 256);
        return glucoseData;
    }


    /**
     * Undoes only the first subscription; the written DISABLE value makes onDescriptorWrite return
     * early, so the subscription chain does not restart.
     */
    @Override
    public boolean disableNotifications() {
        BleDeviceConnect deviceConnect = mDevice.getDeviceConnect();
        if (deviceConnect == null)
            return false;
        BluetoothGatt gatt = deviceConnect.getGatt();
        if (gatt == null || mNotifyCharacteristic == null)
            return false;
        if (!gatt.setCharacteristicNotification(mNotifyCharacteristic, false))
            return false;
        // select configuration descriptor
        BluetoothGattDescriptor clientConfig = mNotifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig == null)
            return false;
        Log.i(TAG,"disable notification");
        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        // save information on descriptor
        return gatt.writeDescriptor(clientConfig);
    }




    /**
     * Only FORMAT_SFLOAT is handled; any other format yields null, which receiveData would throw
     * on when unboxing.
     */
    public static Float getFloatValue(byte[] value, int formatType, int offset) {
        if (formatType == BluetoothGattCharacteristic.FORMAT_SFLOAT) {
            return bytesToFloat(value[offset], value[offset + 1]);
        } else {
            return null;
        }
    }

    /**
     * The SFLOAT layout is the high nibble of b1 as a signed 4-bit exponent, and the low nibble of
     * b1 with all of b0 as a signed 12-bit mantissa; the value is mantissa times 10 to the
     * exponent.
     */
    public static float bytesToFloat(byte b0, byte b1) {
        int exponent = unsignedByteToInt(b1) >> 4;
        exponent = unsignedToSigned(exponent, 4);
        int mantissa = unsignedByteToInt(b0)
                + ((unsignedByteToInt(b1) & 0x0F) << 8);
        mantissa = unsignedToSigned(mantissa, 12);

        return (float) (mantissa * Math.pow(10, exponent));
    }

    public static int unsignedByteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Reads the low size bits as two's complement. Example for size 12: 0xFFF has bit 11 set, so
     * it becomes -(2048 - 2047) = -1; for size 4, 0xB gives -(8 - 3) = -5.
     */
    public static int unsignedToSigned(int unsigned, int size) {
        if ((unsigned & (1 << size - 1)) != 0) {
            unsigned = -1 * ((1 << size - 1) - (unsigned & ((1 << size - 1) - 1)));
        }
        return unsigned;
    }

    //******************************************** public interface ****************************************************//
    @Override
    public String getDeviceDisplayName() {
        return "罗氏血糖仪";
    }

    @Override
    public String getDeviceServiceUUID() {
        return UUID_BTLE_SERVICE;
    }

    @Override
    public String getNotifyCharacteristicUUID() {
        return UUID_BTLE_RECEIVE;
    }

    @Override
    public void onServicesDiscovered_mainThread(BluetoothGatt gatt, int status) {
        Log.d(TAG,"找到服务,开始处理");
        // Each missing service or characteristic reports through uhOh and stops, leaving later
        // fields unchanged.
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
            mGlucoseDataNotifyCharacteristic = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_RECEIVE_GLUCOSE_DATA));
            if (mGlucoseDataNotifyCharacteristic == null) {
                mDeviceManager.uhOh(mDevice, "not get device Characteristic");
                return;
            }
            // This field and mIndicationCharacteristic are looked up by the same UUID, so sendData
            // writes to the characteristic that is subscribed last.
            mGattCharacteristicTrans = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_SEND_INDICATION));
            if (mGattCharacteristicTrans == null) {
                mDeviceManager.uhOh(mDevice, "not get send device Characteristic");
                return;
            }
            mIndicationCharacteristic = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_SEND_INDICATION));
            if (mIndicationCharacteristic == null) {
                mDeviceManager.uhOh(mDevice, "not get indication device Characteristic");
                return;
            }

            // Android takes one GATT write at a time, so the other subscriptions and the record
            // request follow in onDescriptorWrite, each once the write before it has completed.
            enableNotificationOrIndication(gatt,mNotifyCharacteristic);
        } else {
            mDeviceManager.uhOh(mDevice,"service status error:"+status);
        }
    }

    /**
     * The status argument is not checked: each completed write moves the chain on, from the first
     * characteristic to the glucose-data one to the indication one, and ends with the request
     * write.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        // A DISABLE value comes from disableNotifications and must not start the next
        // subscription.
        if (Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE)) {
            return;
        }
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        // The characteristic is compared by reference with the fields set during service
        // discovery, so descriptors of other characteristics do nothing here.
        if (characteristic == mNotifyCharacteristic) {
            enableNotificationOrIndication(gatt,mGlucoseDataNotifyCharacteristic);
        } else if (characteristic == mGlucoseDataNotifyCharacteristic) {
            enableNotificationOrIndication(gatt,mIndicationCharacteristic);
        } else if (characteristic == mIndicationCharacteristic) {
            sendData(new byte[]{0x01,0x06});
        }
    }

    public interface BleNativeAccuGlucoseDeviceCallback extends BleNativeDevice.BleNativeDeviceCallback {
        void onResult(BleDevice device, GlucoseData glucoseData);
    }

    /**
     * The cast throws ClassCastException for any other callback type; null is accepted and
     * disables reporting.
     */
    @Override
    public void setNativeDeviceCallback(BleNativeDeviceCallback deviceCallback) {
        mDeviceCallback = (BleNativeAccuGlucoseDeviceCallback)deviceCallback;
    }

    /**
     * Both fields are filled in by onServicesDiscovered_mainThread and stay null until discovery
     * succeeds.
     */
    BluetoothGattService mDeviceService = null;
    BluetoothGattCharacteristic mGattCharacteristicTrans = null;


    //后台线程的同步包装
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
     * Hands the runnable to the manager's background update loop after the delay; synchronized on
     * this device instance.
     */
    @Override
    public synchronized void postDelay(Runnable r, long delayMillis) {
        mDeviceManager.getUpdateLoop().postDelay(r, delayMillis);
    }
}
