/*
 * Represents one remote BLE peripheral addressed by MAC, holding its connection state and turning
 * Android GATT callbacks into calls on a BleDeviceCallback and on a per-device BleNativeDevice.
 * connect or autoConnect stores the callback and, on the main looper, lazily builds the
 * BleDeviceConnect and runs it through connectExecute, which maps its result to a state. A
 * connected state change schedules service discovery and a 3 s watchdog. Discovery results,
 * notifications, descriptor writes and MTU changes are reposted to the main looper for the native
 * device. A disconnected state tears down through disconnect and reports onDisconnect or
 * onConnectError.
 */
package com.velraria.comm.mylibrary;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velraria.comm.mylibrary.NativeDevice.BleNativeDevice;

import java.util.Timer;

/**
 * Only postMainThread checks mDeviceManager for null; every other path that reaches the manager
 * needs it set by one of the two argument-taking constructors.
 */
public class BleDevice {

    /**
     * onConnect, onBonded and onGetServices are invoked without a null check, while onDisconnect
     * and onConnectError are skipped when no listener is set, so a listener must be in place
     * before connecting or bonding.
     */
    public interface BleDeviceCallback {
        void onBonded(BleDevice device);
        void onConnect(BleDevice device);
        void onDisconnect(BleDevice device);
        void onConnectError(BleDevice device, String err);
        void onGetServices(BleDevice device);
    }

    /**
     * Written here as Bonding in createBond, Bonded in deviceBonded, Connecting or ConnectFailed
     * from connectExecute and state changes, Connected on a connected state change, and Disconnect
     * inside disconnect's posted task; Discovered is the initial value.
     */
    public enum DeviceConnectState {
        Discovered,
        Bonding,
        Bonded,
        Connecting,
        Connected,
        Disconnect,
        ConnectFailed;
    }
    /**
     * Result of BleDeviceConnect.execute; connectExecute changes mDeviceState only for the first
     * and last values.
     */
    public enum ConnectResultState {
        TryConnectingSuccessful,
        AlreadyConnecting,
        AlreadyConnected,
        TryConnectFailed,
    }

    private String TAG = "RN_BLE_DEVICE";
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor UUID.
     */
    private String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    /**
     * Set once services are discovered; the 3 s watchdog posted on connect reads it to decide
     * whether to report a discovery failure.
     */
    private boolean isDiscoveredService = false;

    /**
     * Cancelled and purged as soon as services arrive.
     */
    private Timer mServiceTimer = new Timer();

    private BleDeviceManager mDeviceManager;
    private boolean mPairedDevice = false; /* PairedDevice */
    /* 设备连接状态 */
    protected DeviceConnectState mDeviceState = DeviceConnectState.Discovered;
    private boolean mShouldUseAutoConnect = false;
    private String mMacAddress;
    /**
     * Stamp of when a scan saw the device, written through setDeviceDate.
     */
    long      mDeviceSearchDate;           /* 搜索到设备的时间 */
    /**
     * Created lazily by the first connect or autoConnect on the main looper and kept for later
     * attempts; reConnect and executeService use it without creating it.
     */
    private BleDeviceConnect mDeviceConnect;         /* 设备连接 */
    BleDeviceCallback mDeviceCallback;
    /**
     * Stays null when the constructor found no device name.
     */
    private BleNativeDevice mNativeDevice;

    /**
     * With a null name the manager is told through uhOh and no native device is built, leaving
     * mNativeDevice null; otherwise BleNativeDevice supplies one for that name.
     */
    public BleDevice(BleDeviceManager manager, String mac, String name) {
        mDeviceCallback = null;
        mMacAddress = mac;
        mDeviceManager = manager;

        if (name == null) {
            mDeviceManager.uhOh(this, "device no name");
            return;
        }
        mNativeDevice = BleNativeDevice.getNativeDevice(name, this, mDeviceManager);
    }

