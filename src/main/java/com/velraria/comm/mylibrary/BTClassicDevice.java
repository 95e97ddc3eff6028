/*
 * Connects to a classic Bluetooth device over an RFCOMM serial-port socket and runs a
 * blood-pressure measurement exchange with it: byte commands go out, reply frames come back, and
 * progress readings, systolic/diastolic/pulse results or errors reach the native callback on the
 * main loop. A connection goes through bondBluetoothDevice, which starts bonding if needed, and
 * then connect, which tries an insecure socket before a secure one. sendStartTest writes the first
 * command and starts a reader thread. The thread polls the input stream and hands each chunk to
 * mHandler, whose doWithTestData works through a fixed sequence of flags (connect reply, power
 * reply, start reply, then data frames) and sends the next command at each step. A read failure,
 * 20 empty polls or an unexpected reply ends the reader through stopReceiveMessageThread, which
 * also resets the flags for the next run.
 */
package com.velraria.comm.mylibrary;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.velraria.comm.mylibrary.NativeDevice.BleNativeDevice;
import com.velraria.comm.mylibrary.NativeDevice.BleNativeEnuoBPDevice;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.UUID;

/**
 * All instances share the static mLockObj, so the reader threads of different devices run one at a
 * time.
 */
public class BTClassicDevice extends BleDevice {
    private String TAG = "BT_CLASSIC_DEVICE";
    /**
     * Called directly on whatever thread connects or disconnects, not posted to the main loop.
     */
    BTClassicDeviceCallback mClassicDeviceCallback = null;
    /**
     * Receives onStartTest, onProgressValue, onResult and onError; every call to it here is posted
     * through postMainThread and skipped while it is null.
     */
    BleNativeEnuoBPDevice.BleNativeRBPDeviceCallback mNativeDeviceCallback;
    /**
     * Moves to Connecting and then Connected or ConnectFailed in connect(), and to Disconnect in
     * disconnect().
     */
    private DeviceConnectState mDeviceState = DeviceConnectState.Discovered;
    private String mMacAddress;
    private BluetoothDevice mBluetoothDevice;
    private BleDeviceManager mBleDeviceManager;
    private BTClassicDeviceManager mDeviceManager;
    private BluetoothAdapter mBluetoothAdapter;
    private String mBednumber;
    private String mDepartment;
    private String mName;
    private String mSickroom;
    private String mUid;
    public static final int BLUE_TOOTH_STATE_SEARCHING = 10;
    public static final int BLUE_TOOTH_STATE_CONNECTED = 11;
    public static final int BLUE_TOOTH_STATE_DIS_CONNECT = 12;
    //蓝牙连接模式
    public static final int BLUE_TOOTH_SOCKET_CONNECT_FIRST = 0;
    public static final int BLUE_TOOTH_SOCKET_CONNECT_SECURE = 1;
    public static final int BLUE_TOOTH_SOCKET_CONNECT_IN_SECURE = 2;
    //蓝牙串口
    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    /**
     * Null means no link: sendStartTest, sendBTStopTest, sendTestMessage and the reader thread all
     * treat a null socket as failure.
     */
    private BluetoothSocket mBluetoothSocket = null;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Loop condition of the reader; stopReceiveMessageThread sets it and sendStartTest clears it
     * before a new reader starts.
     */
    private boolean mStopReadThread = false;
    /**
     * MSG_START_DATA_LIST carries one ArrayList<Byte> chunk in msg.obj; MSG_MEASURE_EXCEPTION_FAIL
     * carries nothing and tears the reader down.
     */
    private static final int MSG_START_DATA_LIST = 100;
    private static final int MSG_MEASURE_EXCEPTION_FAIL = 101;
    private static final int MSG_CONNECT_SUCCESS = 200;
    private static final int MSG_CONNECT_FAIL = 201;
    private static final int MSG_POST_DATA_SUCCESS = 300;
    private static final String REQUEST_POST_XUEYA_DATA = "request_post_xueya_data";
    /**
     * The four mReceive flags and mRequestStopTest form the stage cursor of doWithTestData;
     * stopReceiveMessageThread clears them all except mReceiveCheckPower, which sendStartTest
     * clears.
     */
    private boolean mReceiveCheckPower = false;
    private boolean mReceiveConnect = false;
    private boolean mReceiveStart = false;
    /**
     * Set once the first data-stage chunk is handled; while it is set, an empty poll always counts
     * toward the reader's 20-poll limit.
     */
    public boolean mReceiveDataIng = false;
    private boolean mReceiveClosePhone = false;
    private boolean mRequestStopTest = false;
    private ReceiveMessageThread mReceiveMessageThread = null;
    /**
     * Reader poll interval; with the 20-poll limit, about 2 seconds (20 × 100 ms) of silence fails
     * the measurement.
     */
    public static final int SLEEP_RECEIVE_TIME = 100;
    /**
     * Delay before every write in sendTestMessage, including writes made from doWithTestData on
     * the handler's thread.
     */
    public static final int SLEEP_SEND_TIME = 100;
    private boolean mIsStateOn = false;
    private boolean mCheckBlueFlag = false;
    private Timer mCheckBlueTimer;
    public static final int POWER_TOO_LOW = 3600;
    /**
     * Frame lengths in bytes; in the data stage doWithTestData picks the frame kind by size alone:
     * 8 is an error, 13 a progress reading, 20 a final result.
     */
    private static final int RECEIVE_DATA_ERROR = 8;
    private static final int RECEIVE_DATA_POWER = 9;
    private static final int RECEIVE_DATA_RESULT = 20;
    private static final int RECEIVE_DATA_ING = 13;
    private static final int TAG_BTN_START_TEST = 10;
    private static final int TAG_BTN_STOP_TEST = 11;
    private boolean mStartDiscovery = false;
    BTClassicDevice selfDevice = this;

