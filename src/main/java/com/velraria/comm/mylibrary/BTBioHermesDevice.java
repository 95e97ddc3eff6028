/*
 * Connects to a classic Bluetooth device over an RFCOMM socket, reads reply bytes on a background
 * thread and reports a decoded float through a callback. connect() checks and possibly rewrites
 * the address, enables the adapter and creates the socket, falling back to a reflective channel-1
 * socket. It then waits on a helper thread for the link, opens the streams and starts RecvThread.
 * RecvThread gathers chunks until a fixed six-byte end marker arrives, decodes a little-endian
 * float at offset 34 and posts onResult to the main loop. Socket and stream teardown by the caller
 * and by RecvThread is done under mRxLock's write lock, and a read error closes the link and posts
 * disconnect().
 */
package com.velraria.comm.mylibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.velraria.comm.mylibrary.NativeDevice.InvsIdCard;
import com.velraria.comm.mylibrary.NativeDevice.InvsUid;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ArrayUtils;

public class BTBioHermesDevice extends BleDevice {
    private String TAG = "BT_CLASSIC_DEVICE";
    private BluetoothAdapter mBltAdapter;
    protected String mAddr1 = null;
    protected String mAddr = "";
    protected Timer mTimer = null;
    protected TimerTask mTimerTask = null;
    public Context mContext = null;

    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    public static final String msg = "invs.blt.readcard";

    protected static final int Suc_RecvContinue = 0;// 接收数据不完整，需要继续接收
    protected static final int Suc_RecvOk = 1;// 接收数据完成
    protected static final int Err_CheckHead = 2;// 校验头部错误
    protected static final int Err_CheckCrc = 3;// 校验CRC错误

    /**
     * Set to -1 by the receive thread when a read or decode fails.
     */
    protected int mResult = 0;// 接受数据后对数据的检查结果

    protected int mPos = 0;// 指令解析偏移量
    protected int mDataLen = 0;// 数据区长度
    protected byte[] mData = new byte[3000];// 指令数据
    public InvsIdCard mInvsIdCard = null;

    /**
     * Only the write lock is ever taken; it serializes socket teardown between disconnect() and
     * the receive thread and also wraps result dispatch.
     */
    private ReentrantReadWriteLock mRxLock = new ReentrantReadWriteLock(); //读写锁

    protected int m_iRecvLen = 0;// 接收长度
    protected int mValue = 0;
    protected byte[] mParam = null;
    protected int mPosExt = 0;
    protected int mPackNum = 0;
    protected byte[] mDataExt = new byte[3000];
    protected byte[] mWlt = null;

    protected int mCmd = 0;

    private int mConnect = 0;

    private BluetoothSocket mSocket = null;
    private OutputStream os = null;
    private InputStream is = null;

    /**
     * Every use checks for null first, so connect, disconnect and result events are silently
     * dropped while no callback is set.
     */
    BTBioHermesDeviceCallback mClassicDeviceCallback = null;
    private BleDeviceManager mDeviceManager;
    private String mMacAddress;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mBluetoothDevice;
    private BleDevice.DeviceConnectState mDeviceState = BleDevice.DeviceConnectState.Discovered;
    private BluetoothSocket mBluetoothSocket = null;
    RecvThread mRecvThread = null;

    public interface BTBioHermesDeviceCallback extends BleDeviceCallback {
        @Override
        void onConnect(BleDevice bleDevice);
        @Override
        void onDisconnect(BleDevice bleDevice);
        void onError(BleDevice bleDevice, String message);
        void onResult(BleDevice bleDevice, float floatValue);
    }

    public BTBioHermesDevice(BluetoothAdapter bluetoothAdapter, BleDeviceManager manager, BluetoothDevice bluetoothDevice) {
        mDeviceManager = manager;
        mMacAddress = bluetoothDevice.getAddress();
        mBluetoothAdapter = bluetoothAdapter;
        mBluetoothDevice = bluetoothDevice;
    }

    @Override
    public BluetoothDevice getBluetoothDevice() {
        // Stopping the scan here is a side effect, so connect(BleDeviceCallback) always ends a
        // running scan before connecting.
        mDeviceManager.stopScan();
        return mBluetoothDevice;
    }
    public void tryConnect() {
        mDeviceManager.stopScan();
        connect(mBluetoothDevice);
    }

    @Override
    public String getMacAddress() {
        return mMacAddress;
    }

