/*
 * Drives a continuous glucose monitor over Bluetooth LE. Once services are discovered it finds the
 * ffb2 characteristic, which it uses both to receive notifications and to write requests, and
 * turns its notifications on. Each request method sets an id on a Command or a new RequestBean and
 * hands it to sendRequest, which records its request code in requestCode before writing. Incoming
 * packets enter receiveData, where checkReturn first handles 9-byte live readings, battery replies
 * and chunked history data itself. It returns true only for packets that getReturnData should
 * split into event, OPCode, OBJCode and data, which the switch on requestCode then decodes. Most
 * callback calls are wrapped in Runnables given to the device manager's update loop, and each
 * first checks for a null callback.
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
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.RequestBean;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.ResponseBean;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.THStatus;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.constants.Command;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.constants.RequestCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OBJCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OPCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.util.DataFormatUtil;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.util.ResponseAnalysis;
import com.velraria.comm.mylibrary.RNLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

public class BleDynamicGlucose extends BleNativeDevice implements BleNativeDYDevice {


    private String TAG = "BLE_DY_GLU";
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID (0x2902);
     * enableNotification and disableNotifications write the notify on or off value to this
     * descriptor.
     */
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";


    private BleDevice mDevice = null;
    private BleDeviceManager mDeviceManager = null;
    /**
     * Starts as "00000" and is replaced in getReturnData by the hex text of the whole packet
     * whenever a reply arrives while the last request was REQUEST_NAME.
     */
    private String emitterCode = "00000";

    /**
     * Reported by getDeviceServiceUUID; onServicesDiscovered_mainThread does not filter by it and
     * instead scans every service for the ffb2 characteristic.
     */
    private static final String UUID_BTLE_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String UUID_BTLE_SEND = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private static final String UUID_BTLE_RECEIVE = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /**
     * onServicesDiscovered_mainThread picks between posting its work and running it inline from
     * this answer of the manager's update loop.
     */
    private boolean postNeeded() {
        return mDeviceManager.getUpdateLoop().postNeeded();
    }

    /**
     * Hands the runnable to the update loop's postIfNeeded; every callback that receiveData and
     * checkReturn deliver goes through here.
     */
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
     * Byte queue for history data that spans several notifications: checkReturn appends every
     * packet received while an AD, ADFI or NDFI request is current and drains it in even-length
     * runs, so one odd byte can carry over to the next packet. It is static, so all instances of
     * this class share the same queue.
     */
    protected static LinkedList<Byte> elList = new LinkedList<Byte>();

    /**
     * Events this device reports; every call site in this class first checks mDeviceCallback for
     * null and skips the call when none is set.
     */
    public interface BleNativeDYDeviceCallback extends BleNativeDeviceCallback {
        public void onCreatedChannel(BleDevice device);

        public void onAuthenticated(BleDevice device, Boolean isSuc);

        public void onUpdateNewData(BleDevice device, int index, Double electric);

        public void onStartMonitor(BleDevice device, Boolean isStart);

        public void onStopMonitor(BleDevice device, Boolean isStop);

        public void onGetProgressData(BleDevice device, Double[] electricity, int currentIndex);

        public void onGetAllDataCount(BleDevice device, int count);

        public void onGetName(BleDevice device, String name);

        public void onGetMonitorStatus(BleDevice device, Boolean isStartMonitor);

        public void onGetBattery(BleDevice device, Double vcc);
    }


    /**
     * Package-private; only stores the device and manager, and no Bluetooth work happens until
     * onServicesDiscovered_mainThread is called.
     */
    BleDynamicGlucose(BleDevice dev, BleDeviceManager deviceManager) {
        mDevice = dev;
        mDeviceManager = deviceManager;
    }

    /**
     * Null means every event is dropped silently, and status changes placed after the null check,
     * CREATED_CHANNEL and the AUTHORIZATION results, are skipped as well.
     */
    private BleNativeDYDeviceCallback mDeviceCallback = null;

    byte[] mDataList = new byte[0];
    /**
     * Counts progress chunks of the current history download: getAllData, getAllDataFromIndex and
     * getNumberDataFromIndex reset it to 0, and checkReturn post-increments it, so the first chunk
     * reports 0, the next 1, and so on.
     */
    int mProgressIndex = 0;

    /**
     * Casts to the device-specific interface, so a callback that does not implement
     * BleNativeDYDeviceCallback throws ClassCastException here; null is accepted and disables
     * events.
     */
    @Override
    public void setNativeDeviceCallback(BleNativeDeviceCallback callback) {
        this.mDeviceCallback = (BleNativeDYDeviceCallback) callback;
    }

    /**
     * Fixed display name for this device type; nothing is read from the device.
     */
    @Override
    public String getDeviceDisplayName() {
        return "动态血糖仪";
    }

    @Override
    public String getDeviceServiceUUID() {
        return UUID_BTLE_SERVICE;
    }

    @Override
    public String getNotifyCharacteristicUUID() {
        return UUID_BTLE_RECEIVE;
    }

    /**
     * connectedStatus is inherited; this class moves it through CREATING_CHANNEL, CREATED_CHANNEL,
     * START_AUTHORIZATION and then AUTHORIZATION_SUCCESSFUL or AUTHORIZATION_FAILED.
     */
    @Override
    public String getConnectedStatus() {
        return connectedStatus;
    }

    /**
     * Holds the ffb2 characteristic found at service discovery; the same object becomes
     * mGattCharacteristicTrans for writes and is what disableNotifications turns off.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic = null;


    BluetoothGattService mDeviceService = null;

    @Override
    public void onServicesDiscovered_mainThread(BluetoothGatt gatt, int status) {
        // CREATING_CHANNEL is set before the status check, so it stays in place after a failed
        // discovery, or when no service has the ffb2 characteristic, in which case nothing else
        // happens.
        RNLog.d(TAG, "找到服务,开始处理");
        connectedStatus = "CREATING_CHANNEL";
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Services are scanned in the order the gatt returns them; the first one holding the
            // ffb2 characteristic wins and the method returns, so later services are never
            // examined.
            for (BluetoothGattService service : gatt.getServices()) {
                // 获取特征
                mNotifyCharacteristic = service.getCharacteristic(UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb"));
                if (mNotifyCharacteristic == null) {
                    continue;
                }
                // 设置发送方式
                mNotifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mGattCharacteristicTrans = mNotifyCharacteristic;
                // Both branches do the same work; postNeeded only decides whether it runs on the
                // update loop or right here. onCreatedChannel follows enableNotification even when
                // that reported a failure through uhOh, because enableNotification returns
                // nothing.
                if (postNeeded()) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // 启用通知
                            enableNotification(gatt, true, mNotifyCharacteristic);

                            if (mDeviceCallback == null)
                                return;
                            connectedStatus = "CREATED_CHANNEL";
                            mDeviceCallback.onCreatedChannel(mDevice);
                        }
                    });
                } else {
                    enableNotification(gatt, true, mNotifyCharacteristic);

                    if (mDeviceCallback == null)
                        return;
                    connectedStatus = "CREATED_CHANNEL";
                    mDeviceCallback.onCreatedChannel(mDevice);
                }
                return;
            }
        } else {
            // Any non-success discovery status goes to the manager's uhOh with the numeric status
            // appended.
            mDeviceManager.uhOh(mDevice, "service status error:" + status);
        }
    }

    /**
     * 启用或禁用通知，并写入客户端特征配置描述符。
     *
     * @param flag true 启用通知，false 禁用通知
     */
    private void enableNotification(BluetoothGatt gatt, boolean flag, BluetoothGattCharacteristic characteristic) {
        // Failures of setCharacteristicNotification, of the setValue in the try block and of
        // writeDescriptor are reported through uhOh; a null gatt or a missing 0x2902 descriptor
        // only logs and returns, so the caller carries on as before.
        if (gatt == null) {
            Log.e(TAG, "gatt 为空");
            return;
        }

        if (!gatt.setCharacteristicNotification(characteristic, flag)) {
            Log.e(TAG, "设置Gatt失败");
            mDeviceManager.uhOh(mDevice, "set gatt notify error");
            return;
        }

        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig == null) {
            Log.e(TAG, "clientConfig为空,但好像也不是特别影响");
            return;
        }
        // The value set in the try block is replaced by the flag-dependent value below before
        // anything is written; only an exception from setValue changes the outcome.
        try {
            clientConfig.setValue(new byte[]{0, 1});
        } catch (Exception e) {
            mDeviceManager.uhOh(mDevice, "null exception");
            return;
        }
        if (flag) {
            Log.i(TAG, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        // false means the write was not started; the outcome of an accepted write arrives later
        // through the GATT callback, not here.
        if (!gatt.writeDescriptor(clientConfig)) {
            Log.i(TAG, "write descriptor error");
            mDeviceManager.uhOh(mDevice, "write descriptor error");
        }
    }


    /**
     * Write target for sendData and sendTHData; it stays null until service discovery finds the
     * ffb2 characteristic, and sendTHData reports uhOh while it is null.
     */
    private BluetoothGattCharacteristic mGattCharacteristicTrans = null;

    /**
     * Accepts only 1 to 20 bytes: a 20-byte array is written, while an empty, null or 21-byte
     * array returns without a log line.
     */
    private void sendData(byte[] data) {
        if (data == null || data.length <= 0 || data.length >= 21) {
            return;
        }


        // Both the local setValue and the gatt's acceptance of the write must succeed for the OK
        // log; either one failing logs the same message.
        if (mGattCharacteristicTrans.setValue(data)
                && mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicTrans)) {
            Log.d(TAG, "send data OK");
        } else {
            Log.d(TAG, "数据长度不在指定范围内");
        }
    }

    /**
     * Synchronized on this instance, which is the same lock that startMonitor, getBattery and the
     * other synchronized request methods take.
     */
    @Override
    public synchronized void receiveData(BluetoothGattCharacteristic characteristic) {
        RNLog.d(TAG, "received data");
        // By this point checkReturn has delivered any live reading, battery value or history chunk
        // itself; false means nothing is left to parse.
        if (!checkReturn(characteristic))
            return;


        // Null when the packet holds fewer than five bytes, too short for event, OPCode and
        // OBJCode.
        ResponseBean response = getReturnData(characteristic);

        if (response == null) {
            RNLog.d(TAG, "no respond");
            return;
        }

        Boolean isSuc;
        double[] e;

        // Only start/stop monitor, data count, name, authorization and monitor status reach the
        // callback. The other cases only log.
        switch (requestCode) {
            case REQUEST_START_MONITOR:
                RNLog.d(TAG, "Bt4Th-startMonitor:" + response);
                // The expected SET and MONITOR codes are passed along with the response; the
                // result is copied into a final local so the Runnable can capture it.
                isSuc = ResponseAnalysis.booleanAnalysis(response, OPCode.SET, OBJCode.MONITOR);
                RNLog.d(TAG, "Bt4Th-startMonitor:" + isSuc);
                final Boolean iSuc = isSuc;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)
                            return;
                        mDeviceCallback.onStartMonitor(mDevice, iSuc);
                    }
                });
                break;
            case REQUEST_STOP_MONITOR:
                RNLog.d(TAG, "Bt4Th-stopMonitor:" + response);
                isSuc = ResponseAnalysis.booleanAnalysis(response, OPCode.SET, OBJCode.MONITOR);
                RNLog.d(TAG, "Bt4Th-stopMonitor:" + isSuc);
                final Boolean iSuc2 = isSuc;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)
                            return;
                        mDeviceCallback.onStopMonitor(mDevice, iSuc2);
                    }
                });
                break;
            case REQUEST_AC:
                RNLog.d(TAG, "Bt4Th-getAllDataCount:" + response);
                Integer[] intsAc = ResponseAnalysis.intAnalysis(response, OPCode.GET, OBJCode.AC);
                Integer integer = null;
                // Only the first element of the parsed array is reported; a null array leaves
                // integer null, and the break below then skips the callback.
                if (intsAc != null) {
                    integer = intsAc[0];
                }
                RNLog.d(TAG, "Bt4Th-getAllDataCount:" + integer);
                if (integer == null) break; // not a count reply
                final int iAc = integer;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)
                            return;
                        mDeviceCallback.onGetAllDataCount(mDevice, iAc);
                    }
                });
                break;
            case REQUEST_AD:
                RNLog.d(TAG, "Bt4Th-getAllData:" + response);
                Boolean boolAd = ResponseAnalysis.booleanAnalysis(response, OPCode.GET, OBJCode.AD);
                RNLog.d(TAG, "Bt4Th-getAllData:" + boolAd.toString());
                break;
            case REQUEST_NAME:
                RNLog.d(TAG, "Bt4Th-getName:" + response);
                // strName is handed to onGetName exactly as stringASCIIAnalysis returns it.
                final String strName = ResponseAnalysis.stringASCIIAnalysis(response, OPCode.GET, OBJCode.NAME);
                RNLog.d(TAG, "Bt4Th-getName:" + strName);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)
                            return;
                        mDeviceCallback.onGetName(mDevice, strName);
                    }
                });
                break;
            case REQUEST_MAX_NUMBER:
                RNLog.d(TAG, "Bt4Th-getMaxNumber:" + response);
                Integer[] intsMax = ResponseAnalysis.intAnalysis(response, OPCode.GET, OBJCode.MAXNUM);
                Integer intM = null;
                if (intsMax != null) {
                    intM = intsMax[0];
                }
                RNLog.d(TAG, "Bt4Th-getMaxNumber:" + intM);
                break;
            case REQUEST_DISCONNECT:
                RNLog.d(TAG, "Bt4Th-disConnection:" + response);
                Boolean boolDiscon = ResponseAnalysis.booleanAnalysis(response, OPCode.SET, OBJCode.CON_DIS);
                RNLog.d(TAG, "Bt4Th-disConnection:" + boolDiscon);
                break;
            case REQUEST_SN:
                RNLog.d(TAG, "Bt4Th-getSn:" + response);
                String strSn = ResponseAnalysis.stringASCIIAnalysis(response, OPCode.GET, OBJCode.SN);
                RNLog.d(TAG, "Bt4Th-getSn:" + strSn);
                break;
            case REQUEST_VERSION:
                RNLog.d(TAG, "Bt4Th-getVersion:" + response);
                String strVs = ResponseAnalysis.stringASCIIAnalysis(response, OPCode.GET, OBJCode.VERSION);
                RNLog.d(TAG, "Bt4Th-getVersion:" + strVs);
                break;
            case REQUEST_AUTHORIZATION:
                RNLog.d(TAG, "Bt4Th-doAuthorization:" + response);


                // Authorization replies are checked against GET and AUTHO, whereas start and stop
                // monitor use SET and MONITOR.
                isSuc = ResponseAnalysis.booleanAnalysis(response, OPCode.GET, OBJCode.AUTHO);

                RNLog.d(TAG, "Bt4Th-doAuthorization:" + isSuc);


                final Boolean isSuc3 = isSuc;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)
                            return;
                        // connectedStatus changes only after the null-callback check, so with no
                        // callback set it stays START_AUTHORIZATION.
                        if (isSuc3) {
                            connectedStatus = "AUTHORIZATION_SUCCESSFUL";
                        } else {
                            connectedStatus = "AUTHORIZATION_FAILED";
                        }
                        mDeviceCallback.onAuthenticated(mDevice, isSuc3);
                    }
                });

                break;
            case REQUEST_RECORD:
                RNLog.d(TAG, "Bt4Th-getRecord:" + response);
                THStatus[] status = ResponseAnalysis.statusAnalysis(response, OPCode.GET, OBJCode.RECORD);
                RNLog.d(TAG, "Bt4Th-getRecord:" + status);
                break;
            case REQUEST_NUMBER_DATA_FROM_INDEX:
                RNLog.d(TAG, "Bt4Th-getNumberDataFromIndex:" + response);
                e = ResponseAnalysis.electricAnalysis(response, OPCode.GET, OBJCode.NDFI);
                RNLog.d(TAG, "Bt4Th-getNumberDataFromIndex:" + e.toString());
                break;
            case REQUEST_ALL_DATA_FROM_INDEX:
                RNLog.d(TAG, "Bt4Th-getAllDataFromIndex:" + response);
                double[] electric2 = ResponseAnalysis.electricAnalysis(response, OPCode.GET, OBJCode.ADFI);
                RNLog.d(TAG, "Bt4Th-getAllDataFromIndex:" + electric2.toString());
                break;
            case REQUEST_MONITOR_STATUS:
                RNLog.d(TAG, "Bt4Th-getMonitorStatus:" + response);
                // Uses intToBooleanAnalysis rather than booleanAnalysis, reading the MONITOR
                // object under GET.
                Boolean aBoolean = ResponseAnalysis.intToBooleanAnalysis(response, OPCode.GET, OBJCode.MONITOR);
                RNLog.d(TAG, "Bt4Th-getMonitorStatus:" + aBoolean);
                final Boolean iStart = aBoolean;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)
                            return;
                        mDeviceCallback.onGetMonitorStatus(mDevice, iStart);
                    }
                });

                break;
            default:
                break;
        }

    }


    /**
     * 校验电流返回值CRC是否正确
     */
    public static boolean checkedCommandCRC(byte[] currentData) {
        // Needs at least 16 bytes: bytes 4 to 13 are the checked span and bytes 14 and 15 the
        // stored CRC; a shorter array makes System.arraycopy or the index reads throw.
        byte[] crc16Data = new byte[10];
        System.arraycopy(currentData, 4, crc16Data, 0, 10);
        // CRC-16 over those ten bytes, starting from 0xFFFF, computed by BleDeviceCRC.
        int crc = BleDeviceCRC.calcCrc16(crc16Data, 0, 10, 0xFFFF);
        // Stored CRC is little-endian: byte 14 is the low byte and byte 15 the high one, so 0x34
        // followed by 0x12 gives 0x1234, which is 4660.
        long crcCurrent = (currentData[15] & 0xFF) * 256 + (currentData[14] & 0xFF);

        if (crcCurrent == crc) {
            return true;
        }

        return false;
    }

    /**
     * Returns false at the first missing piece (connection, gatt, characteristic or 0x2902
     * descriptor) or when a gatt call refuses, and never calls uhOh; true only means the
     * descriptor write was started.
     */
    @Override
    public boolean disableNotifications() {
        BleDeviceConnect connect = mDevice.getDeviceConnect();
        if (connect == null)
            return false;

        BluetoothGatt gatt = connect.getGatt();
        if (gatt == null || mNotifyCharacteristic == null)
            return false;

        if (!gatt.setCharacteristicNotification(mNotifyCharacteristic, false))
            return false;

        BluetoothGattDescriptor clientConfig = mNotifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig == null)
            return false;

        Log.i(TAG, "disable notification");
        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(clientConfig);
    }

    /**
     * Aliases of RequestCode values; the case labels in receiveData must be constant expressions,
     * so these compile only because the RequestCode fields are compile-time constants.
     */
    private static final int REQUEST_START_MONITOR = RequestCode.MONITOR_START;
    private static final int REQUEST_STOP_MONITOR = RequestCode.MONITOR_STOP;
    private static final int REQUEST_AC = RequestCode.AC;
    private static final int REQUEST_AD = RequestCode.AD;
    private static final int REQUEST_NAME = RequestCode.GET_NAME;
    private static final int REQUEST_MAX_NUMBER = RequestCode.GET_MAXNUM;
    private static final int REQUEST_DISCONNECT = RequestCode.CON_DIS;
    private static final int REQUEST_SN = RequestCode.GET_SN;
    private static final int REQUEST_VERSION = RequestCode.GET_VERSION;
    private static final int REQUEST_AUTHORIZATION = RequestCode.AUTHO;
    private static final int REQUEST_RECORD = RequestCode.GET_RECORD;
    private static final int REQUEST_NUMBER_DATA_FROM_INDEX = RequestCode.NDFI;
    private static final int REQUEST_ALL_DATA_FROM_INDEX = RequestCode.ADFI;
    private static final int REQUEST_MONITOR_STATUS = RequestCode.MONITOR_STATUS;
    /**
     * Battery replies are recognized in checkReturn only when requestCode equals this value, the
     * request code that Command.GET_BATTERY carries.
     */
    private static final int REQUEST_BATTERY = 0X0F;

    /**
     * requestCode holds only the last request this monitor sent. Every reply is read as that
     * request's answer, so only one request should be outstanding at a time.
     */
    private static int queId = -1;
    //请求指令
    private int requestCode;
    //请求数据内容
    private int requestInt;


    /**
     * requestCode and requestInt are recorded before the write, even when the write then fails, so
     * a failed send still changes how the next packet is decoded. Returns true only when the gatt
     * accepted the write; any exception, including one from sendTHData, is printed and becomes
     * false.
     */
    public boolean sendRequest(RequestBean requestBean) {
        RNLog.d(TAG, "IBtConnectionImpl 已经连接上蓝牙，环境就绪，发送命令开始........ ");
        requestCode = requestBean.getRequestCode();

        requestInt = requestBean.getRequest();
        // toTransaction builds the bytes to send from the bean; their hex form is logged before
        // sending.
        byte[] request = requestBean.toTransaction();
        RNLog.d(TAG, DataFormatUtil.bytes2HexString(request));
        try {
            if (sendTHData(request)) {
                //有响应
                RNLog.d(TAG, "IBtConnectionImpl 命令数据发送成功");
                return true;
            } else {
                //无响应
                RNLog.d(TAG, "IBtConnectionImpl 发送数据失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * No length limit applies here, unlike sendData. A null write target is reported through uhOh;
     * otherwise the result is whether writeCharacteristic accepted the write.
     */
    private boolean sendTHData(byte[] data) {
        if (mGattCharacteristicTrans == null) {
            RNLog.d(TAG, "sendTHData 11111");
            mDeviceManager.uhOh(mDevice, "send error");
            return false;
        }
        mGattCharacteristicTrans.setValue(data);

        // If getDeviceConnect or getGatt returns null the next call throws a NullPointerException,
        // which the catch in sendRequest turns into false.
        BluetoothGatt gatt = mDevice.getDeviceConnect().getGatt();
        if (!gatt.writeCharacteristic(mGattCharacteristicTrans)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * 设置广播开始
     */
    public synchronized void startMonitor(int clientId) {
        // Command.MONITOR_START is a shared object on the Command class; its request id is
        // overwritten just before each send, so the id of the latest call is the one written.
        Command.MONITOR_START.setRequest(clientId);
        sendRequest(Command.MONITOR_START);

    }

    /**
     * 停止传输数据信息
     */
    public synchronized void stopMonitor(int id) {
        Command.MONITOR_STOP.setRequest(id);
        sendRequest(Command.MONITOR_STOP);
    }

    /**
     * 获取若干个从特定序号开始到最新的连续广播数据
     */
    public synchronized void getNumberDataFromIndex(int clientId, int number, int startId) {
        // Payload is the encoding of startId followed by that of number; a null encoding is left
        // out instead of failing the request.
        byte[] startIdByte = DataFormatUtil.int2WordBytesAndLow(startId);
        byte[] numberByte = DataFormatUtil.int2WordBytesAndLow(number);

        List<Byte> byteList = new ArrayList<>();
        if (startIdByte != null) {
            for (byte aByte : startIdByte) {
                byteList.add(aByte);
            }
        }
        if (numberByte != null) {
            for (byte aByte : numberByte) {
                byteList.add(aByte);
            }
        }

        // Copies the boxed list into a byte array for RequestBean; its length is the sum of both
        // encodings.
        byte[] dataArray = new byte[byteList.size()];

        for (int i = 0; i < dataArray.length; i++) {
            dataArray[i] = byteList.get(i);
        }
        // Reset before sending so the progress chunks of this download are numbered from 0.
        mProgressIndex = 0;
        sendRequest(new RequestBean(OPCode.GET, OBJCode.NDFI, dataArray, REQUEST_NUMBER_DATA_FROM_INDEX, clientId));
    }


    /**
     * 获取从特定序号开始的全部广播数据
     */
    public synchronized void getAllDataFromIndex(int clientId, int startId) {
        // Same reset as getNumberDataFromIndex; the payload here is only the startId encoding.
        mProgressIndex = 0;
        sendRequest(new RequestBean(OPCode.GET, OBJCode.ADFI, DataFormatUtil.int2WordBytesAndLow(startId), REQUEST_ALL_DATA_FROM_INDEX, clientId));

    }

    /**
     * 获取广播总条数
     */
    public synchronized void getAllDataCount(int id) {
        // The reply reaches onGetAllDataCount through the REQUEST_AC case of receiveData.
        Command.AC.setRequest(id);
        sendRequest(Command.AC);
    }


    /**
     * 获取全部广播数据
     */
    public synchronized void getAllData(int id) {
        // The data itself arrives in chunks through checkReturn's queue and onGetProgressData; the
        // REQUEST_AD case of receiveData only logs.
        mProgressIndex = 0;
        Command.AD.setRequest(id);
        sendRequest(Command.AD);
    }

    /**
     * 获取电量
     */
    public synchronized void getBattery(int id) {
        // The reply is decoded in checkReturn's battery branch when it is not shaped like a
        // command reply.
        Command.GET_BATTERY.setRequest(id);
        sendRequest(Command.GET_BATTERY);
    }

    /**
     * 获取设备名称
     */
    public void getName(int id) {
        // The name reaches onGetName through receiveData, and getReturnData also keeps the
        // packet's hex text in emitterCode.
        Command.GET_NAME.setRequest(id);
        sendRequest(Command.GET_NAME);
    }

    //获取最大可存储数量
    public void getMaxNumber(int id) {
        // The reply is only logged in receiveData; no callback reports the maximum.
        Command.GET_MAXNUM.setRequest(id);
        sendRequest(Command.GET_MAXNUM);
    }

    public void disConnection(int id) {
        // The reply is only logged; getReturnData skips its FF113355EE-prefix log line when this
        // is the current request.
        Command.CON_DIS.setRequest(id);
        sendRequest(Command.CON_DIS);
    }

    //获取SN 序列号
    public void getSn(int id) {
        // The serial number reply is only logged.
        Command.GET_SN.setRequest(id);
        sendRequest(Command.GET_SN);
    }

    //获取版本
    public void getVersion(int id) {
        // A command-shaped version reply goes through receiveData's REQUEST_VERSION case and any
        // other is decoded and logged in checkReturn; neither reaches a callback.
        Command.GET_VERSION.setRequest(id);
        sendRequest(Command.GET_VERSION);
    }

    //启动认证
    public void doAuthorization(int id) {
        // Set before sending; receiveData's REQUEST_AUTHORIZATION case moves it to
        // AUTHORIZATION_SUCCESSFUL or AUTHORIZATION_FAILED once the reply is parsed and a callback
        // is set.
        connectedStatus = "START_AUTHORIZATION";
        Command.AUTHO.setRequest(id);
        sendRequest(Command.AUTHO);
    }

    public void getRecord(int id) {
        // Record replies are only logged, in receiveData or in checkReturn depending on the
        // packet's shape.
        Command.GET_RECORD.setRequest(id);
        sendRequest(Command.GET_RECORD);
    }

    //查询是否有在广播
    public void getMonitorStatus(int id) {
        // The reply reaches onGetMonitorStatus through receiveData.
        Command.MONITOR_STATUS.setRequest(id);
        sendRequest(Command.MONITOR_STATUS);
    }

    //模块内部使用
    protected boolean checkReturn(BluetoothGattCharacteristic characteristic) {
        // The result tells receiveData whether to parse the packet as a command reply: true for
        // command-shaped packets, battery replies and the FF113355EE prefix outside authorization;
        // every other path handles or drops the packet here and returns false.
        RNLog.d(TAG, "$$$$$$$$$$$$校验返回结果");
        byte[] rtValue = characteristic.getValue();

        if (rtValue == null)
            return false;


        String hexStr = DataFormatUtil.bytes2HexString(rtValue);

        // A 9-byte packet is read as a live reading and always returns false, even if it would
        // also look like a command reply, since this test runs first.
        if (rtValue.length == 9) {
            RNLog.d(TAG, "*返回值*：" + DataFormatUtil.bytes2HexString(rtValue));
            // Each pair is reversed before conversion: the index array is bytes 6 then 5, and the
            // current array is bytes 8 then 7.
            byte[] index = new byte[]{rtValue[6], rtValue[5]};
            byte[] eleC = new byte[]{rtValue[8], rtValue[7]};
            Integer[] indexInts = DataFormatUtil.byteArray2Int(index);
            Double[] elecDs = DataFormatUtil.byteArray2Elec(eleC);


            // The callback fires only when both conversions yield at least one value; otherwise
            // the packet is dropped without a log line.
            if (elecDs != null && elecDs.length > 0
                    && indexInts != null && indexInts.length > 0) {

                RNLog.d(TAG, "checkReturn：" + " 电流序号" + indexInts[0] + " 电流值" + elecDs[0]);
                final int eleIndex = indexInts[0];
                final Double value = elecDs[0];
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)
                            return;
                        mDeviceCallback.onUpdateNewData(mDevice, eleIndex, value);
                    }
                });
            }
            return false;
        }

        RNLog.d(TAG, "checkReturn：返回命为：" + hexStr);

        // Byte 3 must be GET or SET and byte 4 a listed OBJCode; see isCommandWord.
        if (isCommandWord(rtValue)) {
            RNLog.d(TAG, "command true");
            return true;
        }

        // Version and record replies that are not command-shaped are decoded and logged here only,
        // never passed on.
        if (requestCode == REQUEST_VERSION) {
            RNLog.d(TAG, "Bt4Th-getVersion:" + hexStr);
            String rtnV = ResponseAnalysis.stringASCIIAnalysis(rtValue);
            RNLog.d(TAG, "Bt4Th-getVersion rtn:" + rtnV);
            return false;
        }

        if (requestCode == REQUEST_RECORD) {
            RNLog.d(TAG, "Bt4Th-getRecord:" + hexStr);
            THStatus[] statuses = ResponseAnalysis.statusAnalysis(rtValue);
            RNLog.d(TAG, "Bt4Th-getRecord rtn:" + Arrays.toString(statuses));
            return false;
        }

        // Only reached when the reply is not shaped like a command reply and the last request was
        // REQUEST_BATTERY. The 16-bit result is reported divided by 10, so 37 becomes 3.7.
        if (requestCode == REQUEST_BATTERY) {
            // Needs at least three bytes, and byte 0 is ignored. For b1 0x2C and b2 0x01 the value
            // is 0x012C, which is 300, reported as 30.0.
            int b1 = rtValue[1] & 0xFF;
            int b2 = rtValue[2] & 0xFF;
            final Double value = (b1 | (b2 << 8)) / 10.0;
            post(new Runnable() {
                @Override
                public void run() {
                    if (mDeviceCallback == null)
                        return;
                    mDeviceCallback.onGetBattery(mDevice, value);
                }
            });
            // true sends the packet on to getReturnData and the switch, which has no battery case,
            // so nothing more is reported.
            return true;
        }


        // The prefix is matched on the hex text; during authorization such a packet is dropped
        // here, otherwise it is passed on to be parsed like a command reply.
        if (hexStr.startsWith("FF113355EE")) {

            if (requestCode == REQUEST_AUTHORIZATION) {
                return false;
            }

            return true;

        }


        byte[] makeUpData = null;
        // Only the three history requests feed the shared queue; for any other request the packet
        // falls through to the final return false.
        if ((requestCode == REQUEST_AD
                || requestCode == REQUEST_ALL_DATA_FROM_INDEX
                || requestCode == REQUEST_NUMBER_DATA_FROM_INDEX) && rtValue != null) {
            for (byte b : rtValue) {
                elList.add(b);
            }

            //按照不定期长度来弹出数据
            if (elList.size() >= 2) {
                // Drains the largest even count: with 5 bytes queued, 4 are taken and 1 stays; a
                // following 3-byte packet makes 4, all of which are taken. A single queued byte
                // produces no chunk.
                int count = (elList.size() % 2) == 0 ? elList.size() : elList.size() - 1;
                makeUpData = new byte[count];
                for (int i = 0; i < count; i++) {
                    makeUpData[i] = elList.removeFirst();
                }
            }
        }


        if (makeUpData != null) {
            RNLog.d(TAG, "getData rtn:" + DataFormatUtil.bytes2HexString(makeUpData));

            // The three branches differ only in which request they match: each passes the chunk
            // through changeHighAndLow and byteArray2Elec and reports it with the next
            // mProgressIndex.
            if (requestCode == REQUEST_AD) {
                // 广播电流（byte）转换为电流值
                final Double[] electricity = DataFormatUtil.byteArray2Elec(DataFormatUtil.changeHighAndLow(makeUpData));

                // The post-increment captures the value before the bump, so the Runnable reports 0
                // for the first chunk even though the field is already 1.
                final int currentIndex = mProgressIndex++;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)
                            return;
                        mDeviceCallback.onGetProgressData(mDevice, electricity, currentIndex);
                    }
                });
                return false;


            } else if (requestCode == REQUEST_NUMBER_DATA_FROM_INDEX) {
                // 广播电流（byte）转换为电流值
                final Double[] electricity = DataFormatUtil.byteArray2Elec(DataFormatUtil.changeHighAndLow(makeUpData));

                final int currentIndex = mProgressIndex++;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)
                            return;
                        mDeviceCallback.onGetProgressData(mDevice, electricity, currentIndex);
                    }
                });
                return false;

            } else if (requestCode == REQUEST_ALL_DATA_FROM_INDEX) {
                // 广播电流（byte）转换为电流值
                final Double[] electricity = DataFormatUtil.byteArray2Elec(DataFormatUtil.changeHighAndLow(makeUpData));

                final int currentIndex = mProgressIndex++;
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)
                            return;
                        mDeviceCallback.onGetProgressData(mDevice, electricity, currentIndex);
                    }
                });
                return false;
            }
        }

        // Reached for packets that are neither command-shaped nor matched above, and for history
        // packets when no even run is ready.
        return false;
    }

    /**
     * 返回命令则正确
     */
    private boolean isCommandWord(byte[] rtValue) {

        // Five bytes is the shortest packet holding both codes at indexes 3 and 4, so shorter
        // packets are never command words.
        if (rtValue == null || (rtValue.length < 5)) {
            return false;
        }

        // Byte 3 is compared with the GET and SET OPCode values, each narrowed to a byte.
        boolean getOrSet = isGetOrSet(rtValue[3]);

        if (!getOrSet) {
            return false;
        }

        boolean command = isCommand(rtValue[4]);

        return command;
    }

    private boolean isGetOrSet(byte b) {

        if (b == OPCode.GET.getValue().byteValue()) {
            return true;
        }

        if (b == OPCode.SET.getValue().byteValue()) {
            return true;
        }

        return false;
    }

    /**
     * Accepts the byte if it equals any listed OBJCode value narrowed to a byte; a code outside
     * this list sends the packet on to checkReturn's other branches.
     */
    private boolean isCommand(byte b) {
        if (b == OBJCode.VOLTAGE.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.RECORD.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.NDFI.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.ADFI.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.AC.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.AD.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.MONITOR.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.ADVINTV.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.AUTHO.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.PW.getValue().byteValue()) {
            return true;
        }

        if (b == OBJCode.CLEINTV.getValue().byteValue()) {
            return true;
        }

        if (b == OBJCode.CLENUM.getValue().byteValue()) {
            return true;
        }

        if (b == OBJCode.NAME.getValue().byteValue()) {
            return true;
        }

        if (b == OBJCode.MAXNUM.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.BATTERY.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.CON_DIS.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.SN.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.VERSION.getValue().byteValue()) {
            return true;
        }
        if (b == OBJCode.CLET_ID.getValue().byteValue()) {
            return true;
        }

        return false;
    }

    /**
     * Splits a packet into a ResponseBean: bytes 0 to 2 are the event, byte 3 the OPCode, byte 4
     * the OBJCode and the rest the data. An 8-byte packet gives a 3-byte event, both codes and 3
     * data bytes; a 5-byte one gives empty data.
     */
    private ResponseBean getReturnData(BluetoothGattCharacteristic characteristic) {
        List<Byte> dataList = new ArrayList<>();
        byte[] rtValue = characteristic.getValue();

        if (rtValue != null) {

            String hexStr = DataFormatUtil.bytes2HexString(rtValue);

            // Only logs; the packet is still parsed below.
            if (requestCode != REQUEST_DISCONNECT && hexStr.startsWith("FF113355EE")) {
                Log.d(TAG, "requestInt命令被舍弃了：断开了连接" + requestInt);
            }
            // This switch only logs, except for REQUEST_NAME, which also keeps the packet's hex
            // text in emitterCode.
            switch (requestCode) {
                case REQUEST_AC:
                    Log.d(TAG, "Bt4Th-getAllDataCount:" + hexStr);
                    break;
                case REQUEST_AD:
                    Log.d(TAG, "Bt4Th-getAllData:" + hexStr);
                    break;
                case REQUEST_AUTHORIZATION:
                    Log.d(TAG, "Bt4Th-doAuthorization:" + hexStr);
                    break;
                case REQUEST_DISCONNECT:
                    Log.d(TAG, "Bt4Th-disConnection:" + hexStr);
                    break;
                case REQUEST_MAX_NUMBER:
                    Log.d(TAG, "Bt4Th-getMaxNumber:" + hexStr);
                    break;
                case REQUEST_NAME:
                    Log.d(TAG, "Bt4Th-getName:" + hexStr);
                    emitterCode = hexStr;
                    break;
                case REQUEST_SN:
                    Log.d(TAG, "Bt4Th-getSn:" + hexStr);
                    break;
                case REQUEST_START_MONITOR:
                    Log.d(TAG, "Bt4Th-startMonitor:" + hexStr);
                    break;
                case REQUEST_STOP_MONITOR:
                    Log.d(TAG, "Bt4Th-stopMonitor:" + hexStr);
                    break;
                case REQUEST_VERSION:
                    Log.d(TAG, "Bt4Th-getVersion:" + hexStr);
                    break;
                case REQUEST_RECORD:
                    Log.d(TAG, "Bt4Th-getRecord:" + hexStr);
                    break;
                case REQUEST_NUMBER_DATA_FROM_INDEX:
                    Log.d(TAG, "Bt4Th-getNumberDataFromIndex:" + hexStr);
                    break;
                case REQUEST_ALL_DATA_FROM_INDEX:
                    Log.d(TAG, "Bt4Th-getAllDataFromIndex:" + hexStr);
                    break;
                default:
                    break;
            }

            for (int i = 0; i < rtValue.length; i++) {
                dataList.add(rtValue[i]);
            }
        }


        // Fewer than five bytes, a null value included, gives null, which receiveData treats as no
        // reply.
        if (dataList.size() >= 5) {

            //构建返回结果数据
            ResponseBean response = new ResponseBean();

            //事件
            byte[] event = new byte[3];
            for (int i = 0; i < event.length; i++) {
                // remove(0) on a List<Byte> removes by index, so each call takes the current head
                // and shifts the rest down.
                event[i] = dataList.remove(0);
            }
            response.setEvent(event);
            //OPCode
            response.setOpCode(OPCode.valueOf(dataList.remove(0)));
            //OBJCode
            response.setObjCode(OBJCode.valueOf(dataList.remove(0)));
            //数据内容
            Byte[] bytes = dataList.toArray(new Byte[]{});
            byte[] bytesArray = new byte[bytes.length];
            for (int i = 0; i < bytes.length; i++) {
                bytesArray[i] = bytes[i].byteValue();
            }
            response.setData(bytesArray);

            return response;
        }

        return null;
    }


    /**
     * 字节转换
     */
    public static int byteToInt(byte b) {
        // Masks to an unsigned value: (byte) 0xF0 is -16 as a Java byte and comes back as 240.
        return b & 0xFF;
    }

}