    /**
     * Written as-is by sendTestMessage: the connect frame by sendStartTest, the power frame after
     * the connect reply, the start frame after an accepted power reply, and the stop frame by
     * sendBTStopTest.
     */
    private static final byte[] SEND_CHECK_POWER_PRESSURE = new byte[]{(byte) 0xcc, (byte) 0x85, (byte) 0x02, (byte) 0x03, (byte) 0x04, (byte) 0x04, (byte) 0x00, (byte) 0x01};
    private static final byte[] SEND_CONNECT_PRESSURE = new byte[]{(byte) 0xcc, (byte) 0x85, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x01};
    private static final byte[] SEND_START_PRESSURE = new byte[]{(byte) 0xcc, (byte) 0x85, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x02, (byte) 0x00, (byte) 0x02};
    private static final byte[] SEND_STOP_PRESSURE = new byte[]{(byte) 0xcc, (byte) 0x85, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x03, (byte) 0x00, (byte) 0x03};
    private static final byte[] SEND_CLOSE_PRESSURE = new byte[]{(byte) 0xcc, (byte) 0x85, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x04, (byte) 0x00, (byte) 0x04};

    /**
     * Boxed Byte so each element can be compared with equals against the ArrayList<Byte> chunks;
     * the power, data, result and error patterns are prefixes of longer frames, while the connect,
     * start and stop ones must match whole frames.
     */
    private static final Byte[] RECEIVE_CHECK_POWER_PRESSURE = new Byte[]{(byte) 0xaa, (byte) 0x85, (byte) 0x02, (byte) 0x04, (byte) 0x04, (byte) 0x04};
    private static final Byte[] RECEIVE_CONNECT_PRESSURE = new Byte[]{(byte) 0xaa, (byte) 0x85, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x01, (byte) 0x00, (byte) 0x01};
    private static final Byte[] RECEIVE_START_PRESSURE = new Byte[]{(byte) 0xaa, (byte) 0x85, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x02, (byte) 0x00, (byte) 0x02};
    private static final Byte[] RECEIVE_STOP_PRESSURE = new Byte[]{(byte) 0xaa, (byte) 0x85, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x03, (byte) 0x00, (byte) 0x03};
    private static final Byte[] RECEIVE_CLOSE_PRESSURE = new Byte[]{(byte) 0xaa, (byte) 0x85, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x04, (byte) 0x00, (byte) 0x04};

    private static final Byte[] RECEIVE_TEST_DATA_PRESSURE = new Byte[]{(byte) 0xaa, (byte) 0x85, (byte) 0x02, (byte) 0x08, (byte) 0x01, (byte) 0x05};
    private static final Byte[] RECEIVE_TEST_RESULT_PRESSURE = new Byte[]{(byte) 0xaa, (byte) 0x85, (byte) 0x02, (byte) 0x0f, (byte) 0x01, (byte) 0x06};
    private static final Byte[] RECEIVE_TEST_ERROR_PRESSURE = new Byte[]{(byte) 0xaa, (byte) 0x85, (byte) 0x02, (byte) 0x03, (byte) 0x01, (byte) 0x07};

    /**
     * Static, so it is held across instances; the reader keeps it for its whole loop.
     */
    private static Object mLockObj = new Object();