    public void setDeviceCallback(BTBioHermesDeviceCallback callback) {
        mClassicDeviceCallback = callback;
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
    public void connect(BleDeviceCallback callback) {
        // The callback must implement BTBioHermesDeviceCallback, or this cast throws
        // ClassCastException.
        mClassicDeviceCallback = (BTBioHermesDeviceCallback) callback;
        connect(getBluetoothDevice());
    }

    /**
     * Runs on the caller's thread and can block for about 15 seconds inside connSock; onConnect is
     * called directly on that thread, while a failure goes to the manager's uhOh and no callback
     * is called.
     */
    public void connect(final BluetoothDevice bluetoothDevice) {
        boolean success = btConnect(bluetoothDevice);
        if (success) {
            mDeviceState = BleDevice.DeviceConnectState.Connected;
            if(mClassicDeviceCallback == null) { return; }
            mClassicDeviceCallback.onConnect(this);
        } else {
            mDeviceState = BleDevice.DeviceConnectState.ConnectFailed;

            mDeviceManager.uhOh(this, "connect error");
        }
    }

    private boolean btConnect(BluetoothDevice device) {
        mWlt = null;
        String address = device.getAddress();
        if ( address == null || address =="" )
        {
            return false;
        }

        boolean isBleAddr = BluetoothAdapter.checkBluetoothAddress(address);
        if ( !isBleAddr )
        {
            return false;
        }

        // An address starting with "00:0E:0B" is rewritten to start with "00:0E:0E", and the
        // original is kept in mAddr1; for example 00:0E:0B:12:34:56 becomes 00:0E:0E:12:34:56,
        // because substring(8) keeps ":12:34:56".
        if (address.indexOf("00:0E:0B") == 0) {
            mAddr1 = address;
            address = "00:0E:0E" + mAddr1.substring(8);
        } else {
            mAddr1 = null;
        }

        mAddr = address;
        boolean ret = initialize();
        if (!ret) {
            return false;
        }

        ret = initSock(address);
        if (!ret) {
            return false;
        }

        ret = connSock();
        if (!ret) {
            return false;
        }
        // The receive thread starts only after connSock has set the streams, because recvData
        // reads the is field on every pass.
        mRecvThread = new RecvThread();
        mRecvThread.start(); // Intern enthält run()

        return true;
    }

    @Override
    public void disconnect() {
        mWlt = null;
        // Closing the socket makes a pending read in the receive thread fail; its catch then waits
        // for this lock, finds mSocket null and posts no second disconnect.
        mRxLock.writeLock().lock();
        if (mSocket != null) {
            try {
                if (os != null) {
                    os.close();
                }
                if (is != null) {
                    is.close();
                }
                mSocket.close();
            } catch (Exception e) {

            }
            this.os = null;
            this.is = null;
            this.mSocket = null;
        }
        mRxLock.writeLock().unlock();
        this.mBluetoothSocket = null;
        mDeviceState = BleDevice.DeviceConnectState.Disconnect;
        // The device is removed from the manager before onDisconnect runs.
        mDeviceManager.removeDevice(this);
        if(mClassicDeviceCallback == null) { return; }
        mClassicDeviceCallback.onDisconnect(this);
    }

    // 2.蓝牙初始化
    public boolean initialize() {

        mBltAdapter = BluetoothAdapter.getDefaultAdapter(); // 获取蓝牙适配器
        if (mBltAdapter == null) {
            return false;
        }

        if (!mBltAdapter.isEnabled()) {
            // enable() only requests the adapter to turn on and returns before it is ready, so the
            // socket steps that follow can still fail while it starts.
            mBltAdapter.enable();
        }

        return true;
    }

    // 1.建立SOCKET
    private boolean initSock(String address) {
        // Discovery is cancelled first because a scan in progress slows down RFCOMM connection
        // attempts.
        mBltAdapter.cancelDiscovery();

        // 根据蓝牙地址获取一个远程蓝牙实例
        BluetoothDevice device = mBltAdapter.getRemoteDevice(address);

        try {
            // 创建一个描述远程设备和本地设备连接的Socket实例
            mSocket = device.createInsecureRfcommSocketToServiceRecord(InvsUid.MY_UUID);
        } catch (IOException e) {
            // If the insecure socket cannot be created, initSock1 builds a socket on RFCOMM
            // channel 1 through createRfcommSocket, found by reflection; any reflection failure
            // returns false.
            return initSock1(device);
        }

        return true;
    }

    private boolean initSock1(BluetoothDevice device) {

        Method m = null;
        try {
            m = device.getClass().getMethod("createRfcommSocket", new Class[]{int.class});
            try {
                mSocket = (BluetoothSocket) m.invoke(device, Integer.valueOf(1));
            } catch (IllegalArgumentException e) {
                return false;
            } catch (IllegalAccessException e) {
                return false;
            } catch (InvocationTargetException e) {
                return false;
            }
        } catch (NoSuchMethodException e) {
            return false;
        }

        return true;
    }

    // 2.连接SOCKET
    private boolean connSock() {
        mConnect = 0;
        // The blocking connect() runs on its own thread so that the polling loop below can give
        // up; that thread writes 1 on success and -1 on IOException.
        new Thread() {
            @Override
            public void run() {
                try {
                    mSocket.connect(); // 连接到远程设备
                    mConnect = 1;
                } catch (IOException e) {
                    mConnect = -1;
                }
            }
        }.start();

        // Polls every 150 ms and breaks after the 101st sleep, so the wait lasts at most about
        // 15.15 s (101 x 150 ms); an mConnect still at 0 after that is treated as a failure.
        int count = 0;
        do {
            SystemClock.sleep(150);
            ++count;
            if (count > 100) {
                break;
            }
        } while (mConnect == 0);

        if (mConnect != 1) { // failed, or not connected within the wait
            return false;
        } else {

            try {
                os = mSocket.getOutputStream();

                is = mSocket.getInputStream();
            } catch (IOException e) {
                return false;
            }
        }
        return true;
    }

    public class BaseThread extends Thread {

        /**
         * Stop flag: over() sets it, and isOver() also reports true when the calling thread's
         * interrupt status is set.
         */
        public boolean mOver = false;

        public boolean isOver() {
            return this.interrupted() || mOver;
        }

        public void over() {
            this.interrupted();
            mOver = true;
        }
    }

    // 实时数据接收线程
    public class RecvThread extends BaseThread {
        int m_iBufLen = 4096;
        int mCount = 0;
        /**
         * Bytes of the current reply, gathered across reads; starts empty and is reset after each
         * end marker.
         */
        byte[] mDeviceData = new byte[0];


        @Override
        public void run() {
            while (!isOver()) {
                recvData();
            }
        }

        public void recvData() {
            Log.i(TAG, "读取数据!!!!!");
            try {
                // Each read takes at most 100 bytes. At end of stream read returns -1, which makes
                // copyOfRange throw, so the error branch below runs.
                byte[] buffer = new byte[100];
                final InputStream isLocal = is;
                int len;
                len = isLocal.read(buffer);

                buffer = Arrays.copyOfRange(buffer, 0, len);
                Log.i(TAG, "received data:" + Bytes2HexString(buffer, 0, buffer.length));
                // Any chunk other than exactly the six-byte end marker is appended, so a marker
                // that is split across reads or arrives together with data is stored as payload
                // and does not end the reply.
                if(!isTransferFin(buffer)){
                    mDeviceData = ArrayUtils.addAll(mDeviceData, buffer);
                } else {

                    Log.i(TAG, "接收完成,读取数据:" + len + Bytes2HexString(mDeviceData, 0, mDeviceData.length));
                    // The reply is copied and the buffer cleared before decoding, so the next
                    // reply starts empty.
                    final byte[] rawData = ArrayUtils.clone(mDeviceData);
                    mDeviceData = new byte[0];
                    mRxLock.writeLock().lock();
                    // Replies of 40 bytes or fewer produce no result; for longer ones, bytes 34 to
                    // 37 hold the value.
                    if (rawData.length > 40){
                        byte[] bytes = Arrays.copyOfRange(rawData, 34, 38);
                        final float f = BTBioHermesDevice.getFloat(bytes);
                        Log.i(TAG, Bytes2HexString(bytes, 0, bytes.length));
                        Log.i(TAG, "float: " + f);
                        // The callback field is read when the posted runnable runs, not when it is
                        // posted.
                        postMainThread(new Runnable() {
                            @Override
                            public void run() {
                                if(mClassicDeviceCallback == null) { return; }
                                mClassicDeviceCallback.onResult(BTBioHermesDevice.this, f);
                            }
                        });

                    }
                    mRxLock.writeLock().unlock();
                }
            } catch (Exception e) {
                Log.e(TAG, "error" + e);
                mRxLock.writeLock().lock();
                mResult = -1;
                mRecvThread = null;
                // A socket still set means that the link dropped: it is closed here and
                // disconnect() reports it. After disconnect() it is null, and that was reported.
                final boolean dropped = mSocket != null;
                if (dropped) {
                    try {
                        mSocket.close();
                    } catch (IOException ignored) {
                    }
                }
                os = null;
                is = null;
                mSocket = null;
                mRxLock.writeLock().unlock();
                if (dropped) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    });
                }
                // Setting the stop flag ends the run loop, so no further read is attempted on the
                // nulled stream.
                over();
            }

        }
    }

    /**
     * end is exclusive; each byte becomes two uppercase hex digits followed by a space, so {0x0A,
     * 0xFF} gives "0A FF ".
     */
    public static String Bytes2HexString(byte[] b, int start, int end) {
        String ret = "";

        for (int i = start; i < end; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase() + " ";
        }

        return ret;
    }


    /**
     * Only a chunk of exactly six bytes equal to the listed values matches; bytes are compared
     * unsigned through byteToInt, so 144 matches the byte 0x90.
     */
    public static boolean isTransferFin(byte[] data){
        if(data.length != 6){
            return false;
        }else{
            int[] arr = new int[]{72,66,6,0,0,144};
            for (int i=0;i<6;i++){
                if(byteToInt(data[i]) != arr[i]){
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Masking with 0xFF turns a negative byte such as -112 into 144.
     */
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }

    /**
     * Reads four bytes as a little-endian int with b[0] as the lowest byte and reinterprets the
     * bits as an IEEE 754 float; b needs at least four elements. Bytes 00 00 80 3F give
     * 0x3F800000, which is 1.0f.
     */
    public static float getFloat(byte[] b) {
        int accum = 0;
        accum = accum|(b[0] & 0xff) << 0;
        accum = accum|(b[1] & 0xff) << 8;
        accum = accum|(b[2] & 0xff) << 16;
        accum = accum|(b[3] & 0xff) << 24;
        System.out.println(accum);
        return Float.intBitsToFloat(accum);
    }
}
