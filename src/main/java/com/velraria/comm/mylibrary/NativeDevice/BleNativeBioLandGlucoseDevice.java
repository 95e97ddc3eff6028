/*
 * Drives a Bluetooth LE blood glucose meter over a single GATT service, with one characteristic
 * for incoming notifications and one for outgoing writes. Once services are discovered, the class
 * resolves both characteristics, turns on notifications and sends a fixed handshake one second
 * later. Incoming notifications go through receiveData, which parses category-3 packets into a
 * GlucoseData and a one-decimal string and hands them to the registered callback on the manager's
 * update loop. Outgoing commands are built by getSystemDate, which stamps the current time and a
 * checksum, and are then written by sendData. The static helpers validate framed packets and share
 * one static sequence id across all instances.
 */
package com.velraria.comm.mylibrary.NativeDevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.text.format.Time;
import android.util.Log;

import com.velraria.comm.mylibrary.BleDevice;
import com.velraria.comm.mylibrary.BleDeviceConnect;
import com.velraria.comm.mylibrary.BleDeviceManager;
import com.velraria.comm.mylibrary.RNLog;

import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.UUID;

public class BleNativeBioLandGlucoseDevice extends BleNativeDevice {
    public static final String UUID_BTLE_SERVICE = "00001000-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BTLE_RECEIVE = "00001002-0000-1000-8000-00805f9b34fb";
    public static final String UUID_BTLE_SEND = "00001001-0000-1000-8000-00805f9b34fb";

    public final static byte CMD_CATEGORY_ZERO = 0x00;
    public final static byte CMD_CATEGORY_ONE = 0x01;
    public final static byte CMD_CATEGORY_TWO = 0x02;
    public final static byte CMD_CATEGORY_THREE = 0x03;
    public final static byte CMD_CATEGORY_FOUR = 0x04;
    public final static byte CMD_CATEGORY_FIVE = 0x05;
    public final static byte CMD_CATEGORY_SIX = 0x06;

    public final static byte CMD_HEAD = 0x5a;
    private String TAG = "RN_BIOLAND_DEVICE";
    public final static byte CMD_LENGTH_TEN = 10;
    public final static byte CMD_LENGTH_ELEVEN = 11;
    public final static byte CMD_LENGTH_TWELVE = 12;
    public final static byte CMD_LENGTH_FOURTEEN = 14;
    public final static byte CMD_LENGTH_THIRTEEN = 13;
    public final static byte CMD_LENGTH_FIFTEEN = 15;
    public final static byte CMD_LENGTH_SIXTEEN = 16;
    private Time time = null;

    // 上一个包的编号，用于判断是否重复指令
    private static int queId = -1;

    /**
     * Checks run in a fixed order: minimum size, a start byte of 64, byte 3 equal to the total
     * length minus 6, then CRC, then the repeat test. Only a packet that passes every earlier
     * check reaches checkedRepeatCommand, so failed packets never change the stored sequence id.
     */
    public static boolean checkedCommandIntegrity(byte[] packet) {
        if (packet.length < 7) {
            return false;
        }
        if (packet[0] != 64) {
            return false;
        }
        if (packet[3] != packet.length - 6) {
            return false;
        }
        if (!checkedCommandCRC(packet)) {
            return false;
        }
        return !checkedRepeatCommand(packet);
    }

    /**
     * Needs at least 16 bytes. It computes CRC-16 over bytes 4 to 13 with a start value of 65535
     * and compares the result with bytes 14 and 15 read little-endian. For example, 0x34 at byte
     * 14 and 0x12 at byte 15 give 0x1234.
     */
    public static boolean checkedCommandCRC(byte[] packet) {
        if (packet.length < 16) {
            return false;
        }
        byte[] b = new byte[10];
        System.arraycopy(packet, 4, b, 0, 10);
        int crc = BleDeviceCRC.calcCrc16(b, 0, b.length, 65535);
        long cmdCRC = (packet[14] & 255) + (packet[15] & 255) * 256;

        return cmdCRC == crc;
    }

    /**
     * Has a side effect: any new id is stored in the static queId, so checking the same packet
     * twice reports it as a repeat the second time. Because the masked id lies in 0 to 255, the
     * initial -1 never matches.
     */
    public static boolean checkedRepeatCommand(byte[] packet) {
        int packetQueId = packet[2] & 255;
        if (packetQueId == queId) {
            return true;
        }
        queId = packetQueId;
        return false;
    }

    private boolean mIsRcvResult = false;
    BleDevice mDevice = null;
    BleDeviceManager mDeviceManager = null;
    BleNativeGlucoseDeviceCallback mDeviceCallback = null;
    BluetoothGattCharacteristic mNotifyCharacteristic = null;//notify chara
    BluetoothGattService mDeviceService = null;
    //write的 写入操作

    BluetoothGattCharacteristic mGattCharacteristicTrans = null;

    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    byte[] cmdData = new byte[]{};
    Thread mThread = null;