    /**
     * Keeps the classic manager so disconnect() can also remove the device from it.
     */
    public BTClassicDevice(BluetoothAdapter bluetoothAdapter,
                           BTClassicDeviceManager deviceManager,
                           BluetoothDevice device) {
        mDeviceManager = deviceManager;
        mMacAddress = device.getAddress();
        mBluetoothAdapter = bluetoothAdapter;
        mBluetoothDevice = device;
    }
    /**
     * mDeviceManager stays null on this path; disconnect() checks for that before calling remove.
     */
    public BTClassicDevice(BleDeviceManager deviceManager,
                           BluetoothDevice device) {
        mBleDeviceManager = deviceManager;
        mMacAddress = device.getAddress();
        mBluetoothDevice = device;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        return mBluetoothDevice;
    }
    /**
     * Runs the bonding step on the manager's update loop, or inline when postNeeded() says the
     * caller is already on it.
     */
    public void tryConnect() {
        if (postNeeded()) {
            post(new Runnable () {
                @Override
                public void run() {
                    bondBluetoothDevice(mBluetoothDevice);
                }
            });
        } else {
            bondBluetoothDevice(mBluetoothDevice);
        }
    }
    @Override
    public synchronized String getDeviceName() {
        return mBluetoothDevice.getName();
    }

    @Override
    public String getMacAddress() {
        return mMacAddress;
    }

    public void setDeviceCallback(BTClassicDeviceCallback deviceCallback) {
        mClassicDeviceCallback = deviceCallback;
    }


    /**
     * Both helpers delegate to the manager's update loop; the posting helpers hand the Runnable to
     * postIfNeeded.
     */
    private boolean postNeeded() {
        return mBleDeviceManager.getUpdateLoop().postNeeded();
    }

    private void post(Runnable runnable) {
        mBleDeviceManager.getUpdateLoop().postIfNeeded(runnable);
    }
    /**
     * Main-loop variant, used for every mDeviceCallback and mNativeDeviceCallback notification.
     */
    private boolean postMainThreadNeeded() {
        return mBleDeviceManager.getMainUpdateLoop().postNeeded();
    }

