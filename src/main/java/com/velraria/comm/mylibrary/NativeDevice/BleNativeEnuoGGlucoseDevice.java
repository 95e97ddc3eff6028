/*
 * Handles a glucose meter over BLE. Once services are discovered, it finds one service with a
 * notify characteristic and a send characteristic, makes the send characteristic write without
 * response, and then turns on notifications through the client configuration descriptor. Each
 * notified value is one frame for receiveData. That method checks the header, length byte and CRC,
 * and drops a frame whose measurement time matches the last accepted one. New readings go to the
 * callback as GlucoseData, and every frame that passes the checks gets a two-byte acknowledgement.
 * Each step runs inline or is posted to the manager's update loop or main loop, as that loop
 * reports.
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

public class BleNativeEnuoGGlucoseDevice extends BleNativeDevice {

    public final static String UUID_BTLE_SERVICE = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    public final static String UUID_BTLE_RECEIVE = "49535343-1e4d-4bd9-ba61-23c647249616";
    public final static String UUID_BTLE_SEND = "49535343-8841-43f4-a8d4-ecbe34729bb3";


    /**
     * Holds the last byte 2 seen by checkedRepeatCommand. It is static, so every instance of this
     * class shares it. A start of -1 matches no masked byte, so the first frame it checks is
     * always new.
     */
    private static int queId=-1;

    private String TAG = "BLE_ENUO_GLUCOSE_DEVICE";
    /**
     * Standard Bluetooth client characteristic configuration descriptor (0x2902), written to turn
     * notifications on or off at the remote device.
     */
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";


    /**
     * Gets each new reading from receiveData, on the main loop when that loop reports a post is
     * needed.
     */
    public interface BleNativeEnuoGlucoseDeviceCallback extends BleNativeEnuoGlucoseDevice.BleNativeEnuoGlucoseDeviceCallback {
        void onResult(BleDevice device, GlucoseData data);
    }

    // 设备实例
    BleDevice mDevice =null;
    //Ble管理实例
    BleDeviceManager mDeviceManager=null;
    //回调
    BleNativeEnuoGlucoseDevice.BleNativeEnuoGlucoseDeviceCallback mDeviceCallback=null;
    // 读特征
    BluetoothGattCharacteristic mNotifyCharacteristic =null;
    // 服务
    BluetoothGattService mDeviceService=null;
    //发送数据特征
    BluetoothGattCharacteristic mGattCharacteristicTrans =null;
    //上一个有效数据包，用于按时间判断重复包
    private byte[] mLastData=null;


    /**
     * Only stores the device and the manager; the service and both characteristics stay null until
     * onServicesDiscovered_mainThread succeeds.
     */
    public BleNativeEnuoGGlucoseDevice(BleDevice device,BleDeviceManager deviceManager){
        mDevice=device;
        mDeviceManager=deviceManager;
    }

    // 设置设备回调
    @Override
    public void setNativeDeviceCallback(BleNativeDeviceCallback cb){
        // This casts to BleNativeEnuoGlucoseDevice's callback type, which the interface nested in
        // this class extends, so callbacks of either interface are taken.
        mDeviceCallback=(BleNativeEnuoGlucoseDevice.BleNativeEnuoGlucoseDeviceCallback)cb;
    }

    // 主线程服务回调
    @Override
    public void onServicesDiscovered_mainThread(BluetoothGatt gatt, int status) {
        Log.d(TAG,"找到服务,开始处理");
        // A non-success status, a missing service or a missing characteristic is passed to uhOh
        // and ends setup, so notifications are never enabled on a service that was only partly
        // found.
        if ( BluetoothGatt.GATT_SUCCESS==status){
            mDeviceService=gatt.getService(UUID.fromString(getDeviceServiceUUID()));
            if(mDeviceService==null){
                mDeviceManager.uhOh(mDevice,"not get device server");
                return;
            }
            mNotifyCharacteristic =mDeviceService.getCharacteristic(UUID.fromString(getNotifyCharacteristicUUID()));
            if(mNotifyCharacteristic==null){
                mDeviceManager.uhOh(mDevice,"not get device Characteristic");
                return;
            }

            // 获取发送特征
            mGattCharacteristicTrans = mDeviceService.getCharacteristic(UUID.fromString(UUID_BTLE_SEND));
            // Notifications are enabled only after this lookup succeeds, so when a frame arrives,
            // sendData already has the characteristic it writes acknowledgements to.
            if (mGattCharacteristicTrans == null) {
                mDeviceManager.uhOh(mDevice,"not get send device Characteristic");
                return ;
            }
            // Acknowledgements are written without a write response.
            mGattCharacteristicTrans.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

            // 设置通知
            if(postNeeded()){
                // When the update loop asks for a post, enableNotification runs there; otherwise
                // it runs at once on this thread.
                post(new Runnable() {
                    @Override
                    public void run() {
                        enableNotification(gatt, true, mNotifyCharacteristic);
                    }
                });
            }else{
                enableNotification(gatt, true, mNotifyCharacteristic);
            }


        }else{
            mDeviceManager.uhOh(mDevice,"service status error:"+status);
        }
    }

    /**
     * These helpers wrap the manager's two loops: the update loop carries GATT writes and the main
     * loop carries callbacks. Callers ask postNeeded first, then either post or run inline.
     */
    private boolean postNeeded(){
        return mDeviceManager.getUpdateLoop().postNeeded();
    }
    private void post(Runnable r){
        mDeviceManager.getUpdateLoop().postIfNeeded(r);
    }
    private boolean postMainThreadNeeded(){
        return mDeviceManager.getMainUpdateLoop().postNeeded();
    }
    private void postMainThread(Runnable r){
        mDeviceManager.getMainUpdateLoop().postIfNeeded(r);
    }


    /**
     * 设置notify
     * @param gatt
     * @param enable
     * @param characteristic
     */
    private void enableNotification(BluetoothGatt gatt,boolean enable,BluetoothGattCharacteristic characteristic){
        // A null gatt is only logged; the other failures, except a missing descriptor, are passed
        // to uhOh.
        if (gatt == null) {
            Log.e(TAG,"gatt 为空");
            return ;
        }
        // This only turns on local delivery of the characteristic's changes; the descriptor write
        // at the end asks the device to send them.
        boolean res=gatt.setCharacteristicNotification(characteristic, enable);
        if(!res){
            Log.e(TAG,"设置Gatt失败");
            mDeviceManager.uhOh(mDevice,"set gatt notify error");
            return ;
        }
        BluetoothGattDescriptor clientConfig = characteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        // Without the descriptor the method returns after the local setting alone, and no error is
        // passed to uhOh.
        if (clientConfig == null) {
            Log.e(TAG,"clientConfig为空,但好像也不是特别影响");
            return ;
        }else{
            try {
                // This value is replaced by one of the two standard values just below before the
                // descriptor is written.
                clientConfig.setValue(new byte[] { 0x00, 0x01 });
            }catch (Exception e){
                mDeviceManager.uhOh(mDevice,"null exception");
                return ;
            }
        }
        if (enable) {
            Log.i(TAG,"enable notification");
            clientConfig.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        else {
            Log.i(TAG,"disable notification");
            clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        // A false result means the write request was not started, and it is treated as a device
        // error.
        if (!gatt.writeDescriptor(clientConfig)){
            Log.e(TAG,"write descriptor error");
            mDeviceManager.uhOh(mDevice,"write descriptor error");
        }
    }


    /**
     * 发送消息
     * @param data
     */
    private void sendData(byte[] data) {
        // Accepts 1 to 20 bytes; the two-byte acknowledgement from receiveData fits.
        if (data == null || data.length <= 0 || data.length >= 21){
            return;
        }
        // Lengths out of range return silently above, so the else branch logs only when setValue
        // or writeCharacteristic returns false.
        if (mGattCharacteristicTrans.setValue(data) && mDevice.getDeviceConnect().getGatt().writeCharacteristic(mGattCharacteristicTrans)) {
            Log.d(TAG, "send data OK");
        } else {
            Log.d(TAG, "数据长度不在指定范围内");
        }

    }



    // 特征接收到数据
    @Override
    public void receiveData(final BluetoothGattCharacteristic characteristic) {
        final byte [] data=characteristic.getValue();
        // The whole characteristic value is handled as one frame; values from different
        // notifications are never joined.
        Log.d(TAG,BleNativeDevice.Bytes2HexString(data,0,data.length));

        //数据完整性检测
        if(!checkedCommandIntegrity(data)){
            Log.d(TAG,"完整性检测失败");
            return;
        }else {
            Log.d(TAG,"完整性检测成功");
        }

        //返回数据; a repeated frame is not reported again, only acknowledged again below, since
        //the meter resends a frame whose acknowledgement it did not get
        if(checkedTimeRepeatCommand(data)){
            Log.d(TAG,"重复包");
        }else if(postMainThreadNeeded()){
            postMainThread(new Runnable() {
                @Override
                public void run() {
                    if(mDeviceCallback==null)return;
                    mDeviceCallback.onResult(mDevice,data2Glucose(data));
                }
            });
        }else if(mDeviceCallback!=null){
            mDeviceCallback.onResult(mDevice,data2Glucose(data));
        }

        //发送回溯
        if(postNeeded()){
            // The acknowledgement is 0xFF followed by the frame's byte 2, so a frame with byte 2 =
            // 0x05 gets {0xFF, 0x05}. Repeated frames get it too.
            post(new Runnable() {
                @Override
                public void run() {
                    sendData(new byte[] {(byte)0xFF,data[2]});
                }
            });
        }else{
            sendData(new byte[] {(byte)0xFF,data[2]});
        }


    }

    /**
     * 帧头1字节(@),LEN(1字节),CMD(1字节),TI(1字节),data,CRC校验(2字节)
     * @param byte_array
     * @return
     */
    public boolean checkedCommandIntegrity(byte [] byte_array){
        // Byte 3 must equal length - 6, so a 14-byte frame carries 8, matching the 8 CRC-covered
        // bytes. The time check is left to receiveData, after this one, because it replaces
        // mLastData, so a corrupt frame never becomes the reference. Frames under 14 bytes fail in
        // checkedCommandCRC.
        if(byte_array.length<7)return false;
        if(byte_array[0]!='@')return false;//帧头校验
        if(byte_array[3]!=byte_array.length-6)return false;//数据包长度校验
        if(!checkedCommandCRC(byte_array))return false;//crc检测
        return true;
    }


    // 对第4~11字节计算CRC，CRC存放在第12、13字节(低字节在前)
    public static boolean checkedCommandCRC(byte [] byte_array){
        // The copy reads indexes 4 to 13, so 14 bytes are needed, though only frame bytes 4 to 11
        // go into the CRC, seeded with 0xFFFF.
        if(byte_array==null||byte_array.length<14)return false;

        byte []  crcBytes=new byte[10];
        System.arraycopy(byte_array,4,crcBytes,0,10);

        int crc = BleDeviceCRC.calcCrc16(crcBytes,0,8,0xFFFF);


        // Byte 13 is the high byte: byte 12 = 0x34 and byte 13 = 0x12 give 0x1234, which must
        // equal the computed CRC.
        if((byte_array[13]&0xFF)*256+(byte_array[12]&0xFF)==crc){
            return true;
        }else{
            return false;
        }

    }

    /**
     * 检测重复包，返回是否为重复包，true=重复包，false=新包
     * @param byte_array
     * @return
     */
    public static boolean checkedRepeatCommand(byte [] byte_array){
        // Byte 2 is masked to 0..255. Equal values in a row count as a repeat, and any other value
        // becomes the new reference.
        int newQueId=(byte_array[2]&0xFF);

        if(newQueId==queId){
            return true;
        }else{
            queId=newQueId;
            return false;
        }
    }

    /**
     * 按测量时间(第4~9字节)检测重复包，true=重复包，false=新包
     * @param data
     * @return
     */
    private boolean checkedTimeRepeatCommand(byte [] data){
        // The first frame to reach this check becomes the reference and is reported as new.
        byte[] lastData=mLastData;
        if(lastData==null){
            mLastData=data;
            return false;
        }
        // A reference shorter than 10 bytes can't be compared, so the frame counts as new and the
        // reference is kept.
        if(lastData.length<10)return false;
        // Bytes 4 to 9 are the month, day, year, hour, minute and second that data2Glucose reads.
        // A match on all six is a repeat and keeps the reference, so a resent frame is dropped
        // each time it comes.
        if(data[6]==lastData[6]&&data[4]==lastData[4]&&data[5]==lastData[5]
                &&data[7]==lastData[7]&&data[8]==lastData[8]&&data[9]==lastData[9]){
            return true;
        }
        // Only a frame with a different time replaces the reference.
        mLastData=data;
        return false;
    }


    /**
     * Reads fixed offsets from a frame that checkedCommandIntegrity has passed, so indexes up to
     * 11 exist.
     */
    public GlucoseData data2Glucose(byte [] data){
        GlucoseData glucoseData=new GlucoseData();

        // The year is stored as an offset: the unsigned byte 6 plus 2000.
        glucoseData.setYear((data[6]&0xFF)+2000);
        glucoseData.setMonth(data[4]&0xFF);
        glucoseData.setDay(data[5]&0xFF);
        glucoseData.setHour(data[7]&0xFF);
        glucoseData.setMinute(data[8]&0xFF);
        glucoseData.setSecond(data[9]&0xFF);
        // The glucose value is high byte first, with the top bit of byte 10 masked off: byte 10 =
        // 0x81 and byte 11 = 0x2C give 1*256 + 44 = 300.
        glucoseData.setGlucose((data[11]&0xFF)+(data[10]&0x7F)*256);

        return glucoseData;
    }



    @Override
    public boolean disableNotifications() {
        // Returns false at the first missing piece or failed step, and otherwise the result of
        // writeDescriptor. Unlike enableNotification, it passes no failure to uhOh.
        BleDeviceConnect deviceConnect= mDevice.getDeviceConnect();
        if(deviceConnect==null)return false;
        BluetoothGatt gatt=deviceConnect.getGatt();
        if(gatt==null|| mNotifyCharacteristic ==null)return false;
        if(!gatt.setCharacteristicNotification(mNotifyCharacteristic,false)){
            return false;
        }
        BluetoothGattDescriptor clientConfig = mNotifyCharacteristic.getDescriptor(UUID.fromString(CLIENT_CHARACTERISTIC_CONFIG));
        if (clientConfig == null) {
            return false;
        }
        Log.i(TAG,"disable notification");
        clientConfig.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        return gatt.writeDescriptor(clientConfig);
    }

    @Override
    public String getDeviceDisplayName() {
        return "G系列血糖测试仪";
    }

    @Override
    public String getDeviceServiceUUID() {
        return UUID_BTLE_SERVICE;
    }

    @Override
    public String getNotifyCharacteristicUUID() {
        return UUID_BTLE_RECEIVE;
    }
}
