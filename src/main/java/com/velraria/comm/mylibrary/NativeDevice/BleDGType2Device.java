/*
 * Drives a continuous glucose monitor over Bluetooth LE GATT, turning request methods into framed
 * writes and notifications back into callbacks. After service discovery, one characteristic is
 * bound and used both for notifications and for writes, so requests fail until that step has run.
 * Each request method stores its request code in requestCode before writing, and receiveData,
 * checkReturn and getReturnData use that code to decide how every later notification is read.
 * Nine-byte notifications are live readings, and frames with valid op/object bytes are parsed into
 * a ResponseBean. During bulk downloads, raw bytes are buffered and released as even-length chunks
 * into progress callbacks, which reach the caller through the device manager's update loop.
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

public class BleDGType2Device  extends BleNativeDevice implements BleNativeDYDevice {
    /**
     * Log tag shared by every log call in this class, through both Log and RNLog.
     */
    private String TAG = "BLE_DY_GLU";
    /**
     * Standard Bluetooth client characteristic configuration descriptor UUID, written to switch
     * notifications on or off.
     */
    private String CLIENT_CHARACTERISTIC_CONFIG =  "00002902-0000-1000-8000-00805f9b34fb";
   private static final String UUID_BTLE_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    /**
     * Receive and send UUIDs hold the same value; getNotifyCharacteristicUUID reports the send
     * one, while channel setup looks up its characteristic by a separate literal UUID.
     */
    private static final String UUID_BTLE_RECEIVE = "0000ffe1-0000-1000-8000-00805f9b34fb";
    private static final String UUID_BTLE_SEND = "0000ffe1-0000-1000-8000-00805f9b34fb";
    /**
     * Set through setNativeDeviceCallback; every posted callback checks it for null first, so
     * events are silently dropped when no callback is registered.
     */
    private BleNativeDYDeviceCallback mDeviceCallback = null;
    private BleDevice mDevice = null;
    private BleDeviceManager mDeviceManager = null;
    /**
     * The characteristic found at service discovery; notifications are enabled on it and disabled
     * by disableNotifications.
     */
    private BluetoothGattCharacteristic mNotifyCharacteristic;
    BluetoothGattService mDeviceService;
    /**
     * Write target for requests; it is the same object as mNotifyCharacteristic, and while it is
     * null sendTHData reports an error instead of writing.
     */
    private BluetoothGattCharacteristic mGattCharacteristicTrans;
    /**
     * Overwritten with the full hex string of each reply that arrives while GET_NAME is the
     * current request.
     */
    private String emitterCode = "00000";
    private static int queId = -1;
    /**
     * The last request this monitor sent decides how its replies are decoded, and only one
     * outstanding request can be tracked at a time.
     */
    private int requestCode = 0;
    /**
     * Key of the last request, copied from RequestBean.getRequest(); it is only used in a log line
     * when a reply with the special prefix arrives for a request other than disconnect.
     */
    private int requestInt = 0;
    /**
     * Static, so the buffer is shared by every instance; it keeps an odd leftover byte of a bulk
     * download until the next notification supplies its partner byte.
     */
    protected static LinkedList<Byte> elList = new LinkedList<>();

    @Override
    public String getDeviceDisplayName() {
        // Fixed Chinese display name meaning dynamic glucose meter.
        return "动态血糖仪";
    }

    @Override
    public String getDeviceServiceUUID() {
        return UUID_BTLE_SERVICE;
    }
    @Override
    public String getNotifyCharacteristicUUID() {
        return UUID_BTLE_SEND;
    }

    /**
     * Events this device reports to the caller; each is invoked from a Runnable handed to post,
     * and the current-value methods carry the decoded index and value rather than raw bytes.
     */
    public interface  BleNativeDYDeviceCallback extends BleNativeDeviceCallback{
        public void onStartMonitor(BleDevice device, Boolean isStart);
        public void onStopMonitor(BleDevice device, Boolean isStop);
        public void onGetAllDataCount(BleDevice device, int count);

        /**
         * @param device
         * @param eleIndex 电流序号
         * @param ele 电流值
         */
        public void onUpdateNewData(BleDevice device,int eleIndex, Double ele);
        public void onAuthenticated(BleDevice device ,Boolean isSuc);
        public void onGetName(BleDevice device ,String name);
        public void onGetProgressData(BleDevice device ,Double[] data,int progress);
        public void onGetMonitorStatus(BleDevice device ,Boolean isStartMonitor);
        public void onCreatedChannel(BleDevice device);
    }

    /**
     * Thin wrappers over the manager's update loop and main loop; only the update-loop pair is
     * used in this class, for channel setup and all callbacks.
     */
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
    public void setNativeDeviceCallback(BleNativeDeviceCallback deviceCallback){
        // The cast requires a BleNativeDYDeviceCallback; passing any other BleNativeDeviceCallback
        // throws ClassCastException here rather than at event time.
        this.mDeviceCallback = (BleNativeDYDeviceCallback)deviceCallback;
    }

    @Override
    public String getConnectedStatus() {
        // connectedStatus moves through CREATING_CHANNEL, CREATED_CHANNEL, START_AUTHORIZATION and
        // then AUTHORIZATION_SUCCESSFUL or AUTHORIZATION_FAILED as the methods below run.
        return connectedStatus;
    }

    /**
     * Needs a command of at least 16 bytes: the CRC16 runs over bytes 4 to 13, seeded with 0xFFFF,
     * and is compared with the little-endian value in bytes 14 and 15. For example, byte 14 = 0x34
     * and byte 15 = 0x12 give 0x12 * 256 + 0x34 = 0x1234, which must equal the computed CRC.
     */
    public static boolean checkedCommandCRC(byte[] command){
        byte[] datas = new byte[10];
        System.arraycopy(command,4,datas,0,10);
        int crc = BleDeviceCRC.calcCrc16(datas,0,datas.length,0xFFFF);
        long  calc = (long)(command[15] & 0xff) * 256 +  (command[14] & 0xff );
        return calc == crc;
    }

    int mProgressIndex = 0;
    byte[] mDataList = new byte[0];
    /**
     * 服务发现后建立通信通道并开启通知
     */
    @Override
    public void onServicesDiscovered_mainThread(BluetoothGatt gatt, int status) {
        RNLog.d(TAG,"找到服务,开始处理");
        // Status is set before the GATT result is checked, so it stays CREATING_CHANNEL if no
        // matching characteristic is found or no callback is registered.
        connectedStatus = "CREATING_CHANNEL";
        if(status == BluetoothGatt.GATT_SUCCESS){
            List<BluetoothGattService> servieList = gatt.getServices();
            for(BluetoothGattService service:servieList){
                // Services are scanned in order, and the first one holding this characteristic
                // wins; the break below stops the search after it.
                mNotifyCharacteristic = service.getCharacteristic(UUID.fromString("0000ffb2-0000-1000-8000-00805f9b34fb"));
                if(mNotifyCharacteristic==null){
                    continue;
                }
                // Write-without-response is set so requests written through
                // mGattCharacteristicTrans do not wait for a write acknowledgement.
                mNotifyCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                mGattCharacteristicTrans = mNotifyCharacteristic;
                // When a post is needed, notification setup and the CREATED_CHANNEL status run
                // later on the update loop, so the status is not yet changed when this method
                // returns.
                if(postNeeded()){
                    post(new Runnable() {
                        @Override
                        public void run() {
                            enableNotification(gatt,true,mNotifyCharacteristic);
                            if(mDeviceCallback == null) return;
                            connectedStatus = "CREATED_CHANNEL";
                            mDeviceCallback.onCreatedChannel(mDevice);
                        }
                    });
                }else{
                    enableNotification(gatt,true,mNotifyCharacteristic);
                    if(mDeviceCallback == null) return;
                    connectedStatus = "CREATED_CHANNEL";
                    mDeviceCallback.onCreatedChannel(mDevice);
                }
                break;
            }
        }else{
            // A failed discovery is reported to the manager as an error carrying the GATT status
            // code.
            mDeviceManager.uhOh(mDevice,"service status error:"+status);
        }
    }

    /**
     * Two-step enable: the local notification flag is set first, then the configuration descriptor
     * is written to the device. Failures of either step go to mDeviceManager.uhOh, except a
     * missing descriptor, which only logs and returns.
     */
    private void enableNotification(BluetoothGatt mBluetoothGatt, boolean enable, BluetoothGattCharacteristic tempCharacteristic) {
        if (mBluetoothGatt == null) {
            Log.e(TAG, "gatt 为空");
            return;
        }

        if (!mBluetoothGatt.setCharacteristicNotification(tempCharacteristic, enable)) {
            Log.e(TAG, "设置Gatt失败");
            mDeviceManager.uhOh(mDevice,"set gatt notify error");
            return;
        }

        BluetoothGattDescriptor clientConfig = tempCharacteristic.getDescriptor(UUID
                .fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig == null) {
            Log.e(TAG,"clientConfig为空,但好像也不是特别影响");
            return;
        }
        // Any exception from this first setValue goes to uhOh and stops the setup; the value is
        // then replaced by the enable or disable value before the write.
        try{
            clientConfig.setValue(new byte[]{0x00,0x01});
        }catch(Exception w){
            mDeviceManager.uhOh(mDevice,"null exception");
            return;
        }
        if (enable) {
            Log.i(TAG, "enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        } else {
            Log.i(TAG, "disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        // writeDescriptor only starts an asynchronous write; a false return means the write could
        // not be queued and is treated as an error.
        if (!mBluetoothGatt.writeDescriptor(clientConfig)) {
            Log.i(TAG, "write descriptor error");
            mDeviceManager.uhOh(mDevice,"write descriptor error");
        }
    }
    /**
     * Writes only payloads of 1 to 20 bytes; empty, null or longer data is dropped without a log.
     */
    private void sendData(byte[] data){
        if(data!=null&&data.length>0&data.length<21){
            if(!mGattCharacteristicTrans.setValue(data)||
                    !mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicTrans)) {
                Log.d(TAG,"数据长度不在指定范围内");
            }else{
                Log.d(TAG,"send data OK");
            }
        }
    }

    @Override
    public synchronized void receiveData(BluetoothGattCharacteristic gattCharacteristic){
        RNLog.d(TAG,"received data");
        // checkReturn consumes live readings and bulk data itself and returns true only for frames
        // that should be parsed here, so anything else ends at this check.
        boolean isNewCommand = checkReturn(gattCharacteristic);
        if(isNewCommand){
            ResponseBean bean = getReturnData(gattCharacteristic);
            if(bean == null){
                RNLog.d(TAG,"no respond");
                return;
            }
            // The reply is interpreted by the last request sent, not by the object code inside the
            // frame, so a late reply to an earlier request is decoded as the current one.
            switch (requestCode) {
                // 开始测量指令
                case RequestCode.MONITOR_START:
                    RNLog.d(TAG,"Bt4Th-startMonitor:"+bean);
                    final Boolean iSuc = ResponseAnalysis.booleanAnalysis(bean, OPCode.SET, OBJCode.MONITOR);
                    RNLog.d(TAG,"Bt4Th-startMonitor:"+iSuc);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDeviceCallback == null) return;
                            mDeviceCallback.onStartMonitor(mDevice,iSuc);
                        }
                    });
                    break;
                // 停止测量指令
                case RequestCode.MONITOR_STOP:
                    RNLog.d(TAG,"Bt4Th-stopMonitor:"+bean);
                    final Boolean rtn = ResponseAnalysis.booleanAnalysis(bean, OPCode.SET, OBJCode.MONITOR);
                    RNLog.d(TAG,"Bt4Th-stopMonitor:"+rtn);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDeviceCallback == null) return;
                            mDeviceCallback.onStopMonitor(mDevice,rtn);
                        }
                    });
                    break;
                // 获取全部电流数据条数
                case RequestCode.AC:
                    RNLog.d(TAG,"Bt4Th-getAllDataCount:"+bean);
                    // intAnalysis returns an array whose first element is the count; a null array
                    // leaves count null and skips the callback.
                    Integer[] rtnInt = ResponseAnalysis.intAnalysis(bean, OPCode.GET, OBJCode.AC);
                    Integer count = null;
                    if (rtnInt != null){
                        count = rtnInt[0];
                    }
                    RNLog.d(TAG,"Bt4Th-getAllDataCount:"+count);
                    if (count == null) break; // not a count reply
                    final int iCount = count;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDeviceCallback == null) return;
                            mDeviceCallback.onGetAllDataCount(mDevice,iCount);
                        }
                    });
                    break;
                // 获取全部电流数据
                case RequestCode.AD:
                    RNLog.d(TAG,"Bt4Th-getAllData:"+bean);
                    // The AD reply itself is only logged; the current values of this download
                    // arrive as raw notifications handled in checkReturn.
                    Boolean allDataRtn = ResponseAnalysis.booleanAnalysis(bean, OPCode.GET, OBJCode.AD);
                    RNLog.d(TAG,"Bt4Th-getAllData:"+allDataRtn.toString());
                    break;
                // 获取仪器名称
                case RequestCode.GET_NAME:
                    RNLog.d(TAG,"Bt4Th-getName:"+bean);
                    final String getNameRtn = ResponseAnalysis.stringASCIIAnalysis(bean, OPCode.GET, OBJCode.NAME);
                    RNLog.d(TAG,"Bt4Th-getName:"+getNameRtn);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDeviceCallback == null) return;
                            mDeviceCallback.onGetName(mDevice,getNameRtn);
                        }
                    });
                    break;
                // 获取缓存电流个数上限
                case RequestCode.GET_MAXNUM:
                    RNLog.d(TAG,"Bt4Th-getMaxNumber:"+bean);
                    Integer[] iMaxNumber = ResponseAnalysis.intAnalysis(bean, OPCode.GET, OBJCode.MAXNUM);
                    Integer maxNumber = null;
                    if(iMaxNumber!=null){
                        maxNumber = iMaxNumber[0];
                    }
                    RNLog.d(TAG,"Bt4Th-getMaxNumber:"+maxNumber);
                    break;
                // 断开连接命令
                case RequestCode.CON_DIS:
                    RNLog.d(TAG,"Bt4Th-disConnection:"+bean);
                    Boolean disConRtn = ResponseAnalysis.booleanAnalysis(bean, OPCode.SET, OBJCode.CON_DIS);
                    RNLog.d(TAG,"Bt4Th-disConnection:"+disConRtn);
                    break;
                // 获取仪器序列号
                case RequestCode.GET_SN:
                    RNLog.d(TAG,"Bt4Th-getSn:"+bean);
                    String getSnRtn = ResponseAnalysis.stringASCIIAnalysis(bean, OPCode.GET, OBJCode.SN);
                    RNLog.d(TAG,"Bt4Th-getSn:"+getSnRtn);
                    break;
                // 获取固件版本
                case RequestCode.GET_VERSION:
                    RNLog.d(TAG,"Bt4Th-getVersion:"+bean);
                    String getVersionRtn = ResponseAnalysis.stringASCIIAnalysis(bean, OPCode.GET, OBJCode.VERSION);
                    RNLog.d(TAG,"Bt4Th-getVersion:"+getVersionRtn);
                    break;
                // 验证仪器
                case RequestCode.AUTHO:
                    RNLog.d(TAG,"Bt4Th-doAuthorization:"+bean);
                    final Boolean isSuc = ResponseAnalysis.booleanAnalysis(bean, OPCode.GET, OBJCode.AUTHO);
                    RNLog.d(TAG,"Bt4Th-doAuthorization:"+isSuc);
                    // The status is changed inside the posted Runnable, so it turns into
                    // AUTHORIZATION_SUCCESSFUL or AUTHORIZATION_FAILED only when a callback is
                    // registered.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDeviceCallback == null) return;
                            if(isSuc){
                                connectedStatus = "AUTHORIZATION_SUCCESSFUL";
                            }else{
                                connectedStatus = "AUTHORIZATION_FAILED";
                            }
                            mDeviceCallback.onAuthenticated(mDevice,isSuc);
                        }
                    });
                    break;
                // 获取运行状态信息
                case RequestCode.GET_RECORD:
                    RNLog.d(TAG,"Bt4Th-getRecord:"+bean);
                    // Record, serial, version, max-number, disconnect and index-based replies are
                    // decoded only for logging; none of them reaches the callback.
                    THStatus[] recordRtn = ResponseAnalysis.statusAnalysis(bean, OPCode.GET, OBJCode.RECORD);
                    RNLog.d(TAG,"Bt4Th-getRecord:"+recordRtn);
                    break;
                // 获取某个序号之后的某个数据个数的电流
                case RequestCode.NDFI:
                    RNLog.d(TAG,"Bt4Th-getNumberDataFromIndex:"+bean);
                    double[] ndfiRtn = ResponseAnalysis.electricAnalysis(bean, OPCode.GET, OBJCode.NDFI);
                    RNLog.d(TAG,"Bt4Th-getNumberDataFromIndex:"+ndfiRtn.toString());
                    break;
                // 获取某个序号之后的全部电流
                case RequestCode.ADFI:
                    RNLog.d(TAG,"Bt4Th-getAllDataFromIndex:"+bean);
                    double[] adfiRtn = ResponseAnalysis.electricAnalysis(bean, OPCode.GET, OBJCode.ADFI);
                    RNLog.d(TAG,"Bt4Th-getAllDataFromIndex:"+adfiRtn.toString());
                    break;
                case RequestCode.MONITOR_STATUS:
                    RNLog.d(TAG,"Bt4Th-getMonitorStatus:"+bean);
                    // The monitor state arrives as an integer and is turned into a boolean; it
                    // shares OBJCode.MONITOR with the start and stop replies.
                    final Boolean isStartMonitor = ResponseAnalysis.intToBooleanAnalysis(bean, OPCode.GET, OBJCode.MONITOR);
                    RNLog.d(TAG,"Bt4Th-getMonitorStatus:"+isStartMonitor);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDeviceCallback == null) return;
                            mDeviceCallback.onGetMonitorStatus(mDevice,isStartMonitor);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public boolean disableNotifications() {
        BleDeviceConnect deviceConnect = mDevice.getDeviceConnect();
        if(deviceConnect == null) return false;
        BluetoothGatt mBluetoothGatt = deviceConnect.getGatt();
        if(mBluetoothGatt==null||mNotifyCharacteristic==null) {
            return false;
        }
        if(!mBluetoothGatt.setCharacteristicNotification(mNotifyCharacteristic,false)){
            return false;
        }
        BluetoothGattDescriptor desc=mNotifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if(desc==null){
            return false;
        }
        Log.i(TAG, "disable notification");
        desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return mBluetoothGatt.writeDescriptor(desc);
    }

    /**
     * Package-private, so instances are created from within this package; the device and manager
     * must be non-null for the callbacks and sends below.
     */
    BleDGType2Device(BleDevice device,BleDeviceManager deviceManager){
        mDevice = device;
        mDeviceManager = deviceManager;
    }

    /**
     * requestCode and requestInt are recorded before the write, so even a failed send changes how
     * the next notifications are interpreted. Returns true only when the characteristic write was
     * queued; any exception is printed and gives false.
     */
    public boolean sendRequest(RequestBean bean){
        RNLog.d(TAG,"IBtConnectionImpl 已经连接上蓝牙，环境就绪，发送命令开始........ ");
        requestCode = bean.getRequestCode();
        requestInt= bean.getRequest();
        byte[] trans = bean.toTransaction();
        RNLog.d(TAG, DataFormatUtil.bytes2HexString(trans));
        try {
            if (sendTHData(trans)) {
                RNLog.d(TAG, "IBtConnectionImpl 命令数据发送成功");
                return true;
            } else {
                RNLog.d(TAG, "IBtConnectionImpl 发送数据失败");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }
    /**
     * Fails with a manager error until service discovery has bound the characteristic; the
     * setValue result is ignored and only the write's queued status is returned.
     */
    private boolean sendTHData(byte[] data) {
        if(mGattCharacteristicTrans==null){
            RNLog.d(TAG,"sendTHData 11111");
            mDeviceManager.uhOh(mDevice,"send error");
            return false;
        }
        mGattCharacteristicTrans.setValue(data);
        if(mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicTrans)){
            return true;
        }

        return false;
    }

    /**
     * 开始血糖数据连续变化
     */
    public synchronized void startMonitor(int key){
        // The key is stored on the shared Command.MONITOR_START bean, so the bean carries the most
        // recent key for every sender; the same pattern repeats in the getters below.
        Command.MONITOR_START.setRequest(key);
        this.sendRequest(Command.MONITOR_START);
    }

    /**
     * 停止血糖数据连续变化
     */
    public synchronized void stopMonitor(int key){
        Command.MONITOR_STOP.setRequest(key);
        this.sendRequest(Command.MONITOR_STOP);
    }

    /**
     * 获取某个序号之后的某个数据个数的电流
     */
    public synchronized void getNumberDataFromIndex(int key,int count,int startIndex){
        // The payload holds startIndex's bytes followed by count's bytes; a null conversion adds
        // nothing.
        byte[] startIndexBytes = DataFormatUtil.int2WordBytesAndLow(startIndex);
        byte[] countBytes = DataFormatUtil.int2WordBytesAndLow(count);
        List<Byte> list = new ArrayList<>();
        if(startIndexBytes !=null){
            for(byte r:startIndexBytes){
                list.add(r);
            }
        }
        if(countBytes !=null){
            for(byte r:countBytes){
                list.add(r);
            }
        }
        byte[] data = new byte[list.size()];
        for (int i = 0; i < data.length; i++) {
            data[i] = list.get(i);
        }
        // The chunk counter restarts at 0 so the first onGetProgressData of this download reports
        // progress 0.
        mProgressIndex = 0;
        this.sendRequest(new RequestBean(OPCode.GET, OBJCode.NDFI,data,RequestCode.NDFI,key));
    }
    /**
     * 获取某个序号之后的全部电流
     */
    public synchronized void getAllDataFromIndex(int key,int startIndex){
        // Resetting before sending matters because chunks may start arriving as soon as the write
        // is queued.
        mProgressIndex = 0;
        // The payload is the converted startIndex only; replies are handled under RequestCode.ADFI.
        byte[] startIndexBytes = DataFormatUtil.int2WordBytesAndLow(startIndex);
        this.sendRequest(new RequestBean(OPCode.GET, OBJCode.ADFI,startIndexBytes,RequestCode.ADFI,key));
    }

    /**
     * 获取全部电流数据条数
     * int
     */
    public synchronized void getAllDataCount(int key){
        Command.AC.setRequest(key);
        this.sendRequest(Command.AC);
    }

    /**
     * 获取全部电流数据
     */
    public synchronized void getAllData(int key){
        // Progress numbering restarts for the whole download; the data itself is handled by
        // checkReturn while requestCode is AD.
        mProgressIndex = 0;
        Command.AD.setRequest(key);
        this.sendRequest(Command.AD);
    }

    /**
     * 获取仪器名称
     * String
     */
    public void getName(int key){
        Command.GET_NAME.setRequest(key);
        this.sendRequest(Command.GET_NAME);
    }
    /**
     * 获取缓存电流个数上限
     * Integer
     */
    public void getMaxNumber(int key){
        Command.GET_MAXNUM.setRequest(key);
        this.sendRequest(Command.GET_MAXNUM);
    }
    /**
     * 断开连接命令
     * boolean
     */
    public void disConnection(int key){
        Command.CON_DIS.setRequest(key);
        this.sendRequest(Command.CON_DIS);
    }
    /**
     * 获取仪器序列号
     * String
     */
    public void getSn(int key){
        Command.GET_SN.setRequest(key);
        this.sendRequest(Command.GET_SN);
    }
    /**
     * 获取固件版本
     * String
     */
    public void getVersion(int key){
        Command.GET_VERSION.setRequest(key);
        this.sendRequest(Command.GET_VERSION);
    }
    /**
     * 验证仪器
     * Boolean
     */
    public void doAuthorization(int key){
        // Status is set before sending; it changes again only when the AUTHO reply is posted to
        // the callback.
        connectedStatus = "START_AUTHORIZATION";
        Command.AUTHO.setRequest(key);
        this.sendRequest(Command.AUTHO);
    }
    /**
     * 获取运行状态信息
     * THStatus
     */
    public void getRecord(int key){
        Command.GET_RECORD.setRequest(key);
        this.sendRequest(Command.GET_RECORD);
    }




    public void getMonitorStatus(int key){
        Command.MONITOR_STATUS.setRequest(key);
        this.sendRequest(Command.MONITOR_STATUS);
    }

    /**
     * 血糖仪返回结果判断
     */
    protected boolean checkReturn(BluetoothGattCharacteristic gattChar){

        // Sorts each notification into one of these cases: a live reading (9 bytes), a command
        // frame (returns true), a version or record dump, a prefixed frame, or a bulk-download
        // chunk. Only the command frame and some prefixed frames return true and go on to full
        // parsing in receiveData.
        RNLog.d(TAG,"$$$$$$$$$$$$校验返回结果");
        byte[] datas = gattChar.getValue();


        if(datas!=null){
            String value = DataFormatUtil.bytes2HexString(datas);
            /*
             * 9字节为实时数据：电压、电流序号、电流值
             */

            if(datas.length==9){
                RNLog.d(TAG,"*返回值*：" + DataFormatUtil.bytes2HexString(datas));
                // Bytes are reversed before conversion: index from bytes 6 then 5, value from
                // bytes 8 then 7, so a live frame must be exactly 9 bytes.
                byte[] low = new byte[]{datas[6],datas[5]};
                byte[] elcs = new byte[]{datas[8],datas[7]};

                Integer[] lows = DataFormatUtil.byteArray2Int(low);
                Double[] elcsl = DataFormatUtil.byteArray2Elec(elcs);
                if(elcsl!=null&&elcsl.length >0&&lows!=null&&lows.length>0){
                    RNLog.d(TAG,"checkReturn： "+"电流序号"+lows[0]+" 电流值"+elcsl[0]);
                    final int eleIndex = lows[0];
                    final Double ele = elcsl[0];
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDeviceCallback == null) return;
                            mDeviceCallback.onUpdateNewData(mDevice,eleIndex,ele);
                        }
                    });
                }
                // Live readings return false even after a callback is posted, so receiveData does
                // not parse them a second time.
                return false;
            }
            RNLog.d(TAG,"checkReturn："+"返回命为："+ value);
            // Checked before the request-specific cases, so any frame with a known op and object
            // byte is parsed as a reply whatever request is current.
            if(isCommandWord(datas)){
                RNLog.d(TAG,"command true");
                return true;
            }
            /**
             * 获取版本号
             */
            if(requestCode == RequestCode.GET_VERSION){
                RNLog.d(TAG,"Bt4Th-getVersion:"+value);
                String rtn = ResponseAnalysis.stringASCIIAnalysis(datas);
                RNLog.d(TAG,"Bt4Th-getVersion rtn:"+rtn);
                return false;
            }
            /**
             * 获取运行状态信息
             */
            if(requestCode == RequestCode.GET_RECORD){
                RNLog.d(TAG,"Bt4Th-getRecord:"+value);
                THStatus[] rtn = ResponseAnalysis.statusAnalysis(datas);
                RNLog.d(TAG,"Bt4Th-getRecord rtn:"+Arrays.toString(rtn));
                return false;
            }
            /**
             * 验证仪器的返回
             */
            if(value.startsWith("FF113355EE")){
                if(requestCode == RequestCode.AUTHO){
                    return false;
                }else{
                    return true;
                }
            }
            /**
             * 获取电流数据（AD、NDFI、ADFI），按偶数字节取出缓存
             */
            byte[] data = null;
            // Only bulk-download requests buffer bytes; for every other request data stays null
            // and the method returns false.
            if(requestCode == RequestCode.AD||requestCode == RequestCode.ADFI||requestCode == RequestCode.NDFI){

                if(datas!=null){
                    for(byte d:datas){
                        elList.add(d);
                    }
                    // Drains the largest even number of buffered bytes and keeps an odd byte for
                    // next time. For example, 5 buffered bytes give a 4-byte chunk with 1 left; a
                    // following 7-byte notification makes 8, and all 8 are drained.
                    if(elList.size()>=2){
                        int length = 0;
                        if(elList.size()%2==0){
                            length = elList.size();
                        }else{
                            length = elList.size() -1;
                        }
                        data = new byte[length];
                        for(int i= 0 ; i<length;i++){
                            data[i] = elList.removeFirst();
                        }
                    }
                }
            }

            if(data!=null&&data.length>0){
                RNLog.d(TAG,"getData rtn:"+ DataFormatUtil.bytes2HexString(data));
                if(requestCode == RequestCode.AD){
                    // Byte pairs are swapped by changeHighAndLow before conversion, and each chunk
                    // gets the next progress number, which increments per notification rather than
                    // per value.
                    final Double[] elcsl = DataFormatUtil.byteArray2Elec(DataFormatUtil.changeHighAndLow(data));

                    final int tempIndex = mProgressIndex++;
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDeviceCallback == null) return;
                            mDeviceCallback.onGetProgressData(mDevice,elcsl,tempIndex);
                        }
                    });
                    return false;

                }
                if(requestCode == RequestCode.NDFI){
                    final Double[] elcsl = DataFormatUtil.byteArray2Elec(DataFormatUtil.changeHighAndLow(data));

                    final int tempIndex = mProgressIndex++;

                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDeviceCallback == null) return;
                            mDeviceCallback.onGetProgressData(mDevice,elcsl,tempIndex);
                        }
                    });
                    return false;
                }
                if(requestCode == RequestCode.ADFI){
                    final Double[] elcsl = DataFormatUtil.byteArray2Elec(DataFormatUtil.changeHighAndLow(data));

                    final int tempIndex = mProgressIndex++;

                    post(new Runnable() {
                        @Override
                        public void run() {
                            if(mDeviceCallback == null) return;
                            mDeviceCallback.onGetProgressData(mDevice,elcsl,tempIndex);
                        }
                    });
                    return false;
                }

            }

            return false;
        }
        return false;

    }

    /**
     * 判断返回命令是否为有效命令
     */
    private boolean isCommandWord(byte[] data){
        // Follows the layout parsed in getReturnData: three event bytes, then the op code at index
        // 3 and the object code at index 4, so frames shorter than 5 bytes never qualify.
        if(data!=null&&data.length>=5){
            if(isGetOrSet(data[3])&&isCommand(data[4])){
                return true;
            }
        }
        return false;
    }

    /**
     * 校验操作码是否为GET或SET
     */
    private boolean isGetOrSet(byte data){
        // Compares against the enum values narrowed to byte, so the match works on signed byte
        // values as received.
        if(data == OPCode.GET.getValue().byteValue()){
            return true;
        }else if(data == OPCode.SET.getValue().byteValue()){
            return true;
        }
        return false;
    }

    /**
     * 校验命令是否是合法命令
     */
    private boolean isCommand(byte data){
        // Whitelist of object codes accepted as reply frames; a byte not listed here sends the
        // frame down the other checkReturn branches instead.
        if(data == OBJCode.VOLTAGE.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.RECORD.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.NDFI.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.ADFI.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.AC.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.AD.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.MONITOR.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.ADVINTV.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.AUTHO.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.PW.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.CLEINTV.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.CLENUM.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.NAME.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.MAXNUM.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.CON_DIS.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.SN.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.VERSION.getValue().byteValue()){
            return true;
        }else if(data == OBJCode.CLET_ID.getValue().byteValue()){
            return true;
        }
        return false;
    }

    /**
     * 解析返回数据：前3字节为事件，随后依次为操作码、命令码和数据
     */
    private ResponseBean getReturnData(BluetoothGattCharacteristic gattChar){
        List<Byte> bRtnData = new ArrayList<>();
        byte[] datas = gattChar.getValue();


        if(datas !=null){
            String value = DataFormatUtil.bytes2HexString(datas);
            // This prefix on any request other than disconnect is only logged; parsing
            // continues.
            if (requestCode != RequestCode.CON_DIS&&value.startsWith("FF113355EE")) {
                Log.d(TAG, 
                        "requestInt命令被舍弃了：断开了连接" + requestInt); 
            }



            switch (requestCode) {
                // 开始测量指令
                case RequestCode.MONITOR_START:
                    Log.d(TAG,"Bt4Th-startMonitor:"+value);
                    break;
                // 停止测量指令
                case RequestCode.MONITOR_STOP:
                    Log.d(TAG,"Bt4Th-stopMonitor:"+value);
                    break;
                // 获取全部电流数据条数
                case RequestCode.AC:
                    Log.d(TAG,"Bt4Th-getAllDataCount:"+value);
                    break;
                // 获取全部电流数据
                case RequestCode.AD:
                    Log.d(TAG,"Bt4Th-getAllData:"+value);
                    break;
                // 获取仪器名称
                case RequestCode.GET_NAME:
                    Log.d(TAG,"Bt4Th-getName:"+value);
                    emitterCode = value;
                    break;
                // 获取缓存电流个数上限
                case RequestCode.GET_MAXNUM:
                    Log.d(TAG,"Bt4Th-getMaxNumber:"+value);
                    break;
                // 断开连接命令
                case RequestCode.CON_DIS:
                    Log.d(TAG,"Bt4Th-disConnection:"+value);
                    break;
                // 获取仪器序列号
                case RequestCode.GET_SN:
                    Log.d(TAG,"Bt4Th-getSn:"+value);
                    break;
                // 获取固件版本
                case RequestCode.GET_VERSION:
                    Log.d(TAG,"Bt4Th-getVersion:"+value);
                    break;
                // 验证仪器
                case RequestCode.AUTHO:
                    Log.d(TAG,"Bt4Th-doAuthorization:"+value);
                    break;
                // 获取运行状态信息
                case RequestCode.GET_RECORD:
                    Log.d(TAG,"Bt4Th-getRecord:"+value);
                    break;
                // 获取某个序号之后的某个数据个数的电流
                case RequestCode.NDFI:
                    Log.d(TAG,"Bt4Th-getNumberDataFromIndex:"+value);
                    break;
                // 获取某个序号之后的全部电流
                case RequestCode.ADFI:
                    Log.d(TAG,"Bt4Th-getAllDataFromIndex:"+value);
                    break;
                default:
                    break;
            }
            // All bytes are copied into a list so the header bytes can be removed from the front
            // in order.
            for(int i = 0 ; i < datas.length ;i++){
                bRtnData.add(datas[i]);
            }
        }
        // At least 5 bytes are needed for the header; for an 8-byte frame, 3 event bytes, the op
        // code and the object code are removed, leaving 3 data bytes. Shorter or null frames give
        // null.
        if(bRtnData.size()>=5){
            ResponseBean bean = new ResponseBean();
            byte[] event = new byte[3];
            for(int i = 0 ; i < event.length ;i++){
                event[i] = bRtnData.remove(0);
            }
            bean.setEvent(event);
            // OPCode.valueOf and OBJCode.valueOf take the byte at the current front of the list,
            // which after removing the event is index 3, then index 4 of the original frame.
            OPCode opCode = OPCode.valueOf(bRtnData.remove(0));
            bean.setOpCode(opCode);
            OBJCode objCode = OBJCode.valueOf(bRtnData.remove(0));
            bean.setObjCode(objCode);
            Byte[] sData = bRtnData.toArray(new Byte[]{});
            byte[] data = new byte[sData.length];
            for(int i =0 ; i < data.length; i++){
                data[i] = sData[i];
            }
            bean.setData(data);
            return bean;
        }

        return null;
    }
    /**
     * For example, byte 0x9C (signed -100) gives 156.
     */
    public static int byteToInt(byte b) {
        //Java 总是把 byte 当做有符处理；我们可以通过将其和 0xFF 进行二进制与得到它的无符值
        return b & 0xFF;
    }
}
