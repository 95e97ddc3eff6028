/*
 * Drives a Bluetooth LE blood-pressure monitor over GATT on behalf of the device manager. After
 * service discovery it resolves one service with receive, send and setting-code characteristics,
 * enables notifications on the receive characteristic, then runs a timed start-up sequence on the
 * manager's update loop that sends setup commands and checks whether the device answered with a
 * battery frame. Outgoing commands go through sendData, which writes single packets of 1 to 20
 * bytes, or through sendBigData, which splits longer payloads. Incoming notifications are parsed
 * by their command byte and turned into callback events, each posted to the manager's main loop;
 * two flags link the parser to the start-up timers.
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

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BleNativeEnuoBPDevice extends BleNativeDevice {


    private String TAG = "";

    /**
     * Service UUID looked up in onServicesDiscovered_mainThread and reported by
     * getDeviceServiceUUID; the three characteristic UUIDs below are looked up inside that
     * service.
     */
    public static final String UUID_BTLE_SERVICE = "";
    public static final String UUID_BTLE_RECEIVE = "";
    public static final String UUID_BTLE_SEND = "";
    public static final String UUID_BTLE_SETTING_CODE = "";

    /**
     * Descriptor UUID used by both enableNotification and disableNotifications to find the
     * notification configuration descriptor on the receive characteristic.
     */
    private String CLIENT_CHARACTERISTIC_CONFIG = "";

    BleDevice mDevice = null;
    BleDeviceManager mDeviceManager = null;
    /**
     * Set by the parser when a 0xb5 battery frame arrives, at any time; read by the start-up check
     * in preProcess to decide whether the connection is confirmed.
     */
    boolean mIsReceivedState = false;
    /**
     * Stays false until the 1200 ms start-up check runs, so battery frames parsed before then only
     * mark the connection as confirmed and are not reported through onPower.
     */
    boolean mIsAllowSendBattery = false;

    /**
     * Parameter type of the callback's onProgressStatus method.
     */
    public enum BPStatus {
        BPStatusStartTest,
        BPStatusStopTest,
        BPStatusStartZero,
        BPStatusStopZero,
    }

    /**
     * Receives every device event; each call on it is wrapped in postMainThread, so listeners run
     * on the manager's main loop rather than the thread that parsed the frame.
     */
    com.velraria.comm.mylibrary.NativeDevice.BleNativeRBPDeviceCallback mDeviceCallback = null;

    /**
     * Receive characteristic whose notifications carry the device's frames; disableNotifications
     * needs it to be set first.
     */
    BluetoothGattCharacteristic mNotifyCharacteristic = null;

    BluetoothGattService mDeviceService = null;
    /**
     * Characteristic every command is written to by sendData; it stays null until service
     * discovery succeeds, so sendData must not be called before then.
     */
    BluetoothGattCharacteristic mGattCharacteristicTrans = null;
    BluetoothGattCharacteristic mGattCharacteristicSettingCode = null;
    /**
     * Chunk size for sendBigData, equal to the largest payload sendData accepts, so each chunk
     * passes sendData's length check.
     */
    private int BLEPacketSize = 20;

    public BleNativeEnuoBPDevice(BleDevice device, BleDeviceManager deviceManager) {
        mDevice = device;
        mDeviceManager = deviceManager;

    }

    /**
     * The next four helpers route work to one of the manager's two loops: the update loop runs the
     * GATT and timer work, the main loop delivers callbacks.
     */
    private synchronized boolean postNeeded() {
        return this.mDeviceManager.getUpdateLoop().postNeeded();
    }

    private synchronized void post(Runnable runnable) {
        this.mDeviceManager.getUpdateLoop().postIfNeeded(runnable);
    }

    private boolean postMainThreadNeeded() {
        return this.mDeviceManager.getMainUpdateLoop().postNeeded();
    }

    private synchronized void postMainThread(Runnable runnable) {
        this.mDeviceManager.getMainUpdateLoop().postIfNeeded(runnable);
    }

    @Override
    public void setNativeDeviceCallback(BleNativeDeviceCallback callback) {
        // The cast throws ClassCastException if the callback passed in is not of the
        // device-specific callback type.
        mDeviceCallback = (com.velraria.comm.mylibrary.NativeDevice.BleNativeRBPDeviceCallback)callback;
    }

    @Override
    public void onServicesDiscovered_mainThread(final BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {


            mDeviceService = gatt.getService(UUID.fromString(UUID_BTLE_SERVICE));
            if(mDeviceService == null) {

                this.mDeviceManager.uhOh(this.mDevice, "not get device server");
                return;
            }

            mNotifyCharacteristic = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_RECEIVE));
            if(mNotifyCharacteristic == null) {
                this.mDeviceManager.uhOh(this.mDevice, "not get device Characteristic");
                return;
            }



            mGattCharacteristicTrans = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_SEND));
            if(mGattCharacteristicTrans == null) {
                this.mDeviceManager.uhOh(this.mDevice, "not get send device Characteristic");
                return;
            }
            // WRITE_TYPE_DEFAULT asks the device for a write response instead of writing without
            // one.
            mGattCharacteristicTrans.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            mGattCharacteristicSettingCode = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_SETTING_CODE));
            if(mGattCharacteristicSettingCode == null) {
                this.mDeviceManager.uhOh(this.mDevice, "not get send device Characteristic");
                return;
            }
            mGattCharacteristicSettingCode.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            // Depending on postNeeded(), enabling notifications and starting the timed sequence
            // either go through post() or run inline; in both cases notifications are requested
            // before preProcess schedules any command.
            if(postNeeded()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        enableNotification(gatt, true, mNotifyCharacteristic);
                        preProcess();
                    }
                });
            }else {
                enableNotification(gatt, true, mNotifyCharacteristic);
                preProcess();
            }


        }else {
            this.mDeviceManager.uhOh(this.mDevice, "service status error:"+status);
        }
    }

    /**
     * Turns notifications on or off first locally through setCharacteristicNotification, then on
     * the device by writing the configuration descriptor; a failed local call or a failed
     * descriptor write is reported through uhOh, while a missing descriptor or a null gatt is only
     * logged.
     */
    private synchronized void enableNotification(BluetoothGatt gatt, boolean enable, BluetoothGattCharacteristic characteristic) {

        if (gatt == null) {
            Log.e(TAG, "");
            return;
        }

        if (!gatt.setCharacteristicNotification(characteristic, enable)) {
            Log.e(TAG, "");
            this.mDeviceManager.uhOh(this.mDevice, "set gatt notify error");
            return;
        }

        BluetoothGattDescriptor clientConfig  = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig  == null) {
            Log.e(TAG, "clientConfig为空,但好像也不是特别影响");
            return;
        }

        try {
            // This value is replaced right below by the enable or disable constant, so only that
            // constant is written; the try block turns an exception from setValue into a uhOh
            // report.
            clientConfig.setValue(new byte[] { 0x00, 0x01 });
        } catch (Exception e) {
            this.mDeviceManager.uhOh(this.mDevice, "null exception");
            return;
        }

        if (enable) {
            Log.i(TAG, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else
        {
            Log.i(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }

        // writeDescriptor returning false means the write could not be started; a true result only
        // means the request was queued.
        if (!gatt.writeDescriptor(clientConfig)) {
            Log.e(TAG, "write descriptor error");
            this.mDeviceManager.uhOh(this.mDevice, "write descriptor error");
            return;
        }

    }

    /**
     * Start-up timeline on the update loop, each delay counted from the time of posting: the
     * setting code at 600 ms, the connected-status command at 800 ms, the battery request at 1000
     * ms, and the connection check at 1200 ms.
     */
    private void preProcess() {

        this.postDelay(new Runnable() {
            @Override
            public void run() {
                sendSettingCode();
            }
        }, 600);

        this.postDelay(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "send status");
                sendStatusConnected();
            }
        }, 800);

        this.postDelay(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "send status");
                sendGetBatteryValue();
            }
        }, 1000);

        this.postDelay(new Runnable() {
            @Override
            public void run() {

                // From here on battery frames are forwarded; the flag is set before the check, so
                // a failed check still lets later battery frames through.
                mIsAllowSendBattery = true;
                RNLog.d(TAG, "check connect state");
                // No 0xb5 frame arrived within 1200 ms, so onCheckConnectFinish is sent with false
                // and the second report below is never scheduled.
                if(!mIsReceivedState) {
                    RNLog.d(TAG, "check error");
                    if(mDeviceCallback != null) {
                        postMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceCallback.onCheckConnectFinish(mDevice, false);
                            }
                        });
                    }
                    return;
                }
                RNLog.d(TAG, "check  ok");
                // On success the result is sent another 1000 ms later, 2200 ms after start-up, and
                // reads mIsReceivedState at that moment, which is still true because nothing in
                // this class clears it.
                postDelay(new Runnable() {
                    @Override
                    public void run() {
                        if(mDeviceCallback != null) {
                            postMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    mDeviceCallback.onCheckConnectFinish(mDevice, mIsReceivedState);

                                }
                            });
                        }
                    }
                }, 1000);
            }
        }, 1200);

    }

    @Override
    public synchronized void receiveData(final BluetoothGattCharacteristic characteristic) {
        byte[] chars = characteristic.getValue();
        RNLog.d(TAG, "received data:"+Bytes2HexString(chars, 0, chars.length) );
        handlerReceivedData(chars);
    }

    /**
     * Writes one packet to the send characteristic; it returns silently without a gatt, and drops
     * null payloads and payloads outside 1 to 20 bytes, where 20 is the payload that fits the
     * default 23-byte ATT MTU after its 3-byte header.
     */
    private synchronized void sendData(byte[] data) {
        if (mDevice.getDeviceConnect().getGatt() == null) {
            return;
        }

        if (data == null || data.length <= 0 || data.length >= 21) {
            Log.i(TAG, "数据长度不在指定范围内");
            return;
        }

        // setValue fills the local characteristic buffer and writeCharacteristic then queues the
        // transfer; either failing is only logged, not reported to the manager.
        if (mGattCharacteristicTrans.setValue(data)) {
            // Write the data to the device
            if(mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicTrans)) {
                Log.i(TAG, "send data OK");
            }else {
                Log.i(TAG, "");
            }
        }else {
            Log.i(TAG, "");
        }

    }

    /**
     * Splits data into packets of BLEPacketSize bytes and sends them in order, 100 ms apart; a
     * null array throws when its length is read.
     */
    public synchronized void sendBigData(byte[] data) {
        // Number of packets rounded up: 45 bytes gives 45 / 20 = 2 plus 1 for the 5 left over, so
        // 3 packets of 20, 20 and 5 bytes.
        int packetCount = data.length / BLEPacketSize +
                (data.length % BLEPacketSize > 0 ? 1 : 0);
        RNLog.d(TAG, "data length:"+data.length);
        RNLog.d(TAG, "big data length:"+packetCount);
        for(int i = 0; i < packetCount; i++) {
            int length = BLEPacketSize;

            // The last packet carries only the remaining bytes
            if((i*BLEPacketSize+BLEPacketSize) >= data.length) {
                length = data.length-i*BLEPacketSize;
            }
            RNLog.d(TAG, "data length:"+length);
            byte[] b = ByteUtil.getByteArr(data, i*BLEPacketSize, i*BLEPacketSize+length);
            RNLog.d(TAG, "send data:"+Bytes2HexString(b, 0, b.length) );
            sendData(b);
            try {
                // The pause runs while holding this object's lock, so receiveData and the other
                // synchronized methods wait until the whole payload has been sent.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                RNLog.d(TAG, "error:" + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * Same length rule as sendData, but the packet goes to the setting-code characteristic instead
     * of the send characteristic and uses the gatt without checking it for null.
     */
    private synchronized void sendSettingCode() {

        if (mDevice == null) {
            this.mDeviceManager.uhOh(this.mDevice, "error");
            return;
        }

        byte[] datas = new byte[]{};
        Log.i(TAG, ""+datas.length);
        if (datas.length <= 0 || datas.length >= 21) {
            return;
        }

        if (mGattCharacteristicSettingCode.setValue(datas)) {
            // Write the data to the device
            if(mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicSettingCode)) {
                Log.i(TAG, "send data OK");
            }else {
                Log.i(TAG, "数据长度不在指定范围内");
            }
        }else {
            Log.i(TAG, "数据长度不在指定范围内");
        }

    }

    /**
     * The command methods from here to sendTurnOffBT each build a fixed payload and pass it to
     * sendData, so they are subject to its gatt and 1-to-20-byte checks.
     */
    private synchronized void sendStatusConnected() {
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void sendStartTest() {
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void sendStopTest() {
        Log.i(TAG, "发送停止测量");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void sendGetBatteryValue() {
        Log.i(TAG, "");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void sendGetDeviceID() {
        Log.i(TAG, "获取DeviceID");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void sendPowerOffDevice() {
        Log.i(TAG, "要求设备关机");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void sendSetDeviceID() {
        Log.i(TAG, "设置DeviceID");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void searchSettingCode() {
        Log.i(TAG, "");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void sendSetDeviceDate() {
        Log.i(TAG, "");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void sendSetDeviceTime() {
        Log.i(TAG, "");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void sendGetHistory() {
        Log.i(TAG, "");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    public synchronized void sendTurnOffBT() {
        Log.i(TAG, "");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    /**
     * The only command with a checksum: the sum from countVerify is added as a trailing byte and
     * the result goes through sendBigData, so it may be longer than one packet.
     */
    public synchronized void sendSetDyBP() {
        Log.i(TAG, "");
        byte[] datas = new byte[]{};
        byte checkValue = (byte)countVerify(datas);
        RNLog.d(TAG, ""+countVerify(ByteUtil.getByteArr(datas, 0, 20)));
        byte[] cmd = concat(datas, new byte[]{checkValue});
        sendBigData(cmd);
    }

    // Checksum: sum of the unsigned bytes modulo 256
    private int countVerify(byte[] bytes) {
        int result = 0;
        for (byte b : bytes) {
            result += (b & 0xff);
        }
        return result % 256;

    }

    /**
     * Appends second to first in a new array; a 3-byte first and a 1-byte second give a 4-byte
     * result with the second array's byte at index 3.
     */
    public static byte[] concat(byte[] first, byte[] second) {
        byte[] result = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    @Override
    public synchronized void postDelay(final Runnable runnable, long delay) {
        mDeviceManager.getUpdateLoop().postDelay(runnable, delay);
    }

    private synchronized void respondBP() {
        Log.i(TAG, "回应动态血压的值");
        byte[] datas = new byte[]{};
        sendData(datas);

    }

    /**
     * Frame layout as read here: byte 0 holds the total frame length, byte 2 the command and byte
     * 3 onward its values; frames shorter than 4 bytes or whose length byte disagrees are dropped,
     * and since byte 0 is signed, frames over 127 bytes never match.
     */
    private synchronized void handlerReceivedData(final byte[] data) {

        if (data.length < 4) {
            return;
        }

        if (data[0] != data.length) {
            Log.i(TAG, "指令长度不符");
            return;
        }

        // Command bytes the switch does not list fall to default and are ignored; the listed ones
        // that only log send no callback.
        switch (data[2] & 0xff) {
            case 0xa0:{
                Log.i(TAG, "接收到连接状态");
                break;
            }
            case 0x55:{
                Log.i(TAG, ""+data[2] + " "+ data[3]);
                break;
            }
            //开始测试
            case 0xb1:{
                Log.i(TAG, "start test");

                if(mDeviceCallback != null) {
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceCallback.onStartTest(mDevice);

                        }
                    });
                }
                break;
            }
            case 0xb2:{
                Log.i(TAG, "stop test");

                if(mDeviceCallback != null) {
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceCallback.onStopTest(mDevice);

                        }
                    });
                }
                break;
            }
            case 0xb3:{
                Log.i(TAG, "stop test start zero");
                break;
            }
            case 0xb4:{
                Log.i(TAG, "stop test stop zero");
                Log.i(TAG, "start test");

                if(mDeviceCallback != null) {
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceCallback.onStopZero(mDevice);

                        }
                    });
                }
                break;
            }
            // Battery frame: its arrival alone confirms the connection for preProcess; the level
            // in byte 3, read unsigned as 0 to 255, is forwarded only after the 1200 ms check, and
            // the early return has the same effect as break.
            case 0xb5:{
                RNLog.d(TAG, ""+(data[3] & 0xff));
                mIsReceivedState = true;
                if(!mIsAllowSendBattery) {
                    return;
                }
                final int power = data[3] & 0xff;
                if(mDeviceCallback != null) {
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceCallback.onPower(mDevice, power);

                        }
                    });
                }
                break;
            }
            case 0xb6:{
                if (data.length < 6) {
                    break;
                }
                Log.i(TAG, "" +data[3] +  data[4] + data[5]);
                break;
            }
            case 0xb7:{
                // Progress frame: bit 0x10 of byte 3 is the heart flag and its low nibble is the
                // high byte of the value.
                if (data.length < 5) {
                    break;
                }
                boolean isHeart = false;
                if (((data[3] & 0xff) & 0x10) == 0x10) {
                    isHeart = true;
                }

                // Example: byte 3 = 0x11 and byte 4 = 0x2C give a heart flag of true and a value
                // of 1 * 256 + 44 = 300.
                int bloodValue = (data[3] & 0xff & 0xf & 0xff)*0x100 + (data[4] & 0xff);
                Log.i(TAG, "blood value:"+bloodValue+"  is heart:"+isHeart);
                if(mDeviceCallback != null) {

                    final Map<String, String> dic = new HashMap<String, String>();
                    dic.put("value", ""+bloodValue);
                    dic.put("isHeart", ""+isHeart);
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceCallback.onProgressValue(mDevice, dic);

                        }
                    });
                }
                break;
            }
            case 0xb8:{
                // Result frame of at least 7 bytes: bit 0x80 of byte 3 is the heart flag, the low
                // nibble of byte 3 with byte 4 forms the systolic value, and bytes 5 and 6 are
                // single unsigned values.
                if (data.length < 7) {
                    break;
                }
                boolean isHeart = false;
                if (((data[3] & 0xff) & 0x80) == 0x80) {
                    isHeart = true;
                }
                // Example: byte 3 = 0x80 and byte 4 = 0x78 give a heart flag of true and 0 * 256 +
                // 120 = 120.
                int sysValue = (data[3] & 0xff & 0xf & 0xff)*0x100 + (data[4] & 0xff);
                int diaValue = (data[5] & 0xff);
                int pulseValue = (data[6] & 0xff);
                Log.i(TAG, "dia value:" + diaValue + " sys value:"+sysValue);
                Log.i(TAG, ""+pulseValue +"is heart:"+isHeart);
                if(mDeviceCallback != null) {

                    final Map<String, String> dic = new HashMap<String, String>();
                    dic.put("", ""+diaValue);
                    dic.put("", ""+sysValue);
                    dic.put("", ""+pulseValue);
                    dic.put("isHeart", ""+isHeart);
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceCallback.onResult(mDevice, dic);

                        }
                    });
                }
                break;
            }
            //血压计时间设置成功
            case 0xbc:{
                Log.i(TAG, "血压计时间设置成功");
                break;
            }
            // Error frame: byte 3 is the signed error code and also the index into errorStrings.
            case 0xb9:{
                Log.i(TAG, "error:"+data[3]);

                String[] errorStrings = new String[]{
                        "测量不到有效脉搏",
                        "",
                        "测量结果数值有误",
                        "",
                        "测量中干预过多"

                };

                if(mDeviceCallback != null) {
                    final Map<String, String> dic = new HashMap<String, String>();
                    dic.put("errorCode", ""+data[3]);
                    int errorIndex = data[3];
                    // Codes below 0 or past the end of the array, such as 5 or -1, get the
                    // fallback text instead of throwing ArrayIndexOutOfBoundsException.
                    String errorString = (errorIndex >= 0 && errorIndex < errorStrings.length)
                            ? errorStrings[errorIndex] : "";
                    dic.put("error",""+ errorString);
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceCallback.onError(mDevice, dic);

                        }
                    });
                }

                break;
            }
            case 0xba:{
                Log.i(TAG, "");
                if(mDeviceCallback != null) {
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceCallback.onDeviceShutDown(mDevice);

                        }
                    });
                }

                break;
            }
            // Reported as an error with the fixed code 101 instead of a code taken from the frame.
            case 0xbb:{
                Log.i(TAG, "");

                if(mDeviceCallback != null) {
                    final Map<String, String> dic = new HashMap<String, String>();
                    dic.put("errorCode", "101");
                    dic.put("error", "");
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            mDeviceCallback.onError(mDevice, dic);

                        }
                    });
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean disableNotifications() {
        BleDeviceConnect deviceConnect = mDevice.getDeviceConnect();
        if (deviceConnect == null) {
            return false;
        }

        BluetoothGatt gatt = deviceConnect.getGatt();

        if (gatt == null) {
            return false;
        }

        if(mNotifyCharacteristic == null) {
            return false;
        }

        if (!gatt.setCharacteristicNotification(mNotifyCharacteristic, false)) {
            return false;
        }

        BluetoothGattDescriptor clientConfig  = mNotifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig  == null) {
            return false;
        }

        Log.i(TAG, "disable notification");
        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        return gatt.writeDescriptor(clientConfig);

    }

    /**
     * Device events raised by this class; the parser and the start-up check call them through
     * postMainThread, so each one runs on the manager's main loop.
     */
    public interface BleNativeRBPDeviceCallback extends BleNativeDeviceCallback{

        void onStartTest(BleDevice device);
        void onStopTest(BleDevice device);
        void onStopZero(BleDevice device);
        void onPower(BleDevice device, int power);
        void onError(BleDevice device, Map<String , String> info);

        void onResult(BleDevice device, Map<String, String> info);

        void onProgressStatus(BleDevice device, BPStatus status);

        void onDeviceShutDown(BleDevice device);

        /**
         * Raised from preProcess, with false when no battery frame came within 1200 ms and with
         * the current state 1000 ms later otherwise.
         */
        void onCheckConnectFinish(BleDevice device, boolean isFinish);

        void onProgressValue(BleDevice device, Map<String, String> info);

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
    public String getDeviceDisplayName() {
        // Fixed display name returned for every device of this type.
        return "攀高电子血压计";
    }
}