    /**
     * Stores the device and manager. No GATT state exists until onServicesDiscovered_mainThread
     * runs.
     */
    public BleNativeBioLandGlucoseDevice(BleDevice device, BleDeviceManager deviceManager) {
        this.mDevice = device;
        this.mDeviceManager = deviceManager;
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

    @Override
    synchronized public void postDelay(Runnable runnable, long delay) {
        mDeviceManager.getUpdateLoop().postDelay(runnable, delay);
    }

    @Override
    public void setNativeDeviceCallback(BleNativeDeviceCallback callback) {
        mDeviceCallback = (BleNativeGlucoseDeviceCallback) callback;
    }

    @Override
    public String getDeviceDisplayName() {
        return "爱奥乐测试仪";
    }

    @Override
    public void onServicesDiscovered_mainThread(final BluetoothGatt gatt, int status) {
        Log.d(TAG, "找到服务,开始处理");
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mDeviceService = gatt.getService(UUID.fromString(UUID_BTLE_SERVICE));
            if (mDeviceService == null) {
                mDeviceManager.uhOh(mDevice, "not get device server");
                return;
            }
            mNotifyCharacteristic = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_RECEIVE)); //接收信息数据
            if (mNotifyCharacteristic == null) {
                mDeviceManager.uhOh(mDevice, "not get device Characteristic");
                return;
            }
            mGattCharacteristicTrans = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_SEND)); //发送数据
            if (mGattCharacteristicTrans == null) {
                mDeviceManager.uhOh(mDevice, "not get send device Characteristic");
                return;
            }

            // Writes are not acknowledged by the meter.
            mGattCharacteristicTrans.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            if (postNeeded()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        enableNotification(gatt, true, mNotifyCharacteristic);
                    }
                });
            } else {
                enableNotification(gatt, true, mNotifyCharacteristic);
            }

            // 开启通知后延时发送握手包
            postDelay(new Runnable() {
                @Override
                public void run() {
                    sendHandShake();
                }
            }, 1000);
        } else {
            mDeviceManager.uhOh(mDevice, "service status error:" + status);
        }
    }

    //发送带系统时间的指令
    private void sendDataByte(byte length, byte category) {
        byte[] data = getSystemDate(CMD_HEAD, length, category);
        Log.e(TAG, "535 开始发送");
        sendData(data);
    }

    /**
     * Without the client configuration descriptor, the method returns quietly and notifications
     * stay enabled only locally. A failed descriptor write is reported through uhOh.
     */
    private void enableNotification(BluetoothGatt gatt, boolean isEnable, BluetoothGattCharacteristic characteristic) {
        if (gatt == null) {
            Log.e(TAG, "gatt 为空");
            return;
        }
        //substep 1. set notification state
        if (!gatt.setCharacteristicNotification(characteristic, isEnable)) {
            Log.e(TAG, "设置Gatt失败");
            mDeviceManager.uhOh(mDevice, "set gatt notify error");
            return;
        }
        //substep 2. get descriptor
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig == null) {
            Log.e(TAG, "clientConfig为空,但好像也不是特别影响");
            return;
        }
        try {
            clientConfig.setValue(new byte[]{0x00, 0x01});
        } catch (Exception e) {
            mDeviceManager.uhOh(mDevice, "null exception");
            return;
        }

        //substep 3. set descriptor
        if (isEnable) {
            Log.i(TAG, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        if (!gatt.writeDescriptor(clientConfig)) {
            Log.e(TAG, "write descriptor error");
            mDeviceManager.uhOh(mDevice, "write descriptor error");
        }
    }

    /**
     * Only payloads of 1 to 20 bytes are written. Anything else, or a missing GATT connection, is
     * dropped without any log entry. The else branch runs when setValue or writeCharacteristic
     * returns false.
     */
    private void sendData(byte[] datas) {
        if (datas != null && datas.length > 0 && datas.length < 21) {
            if (mDevice.getDeviceConnect().getGatt() == null) {
                return;
            }

            if (mGattCharacteristicTrans.setValue(datas) && mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicTrans)) {
                RNLog.d(TAG, "send data OK");
            } else {
                RNLog.d(TAG, "数据长度不在指定范围内");
            }
        }
    }

    @Override
    public void receiveData(BluetoothGattCharacteristic characteristic) {
        // The packet category is read from byte 2. Any category other than 3 is ignored.
        byte[] receive = characteristic.getValue();
        RNLog.d(TAG, "rev:" + Bytes2HexString(receive, 0, receive.length));


        int packetCategory = receive[2] & 255;
        switch (packetCategory) {
            case CMD_CATEGORY_THREE: {
                // Reads the reading as a signed little-endian short at bytes 9 and 10 before
                // conversion. data2Glucose reads the same two bytes unsigned.
                String  sugar = "" + getShort(receive, 9);
                final String  result = switchXueTang(sugar);
                RNLog.d(TAG, "result" + result);
                // The callback runs on the update loop and receives both the parsed fields and the
                // converted one-decimal string.
                post(new Runnable() {
                    @Override
                    public void run() {
                        mDeviceCallback.onResult(mDevice, data2Glucose(receive), result);
                    }
                });
            }
            break;
        }
    }


    /**
     * Byte layout: year offset from 2000 at byte 3, month at 4, day at 5, hour at 7 and minute at
     * 8. Byte 6 is skipped. The value is little-endian unsigned at bytes 9 and 10, so 0x78, 0x01
     * gives 120 + 256 = 376.
     */
    public GlucoseData data2Glucose(byte[] data) {
        GlucoseData glucoseData = new GlucoseData();
        glucoseData.setYear((data[3] & 255) + 2000);
        glucoseData.setMonth(data[4] & 255);
        glucoseData.setDay(data[5] & 255);
        glucoseData.setHour(data[7] & 255);
        glucoseData.setMinute(data[8] & 255);
        glucoseData.setGlucose((data[9] & 255) + (data[10] & 255) * 256);
        return glucoseData;
    }

    @Override
    public boolean disableNotifications() {
        BleDeviceConnect deviceConnect = this.mDevice.getDeviceConnect();

        if (deviceConnect == null) {
            return false;
        } else {
            BluetoothGatt gatt = deviceConnect.getGatt();
            if (gatt == null) {
                return false;
            } else {
                if (this.mNotifyCharacteristic != null) {
                    boolean isSet = gatt.setCharacteristicNotification(this.mNotifyCharacteristic, false);
                    if (!isSet) {
                        return false;
                    } else {
                        BluetoothGattDescriptor descriptor = this.mNotifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
                        if (descriptor == null) {
                            return false;
                        } else {
                            Log.i(TAG, "disable notification");
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            return gatt.writeDescriptor(descriptor);
                        }
                    }
                } else {
                    return false;
                }
            }
        }
    }

    @Override
    public String getNotifyCharacteristicUUID() {
        return UUID_BTLE_RECEIVE;
    }

    @Override
    public String getDeviceServiceUUID() {
        return UUID_BTLE_SERVICE;
    }

    public interface BleNativeGlucoseDeviceCallback extends BleNativeDeviceCallback {
        public void onResult(BleDevice device, GlucoseData glucoseData, String result);
    }

    // 固定的握手包
    private void sendHandShake() {
        // Sent as-is through sendData. It is 10 bytes, so it fits the 20-byte limit.
        byte[] send = new byte[]{90, 10, 0, 17, 12, 13, 15, 14, 38, -45};
        sendData(send);
    }

    /**
     * commandType is both the frame length at byte 1 and the array size. Time.month is zero-based,
     * hence the +1, and the year is stored minus 2000. For length 10 and category 3, this gives
     * 0x5a, 10, 3, yy, mm, dd, hh, mi, ss, checksum. The method overwrites the shared cmdData and
     * time fields on every call.
     */
    public byte[] getSystemDate(byte startCharacter, byte commandType, byte categoryCommand) {
        time = new Time();
        time.setToNow();
        this.cmdData = new byte[commandType];
        cmdData[0] = startCharacter;
        cmdData[1] = commandType;
        cmdData[2] = categoryCommand;
        cmdData[3] = (byte) (time.year - 2000);
        cmdData[4] = (byte) (time.month + 1);
        cmdData[5] = (byte) time.monthDay;
        cmdData[6] = (byte) time.hour;
        cmdData[7] = (byte) time.minute;
        cmdData[8] = (byte) time.second;
        // 校验和：所有字节之和加 2
        byte checkSum = 0;
        // The array is freshly allocated, so byte 9 and any later bytes are still zero when
        // summed. The byte sum wraps modulo 256 before the 2 is added.
        for (int i = 0; i < this.cmdData.length; i++) {
            checkSum += this.cmdData[i];
        }
        this.cmdData[9] = (byte) (checkSum + 2);
        return this.cmdData;

    }

    public static short getShort(byte[] b, int index) {
        // The high byte keeps its sign while the low byte is masked. For example, 0x78 then 0x00
        // gives 120, and 0x00 then 0xFF gives -256.
        return (short) ((b[index + 1] << 8) | b[index] & 0xff);
    }


    /**
     * Divides the parsed value by 18 and formats it with exactly one decimal, rounding half up.
     * For example, 120 gives 6.666… and formats as 6.7. The separator follows the default locale.
     */
    public String switchXueTang(String sugar) {
        double resu = Double.parseDouble(sugar);
        final double result = resu / 18.0d;
        NumberFormat numberFormat = NumberFormat.getInstance();
        // 设置精确到小数点后1位
        numberFormat.setRoundingMode(RoundingMode.HALF_UP);
        numberFormat.setMinimumFractionDigits(1);
        numberFormat.setMaximumFractionDigits(1);
        return numberFormat.format(result);
    }

    /**
     * Starts a background thread that sends a time-stamped category-3 request every 500 ms for as
     * long as the connection holds a GATT. An interrupt is only logged, and the loop continues.
     */
    private void getResult() {

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mDevice.getDeviceConnect().getGatt() != null) {
                    RNLog.d(TAG, "request result");
                    sendDataByte(CMD_LENGTH_TEN, CMD_CATEGORY_THREE);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        mThread.start();

    }
}