    private void postMainThread(Runnable runnable) {
        mBleDeviceManager.getMainUpdateLoop().postIfNeeded(runnable);
    }
    /**
     * When already bonded it goes straight to connect(); otherwise it only starts bonding and does
     * not connect, and actionBondStateChanged does the connecting once the bond state reads
     * BOND_BONDED.
     */
    public synchronized void bondBluetoothDevice(BluetoothDevice device) {
        if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
            if (postNeeded()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        connect();
                    }
                });
            } else {
                connect();
            }
        } else {
            Method createBondMethod;
            try {
                // createBond is looked up by name and invoked reflectively; any exception there is
                // reported to the manager through uhOh.
                createBondMethod = BluetoothDevice.class.getMethod("createBond");
                createBondMethod.invoke(mBluetoothDevice);
            } catch (Exception e) {
                mBleDeviceManager.uhOh(this, "create bound failure");
            }
        }
    }

    @Override
    public DeviceConnectState getDeviceState() {
        return mDeviceState;
    }

    /**
     * Stores the callback for later onConnect and onDisconnect notifications, then bonds or
     * connects on the update loop with BLE scanning disabled around the call.
     */
    @Override
    public synchronized void connect(BleDeviceCallback deviceCallback) {
        mDeviceCallback = deviceCallback;
        post(new Runnable() {
            @Override
            public void run() {
                mBleDeviceManager.disableBleScan();
                bondBluetoothDevice(mBluetoothDevice);
                mBleDeviceManager.enableBleScan();
            }
        });
    }
    /**
     * Blocks while the RFCOMM socket connects, so it is run from the update loop rather than the
     * caller's thread.
     */
    private synchronized void connect(){
        boolean isConnected = false;
        UUID uuid = UUID.fromString(SPP_UUID);
        mDeviceState = DeviceConnectState.Connecting;

        try {
            // The insecure socket is tried first; if it connects, the secure attempt below is
            // skipped.
            mBluetoothSocket = mBluetoothDevice.createInsecureRfcommSocketToServiceRecord(uuid);
            mBluetoothSocket.connect();
            Log.i(TAG, "ConnectThread no connect exception");
            isConnected = true;
            // mClassicDeviceCallback hears of the link here before mDeviceState is set to
            // Connected just below.
            if (mClassicDeviceCallback != null) {
                mClassicDeviceCallback.onConnect(this);
            }
        } catch (Exception ex) {
            Log.d(TAG, "建立绑定失败.");
            // The secure attempt below still runs; only its failure is reported, through uhOh,
            // and a success moves the state back to Connected.
            mDeviceState = DeviceConnectState.ConnectFailed;
        }

        Log.i(TAG, "ConnectThread createInsecureRfcommSocketToServiceRecord isConnected=" + isConnected);
        if (isConnected) {
            mDeviceState = DeviceConnectState.Connected;
            // mDeviceCallback is notified on the main loop, and only if it was set by
            // connect(BleDeviceCallback).
            postMainThread(new Runnable () {
                @Override
                public void run() {
                    if (mDeviceCallback == null) {
                        return;
                    }
                    mDeviceCallback.onConnect(selfDevice);
                }
            });
            return;
        }

        // Second attempt with a secure socket, reached only after the insecure one threw; it
        // replaces mBluetoothSocket.
        try {
            mBluetoothSocket = mBluetoothDevice.createRfcommSocketToServiceRecord(uuid);
            mBluetoothSocket.connect();
            isConnected = true;
        } catch (IOException e) {
            Log.i(TAG, "ConnectThread createRfcommSocketToServiceRecord exception=====>>" + Log.getStackTraceString(e));
        }

        Log.d(TAG, "ConnectThread createRfcommSocketToServiceRecord isConnected=" + isConnected);

        if (isConnected) {
            mDeviceState = DeviceConnectState.Connected;
            if (mClassicDeviceCallback != null) {
                mClassicDeviceCallback.onConnect(this);
            }
            postMainThread(new Runnable () {
                @Override
                public void run() {
                    if (mDeviceCallback == null) {
                        return;
                    }
                    mDeviceCallback.onConnect(selfDevice);
                }
            });
            return;
        }

        // Both attempts failed, so the state stays ConnectFailed and the failure goes to the
        // manager through uhOh.
        mDeviceState = DeviceConnectState.ConnectFailed;
        mBleDeviceManager.uhOh(this, "connect error");
    }


    /**
     * Connects once the device reports BOND_BONDED, pausing BLE scanning for the blocking socket
     * connect; any other bond state is only logged.
     */
    public void actionBondStateChanged(){
        if (mBluetoothDevice != null && mBluetoothDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            if (postNeeded()) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        mBleDeviceManager.disableBleScan();
                        connect();
                        mBleDeviceManager.enableBleScan();
                    }
                });
            } else {
                mBleDeviceManager.disableBleScan();
                connect();
                mBleDeviceManager.enableBleScan();
            }
        }else{
            Log.e(TAG,"绑定参数异常:"+mBluetoothDevice.getBondState());
        }
    }


    /**
     * The streams are closed even when no socket exists; state change, manager removal and
     * callbacks happen only when a socket was open.
     */
    @Override
    public void disconnect() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (mOutputStream != null) {
            try {
                mOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // With no socket there is nothing to tear down, so the state and both callbacks stay
        // untouched.
        if (mBluetoothSocket == null) {
            return;
        }

        try {
            mBluetoothSocket.close();
        } catch (IOException e) {
            Log.d(TAG, "关闭出现异常");
        }
        // Clearing the socket makes later sendStartTest, sendBTStopTest and sendTestMessage calls
        // fail at once.
        mBluetoothSocket = null;
        mDeviceState = DeviceConnectState.Disconnect;
        if (mDeviceManager !=null ) {
            // Removal from the manager happens before the callbacks, so listeners see the device
            // already gone.
            mDeviceManager.remove(this);
        }
        mBleDeviceManager.removeDevice(this);
        if (mClassicDeviceCallback != null){
            mClassicDeviceCallback.onDisconnect(this);
        }
        postMainThread(new Runnable () {
            @Override
            public void run() {
                if (mDeviceCallback == null) {
                    return;
                }
                mDeviceCallback.onDisconnect(selfDevice);
            }
        });
    }


    /**
     * The cast throws ClassCastException unless the caller passes a BleNativeRBPDeviceCallback.
     */
    @Override
    public void setNativeDeviceCallback(BleNativeDevice.BleNativeDeviceCallback deviceCallback) {
        mNativeDeviceCallback = (BleNativeEnuoBPDevice.BleNativeRBPDeviceCallback) deviceCallback;
    }



    /**
     * Polls the socket's input stream and forwards each non-empty read to mHandler as one chunk;
     * it ends when mStopReadThread is set, after 20 empty polls in a row, or on an IOException.
     */
    private class ReceiveMessageThread extends Thread {

        @Override
        public void run() {
            // Holding the static lock for the whole loop means a second reader, from any instance,
            // waits here until this one returns.
            synchronized (mLockObj) {
                if(mBluetoothSocket == null){
                    Log.d(null, "ReceiveMessageThread  mBluetoothSocket null");
                    mHandler.sendEmptyMessage(MSG_MEASURE_EXCEPTION_FAIL);
                    return;
                }
                try {
                    mInputStream = mBluetoothSocket.getInputStream();
                    int retryCount =0;
                    ArrayList<Byte> datalist;
                    while (!mStopReadThread) {
                        Log.d(TAG, "===================================mStopReadThread while begin");
                        // a new list for each read: the handler parses the last one on its own thread
                        datalist = new ArrayList<>();
                        // One read returns at most 100 bytes, and doWithTestData judges each chunk
                        // by its size, so a reply split across two reads reaches it as two chunks.
                        byte[] buffer = new byte[100];
                        int len = 0;
                        // Reading only when available() is positive keeps read from blocking, so
                        // the loop keeps coming back to check mStopReadThread.
                        if(mInputStream!=null && mInputStream.available()>0) {
                            Log.d(null, "mInputStream.available()=" + mInputStream.available());
                            len = mInputStream.read(buffer);
                        }
                        for (int i = 0; i < len; i++) {
                            datalist.add(buffer[i]);
                            Log.d(null, getHexStringByByte(buffer[i]) + "=======>len=" + len);
                        }
                        if (len > 0) {
                            //收到数据
                            Message message = mHandler.obtainMessage(MSG_START_DATA_LIST, datalist);
                            message.sendToTarget();
                            retryCount = 0;
                            Log.d(null, "===================================" + datalist.size());
                        } else if(mReceiveDataIng || mInputStream.available() <= 0) {
                            retryCount++;
                            Log.d(null, "===================================" + " len=0");
                            //连续20次没有收到数据  判定蓝牙测量失败
                            if (retryCount >= 20) {
                                Log.d(null, "ReceiveMessageThread  retryCount=" + retryCount);
                                mHandler.sendEmptyMessage(MSG_MEASURE_EXCEPTION_FAIL);
                                return;
                            }
                        }
                        // An interrupt from stopReceiveMessageThread usually lands in this sleep;
                        // the exception is caught, and the while condition then sees
                        // mStopReadThread and ends the loop.
                        try {
                            Thread.sleep(SLEEP_RECEIVE_TIME);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        Log.d(null, "===================================mStopReadThread while end");
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.d(null, "ReceiveMessageThread  exception");
                    //读取出错停止接受数据
                    mHandler.sendEmptyMessage(MSG_MEASURE_EXCEPTION_FAIL);
                }
            }
        }
    }





    /**
     * Created with no Looper argument, it binds to the looper of the thread that constructs the
     * device, so all chunk parsing and teardown run there and not on the reader thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_DATA_LIST:
                    ArrayList<Byte> list = (ArrayList<Byte>) msg.obj;
                    doWithTestData(list);
                    break;
                // Stops the reader, closes only the input stream and reports the failure to the
                // manager through uhOh; the socket stays open.
                case MSG_MEASURE_EXCEPTION_FAIL:
                    stopReceiveMessageThread();
                    sendStopTestUI();
                    if (mInputStream != null) {
                        try {
                            mInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    mBleDeviceManager.uhOh(selfDevice, "exception");
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Does nothing while a reader already exists; otherwise it sends the connect frame and starts
     * the reader, which the device's replies then drive through doWithTestData.
     */
    public synchronized void sendStartTest(){
        post(new Runnable () {
            @Override
            public void run() {
                if (mReceiveMessageThread == null) {
                    if (mBluetoothSocket == null) {
                        mHandler.sendEmptyMessage(MSG_MEASURE_EXCEPTION_FAIL);
                        return;
                    }
                    if (sendTestMessage(SEND_CONNECT_PRESSURE)) {  //发送连接指令
                        Log.i(TAG, "sendStartTest");
                        mStopReadThread = false;
                        // Clearing the power flag here matters because stopReceiveMessageThread
                        // does not reset it; without this a second run would skip the power check.
                        mReceiveCheckPower = false;
                        //开始读取数据
                        startReceiveMessageThread();
                    } else {  //发送失败
                        mHandler.sendEmptyMessage(MSG_MEASURE_EXCEPTION_FAIL);
                    }
                }
            }
        });
    }

    /**
     * Sends the stop frame and sets mRequestStopTest, so doWithTestData can recognise the stop
     * reply among data frames.
     */
    public synchronized void sendBTStopTest(){
        post(new Runnable () {
            @Override
            public void run() {
                if (mBluetoothSocket == null) {
                    mHandler.sendEmptyMessage(MSG_MEASURE_EXCEPTION_FAIL);
                    return;
                }
                if (sendTestMessage(SEND_STOP_PRESSURE)) {  //发送停止指令
                    Log.i(TAG, "sendStopTest");
                    mRequestStopTest = true;
                } else {  //发送失败
                    mHandler.sendEmptyMessage(MSG_MEASURE_EXCEPTION_FAIL);
                }
            }
        });
    }
    /**
     * Returns true only when the frame was handed to the output stream; a null socket gives false
     * with no other effect, and a write exception also reports to the manager through uhOh and
     * closes the output stream.
     */
    private boolean sendTestMessage(byte[] bytes) {
        try {
            Thread.sleep(SLEEP_SEND_TIME);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (mBluetoothSocket == null) {
            return false;
        }
        boolean isSuccess = false;
        try {
            // Looked up again on every send; the field also lets disconnect() close the stream.
            mOutputStream = mBluetoothSocket.getOutputStream();
            if (mOutputStream != null) {
                mOutputStream.flush();
                mOutputStream.write(bytes);
                isSuccess = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            mBleDeviceManager.uhOh(this, "exception error");
            try {
                if (mOutputStream != null) {
                    mOutputStream.flush();
                    mOutputStream.close();
                }
            } catch (IOException e1) {
                e1.printStackTrace();
                mBleDeviceManager.uhOh(this, "exception error");
            }
        }
        return isSuccess;
    }

    /**
     * Starts at most one reader; the reference is cleared only by stopReceiveMessageThread.
     */
    private void startReceiveMessageThread() {
        if (mReceiveMessageThread == null) {
            mReceiveMessageThread = new ReceiveMessageThread();
            mReceiveMessageThread.start();
            Log.d(null, "===================================startReceiveMessageThread");
        }
    }
    /**
     * Advances one stage per chunk: the connect reply triggers the power request, an accepted
     * power reply triggers the start command and onStartTest, the start reply opens the data
     * stage, and data frames then give errors, progress values, a result or the stop reply.
     */
    private void doWithTestData(ArrayList<Byte> datalist) {
        if (datalist == null || datalist.size() <= 0) {
            return;
        }
        boolean flag = false;
        int datalistSize = datalist.size();
        Log.d(TAG, "datalist:" + datalist.toString());
        // The connect reply must match RECEIVE_CONNECT_PRESSURE in both length and every byte;
        // anything else stops the reader.
        if (!mReceiveConnect) {
            //检查流水号是否正确
            if (datalistSize == RECEIVE_CONNECT_PRESSURE.length) {
                for (int i = 0; i < RECEIVE_CONNECT_PRESSURE.length; i++) {
                    if (!RECEIVE_CONNECT_PRESSURE[i].equals(datalist.get(i))) {
                        flag = true;
                        break;
                    }
                }
            } else {
                flag = true;
            }
            //设置流水号正确标志位
            if (!flag) {
                mReceiveConnect = true;
                //开启检查电池电量指令
                sendTestMessage(SEND_CHECK_POWER_PRESSURE);

            } else {
                //返回数据异常
                Log.d(null, "bluetooth_fail_receive_connect====>size=" + datalistSize);
                //停止接收数据
                stopReceiveMessageThread();
            }
            //判断设备电压是否正常
        } else if (!mReceiveCheckPower) {
            // The power reply is 9 bytes: the 6-byte prefix checked below and then three more
            // bytes, of which the first two hold the power value.
            if (datalistSize == 9) {
                for (int i = 0; i < RECEIVE_CHECK_POWER_PRESSURE.length; i++) {
                    if (!RECEIVE_CHECK_POWER_PRESSURE[i].equals(datalist.get(i))) {
                        Log.d(null, "bluetooth_fail_receive_check_power====>index=" + i);
                        flag = true;
                        break;
                    }
                }
            } else {
                flag = true;
            }
            // For a 9-byte frame the value comes from bytes 6 (high) and 7 (low); for example 0x0E
            // and 0x10 give (14 << 8) + 16 = 3600, which is not below POWER_TOO_LOW, so the test
            // goes on.
            if (!flag) {
                //获取电量（高字节在前）
                int power = (toTenInt(datalist.get(datalistSize - 3)) << 8) + toTenInt(datalist.get(datalistSize - 2));
                Log.d(null, "bluetooth_success_receive_check_power====>power=" + power + "mv");
                // Low power ends the run through stopReceiveMessageThread, which also clears
                // mReceiveConnect, so the next sendStartTest starts again from the connect reply.
                if (power < POWER_TOO_LOW) {
                    stopReceiveMessageThread();
                    postMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (mNativeDeviceCallback == null) {
                                return;
                            }
                            HashMap<String, String> errorInfo = new HashMap<>();
                            errorInfo.put("error", "血压设备低电量，请您先充电");
                            mNativeDeviceCallback.onError(selfDevice, errorInfo);
                        }
                    });
                    return;
                } else {
                    //设置已检查电池电量
                    mReceiveCheckPower = true;
                    // The start command is written from the handler's thread, and onStartTest is
                    // posted to the main loop whether or not the device accepts it.
                    Log.d(null, "start_pressure-------启动测量");
                    //发送开始测量指令
                    sendTestMessage(SEND_START_PRESSURE);
                    postMainThread(new Runnable () {
                        @Override
                        public void run() {
                            if (mNativeDeviceCallback == null) {
                                return;
                            }
                            mNativeDeviceCallback.onStartTest(selfDevice);
                        }
                    });
                }
            } else {
                //返回数据异常
                Log.d(null, "bluetooth_fail_receive_check_power====>size=" + datalistSize);
                //停止接收数据
                stopReceiveMessageThread();
            }
            //接收到开始测量的流水号
        } else if (!mReceiveStart) {
            // Only an exact start reply opens the data stage; any other chunk stops the reader and
            // ends the run.
            if (datalistSize == RECEIVE_START_PRESSURE.length) {
                for (int i = 0; i < RECEIVE_START_PRESSURE.length; i++) {
                    if (!RECEIVE_START_PRESSURE[i].equals(datalist.get(i))) {
                        flag = true;
                        break;
                    }
                }
            } else {
                flag = true;
            }
            if (!flag) {
                mReceiveStart = true;
            } else {
                Log.d(null, "bluetooth_fail_receive_begin====>size=" + datalistSize);
                //停止接收数据并提示异常
                stopReceiveMessageThread();
                sendStopTestUI();
            }
        } else {
            // A stop-sized chunk counts as a stop reply only after sendBTStopTest; the reader
            // stops whether or not its bytes match.
            if (mRequestStopTest && datalistSize == RECEIVE_STOP_PRESSURE.length) {
                boolean stopFlag = false;

                for (int i = 0; i < RECEIVE_STOP_PRESSURE.length; i++) {
                    if (!RECEIVE_STOP_PRESSURE[i].equals(datalist.get(i))) {
                        stopFlag = true;
                        Log.d(null, "bluetooth_fail_receive_stop====>index=" + i);
                        //停止接收数据并提示异常
                        stopReceiveMessageThread();
                        sendStopTestUI();
                        break;
                    }
                }
                if (!stopFlag) {
                    //收到完整的停止测量指令，停止继续接收数据
                    stopReceiveMessageThread();
                    sendStopTestUI();
                }
            } else {
                // Any chunk that is not taken as a stop reply lands here and is judged by its
                // size.
                mReceiveDataIng = true;
                // An 8-byte chunk whose first six bytes match the error prefix reports one of the
                // error messages chosen by byte 6 and ends the run; such a chunk still reaches the
                // size check below and is logged there.
                if (datalistSize == RECEIVE_DATA_ERROR) {
                    //接收数据异常指令
                    boolean errorFlag = true;
                    for (int i = 0; i < RECEIVE_TEST_ERROR_PRESSURE.length; i++) {
                        errorFlag = errorFlag && RECEIVE_TEST_ERROR_PRESSURE[i].equals(datalist.get(i));
                    }
                    // Byte 6 selects the message: 0x01, 0x02, 0x04 and 0x07 each have their own
                    // text, and any other value gives a general retry message.
                    if (errorFlag) {
                        final HashMap<String, String> errorInfo = new HashMap<>();
                        //血压计带反
                        if (datalist.get(6).equals((byte) 0x01)) {
                            Log.d(TAG, "=====>请检查血压计佩戴是否正确 ");
                            errorInfo.put("error", "请检查血压计佩戴是否正确");
                            //血压计袖带松
                        } else if (datalist.get(6).equals((byte) 0x02)) {
                            Log.d(TAG, "=====>血压计袖带过松或漏气");
                            errorInfo.put("error", "血压计袖带过松或漏气");
                        } else if (datalist.get(6).equals((byte) 0x04)) {
                            errorInfo.put("error", "请保持安静 重新测量");
                            //电池电量低
                        } else if (datalist.get(6).equals((byte) 0x07)) {
                            Log.d(null, "=====>血压计电量低，请充电 ");
                            errorInfo.put("error", "血压计电量低，请充电");
                        } else {
                            Log.i(TAG, "=====>bluetooth_fail_receive_ing 测量出错，请重新测量" + String.valueOf(datalist.get(6)) + "/ " + String.valueOf(datalist.get(7)));
                            errorInfo.put("error", "测量出错，请重新测量");

                        }
                        postMainThread(new Runnable () {
                            @Override
                            public void run() {
                                if (mNativeDeviceCallback == null) {
                                    return;
                                }
                                mNativeDeviceCallback.onError(selfDevice, errorInfo);
                            }
                        });
                        //停止接收数据并提示错误异常信息
                        stopReceiveMessageThread();
                        sendStopTestUI();
                    }
                }
                // Progress frames (13 bytes) report a running value, while result frames (20
                // bytes) report the final readings and end the run.
                if (datalistSize == RECEIVE_DATA_ING || datalistSize == RECEIVE_DATA_RESULT) {
                    flag = datalistSize == RECEIVE_DATA_RESULT;
                    if (flag) {

                        boolean resultFlag = true;
                        //检查是否收到完整的结果数据
                        for (int i = 0; i < RECEIVE_TEST_RESULT_PRESSURE.length; i++) {
                            if (!datalist.get(i).equals(RECEIVE_TEST_RESULT_PRESSURE[i])) {
                                Log.d(TAG, "发生错误数据=========>>" + datalist.toString());
                                resultFlag = false;
                                break;
                            }
                        }

                        // Each reading is the XOR of two adjacent bytes counted from the end:
                        // pulse from bytes 17 and 18, diastolic from 15 and 16, systolic from 13
                        // and 14 of a 20-byte frame.
                        if (resultFlag) {
                            //用接收到倒数第二个 异或 倒数第三个
                            int ph = toTenInt(datalist.get(datalistSize - 2));
                            int pl = toTenInt(datalist.get(datalistSize - 3));
                            //用接收到倒数第四个 异或 倒数第五个
                            int dh = toTenInt(datalist.get(datalistSize - 4));
                            int dl = toTenInt(datalist.get(datalistSize - 5));
                            //用接收到倒数第六个 异或 倒数第七个
                            int sh = toTenInt(datalist.get(datalistSize - 6));
                            int sl = toTenInt(datalist.get(datalistSize - 7));

                            // Example: sl = 0x78 and sh = 0x00 give sys = 0x78 ^ 0x00 = 120; the
                            // three values are passed on as decimal strings under the keys pul,
                            // dia and sys.
                            final int pul = pl ^ ph;
                            final int dia = dl ^ dh;
                            final int sys = sl ^ sh;
                            Log.d(TAG, "pul=========>>" + String.valueOf(pul));
                            Log.d(TAG, "dia=========>>" + String.valueOf(dia));
                            Log.d(TAG, "sys=========>>" + String.valueOf(sys));
                            final Map resultInfo = new HashMap();
                            resultInfo.put("pul", pul+"");
                            resultInfo.put("dia", dia+"");
                            resultInfo.put("sys", sys+"");
                            postMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mNativeDeviceCallback == null) {
                                        return;
                                    }
                                    mNativeDeviceCallback.onResult(selfDevice, resultInfo);
                                }
                            });

                            //停止接收数据
                            stopReceiveMessageThread();
                            sendStopTestUI();
                        }

                    } else {
                        //还在实时测量数据
                        int ph = toTenInt(datalist.get(datalistSize - 6));
                        // In a 13-byte frame ph is byte 7 and pl is byte 10.
                        int pl = toTenInt(datalist.get(datalistSize - 3));
                        // Example: ph = 0x01 and pl = 0x2C give (1 << 8) + (0x01 ^ 0x2C) = 256 +
                        // 45 = 301, reported as the string "301".
                        final int p = (ph << 8) + (ph ^ pl);
                        Log.d(TAG, "p=========>>" + String.valueOf(p));
                        final HashMap valueInfo = new HashMap();
                        valueInfo.put("value", p+"");
                        postMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mNativeDeviceCallback == null) {
                                    return;
                                }
                                mNativeDeviceCallback.onProgressValue(selfDevice, valueInfo);
                            }
                        });
                    }

                } else {
                    // Chunks of any other size in the data stage are only logged and do not change
                    // the stage.
                    Log.d(null, "发生丢包数据=========>>" + String.valueOf(datalistSize));
                }
            }

        }
    }

    /**
     * Does nothing when no reader exists; otherwise it resets the stage flags so the next run
     * starts at the connect reply, and then signals the reader to end.
     */
    private void stopReceiveMessageThread() {
        if (mReceiveMessageThread != null) {
            //设置未建立连接
            mReceiveConnect = false;
            //设置未开始测量
            mReceiveStart = false;
            //设置未处于测量中
            mReceiveDataIng = false;
            //清除停止测量请求
            mRequestStopTest = false;

            // The flag, not the interrupt, is what ends the loop; the interrupt only cuts short
            // the reader's current sleep.
            mStopReadThread = true;
            if (mReceiveMessageThread.isAlive()) {
                mReceiveMessageThread.interrupt();
            }
            // Clearing the reference lets sendStartTest start a fresh reader, even while the old
            // one is still finishing its last pass and holding mLockObj.
            mReceiveMessageThread = null;
            Log.d(null, "===================================stopReceiveMessageThread");
        }
    }
    /**
     * Masking with 0xFF keeps a negative byte from sign-extending, so (byte) 0xAA gives "aa", not
     * "ffffffaa".
     */
    public static String getHexStringByByte(byte b) {
        return Integer.toHexString(b & 0xFF);
    }
    /**
     * Returns the unsigned value of the byte, the same as b1 & 0xFF; for example (byte) 0xAA gives
     * 170.
     */
    public static int toTenInt(byte b1) {
        String s1 = Integer.toHexString(b1 & 0xFF);
        return Integer.parseInt(s1, 16);
    }
    private void sendStopTestUI() {
        Log.d(TAG, "停止界面");
    }


    @Override
    public String getDeviceDisplayName() {
        return "脉搏波血压计";
    }
    /**
     * onConnect and onDisconnect are the methods this class calls, on the connecting or
     * disconnecting thread and not the main loop.
     */
    public interface BTClassicDeviceCallback {
        void onConnect(BTClassicDevice device);

        void onDisconnect(BTClassicDevice device);

        void onReceivedData(BTClassicDevice device, int progress);
        void onResult(BTClassicDevice device, String s, String s1, String s2);

        void onError(BTClassicDevice device, String error);
    }

}