    /**
     * Same as the other constructor, but the name is read from the adapter's BluetoothDevice for
     * this MAC instead of being passed in.
     */
    public BleDevice(BleDeviceManager manager,String mac) {
        mDeviceCallback = null;
        mMacAddress = mac;
        mDeviceManager = manager;
        BluetoothDevice device = mDeviceManager.getBluetoothAdapter().getRemoteDevice(mMacAddress);
        String name = device.getName();
        Log.d(TAG,"device type:" +  device.getType());
        if (name == null) {
            mDeviceManager.uhOh(this, "device no name");
            return;
        }
        mNativeDevice = BleNativeDevice.getNativeDevice(name, this, mDeviceManager);
    }

    /* 是否是一个已配对的设备 */
    public boolean isPairedDevice() {
        return mPairedDevice;
    }
    public void setPairedDevice(boolean paired) {
        mPairedDevice = paired;
    }

    public void setNativeDeviceCallback(BleNativeDevice.BleNativeDeviceCallback callback){
        mNativeDevice.setNativeDeviceCallback(callback);
    }
    /* 设备连接状态 */
    public DeviceConnectState getDeviceState(){ return  mDeviceState; }
    /* 获取当前设备 */
    public  BluetoothDevice getBluetoothDevice(){
        // Looked up from the adapter on every call rather than cached, so name and bond state are
        // read afresh each time.
        return mDeviceManager.getBluetoothAdapter().getRemoteDevice(mMacAddress);
    }
    /* 获取Native设备 */
    public  BleNativeDevice getNativeDevice(){
        return mNativeDevice;
    }
    /* 获取设备名称 */
    public String getDeviceName(){
         return getBluetoothDevice().getName();
    }
    /* 获取设备Mac地址 */
    public String getMacAddress(){ return mMacAddress;}
    /* 获取搜索到到时间 */
    public long getDeviceSearchDate(){ return mDeviceSearchDate; }
    /* 设置搜索到的时间 */
    public void setDeviceDate(long date){ mDeviceSearchDate = date; }
    /* 获取连接 */
    public BleDeviceConnect getDeviceConnect(){
        return mDeviceConnect;
    }

    /* 剩余重连次数 */
    private int mReconnectCount = 3;

    /* 重连 */
    public void reConnect(){
        // Each call spends one from mReconnectCount, then runs connectExecute on the main looper
        // if the update loop asks for a post, or inline otherwise; mDeviceConnect must already
        // exist from connect or autoConnect.
        mReconnectCount--;
        if (postNeeded()) {
            post(new Runnable(){
                @Override
                public void run() {
                    connectExecute();
                }
            });
        }else{
            connectExecute();
        }
    }
    /* 配对设备 */
    public void createBond(){
        // State moves to Bonding before the request; it becomes Bonded only when deviceBonded is
        // called.
        mDeviceState = DeviceConnectState.Bonding;
        this.getBluetoothDevice().createBond();

    }
    /* 执行连接逻辑 */
    private void connectExecute(){
        // Example: AlreadyConnected just logs and leaves mDeviceState as it was, while
        // TryConnectFailed sets ConnectFailed and reports through uhOh.
        ConnectResultState result = mDeviceConnect.execute();
        switch (result) {
            case TryConnectingSuccessful: {
                mDeviceState = DeviceConnectState.Connecting;

                RNLog.d(TAG,"Start Connecting");
            }
            break;
            case AlreadyConnecting: {
                RNLog.d(TAG,"Try Connecting");
            }
            break;
            case AlreadyConnected: {
                RNLog.d(TAG,"Already Connected");
            }
            break;
            case TryConnectFailed: {
                mDeviceState = DeviceConnectState.ConnectFailed;

                RNLog.d(TAG,"Failed Connecting");
                mDeviceManager.uhOh(this,"connect error");
            }
            break;

        }
    }

    /* Determines whether conditions align such that we need to use the BLEBase Event Loop to communicate
       with the native Android bluetooth stack. */
    private boolean postNeeded() {
        return mDeviceManager.getUpdateLoop().postNeeded();
    }

    /**
     * Unlike postMainThread, this always queues on the main looper through a new Handler, even
     * when already on it, so the task runs later rather than inline.
     */
    private void post(Runnable callback) {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(callback);
    }

