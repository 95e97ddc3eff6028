/*
 * Drives one Bluetooth LE device through a GATT send characteristic and a notify characteristic.
 * After service discovery it finds both characteristics, turns on notifications, asks for a
 * 251-byte MTU once the descriptor write succeeds, and then pushes the current time. Requests are
 * framed by getCommand or getCommandWithLastDate and written by sendData, or in 60-byte pieces by
 * sendBigData. Replies enter receiveData, which checks the CRC and routes on the command byte and
 * id to the handle methods, which hand decoded values to the BleNativeIPDeviceCallback on the main
 * thread. mCurrentCommand is the shared state: most requests set it and every reply callback
 * reports it, so it only reflects the latest request.
 */
package com.velraria.comm.mylibrary.NativeDevice;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velraria.comm.mylibrary.BleDevice;
import com.velraria.comm.mylibrary.BleDeviceManager;
import com.velraria.comm.mylibrary.RNLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleIP4Device extends BleNativeDevice {

    private String TAG = "";
    private String CLIENT_CHARACTERISTIC_CONFIG = "";
    //发送service
    private static final String UUID_BLE_SEND_SERVICE="";
    //接收service
    private static final String UUID_BLE_RECEIVE_SERVICE="";
    //发送char
    private static final String UUID_BLE_SEND= "";
    //接收char
    private static final String UUID_BLE_RECEIVE = "";
    private static int queId = -1;
    /**
     * Holds one of the SET_/GET_ codes below for the most recent request. Replies read it when
     * their callback runs, so a reply that arrives after a newer request is reported with the
     * newer code. getDeviceInfo and getReset leave it unchanged.
     */
    private int mCurrentCommand = 0;
    private BleDevice mDevice = null;
    private BleDeviceManager mDeviceManager = null;

    /**
     * These request codes are passed to the callbacks as their eventType argument. They are not
     * written into any frame.
     */
    private final int SET_TIME = 1;
    private final int SET_LARGE_DOSE = 2;
    private final int SET_BMR = 3;
    private final int SET_INTERRUPT = 4;
    private final int SET_PRESETS = 5;

    private final int GET_BMR = 6;
    private final int GET_MAX_INDEX_BMR = 7;
    private final int GET_LARGE_DOSE = 8;
    private final int GET_FILL = 9;
    private final int GET_ALARM = 10;
    private final int GET_DAILY = 11;

    byte[] mDataList = new byte[] {};
    int mProgressIndex = 0;

    //蓝牙通讯通道创建完成后的回调函数
    private BleNativeIPDeviceCallback mDeviceCallback = null;
    //notify通道
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;

    //写通道
    private BluetoothGattCharacteristic mSendCharacteristic = null;

    BluetoothGattService mDeviceService = null;
    private BluetoothGattCharacteristic mGattCharacteristicTrans = null;

    /**
     * Keeps its own references to the device and the manager, because every uhOh report and every
     * callback in this class needs them.
     */
    BleIP4Device(BleDevice device, BleDeviceManager deviceManager) {
        super(device, deviceManager);
        mDevice = device;
        mDeviceManager = deviceManager;
    }

    private boolean postNeeded() {
        return mDeviceManager.getUpdateLoop().postNeeded();
    }

    /**
     * Each call wraps the main looper in a new Handler. Runnables posted here therefore run one at
     * a time, in posting order, on the main thread. Most writes and every callback go through this
     * path.
     */
    private void post(final Runnable runnable) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    private boolean postMainThreadNeeded() {
        return mDeviceManager.getMainUpdateLoop().postNeeded();
    }

    private void postMainThread(final Runnable runnable) {
        mDeviceManager.getMainUpdateLoop().postIfNeeded(runnable);
    }

    /**
     * The cast throws ClassCastException for any other callback type. This must be called before
     * replies arrive, because the handlers call mDeviceCallback without a null check.
     */
    @Override
    public void setNativeDeviceCallback(BleNativeDeviceCallback callback) {
        mDeviceCallback = (BleNativeIPDeviceCallback)callback;
    }

    @Override
    public String getConnectedStatus() {return connectedStatus;}

    //server发现回调
    @Override
    public synchronized void onServicesDiscovered_mainThread(BluetoothGatt gatt, int status) {
        // connectedStatus is switched before any check, so it stays at CREATING_CHANNEL even when
        // a lookup below fails. Each missing service or characteristic is reported through uhOh
        // and ends setup. Setup only continues when both characteristics are found.
        RNLog.d(TAG, "找到服务,开始处理");
        connectedStatus = "CREATING_CHANNEL";
        if (status == BluetoothGatt.GATT_SUCCESS){
            // /获取写数据通道
            BluetoothGattService writeService = gatt.getService(UUID.fromString(UUID_BLE_SEND_SERVICE));
            if (writeService == null) {
                mDeviceManager.uhOh(mDevice, "no receive service");
                return;
            }
            mSendCharacteristic = writeService.getCharacteristic(UUID.fromString(UUID_BLE_SEND));
            if (mSendCharacteristic == null) {
                mDeviceManager.uhOh(mDevice, "no send characteristic");
                return;
            }
            // WRITE_TYPE_DEFAULT requests a write with response. The stack then confirms each
            // sendData write before the next one is accepted.
            mSendCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            //获取notify通道
            BluetoothGattService notifyService = gatt.getService(UUID.fromString(UUID_BLE_RECEIVE_SERVICE));
            if (notifyService == null) {
                mDeviceManager.uhOh(mDevice, "no receive service");
                return;
            }
            mNotifyCharacteristic = notifyService.getCharacteristic(UUID.fromString(UUID_BLE_RECEIVE));
            if (mNotifyCharacteristic == null) {
                mDeviceManager.uhOh(mDevice, "no receive charactertic");
                return;
            }
            // setNotify is posted instead of called directly, so it runs on the main thread after
            // the current discovery callback returns.
            post(new Runnable() {
                @Override
                public void run() {
                    setNotify(gatt, mNotifyCharacteristic, true);
                }
            });
        }else {
            mDeviceManager.uhOh(mDevice, "service status error:" + status);
        }
    }

    /** set notify characteristic */
    public synchronized void setNotify(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final boolean enable) {
        // Works in two steps. Checks and the descriptor value are done now, and the GATT calls are
        // posted to the main thread. Any failure here goes to uhOh and nothing is written.
        RNLog.d(TAG, "set notify");
        if (characteristic == null) {
            Log.e(TAG, "ERROR: Characteristic is 'null', ignoring setNotify request");
            mDeviceManager.uhOh(mDevice, "set gatt notify error");
            return;
        }

        final BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (descriptor == null) {
            Log.e(TAG, String.format("ERROR: Could not get CCC descriptor for characteristic %s", characteristic.getUuid()));
            mDeviceManager.uhOh(mDevice, "set gatt notify error");
            return;
        }

        final int charaProp = characteristic.getProperties();
        byte[] data = null;

        // When a characteristic offers both notify and indicate, notification wins because it is
        // tested first.
        if ((charaProp & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            data = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
        } else if ((charaProp & BluetoothGattCharacteristic.PROPERTY_INDICATE) > 0) {
            data = BluetoothGattDescriptor.ENABLE_INDICATION_VALUE;
        } else {
            Log.e(TAG, String.format("ERROR: Characteristic %s does not have notify or indicate property", characteristic.getUuid()));
            mDeviceManager.uhOh(mDevice, "set gatt notify error");
            return;
        }

        // Value to write to the descriptor
        final byte[] finalData = (!enable) ? BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE : data;

        // Notifications are enabled locally first, and then the CCC descriptor is written so the
        // device starts sending. A failed local enable is only logged, and the descriptor write
        // still goes ahead.
        post(new Runnable() {
            @Override
            public void run() {
                //设置notification
                if (!gatt.setCharacteristicNotification(descriptor.getCharacteristic(), enable)) {
                    Log.e(TAG, String.format("ERROR: setCharacteristicNotification failed for descriptor: %s", descriptor.getUuid()));
                }

                // Then write to descriptor
                descriptor.setValue(finalData);
                boolean result = gatt.writeDescriptor(descriptor);
                final String resultLog = String.format("ERROR: writeDescriptor failed for descriptor: %s", descriptor.getUuid());
                //检测到write断开连接
                Handler handler= new Handler(Looper.getMainLooper());
                // Acts as a three-second watchdog. If onDescriptorWrite has not set
                // isWriteDescriptor by then, the device is reported through uhOh. It is scheduled
                // even when writeDescriptor already returned false, which can lead to a second
                // uhOh.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(!isWriteDescriptor){
                            mDeviceManager.uhOh(mDevice,"can not write descriptor");
                            return;
                        }
                    }
                },3000);

                if (result) {
                    RNLog.d(TAG, "write descriptor");
                } else {
                    mDeviceManager.uhOh(mDevice, resultLog);
                }
            }
        });

    }

    /**
     * UUIDs of characteristics whose CCC descriptor was written with a non-zero first byte.
     * onDescriptorWrite updates this set.
     */
    private final Set<UUID> notifyingCharacteristics = new HashSet<>();
    /**
     * onDescriptorWrite sets this flag, and the delayed check scheduled in setNotify reads it.
     */
    private boolean isWriteDescriptor = false;

    /**
     * The flag is set before the status check, so a failed write still counts as a reply for the
     * watchdog. For a CCC write, a first byte that is not zero (both enable constants start with 1
     * or 2) counts as notifying. It adds the UUID and, on API 21 or later, requests a 251-byte MTU
     * after 300 ms. A zero first byte removes the UUID instead.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status){
        isWriteDescriptor = true;
        BluetoothGattCharacteristic characteristic = descriptor.getCharacteristic();
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mDeviceManager.uhOh(mDevice, String.format("ERROR: writeDescriptor failed for descriptor: %s", descriptor.getUuid()));
            return;
        }
        //描述类型
        boolean isCcc = descriptor.getUuid().equals(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (isCcc && status == BluetoothGatt.GATT_SUCCESS) {
            boolean notifying = false;
            byte[] value = descriptor.getValue();
            if (value != null) {
                if (value[0] != 0x00) {
                    RNLog.d(TAG, "set notify successful");
                    notifying = true;
                }
            }

            if (notifying) {
                notifyingCharacteristics.add(characteristic.getUuid());
                //设置单此上传的大小
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    postDelay(new Runnable() {
                        @Override
                        public void run() {
                            RNLog.d(TAG, "设置蓝牙单次上传的大小为251字节");
                            gatt.requestMtu(251);
                        }
                    }, 300);
                }
                return;
            } else if (value != null) {
                notifyingCharacteristics.remove(characteristic.getUuid());
            }
        }
    }

    /**
     * Every MTU callback schedules setTime after 500 ms, whatever status and mtu it carries. This
     * is the last step of the connection sequence that starts in onServicesDiscovered_mainThread.
     */
    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status){
        postDelay(new Runnable() {
            @Override
            public void run() {
                setTime();
            }
        },500);
    }

    /**
     * Builds the frame: lead byte 0x55, a two-byte little-endian length, the command byte, the id,
     * a 12-byte name field, the data and a two-byte CRC. len = 18 + id + data is the full frame
     * length including the CRC. For setTime (2-byte id, 6 data bytes), len is 26, sent as 0x1A
     * 0x00.
     */
    private byte[] getCommand(byte device, byte[] id, byte[] data) {
        List<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x55);
        int len = 18 + id.length + data.length;
        list.add((byte)(len & 0xff));
        list.add((byte)((len & 0xff00) >> 8));
        list.add(device);
        for (int i = 0; i < id.length; i++) {
            list.add(id[i]);
        }
        // The name field is the part after the first separator (or the whole name if there is
        // none), trimmed and encoded as ASCII. It is zero-padded to 12 bytes, and any bytes past
        // 12 are dropped.
        String name = mDevice.getDeviceName();
        String[] partStrArr;
        if (name.startsWith("") || name.startsWith("")) {
            partStrArr = name.split("\\.");
        } else {
            partStrArr = name.split("-");
        }
        String idx = partStrArr.length >= 2 ? partStrArr[1] : name;
        byte[] bytes = getBytes(idx.trim().toCharArray());
        byte[] showId = new byte[12];
        for (int i = 0; i < 12; i++) {
            if (i > bytes.length - 1) {
                showId[i] = 0;
            } else {
                showId[i] = bytes[i];
            }
        }
        for (int i = 0; i < showId.length; i++) {
            list.add(showId[i]);
        }
        for (int i = 0; i < data.length; i++) {
            list.add(data[i]);
        }

        // The list is copied to a primitive array so getCRC can cover everything written so far,
        // from the lead byte through the data. The CRC is then appended low byte first, which is
        // the order checkValue expects.
        Byte[] byteTemps = list.toArray(new Byte[0]);
        byte[] check = new byte[byteTemps.length];

        for (int i=0; i< byteTemps.length; i++){
            check[i] = byteTemps[i];
        }

        int checkCode = getCRC(check);
        list.add((byte)(checkCode & 0xff));
        list.add((byte)((checkCode & 0xff00) >> 8));

        Byte[] tempBytes = list.toArray(new Byte[0]);
        byte[] result = new byte[tempBytes.length];
        int i = 0;
        for(Byte b : tempBytes){
            result[i++] = b;
        }
        return result;
    }

    /**
     * Same layout as getCommand, with six time bytes inserted before the CRC. The constant 26 in
     * len assumes a two-byte id, which every caller here passes. In that case 1+2+1+2+12+data+6+2
     * = 26 + data.
     */
    private byte[] getCommandWithLastDate(byte device, byte[] id, byte[] data, String lastTime) {
        List<Byte> list = new ArrayList<Byte>();
        list.add((byte) 0x55);
        int len = 26 + data.length;
        list.add((byte)(len & 0xff));
        list.add((byte)((len & 0xff00) >> 8));
        list.add(device);
        for (int i = 0; i < id.length; i++) {
            list.add(id[i]);
        }
        String name = mDevice.getDeviceName();
        String[] partStrArr;
        if (name.startsWith("") || name.startsWith("")) {
            partStrArr = name.split("\\.");
        } else {
            partStrArr = name.split("-");
        }
        String idx = partStrArr.length >= 2 ? partStrArr[1] : name;
        byte[] bytes = getBytes(idx.trim().toCharArray());
        byte[] showId = new byte[12];
        for (int i = 0; i < 12; i++) {
            if (i > bytes.length - 1) {
                showId[i] = 0;
            } else {
                showId[i] = bytes[i];
            }
        }
        for (int i = 0; i < showId.length; i++) {
            list.add(showId[i]);
        }
        for (int i = 0; i < data.length; i++) {
            list.add(data[i]);
        }

        // lastTime must follow the "YYYY-MM-DD hh:mm:ss" layout. The year is taken from its last
        // two digits (characters 2–3), and each other field from its fixed offset. A shorter
        // string throws StringIndexOutOfBoundsException, and non-digits throw
        // NumberFormatException.
        list.add((byte)Integer.parseInt(lastTime.substring(2, 4)));
        list.add((byte)Integer.parseInt(lastTime.substring(5, 7)));
        list.add((byte)Integer.parseInt(lastTime.substring(8, 10)));
        list.add((byte)Integer.parseInt(lastTime.substring(11, 13)));
        list.add((byte)Integer.parseInt(lastTime.substring(14, 16)));
        list.add((byte)Integer.parseInt(lastTime.substring(17, 19)));

        Byte[] byteTemps = list.toArray(new Byte[0]);
        byte[] check = new byte[byteTemps.length];

        for (int i=0; i< byteTemps.length; i++){
            check[i] = byteTemps[i];
        }

        int checkCode = getCRC(check);
        list.add((byte)(checkCode & 0xff));
        list.add((byte)((checkCode & 0xff00) >> 8));

        Byte[] tempBytes = list.toArray(new Byte[0]);
        byte[] result = new byte[tempBytes.length];
        int i = 0;
        for(Byte b : tempBytes){
            result[i++] = b;
        }
        return result;
    }

    /**
     * Sends a bare 0xa3 frame with empty id and data (18 bytes). handleDeviceInfo decodes the
     * reply when its id reads 0xAA00.
     */
    public void getDeviceInfo() {
        final byte[] command = getCommand((byte) 0xa3 , new byte[]{}, new byte[]{});
        RNLog.d(TAG, "get device info command:" + Bytes2HexString(command, 0, command.length));
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取大剂量统计
    public void getLargeDoseWithLastDate(byte selectedItem, String lastDate) {
        // The id pairs record type 0x01 with selectedItem. The time bytes from lastDate come after
        // the name field.
        final byte[] command = getCommandWithLastDate((byte) 0xa3, new byte[]{0x01, selectedItem}, new byte[]{}, lastDate);
        mCurrentCommand = GET_LARGE_DOSE;
        RNLog.d(TAG, "增量getLargeDoseWithLastDate info command:" + Bytes2HexString(command, 0, command.length));
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取大剂量统计
    public void getLargeDose(byte selectedItem) {
        // Uses the same id as getLargeDoseWithLastDate but no time bytes. Replies with low id byte
        // 0x01 are handled by handleDeviceData.
        final byte[] command = getCommand((byte) 0xa3 , new byte[]{0x01, selectedItem}, new byte[]{});
        mCurrentCommand = GET_LARGE_DOSE;
        RNLog.d(TAG, "getLargeDose info command:" + Bytes2HexString(command, 0, command.length));
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取血糖基础数据
    public void getBMR(byte selectedItem) {
        // Record type 0x02 is the only one whose replies go to handleBaseRateData rather than
        // handleDeviceData.
        final byte[] command = getCommand((byte) 0xa3 , new byte[]{0x02, selectedItem}, new byte[]{});
        RNLog.d(TAG, "getBMR info command:" + Bytes2HexString(command, 0, command.length));
        mCurrentCommand = GET_BMR;
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取血糖基础数据
    public void getBMRWithLastDate(byte selectedItem, String lastDate) {
        final byte[] command = getCommandWithLastDate((byte) 0xa3, new byte[]{0x02, selectedItem}, new byte[]{}, lastDate);
        RNLog.d(TAG, "增量getBMRWithLastDate info command:" + Bytes2HexString(command, 0, command.length));
        mCurrentCommand = GET_BMR;
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取血糖基础数据开始检索
    public void getMaxIndexBMR() {
        // Builds the same 18-byte frame as getDeviceInfo, but tags it GET_MAX_INDEX_BMR so the
        // reply callbacks report that code.
        final byte[] command = getCommand((byte) 0xa3 , new byte[]{}, new byte[]{});
        RNLog.d(TAG, "get device info command:" + Bytes2HexString(command, 0, command.length));
        mCurrentCommand = GET_MAX_INDEX_BMR;
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取警报统计
    public void getAlarmWithLastDate(byte selectedItem, String lastDate) {
        // Record type 0x03 is requested here. Replies for it reach handleDeviceData.
        final byte[] command = getCommandWithLastDate((byte) 0xa3, new byte[]{0x03, selectedItem}, new byte[]{}, lastDate);
        mCurrentCommand = GET_ALARM;
        RNLog.d(TAG, "增量getAlarmWithLastDate info command:" + Bytes2HexString(command, 0, command.length));
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取警报统计
    public void getAlarm(byte selectedItem) {
        final byte[] command = getCommand((byte) 0xa3 , new byte[]{0x03, selectedItem}, new byte[]{});
        mCurrentCommand = GET_ALARM;
        RNLog.d(TAG, "getAlarm info command:" + Bytes2HexString(command, 0, command.length));
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取填充数据
    public void getFillWithLastDate(byte selectedItem, String lastDate) {
        // Record type 0x04 is requested here. Replies for it reach handleDeviceData.
        final byte[] command = getCommandWithLastDate((byte) 0xa3, new byte[]{0x04, selectedItem}, new byte[]{}, lastDate);
        mCurrentCommand = GET_FILL;
        RNLog.d(TAG, "增量getFillWithLastDate info command:" + Bytes2HexString(command, 0, command.length));
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取填充数据
    public void getFill(byte selectedItem) {
        final byte[] command = getCommand((byte) 0xa3 , new byte[]{0x04, selectedItem}, new byte[]{});
        mCurrentCommand = GET_FILL;
        RNLog.d(TAG, "getFill info command:" + Bytes2HexString(command, 0, command.length));
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取重置数据
    public void getReset(byte selectedItem) {
        // mCurrentCommand is left as it was, so callbacks for this reply report whichever code an
        // earlier request set.
        final byte[] command = getCommand((byte) 0xa3 , new byte[]{0x05, selectedItem}, new byte[]{});
        RNLog.d(TAG, "get device info command:" + Bytes2HexString(command, 0, command.length));
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    //获取Daily数据
    public void getDaily(byte selectedItem) {
        // Record type 0x06 is requested here, and replies reach handleDeviceData.
        final byte[] command = getCommand((byte) 0xa3 , new byte[]{0x06, selectedItem}, new byte[]{});
        mCurrentCommand = GET_DAILY;
        RNLog.d(TAG, "get device info command:" + Bytes2HexString(command, 0, command.length));
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    public void getDailyWithLastDate(byte selectedItem, String lastDate) {
        final byte[] command = getCommandWithLastDate((byte) 0xa3, new byte[]{0x06, selectedItem}, new byte[]{}, lastDate);
        mCurrentCommand = GET_DAILY;
        RNLog.d(TAG, "增量getDailyWithLastDate info command:" + Bytes2HexString(command, 0, command.length));
        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    /**
     * Packs up to 48 values into 96 bytes, each as a little-endian 16-bit value. Missing entries
     * stay zero, and a 49th entry throws ArrayIndexOutOfBoundsException. Each element must be an
     * Integer. The frame is 18 + 2 + 96 = 116 bytes, so it goes through sendBigData.
     */
    public void setBMR(ArrayList bmr) {
        byte[] id = new byte[]{0x00, (byte) 0xaa};//0用于分包用于确定数据是否除第一次分包还有未发送完

        byte[] valueData = new byte[96];

        for(int i = 0; i < bmr.size(); i++) {
            int index = ((Integer) bmr.get(i)).intValue();
            valueData[i*2] = (byte)(index & 0xff);
            valueData[i*2+1] = (byte)((0xff00 & index) >> 8);
        }

        final byte[] command = getCommand((byte) 0xa1, id, valueData);

        mCurrentCommand = SET_BMR;

        RNLog.d(TAG, "set  command:" + Bytes2HexString(command, 0, command.length));

        // sendBigData waits between packets, so it runs on the update loop, not the main thread
        postDelay(new Runnable() {
            @Override
            public void run() {
                sendBigData(command);
            }
        }, 0);
    }

    /**
     * Builds the minimal 0xa1 frame with empty id and data, 18 bytes in total, and tags it
     * SET_PRESETS for the reply callbacks.
     */
    public void setLargeDosePresets(int first, int second, int third) {
        byte[] valueData = new byte[]{};

        final byte[] command = getCommand((byte) 0xa1 , new byte[]{}, valueData);

        mCurrentCommand = SET_PRESETS;

        RNLog.d(TAG, "set  command:" + Bytes2HexString(command, 0, command.length));

        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    /**
     * Builds an 18-byte 0xa1 frame with empty id and data and tags it SET_LARGE_DOSE.
     */
    public void setLargeDose(int dose) {
        byte[] valueData = new byte[]{};

        final byte[] command = getCommand((byte) 0xa1 , new byte[]{}, valueData);

        mCurrentCommand = SET_LARGE_DOSE;

        RNLog.d(TAG, "set  command:" + Bytes2HexString(command, 0, command.length));

        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    /**
     * Tagging this SET_INTERRUPT makes a CRC failure on the reply go to onGetInterruptError
     * instead of onError.
     */
    public void interruptLargeDose() {
        byte[] valueData = new byte[]{};

        final byte[] command = getCommand((byte) 0xa1, new byte[]{}, valueData);

        mCurrentCommand = SET_INTERRUPT;

        RNLog.d(TAG, "set  command:" + Bytes2HexString(command, 0, command.length));

        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    /**
     * Takes local time from the default Calendar and sends each field as one byte, with the year
     * offset from 2000. With id {0x04, 0xaa} the frame is 26 bytes.
     */
    public void setTime() {
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR) - 2000;
        int month = cal.get(Calendar.MONTH) + 1; //一月从0开始
        int date = cal.get(Calendar.DATE);
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);
        int second = cal.get(Calendar.SECOND);

        byte[] id = {0x04 , (byte)(0xaa & 0xff)};

        mCurrentCommand = SET_TIME;

        final byte[] command = getCommand((byte) 0xa1, id, new byte[]{(byte) year, (byte) month, (byte) date, (byte) hour, (byte) minute, (byte) second});

        RNLog.d(TAG, "set time command:" + Bytes2HexString(command, 0, command.length));

        post(new Runnable() {
            @Override
            public void run() {
                sendData(command);
            }
        });
    }

    /**
     * Frames of 0 bytes or of 251 bytes and more are skipped without any report. The 251 limit
     * matches the MTU requested in onDescriptorWrite. A false result from setValue or
     * writeCharacteristic, or any exception (such as a null characteristic before setup), is
     * reported through uhOh.
     */
    private void sendData(byte[] data) {
        try{
            if (data != null && data.length > 0 && data.length < 251) {
                if (mSendCharacteristic.setValue(data)
                        && mDevice.getDeviceConnect().getGatt().writeCharacteristic(mSendCharacteristic)) {
                    RNLog.d(TAG, "send data OK");
                } else {
                    Log.d(TAG, "数据长度不在指定范围内");
                    mDeviceManager.uhOh(mDevice, "send error");
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            mDeviceManager.uhOh(mDevice, "send error");
        }
    }

    /**
     * Piece size used by sendBigData. It stays well under the 251-byte sendData limit.
     */
    private int BLEPacketSize = 60;

    /**
     * Sends pieces of BLEPacketSize bytes and sleeps 500 ms after each one, so it blocks its
     * thread. For a 116-byte frame: packetCount = 116/60 + 1 = 2, piece 0 is 60 bytes, and piece 1
     * is 116 − 60 = 56 bytes, because 60 + 60 is not below 116.
     */
    public synchronized void sendBigData(byte[] data) //data大于BLEPacketSize字节时分包发送
    {
        //按BLEPacketSize分包发送
        int packetCount = data.length / BLEPacketSize + (data.length % BLEPacketSize > 0 ? 1 : 0);
        RNLog.d(TAG, "data length:" + data.length);
        RNLog.d(TAG, "big data length:" + packetCount);
        for (int i = 0; i < packetCount; i++) {
            int packetSize = BLEPacketSize * i + BLEPacketSize < data.length ? BLEPacketSize : data.length - BLEPacketSize * i;
            RNLog.d(TAG, "data length:" + packetSize);
            byte[] packetData = ByteUtil.getByteArr(data, BLEPacketSize * i, BLEPacketSize * i + packetSize);
            RNLog.d(TAG, "send data:" + Bytes2HexString(packetData, 0, packetData.length));
            sendData(packetData);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                RNLog.d(TAG, "error:" + e);
                e.printStackTrace();
            }
        }
    }

    @Override
    public synchronized void receiveData(BluetoothGattCharacteristic characteristic){
        RNLog.d(TAG, "received data");
        byte[] data = characteristic.getValue();
        if (data.length < 3){
            return;
        }
        // Check crc before handling the data
        boolean isValid = checkValue(data);
        // A CRC failure is reported with value 4 when the last request was SET_INTERRUPT, and with
        // onError code 1 otherwise.
        if (!isValid){
            RNLog.d(TAG, "crc check error");
            post(new Runnable() {
                @Override
                public void run() {
                    if(mCurrentCommand == SET_INTERRUPT){
                        mDeviceCallback.onGetInterruptError(mDevice,mCurrentCommand,4);
                    }else{
                        mDeviceCallback.onError(mDevice,1,"");
                    }
                }
            });
            return;
        }
        if (data.length < 6) {
            return;
        }
        int device = 0xff & data[3];
        int deviceIndex = (0xff & data[4]) + (0xff & data[5])*256;
        RNLog.d(TAG, "data id:" + Integer.toHexString(deviceIndex));
        byte[] payload = ByteUtil.getByteArr(data, 6, data.length);
        RNLog.d(TAG, "data:" + Bytes2HexString(payload, 0, payload.length));

        RNLog.d(TAG, "readCommand:" + device);
        RNLog.d(TAG, "dataId:" + deviceIndex);
        RNLog.d(TAG, "dataId&:" + (deviceIndex & 0xff));
        RNLog.d(TAG, "value.length:" + data.length);

        //命令服务类型
        switch (device){
            case 0xa3://上报
                // For 0xa3, an id of 0xAA00 (byte 4 = 0x00, byte 5 = 0xAA) is device info. Any
                // other id is routed on byte 4, and byte 5 is passed on as the index. For example,
                // 02 AA reaches handleBaseRateData with index 0xAA.
                if (deviceIndex == 0xAA00) {//Device Info
                    RNLog.d(TAG, "");
                    handleDeviceInfo(payload);
                    break;
                }
                switch (deviceIndex & 0xff) {
                    case 0x02://血糖基础速率
                        RNLog.d(TAG, "");
                        handleBaseRateData(b2I(data[5]), payload, deviceIndex&0xff);
                        break;
                    case 0x00://某一天总量
                    case 0x01://大剂量
                    case 0x03://警报
                    case 0x04://填充
                    case 0x05://重置
                    case 0x06://Daily
                        RNLog.d(TAG, "其他设备类型数据");
                        handleDeviceData(b2I(data[5]), payload, deviceIndex&0xff);
                        break;
                    default:
                        break;
                }
                break;
            case 0xa1://下发
                // Every 0xa1 reply id has 0xAA in byte 5. Byte 4 picks the outcome, and unknown
                // values are ignored.
                switch (deviceIndex){
                    //命令已发送
                    case 0xAA55:
                        handleReceivedCommand();
                        break;
                    //数据错误，请重新发送
                    case 0xAA5A:
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceCallback.onError(mDevice,2,"");
                            }
                        });
                        break;
                    //数据正在发送
                    case 0xAAA0:
                        handleProgress(payload);
                        break;
                    //用户拒绝执行命令
                    case 0xAAA5:
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mDeviceCallback.onError(mDevice,2,"用户拒绝执行命令");
                            }
                        });
                        break;
                    //服务执行成功
                    case 0xAAAA:
                        handleRespondSuccessful(payload);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Recomputes the CRC over everything except the last two bytes and compares it low byte first,
     * in the order getCommand writes it. The array needs at least 2 bytes. receiveData only calls
     * this with 3 or more.
     */
    public boolean checkValue(byte[] datas) {
        byte[] checkData = ByteUtil.getByteArr(datas, 0, datas.length - 2);
        int checkCode = getCRC(checkData);
        int valuel = checkCode & 0xff;
        int valueh = (checkCode & 0xff00) >> 8;
        RNLog.d(TAG, "" + Integer.toHexString(valuel) + " " + Integer.toHexString(valueh));
        RNLog.d(TAG, "check value:" + Bytes2HexString(checkData, 0, checkData.length));
        if(b2I(datas[datas.length-1]) == valueh && b2I(datas[datas.length-2]) == valuel) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * The first two payload bytes are read as a signed little-endian 16-bit value, so 10 00
     * reports 16.
     */
    public void handleProgress(byte[] data) {
        if (data.length < 2) {
            return;
        }
        final int value = byteArrayToInt(data, 0);
        //通知回调
        post(new Runnable() {
            @Override
            public void run() {
                mDeviceCallback.onProgress(mDevice,value);
            }
        });
    }

    /**
     * An index of 0xaa or 0xab with two leading zero bytes means an empty result, sent as an empty
     * date and list. Otherwise it needs 102 bytes: six date bytes (unpadded decimals, so a minute
     * of 5 shows as "5") followed by 48 signed 16-bit values read from offset 6.
     */
    public void handleBaseRateData(int index, byte[] data, final int deviceId) {
        Log.d(TAG, "onGetBaseRate list调用2处理开始:");
        if (data.length < 4) {
            return;
        }
        if ((index == 0xaa || index == 0xab) && data[0]==0 && data[1]==0) {
            post(new Runnable() {
                @Override
                public void run() {
                    final ArrayList<Integer> list = new ArrayList<>();
                    Log.d(TAG, "onGetBaseRate list调用1:");
                    mDeviceCallback.onGetBaseRate(mDevice,mCurrentCommand,deviceId,index,"",list);
                }
            });
        } else {
            if (data.length < 6 + 96) {
                return;
            }
            final String date = "20" + b2I(data[0]) + "/" + b2I(data[1]) + "/" + b2I(data[2]) + " " + b2I(data[3]) + ":" + b2I(data[4]) + ":"
                    + b2I(data[5]);
            final ArrayList<Integer> list = new ArrayList<>();
            for (int i=0; i < 96;i+=2){
                int value = byteArrayToInt(data, 6+i);
                list.add(value);
            }
            //通知回调
            post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onGetBaseRate list调用2:"+ String.valueOf(list));
                    mDeviceCallback.onGetBaseRate(mDevice,mCurrentCommand,deviceId,index,date,list);
                }
            });
        }
    }

    /**
     * Uses the same empty-result rule as handleBaseRateData, but only for index 0xaa, and it
     * reports value 0. Otherwise it needs 8 bytes: a six-byte date followed by one signed 16-bit
     * value at offset 6.
     */
    public void handleDeviceData(int index, byte[] data, final int deviceId) {
        Log.d(TAG, "onGetDeviceData date:开始处理0");
        if (data.length < 4) {
            return;
        }
        if (index == 0xaa && data[0]==0 && data[1]==0) {
            post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onGetDeviceData date:开始处理1");
                    mDeviceCallback.onGetDeviceData(mDevice,mCurrentCommand,deviceId,index,"",0);
                }
            });
        } else {
            if (data.length < 8) {
                return;
            }
            final String date = "20" + b2I(data[0]) + "/" + b2I(data[1]) + "/" + b2I(data[2]) + " " + b2I(data[3]) + ":" + b2I(data[4]) + ":"
                    + b2I(data[5]);
            final int value = byteArrayToInt(data, 6);
            //通知回调
            post(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "onGetDeviceData date:开始处理2");
                    mDeviceCallback.onGetDeviceData(mDevice,mCurrentCommand,deviceId,index,date,value);
                }
            });
        }
    }

    public void handleCommandSuccessful() {

    }

    /**
     * Only forwards mCurrentCommand, because this acknowledgement carries no payload that is used.
     */
    public void handleReceivedCommand() {
        post(new Runnable() {
            @Override
            public void run() {
                mDeviceCallback.onReceivedCommand(mDevice,mCurrentCommand);
            }
        });
    }

    /**
     * The first two payload bytes become a signed 16-bit count, which is reported together with
     * the current request code.
     */
    public void handleRespondSuccessful(byte[] data) {
        if (data.length < 2) {
            return;
        }
        final int value = byteArrayToInt(data, 0);
        //通知回调
        post(new Runnable() {
            @Override
            public void run() {
                mDeviceCallback.onRespondSuccessful(mDevice,mCurrentCommand,value);
            }
        });
    }

    /**
     * Needs at least 72 payload bytes. Each field is a signed little-endian 16-bit value read at a
     * fixed offset, and the battery value is multiplied by 25, so raw 4 becomes 100. Unlike the
     * other handlers, the date here uses "-" between its date parts.
     */
    public void handleDeviceInfo(byte[] data) {
        if (data.length < 72) {
            return;
        }
        final Integer boxValue = byteArrayToInt(data, 34);
        final Integer dayTotaled = byteArrayToInt(data, 48);
        final Integer battery = byteArrayToInt(data, 70);
        final Integer restBolus = byteArrayToInt(data, 54);
        final Integer breakfast = byteArrayToInt(data, 36);
        final Integer lunch = byteArrayToInt(data, 38);
        final Integer dinner = byteArrayToInt(data, 40);
        final String date = "20" + b2I(data[0]) + "-" + b2I(data[1]) + "-" + b2I(data[2]) + " " + b2I(data[3]) + ":" + b2I(data[4]) + ":"
                + b2I(data[5]);
        final Hashtable result = new Hashtable();
        result.put("boxValue", boxValue);
        result.put("dayTotaled", dayTotaled);
        result.put("battery", battery * 25);
        result.put("restBolus", restBolus);
        result.put("date", date);
        result.put("breakfast", breakfast);
        result.put("lunch", lunch);
        result.put("dinner", dinner);
        RNLog.d(TAG, "device info:" + result);
        //通知回调
        post(new Runnable() {
            @Override
            public void run() {
                mDeviceCallback.onGetDeviceInfo(mDevice,result);
            }
        });
    }

    /**
     * Widens a byte to 0–255, so 0xFF becomes 255 rather than −1.
     */
    public static int b2I(byte b){
        return b & 0xFF;
    }

    /**
     * Combines b[index] as the low byte and b[index+1] as the high byte, then narrows to short, so
     * the result is signed. For example, 34 12 gives 4660 and 00 80 gives −32768. The array must
     * reach index+1.
     */
    public static int byteArrayToInt(byte[] b, int index) {
        return (short) (b[index] & 0xff | (b[index + 1] << 8));
    }

    //=====================================
    //====== Business Function ==============
    //=====================================
    public static boolean checkedCommandCRC(byte[] data) {
        // Runs BleDeviceCRC.calcCrc16 with start value 0xFFFF over bytes 4–13 and compares the
        // result with byte 14 (low) and byte 15 (high). The input must hold at least 16 bytes.
        int crcLen = 10;
        byte[] crcCommand = new byte[crcLen];
        System.arraycopy(data, 4, crcCommand, 0, crcLen);

        int crcRs  = BleDeviceCRC.calcCrc16(crcCommand, 0, crcLen, 0xFFFF);

        long recvCrc = (((long) data[15] & 0xFF) * 256 + ((long) data[14] & 0XFF));
        //data[15]:crc-high ; data[14]:crc-low
        if (recvCrc ==  crcRs) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Writes to mGattCharacteristicTrans in a single write. When that characteristic is null it
     * reports through uhOh and returns false. Otherwise it returns what writeCharacteristic
     * returns.
     */
    private boolean sendTHData(byte[] data) {
        if(null == mGattCharacteristicTrans) {
            RNLog.d(TAG, "sendTHData 11111");
            mDeviceManager.uhOh(mDevice, "send error");
            return false;
        }
        mGattCharacteristicTrans.setValue(data);
        if(mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicTrans)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Encodes with the standard ASCII charset, which turns characters outside it into its
     * replacement byte '?'.
     */
    private byte[] getBytes(char[] chars) {
        Charset cs = Charset.forName("ASCII");
        CharBuffer cb = CharBuffer.allocate(chars.length);
        cb.put(chars);
        ((Buffer) cb).flip();
        ByteBuffer bb = cs.encode(cb);
        return bb.array();
    }

    /**
     * The reflected CRC-16 with polynomial 0xA001 and start value 0xFFFF (the Modbus form). Each
     * byte is XORed into the low end and then shifted eight times. An empty input returns 0xFFFF.
     * The result fits in 16 bits.
     */
    private int getCRC(byte[] bytes) {
        int crc = 0xffff;

        for (int i = 0, len = bytes.length; i < len; i++) {
            crc ^= bytes[i] & 0x00ff;
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x0001) != 0) {
                    crc = (crc >> 1) ^ 0xA001;
                } else {
                    crc = crc >> 1;
                }
            }
        }
        return crc;
    }

    @Override
    public String getNotifyCharacteristicUUID() {
        return UUID_BLE_RECEIVE;
    }

    @Override
    public String getDeviceServiceUUID() {
        return UUID_BLE_SEND_SERVICE;
    }

    @Override
    public String getDeviceDisplayName() {
        return "";
    }

    /**
     * Callback set used by the handlers. Every call is made on the main thread through post.
     * eventType mostly carries mCurrentCommand, except in onError, where it is 1 for a CRC failure
     * and 2 for a device error.
     */
    public interface BleNativeIPDeviceCallback extends BleNativeDeviceCallback {
        void onGetDeviceData(BleDevice device, int eventType, int id,int index, String date, int value);
        void onGetBaseRate(BleDevice device,int eventType,int id,int index,String date, ArrayList<Integer> bmr);
        void onError(BleDevice device,int eventType,String value);
        void onRespondSuccessful(BleDevice device,int eventType, int count);
        void onReceivedCommand(BleDevice device,int eventType);
        void onProgress(BleDevice device,int value);
        void onGetInterruptError(BleDevice device,int eventType,int value);
        void onGetDeviceInfo(BleDevice device,Hashtable value);
    }

}
