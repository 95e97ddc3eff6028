/*
 * Drives a blood-pressure monitor over BLE. After service discovery it finds a service with a
 * notify characteristic and a write characteristic, then turns on notifications by writing the
 * client config descriptor. Each notification goes through receiveData to handlerReceivedData.
 * There it is checked against the previous packet, the 0xFF 0xFE header and a length byte, then
 * routed by the command byte at index 4 to callback methods posted on the manager's main update
 * loop. Outgoing commands use sendData for one packet of at most 20 bytes, or sendBigData to split
 * longer payloads into 20-byte chunks. The send and receive paths are synchronized on the
 * instance, so they run one at a time.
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

public class BleNativeYASEEBPDevice extends BleNativeDevice {
    private String TAG = "";

    public static final String UUID_BTLE_SERVICE = "";
    public static final String UUID_BTLE_RECEIVE = "";
    public static final String UUID_BTLE_SEND = "";
    public static final String UUID_BTLE_SETTING_CODE = "";
    private String CLIENT_CHARACTERISTIC_CONFIG = "";




    BleDevice mDevice = null;
    BleDeviceManager mDeviceManager = null;
    boolean mIsReceivedState = false;
    boolean mIsAllowSendBattery = false;
    /**
     * Holds the last packet handlerReceivedData accepted; a later packet equal to it byte for byte
     * is dropped, so a repeated notification is handled once.
     */
    byte[] lastData = null;//每次接收过的数据 避免重复发送

    public BleNativeYASEEBPDevice(final BleDevice device, BleDeviceManager manager) {
        mDevice = device;
        mDeviceManager = manager;
        // Starts as an empty array rather than null, because isArrayEqual reads b.length and would
        // throw on null; an empty array also never matches a packet of 5 or more bytes.
        lastData = new byte[0];
    }



    /**
     * Asks the manager's update loop whether work must be posted to it;
     * onServicesDiscovered_mainThread pairs this with post to choose between posting and running
     * inline.
     */
    private synchronized boolean postNeeded() {
        return mDeviceManager.getUpdateLoop().postNeeded();
    }

    private synchronized void post(final Runnable runnable) {
        mDeviceManager.getUpdateLoop().postIfNeeded(runnable);
    }


    private boolean postMainThreadNeeded() {
        return mDeviceManager.getMainUpdateLoop().postNeeded();
    }

    private synchronized void postMainThread(final Runnable runnable) {

        mDeviceManager.getMainUpdateLoop().postIfNeeded(runnable);
    }

    /**
     * Only set through setNativeDeviceCallback; every callback in handlerReceivedData is guarded
     * by a null check before posting.
     */
    BleNativeRBPDeviceCallback mDeviceCallback;

    @Override
    public void setNativeDeviceCallback(BleNativeDeviceCallback callback) {
        // The cast means a callback of any other BleNativeDeviceCallback type throws
        // ClassCastException here.
        this.mDeviceCallback = (BleNativeRBPDeviceCallback) callback;
    }

    BluetoothGattService mDeviceService = null;
    BluetoothGattCharacteristic mNotifyCharacteristic = null;
    BluetoothGattCharacteristic mGattCharacteristicTrans = null;
    BluetoothGattCharacteristic mGattCharacteristicSettingCode = null;

    /**
     * Chunk size used by sendBigData; it matches the 1 to 20 byte range sendData accepts, so
     * raising it above 20 would make sendData reject every full chunk.
     */
    private int BLEPacketSize = 20;

    @Override
    public void onServicesDiscovered_mainThread(BluetoothGatt gatt, int status) {

        // Lookups are nested: service, then receive characteristic, then send characteristic. The
        // first one missing is reported through uhOh with a message naming it, and the rest is
        // skipped, so notification is enabled only when both characteristics exist.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            mDeviceService = gatt.getService(UUID.fromString(UUID_BTLE_SERVICE));// 更具设备, 获取服务启动的 具体服务..
            if (null != mDeviceService) {
                mNotifyCharacteristic = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_RECEIVE));
                if (null != mNotifyCharacteristic) {
                    mGattCharacteristicTrans = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_SEND));
                    if (null != mGattCharacteristicTrans) {
                        // WRITE_TYPE_DEFAULT makes later writes on this characteristic writes with
                        // response.
                        mGattCharacteristicTrans.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                        //notification
                        if (postNeeded()) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    enableNotification(gatt,true,mNotifyCharacteristic);
                                }
                            });

                        } else {
                            enableNotification(gatt,true,mNotifyCharacteristic);

                        }

                    } else {
                        mDeviceManager.uhOh(mDevice,"not get send device Characteristic");

                    }
                } else {
                    mDeviceManager.uhOh(mDevice,"not get device Characteristic");

                }

            } else {
                mDeviceManager.uhOh(mDevice,"not get device server");

            }
        } else  {
            mDeviceManager.uhOh(mDevice,"service status error:"+status);

        }
    }

    /**
     * Turning on notification takes two steps: setCharacteristicNotification only changes local
     * routing, and writing the client config descriptor is what makes the peripheral start
     * sending. A null gatt or a missing descriptor only logs and returns, while a failed call
     * reports through uhOh.
     */
    private synchronized void enableNotification(BluetoothGatt gatt,boolean enable, BluetoothGattCharacteristic gattCharacteristic) {

        if (null == gatt) {
            Log.e(TAG,"");

            return;
        }

        boolean enableSuccess = gatt.setCharacteristicNotification(gattCharacteristic, enable);
        if (!enableSuccess) {
            Log.e(TAG,"");
            mDeviceManager.uhOh(mDevice,"set gatt notify error");
            return;
        }

        BluetoothGattDescriptor clientConfig = gattCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (null == clientConfig) {
            Log.e(TAG,"clientConfig为空,但好像也不是特别影响");
            return;
        }

        try {
            // This value is overwritten below before the write; the try only catches an exception
            // from this setValue call and reports it through uhOh.
            clientConfig.setValue(new byte[] {0x00, 0x01});

        } catch (Exception e) {
            mDeviceManager.uhOh(mDevice,"null exception");
            return;


        }


        boolean isSuccess;
        if (enable) {
            Log.i(TAG,"enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(TAG,"disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        }

        // writeDescriptor returning true only means the write was started; its result arrives
        // later through the GATT callback.
        isSuccess = gatt.writeDescriptor(clientConfig);
        if (!isSuccess) {
            Log.e(TAG,"write descriptor error");
            mDeviceManager.uhOh(mDevice,"write descriptor error");
            return;
        }
    }

    @Override
    public synchronized void receiveData(BluetoothGattCharacteristic gattCharacteristic) {
        // The characteristic's value is read once here and the same array is logged as hex and
        // handed to handlerReceivedData.
        byte[] data = gattCharacteristic.getValue();
        RNLog.d(TAG, "received data:" + Bytes2HexString(data,0,data.length));

        handlerReceivedData(data);

    }

    /**
     * Sends one packet on the send characteristic. It returns silently when the connection has no
     * gatt, and the write outcome is only logged, so callers get no result back.
     */
    private synchronized void sendData(byte[] data) {
        BluetoothGatt gatt = mDevice.getDeviceConnect().getGatt();
        if (null == gatt) {
            return;
        }

        // Accepts 1 to 20 bytes; null, empty or 21+ byte payloads are logged and dropped, so
        // longer data must go through sendBigData.
        if (null == data || data.length <= 0 || data.length >= 21) {
            Log.i(TAG, "数据长度不在指定范围内");

        } else {

            boolean isSuccess = mGattCharacteristicTrans.setValue(data);
            if (isSuccess) {
                // True means the write was queued, not that the device received it.
                if (gatt.writeCharacteristic(mGattCharacteristicTrans)) {
                    Log.i(TAG, "send data OK");
                } else {
                    Log.i(TAG, "");
                }

            } else {
                Log.i(TAG, "");
            }
        }
    }

    /**
     * Splits data into ceil(length / 20) chunks. For example, 45 bytes gives 45 / 20 = 2 plus 1
     * for the remainder 5, so 3 chunks of 20, 20 and 5 bytes, each passed to sendData.
     */
    public synchronized void sendBigData(byte[] data) {
        int total = data.length / BLEPacketSize + (data.length % BLEPacketSize > 0 ? 1 : 0);
        RNLog.d(TAG,"data length:" + data.length);
        RNLog.d(TAG,"big data length:" + total);

        for (int i = 0; i < total; i ++) {
            int length;
            // The last chunk is the one whose end (i + 1) * 20 reaches the data length. With 45
            // bytes, i = 2 gives 60 >= 45, so length = 45 - 40 = 5; with exactly 40 bytes, i = 1
            // gives 40 >= 40 and a full 20.
            if (((i + 1) * BLEPacketSize) >= data.length) {
                length = data.length - i * BLEPacketSize;
            } else {
                length = BLEPacketSize;
            }
            RNLog.d(TAG,"data length:" + length);

            // Start offset is i * 20 and end offset is start + length, taken from the chunk
            // arithmetic above.
            byte[] temp = ByteUtil.getByteArr(data, (0 + (i * BLEPacketSize)), (0 + (i * BLEPacketSize)) + length);
            RNLog.d(TAG,"send data:" + Bytes2HexString(temp,0,temp.length));

            sendData(temp);

            try {
                // The 100 ms pause between chunks is taken while holding the instance lock, so
                // receiveData and the other synchronized methods wait until every chunk is sent.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // An interrupt is logged and the loop carries on with the next chunk; the thread's
                // interrupt flag is not set again.
                RNLog.d(TAG,"error:" + e);
                e.printStackTrace();
            }

        }
    }

    /**
     * Writes to the setting-code characteristic directly instead of through sendData, with the
     * same 1 to 20 byte length rule.
     */
    private synchronized void sendSettingCode() {
        if (null == mDevice) {
            mDeviceManager.uhOh(mDevice,"error");
            return;
        }

        byte[] data = new byte[]{  };

        Log.i(TAG,""+ data.length);

        // Payloads outside 1 to 20 bytes are skipped without any log beyond the length printed
        // above.
        if (data.length > 0 && data.length < 21) {

            boolean isSuccess = mGattCharacteristicSettingCode.setValue(data);
            if (isSuccess) {
                if (mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicSettingCode)) {
                    Log.i(TAG, "send data OK");
                } else {
                    Log.i(TAG, "数据长度不在指定范围内");
                }

            } else {
                Log.i(TAG, "数据长度不在指定范围内");

            }
        }

    }

    private synchronized void sendStatusConnected() {
        byte[] data = new byte[]{ };
        sendData(data);
    }

    /**
     * Like the other single-packet senders in this class, the payload is handed to sendData, so it
     * must be 1 to 20 bytes or it is logged and dropped.
     */
    public synchronized void sendStartTest() {
        byte[] data = new byte[]{  };
        sendData(data);
    }

    public synchronized  void sendStopTest() {
        byte[] data = new byte[]{  };
        Log.i(TAG,"发送停止测量");
        sendData(data);
    }

    public synchronized void sendGetBatteryValue() {
        byte[] data = new byte[]{  };
        Log.i(TAG,"");
        sendData(data);
    }

    public synchronized void sendGetDeviceID() {
        byte[] data = new byte[]{  };
        Log.i(TAG,"获取DeviceID");
        sendData(data);
    }

    public synchronized void sendPowerOffDevice() {
        byte[] data = new byte[]{  };
        Log.i(TAG, "要求设备关机");
        sendData(data);
    }

    public synchronized void sendSetDeviceID() {
        byte[] data = new byte[]{  };
        Log.i(TAG, "设置DeviceID");

        sendData(data);
    }

    public synchronized void searchSettingCode() {
        byte[] data = new byte[]{  };
        Log.i(TAG,"");
        sendData(data);
    }

    public synchronized void sendSetDeviceDate() {
        byte[] data = new byte[]{  };
        Log.i(TAG,"");

        sendData(data);
    }

    public synchronized void sendSetDeviceTime() {
        byte[] data = new byte[]{  };
        Log.i(TAG,"");

        sendData(data);
    }


    public synchronized void sendGetHistory() {
        byte[] data = new byte[]{  };
        Log.i(TAG,"");

        sendData(data);
    }

    public synchronized void sendTurnOffBT() {
        byte[] data = new byte[]{  };
        Log.i(TAG,"");

        sendData(data);
    }

    /**
     * Unlike the single-packet senders, this appends a one-byte checksum and sends through
     * sendBigData, so the payload may be longer than 20 bytes.
     */
    public synchronized void sendSetDyBP() {
        Log.i(TAG, "");
        byte[] data = new byte[]{  };
        int verify = countVerify(data);
        // Log only: computes the checksum over the first 20 bytes of the payload, separately from
        // the checksum actually appended.
        RNLog.d(TAG,"" + countVerify(ByteUtil.getByteArr(data,0,20)));
        data = concat(data, new byte[]{(byte) verify});
        sendBigData(data);

    }

    /**
     * The checksum is the sum of the bytes read as unsigned, mod 256. For example, 0xF0 and 0x20
     * give 240 + 32 = 272, and 272 % 256 = 16; an empty array gives 0.
     */
    private int countVerify(byte[] bytes) {
        int sum = 0;

        for (byte data : bytes) {
            // Masking with 0xff makes negative bytes count as 128 to 255 instead of lowering the
            // sum.
            sum += (data & 0xff);
        }

        return sum % 256;
    }

    /**
     * Arrays.copyOf pads a to the combined length and arraycopy fills the tail with b, so {1, 2}
     * plus {3} gives {1, 2, 3}.
     */
    public static byte[] concat(byte[] a, byte[] b) {
        byte[] c= Arrays.copyOf(a, a.length+b.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }


    @Override
    public synchronized void postDelay(final Runnable runnable, long delayMillis) {

        mDeviceManager.getUpdateLoop().postDelay(runnable,delayMillis);

    }

    public enum BPStatus {
        BPStatusStartTest,
        BPStatusStopTest,
        BPStatusStartZero,
        BPStatusStopZero
    }

    private synchronized void respondBP() {
        Log.i(TAG,"回应动态血压的值");
        byte[] data = new byte[]{   };
        sendData(data);

    }

    private synchronized void handlerReceivedData(final byte[] data) {

        // Every packet must have at least 5 bytes so that indexes 0 to 4 (header, length byte,
        // command) can be read safely.
        if (data.length < 5) {
            return;
        }

        if (isArrayEqual(data,lastData)) {
            return;

        }
        // lastData is updated before the header and length checks, so a packet rejected below
        // still counts as the previous packet for duplicate checks.
        lastData = data;

        if (((data[0] & 0xff) == 0xFF) && ((data[1] & 0xff) == 0xFE)) {

            // The length byte at index 2 must equal the packet length minus 2; for a 10-byte
            // packet it must be 10 - 2 = 8. The byte is signed, so a value of 0x80 or above reads
            // as negative and never matches.
            if (data[2] != data.length - 2) {//***指令是否正确
                Log.i(TAG,"指令长度不符");
                return;
            }

            int cmd = data[4] & 0xff;

            // Commands with no case here fall through the switch and are ignored.
            switch (cmd) {
                case 0x53: {
                    Log.i(TAG,"stop test");
                    if (mDeviceCallback != null) {

                        postMainThread(new Runnable() {
                            @Override
                            public void run() {


                                // The callback is checked again on the main loop because it may
                                // have been replaced or cleared between posting and running.
                                if (mDeviceCallback == null) {
                                    return;
                                }

                                mDeviceCallback.onStopTest(mDevice);

                            }
                        });

                    }

                }

                break;

                // Command 0xa0 only logs; nothing is reported to the callback.
                case 0xa0: {
                    Log.i(TAG,"接收到连接状态");
                }
                break;

                case 0x50: {
                    Log.i(TAG,"start test");
                    if (mDeviceCallback != null) {

                        postMainThread(new Runnable() {
                            @Override
                            public void run() {


                                if (mDeviceCallback == null) {
                                    return;
                                }

                                mDeviceCallback.onStartTest(mDevice);

                            }
                        });

                    }

                }

                break;

                // Command 0xb3 only logs.
                case 0xb3: {
                    Log.i(TAG,"stop test start zero");
                }
                break;

                case 0xb4: {
                    Log.i(TAG,"stop test stop zero");
                    Log.i(TAG,"start test");
                    if (mDeviceCallback != null) {

                        postMainThread(new Runnable() {
                            @Override
                            public void run() {

                                mDeviceCallback.onStopZero(mDevice);

                            }
                        });

                    }
                }

                break;

                //*********************************一些 处理下位机的 命令


                case 0x55: {
                    // Index 9 is read below, so the result packet needs at least 10 bytes.
                    if (data.length < 10) {
                        break;
                    }
                    // Bit 7 of byte 5 is the heart flag, and the low nibble of byte 5 is the high
                    // part of a 12-bit systolic value. With bytes 0x80 and 0x78, isHeart is true
                    // and systolic = 0 * 256 + 120 = 120; diastolic is built the same way from
                    // bytes 7 and 8, so 0x00 and 0x50 give 80.
                    final boolean isHeart = ((data[5] & 0xff) & 0x80) == 0x80;
                    final int systolic = (((data[5] & 0xff) & (0x0F & 0xff)) * 256) + (data[6] & 0xff);
                    final int diastolic = (((data[7] & 0xff) & (0x0F & 0xff)) * 256) + (data[8] & 0xff);
                    // Pulse rate is byte 9 read as unsigned, 0 to 255.
                    final int pulseRate = (data[9] & 0xff);

                    Log.i(TAG,"dia value:" + diastolic+" sys value:"+systolic);
                    Log.i(TAG,""+pulseRate+"is heart:"+isHeart);

                    if (mDeviceCallback != null) {

                        // The map is filled before posting and captured by the runnable, so the
                        // callback gets the values decoded from this packet.
                        final Map<String,String> info = new HashMap<>();
                        info.put("",""+diastolic);
                        info.put("",""+systolic);
                        info.put("",""+pulseRate);

                        info.put("isHeart",""+isHeart);

                        postMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceCallback.onResult(mDevice,info);


                            }
                        });

                    }

                    break;
                }

                case 0x54: {
                    // Index 6 is read below, so a progress packet needs at least 7 bytes.
                    if (data.length < 7) {
                        break;
                    }
                    // The progress packet carries the heart flag in bit 4 of byte 5, not bit 7 as
                    // in the 0x55 result. With bytes 0x11 and 0x2C, isHeart is true and value = 1
                    // * 256 + 44 = 300.
                    final boolean isHeart = ((data[5] & 0xff) & 0x10) == 0x10;
                    final int value = (((data[5] & 0xff) & (0x0F & 0xff)) * 256) + (data[6] & 0xff);

                    Log.i(TAG,"blood value:" + value+"  is heart:"+isHeart);

                    if (mDeviceCallback != null) {
                        final Map<String,String> info = new HashMap<>();
                        info.put("value",""+value);

                        info.put("isHeart",""+isHeart);
                        postMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceCallback.onProgressValue(mDevice,info);


                            }
                        });

                    }
                    break;
                }


                case 0x56: {
                    // Byte 5 is the error code and is used as a signed byte.
                    if (data.length < 6) {
                        break;
                    }
                    Log.i(TAG,"error:" + data[5]);

                    String[] errorArry = {"",
                            "",
                            "",
                            "",
                            "",
                            "",
                            ""};

                    if (mDeviceCallback != null) {
                        final Map<String,String> info = new HashMap<>();
                        info.put("errorCode",""+data[5]);
                        // Code 1 maps to index 0. Any code below 1 or above the array's size gets
                        // an empty message instead of throwing; for example, code 0 gives index -1
                        // and takes the fallback.
                        int errorIndex = data[5] - 1;
                        info.put("error",""+((errorIndex >= 0 && errorIndex < errorArry.length) ? errorArry[errorIndex] : ""));

                        postMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceCallback.onError(mDevice,info);


                            }
                        });


                    }

                    break;

                }

                // Command 0xbc only logs the success of setting the device time.
                case 0xbc:
                    Log.i(TAG,"血压计时间设置成功");
                    break;

                // ******************************************************* 一些错误处理

                case 0xbb:
                    Log.i(TAG,"");
                    // Command 0xbb is reported through onError with the fixed code 101 instead of
                    // a code read from the packet.
                    if (mDeviceCallback != null) {
                        final Map<String,String> info = new HashMap<>();
                        info.put("errorCode","101");
                        info.put("error","");

                        postMainThread(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceCallback.onError(mDevice,info);


                            }
                        });


                    }
                break;

                case 0xba:
                    Log.i(TAG,"");
                    // Command 0xba is reported to the callback as a device shutdown.
                    if (mDeviceCallback != null) {
                        postMainThread(new Runnable() {
                            @Override
                            public void run() {


                                mDeviceCallback.onDeviceShutDown(mDevice);

                            }
                        });

                    }

                break;


            }


        }


    }

    /**
     * Compares length first and then byte by byte, which gives the same result as Arrays.equals
     * for non-null arrays; neither argument may be null.
     */
    private boolean isArrayEqual(byte[] a, byte[] b) {
        if (a.length != b.length) {
            return false;
        }

        for (int i = 0 ; i < a.length ; i++) {
            if (a[i] != b[i]) {
                return false;
            }
        }

        return true;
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

        if (mNotifyCharacteristic == null) {
            return false;
        }

        boolean enableSuccess = gatt.setCharacteristicNotification(mNotifyCharacteristic, false);
        if (!enableSuccess) {
            return false;
        }

        BluetoothGattDescriptor clientConfig = mNotifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (null == clientConfig) {
            return false;
        }

        boolean isSuccess;

        Log.i(TAG,"disable notification");
        // The setValue result is overwritten on the next line, so only writeDescriptor decides the
        // result.
        isSuccess = clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);

        isSuccess = gatt.writeDescriptor(clientConfig);
        if (!isSuccess) {
            return false;
        }

        return true;
    }

    @Override
    public String getDeviceServiceUUID() {
        // Returns the same constant onServicesDiscovered_mainThread uses to look up the service.
        return UUID_BTLE_SERVICE;
    }

    @Override
    public String getNotifyCharacteristicUUID() {
        // Returns the same constant used to look up the characteristic that notifications are
        // enabled on.
        return UUID_BTLE_RECEIVE;
    }

    @Override
    public String getDeviceDisplayName() {
        return "雅思电子血压计";
    }

}