    /* 重载 */
    public BleDevice(){

    }

    /**
     * Asks the manager's main update loop, a separate loop from the getUpdateLoop one used by
     * postNeeded.
     */
    private boolean postMainThreadNeeded(){
        return mDeviceManager.getMainUpdateLoop().postNeeded();
    }

    /**
     * The task is silently dropped when no manager is set.
     */
    private void postMainThread(Runnable callback) {
        if (mDeviceManager == null) {
            return;
        }
        mDeviceManager.getMainUpdateLoop().postIfNeeded(callback);
    }

    public void disconnect(){
        // Removing the timeout first keeps it from firing once the teardown below is under way.
        if(null != mConnectTimeoutRunnable) {
            /* 移除连接超时Runnable */
            mDeviceManager.getUpdateLoop().removeCallback(mConnectTimeoutRunnable);
        }
        // Teardown order on the main looper is: mark Disconnect, disable notifications, sleep 300
        // ms, close the GATT, then drop the device from the manager; the sleep blocks the main
        // looper for that time.
        post(new Runnable() {
            @Override
            public void run() {
                try {
                    mDeviceState = DeviceConnectState.Disconnect;
                    if (mNativeDevice != null) {
                        mNativeDevice.disableNotifications();
                    }
                    try {
                        Thread.sleep(300);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (mDeviceConnect != null) {
                        mDeviceConnect.closeGatt(false);
                    }
                    mDeviceManager.removeDevice(getSelfDevice());
                } catch (Error e) {
                    RNLog.d(TAG,"crash" + e.toString());
                }
            }

        });
    }

    /**
     * Reads mDeviceState only, not the Android stack's own view of the link.
     */
    public boolean isNativelyConnected(){
        return mDeviceState == DeviceConnectState.Connected;
    }

    public boolean isNativelyConnecting(){
        return mDeviceState == DeviceConnectState.Connecting;
    }

    /**
     * True after autoConnect, false after connect.
     */
    public boolean shouldUseAutoConnect() {
        return mShouldUseAutoConnect;
    }

    //--------------------------------------------------------------------------------------------------
    // 服务回调
    //--------------------------------------------------------------------------------------------------

    public BluetoothGattCallback deviceGattCallback  = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            // Runs on the stack's callback thread; onConnectionStateChange_mainThread is called
            // directly, so despite its name it runs on that thread too.
            super.onConnectionStateChange(gatt, status, newState);
            RNLog.d(TAG,"接收到蓝牙状态: " + status + " " + newState );
            onConnectionStateChange_mainThread(gatt,status,newState);
        }
        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            super.onServicesDiscovered(gatt, status);
            RNLog.i(TAG,"找到服务:" + gatt.getDevice().getBondState());

            // Flag and timer are updated before any posting, so the 3 s watchdog sees discovery
            // even if the forwarded tasks have not run yet.
            isDiscoveredService = true;
            if(null != mServiceTimer) {
                mServiceTimer.cancel();
                mServiceTimer.purge();
            }

            /* Forward to NativeDevice on the main thread. */
            post(new Runnable(){
                @Override
                public void run() {
                    mNativeDevice.onServicesDiscovered_mainThread(gatt, status);
                }
            });
            // A failed discovery is the native device's to report; onGetServices is for success
            // only. When no post is needed, onGetServices runs inline, before the native device's
            // posted discovery handler has run.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                return;
            }
            if(postMainThreadNeeded()){
                postMainThread(new Runnable(){
                    @Override
                    public void run() {
                        /* 读取服务 */
                        mDeviceCallback.onGetServices(getSelfDevice());
                    }
                });

            }else{
                mDeviceCallback.onGetServices(getSelfDevice());
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            RNLog.d(TAG,"接收到信息");
            characteristic.getValue();
            characteristic.getUuid();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            RNLog.d(TAG,"写信息成功");
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            // Logs the whole value as hex; for example bytes 0x0A, 0xFF are logged as 0AFF.
            RNLog.d(TAG,"接收到信息" + BleDevice.Bytes2HexString(characteristic.getValue(),0,characteristic.getValue().length));

            // The value is copied into a fresh characteristic at callback time, so the posted task
            // hands receiveData the bytes of this notification instead of reading the shared
            // characteristic later.
            final BluetoothGattCharacteristic tempCharacteristic = new BluetoothGattCharacteristic(characteristic.getUuid(), BluetoothGattCharacteristic.PROPERTY_READ, 0);
            tempCharacteristic.setValue(characteristic.getValue());

            post(new Runnable() {
                @Override
                public void run() {
                    mNativeDevice.receiveData(tempCharacteristic);
                }
            });

        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            RNLog.d(TAG,"onDescriptorRead status:" + status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            RNLog.d(TAG,"onDescriptorWrite status:" +status);
            /* Forward to NativeDevice on the main thread. */
            post(new Runnable(){
                @Override
                public void run() {
                    mNativeDevice.onDescriptorWrite(gatt, descriptor, status);
                }
            });
        }

        // This and onReadRemoteRssi only defer to the base class; nothing reaches the native
        // device or listener.
        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            super.onMtuChanged(gatt, mtu, status);
            RNLog.d(TAG,"on mut changed,mtu:" + mtu);
            /* Forward to NativeDevice on the main thread. */
            post(new Runnable(){
                @Override
                public void run() {
                    mNativeDevice.onMtuChanged(gatt, mtu, status);
                }
            });
        }
    };


    //--------------------------------------------------------------------------------------------------
    // Android callback

    /* 连接超时Runnable */
    Runnable mConnectTimeoutRunnable = null;
    /**
     * Handles three newState values; any other value does nothing here.
     */
    private void onConnectionStateChange_mainThread(final BluetoothGatt gatt, final int gattStatus, final int newState){
        RNLog.d(TAG, "bond status:" + this.getBluetoothDevice().getBondState() + " gattStatus:" + gattStatus + " new state:" + newState);

        /*连接不上 */
        if (newState == BluetoothGatt.STATE_DISCONNECTED) {
            // Every disconnected state goes through the full teardown in disconnect, whatever
            // gattStatus is.
            this.disconnect();
            // Status 133 is reported as onConnectError with the text "133"; any other status,
            // including success, is reported as onDisconnect.
            if(gattStatus == 133)
            {
                final BleDevice device = this;
                postMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)return;
                        mDeviceCallback.onConnectError(device,"133");
                    }
                });
            }else{
                final BleDevice device = this;
                postMainThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mDeviceCallback == null)return;
                        mDeviceCallback.onDisconnect(device);
                    }
                });
            }
        }
        /* 链接中 */
        else if ( newState == BluetoothGatt.STATE_CONNECTING)
        {
            // Only the state is written; no listener is told.
            mDeviceState = DeviceConnectState.Connecting;
        }
        /* 连接上了 */
        else if (newState == BluetoothGatt.STATE_CONNECTED)
        {
            if(null != mConnectTimeoutRunnable ) {
                /* 移除连接超时Runnable */
                mDeviceManager.getUpdateLoop().removeCallback(mConnectTimeoutRunnable);
            }

            // State is set before onConnect is queued, so the listener already sees
            // isNativelyConnected as true.
            mDeviceState = DeviceConnectState.Connected;
            post(new Runnable() {
                @Override
                public void run() {
                    /* 连接成功 */
                    mDeviceCallback.onConnect(getSelfDevice());
                }
            });

            // Bond state decides discovery: none or bonded starts it now, while bonding only logs
            // and schedules nothing here.
            final int bondstate = this.getBluetoothDevice().getBondState();

            if(bondstate == BluetoothDevice.BOND_NONE || bondstate == BluetoothDevice.BOND_BONDED){
                // A 0 ms delay moves discovery off the callback thread onto the main looper;
                // gattStatus is passed on so executeService can refuse a failed connection.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        //发现服务
                        executeService(gatt,gattStatus);
                    }
                },0) ;
                /* 3s没有发现服务则报错 */
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Runs 3000 ms after connecting; if onServicesDiscovered has set
                        // isDiscoveredService by then it does nothing, otherwise the manager is
                        // told through uhOh.
                        if (isDiscoveredService) return;
                        mDeviceManager.uhOh(getSelfDevice(),"can not discover service");
                    }
                },3000) ;

            }else if(bondstate == BluetoothDevice.BOND_BONDING) {
                Log.i(TAG, "waiting for bonding to complete");
            }

        }
    }
    /* 执行服务 */
    private void executeService(BluetoothGatt gatt,int status){
        // A non-success connection status is reported, and discovery is never started.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            mDeviceManager.uhOh(this,"service status error:" + status);
            return;
        }
        RNLog.d(TAG,"start execute service");
        // Uses the GATT held by mDeviceConnect rather than the gatt argument; a false return means
        // discovery did not start and is reported, while success arrives later in
        // onServicesDiscovered.
        if(!mDeviceConnect.getGatt().discoverServices()){
            mDeviceManager.uhOh(this,"get service error");
        }
    }

    /* 设置回调函数 */
    public void setDeviceCallback(BleDeviceCallback callback){
        // Replaces the listener without touching connection state.
        mDeviceCallback = callback;
    }


    /* 连接设备 */
    public void connect(BleDeviceCallback callback){
        RNLog.d(TAG,"开始连接");
        // connect and autoConnect differ only in this flag, which shouldUseAutoConnect exposes,
        // and in autoConnect being synchronized.
        mShouldUseAutoConnect = false;
        mDeviceCallback = callback;

        // Creating mDeviceConnect and running the attempt both happen on the main looper, so a
        // repeat call reuses the first BleDeviceConnect and leaves execute's result to decide what
        // the repeat does.
        post(new Runnable() {
            @Override
            public void run() {
                if(null == mDeviceConnect) {
                    mDeviceConnect = new BleDeviceConnect(mDeviceManager,BleDevice.this);
                }
                connectExecute();

            }
        });

    }
    /* 设备重连 */
    public synchronized void autoConnect(BleDeviceCallback callback){
        RNLog.d(TAG,"开始连接");
        mDeviceCallback = callback;
        mShouldUseAutoConnect = true;
        post(new Runnable() {
            @Override
            public void run() {
                if(null == mDeviceConnect) {
                    mDeviceConnect = new BleDeviceConnect(mDeviceManager,BleDevice.this);
                }
                connectExecute();

            }
        });

    }

    /* 设备配对成功回调 */

    public void deviceBonded() {
        RNLog.d(TAG, "broadcast bond status:" + this.getBluetoothDevice().getBondState());
        RNLog.d(TAG,"status" +  mDeviceState);
        // Sets Bonded whatever the previous state was, including Connected.
        mDeviceState = DeviceConnectState.Bonded;

        post(new Runnable() {
            @Override
            public void run() {
                /* 配对成功 */
                mDeviceCallback.onBonded(getSelfDevice());
            }
        });
    }


    /**
     * s is the first index and count the exclusive end index, not a length; each byte is masked to
     * 0..255 and padded to two uppercase digits. Example: b = {0x01, 0xAB, 0x0C}, s = 1, count = 3
     * gives AB0C; s >= count gives an empty string.
     */
    public static String Bytes2HexString(byte[] b, int s, int count) {
        String ret = "";
        for (int i = s; i < count; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /* 强制断开连接 */
    public void forceDisconnect(){
        // Reports onDisconnect right away through the main update loop instead of waiting for a
        // disconnected state change from the stack.
        this.disconnect();
        postMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDeviceCallback == null) return;
                mDeviceCallback.onDisconnect(getSelfDevice());
            }
        });
    }

    /**
     * Lets the anonymous Runnables and the GATT callback pass the outer instance, where this would
     * mean the inner object.
     */
    private BleDevice getSelfDevice(){
        return this;
    }

    /* 获取设备显示名称 */
    public String getDeviceDisplayName(){
        // Falls back to a fixed display string when the constructor built no native device.
        if(null == mNativeDevice) return "怡诺科技医疗设备";
        return  mNativeDevice.getDeviceDisplayName();
    }
}
