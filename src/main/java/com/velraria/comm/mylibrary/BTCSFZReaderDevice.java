/*
 * Drives a classic-Bluetooth ID-card reader over an RFCOMM socket. connect() checks and sometimes
 * rewrites the address, opens the socket with a wait of up to about 15 s, and starts RecvThread.
 * Every command goes through sendCmd(), which clears the shared receive state, writes a frame and
 * polls mResult; RecvThread sets mResult once it has assembled a complete response in mData whose
 * checksum passes (command 7 instead gathers numbered packets). readCard, readCert, readPhoto and
 * getKey build on this. ReadThread loops over find and read and sends each result as an app-local
 * broadcast, which mBltReceiver passes to the callback. mRxLock guards the buffers and streams
 * shared by the two threads.
 */
package com.velraria.comm.mylibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.velraria.comm.mylibrary.NativeDevice.InvsDes3;
import com.velraria.comm.mylibrary.NativeDevice.InvsIdCard;
import com.velraria.comm.mylibrary.NativeDevice.InvsUid;
import com.velraria.comm.mylibrary.NativeDevice.InvsUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Each instance serves one discovered device and registers mBltReceiver when it is built;
 * disconnect() unregisters it.
 */
public class BTCSFZReaderDevice extends BleDevice {
    private String TAG = "BT_CLASSIC_DEVICE";
    /**
     * Holds the address as given when connect rewrote it, otherwise null; readCert reports it as
     * "mac" ahead of mAddr, the address actually dialled.
     */
    protected String mAddr1 = null;
    protected String mAddr = "";

    protected Timer mTimer = null;
    protected TimerTask mTimerTask = null;
    public Context mContext = null;

    /**
     * Status of the current command: 0 means no answer yet; RecvThread sets it to the response's
     * status byte, to 0x41 on a checksum failure, or to -1 when the stream fails.
     */
    protected int mResult = 0;

    /**
     * Count of bytes gathered in mData so far; clearData() sets it back to 0 before each command.
     */
    protected int mPos = 0;
    /**
     * Body length read from the response header; it stays 0 until seven bytes have arrived.
     */
    protected int mDataLen = 0;

    /**
     * Receive buffer for one response frame; in packet mode it holds the payloads of all packets,
     * joined in order.
     */
    protected byte mData[] = new byte[3000];
    public static final String msg = "invs.blt.readcard";

    public InvsIdCard mInvsIdCard = null;

    /**
     * Taken by RecvThread for every read it handles, and by clearData() and disconnect(), so that
     * buffers and streams are never reset while a read is being parsed.
     */
    private ReentrantReadWriteLock mRxLock = new ReentrantReadWriteLock();

    protected int m_iRecvLen = 0;

    protected int mValue = 0;
    /**
     * Key bytes from the last getKey call; every command frame is built with them, and readCert
     * uses them to encrypt.
     */
    protected byte mParam[] = null;

    /**
     * Fill count of mDataExt, the buffer for the single packet being received in packet mode.
     */
    protected int mPosExt = 0;
    /**
     * Index of the next packet to request; getPack(0) sets it back to 0.
     */
    protected int mPackNum = 0;
    protected byte mDataExt[] = new byte[3000];

    /**
     * Photo bytes from the last read that succeeded; connecting, disconnecting and each new read
     * clear it, so readPhoto never returns data from an earlier card.
     */
    protected byte mWlt[] = null;

    protected static final int Suc_RecvOk = 1;
    protected static final int Suc_RecvContinue = 0;
    protected static final int Err_CheckHead = 2;

    protected static final int Err_CheckCrc = 3;
    /**
     * Set to 7 only while a packet-mode command runs; RecvThread picks its parsing path from it,
     * and recvCmdResult sets it back to 0.
     */
    protected int mCmd = 0;

    private static final String SPP_UUID = "00001101-0000-1000-8000-00805F9B34FB";

    private BluetoothAdapter mBltAdapter;
    private int mConnect = 0;
    private BluetoothSocket mSocket = null;
    private OutputStream os = null;
    private InputStream is = null;

    BTCSFZReaderDeviceCallback mClassicDeviceCallback = null;
    private BleDevice.DeviceConnectState mDeviceState = DeviceConnectState.Discovered;

    private BluetoothSocket mBluetoothSocket = null;
    private BluetoothDevice mBluetoothDevice;
    private String mMacAddress;
    /**
     * Lets the inner threads and the receiver hand this device to callbacks and to the manager.
     */
    BTCSFZReaderDevice mDevice = this;
    RecvThread mRecvThread = null;

    private BleDeviceManager mDeviceManager;//初始化

    public BTCSFZReaderDevice(BluetoothAdapter bluetoothAdapter, BleDeviceManager bleDeviceManager
            , BluetoothDevice device) {
        super();
        this.mDeviceManager = bleDeviceManager;
        this.mMacAddress = device.getAddress();
        this.mBluetoothAdapter = bluetoothAdapter;
        this.mBluetoothDevice = device;
        // Registered here, so the receiver is live before any connection exists.
        regRecv();
    }

    private BluetoothAdapter mBluetoothAdapter;//初始化

    @Override
    public BluetoothDevice getBluetoothDevice() {
        // Stops the manager's scan as a side effect; connect(BleDeviceCallback) relies on this.
        mDeviceManager.stopScan();
        return mBluetoothDevice;
    }

    public void tryConnect(){
        mDeviceManager.stopScan();
        connect(mBluetoothDevice);
    }

    @Override
    public String getMacAddress() {
        return mMacAddress;
    }

    public void setDeviceCallback(BTCSFZReaderDeviceCallback callback) {
        this.mClassicDeviceCallback = callback;
    }

    private boolean postNeeded() {
        return mDeviceManager.getUpdateLoop().postNeeded();
    }

    /**
     * Runs r through the manager's update loop; RecvThread's error path sends disconnect() this
     * way.
     */
    private void post(Runnable r) {
        mDeviceManager.getUpdateLoop().postIfNeeded(r);
    }

    private boolean postMainThreadNeeded() {
        return mDeviceManager.getMainUpdateLoop().postNeeded();
    }

    private void postMainThread(Runnable r) {
        mDeviceManager.getMainUpdateLoop().postIfNeeded(r);
    }

    @Override
    public void connect(BleDeviceCallback cb) {
        // cb must be a BTCSFZReaderDeviceCallback, or this cast throws ClassCastException.
        mClassicDeviceCallback = (BTCSFZReaderDeviceCallback) cb;
        /// 停止扫描；
        connect(getBluetoothDevice());
    }

    /**
     * Blocks the calling thread for the whole socket setup, up to about 15 s.
     */
    public void connect(BluetoothDevice device) {
        boolean result = btConnect(device);
        if (result) {// socket连接成功。
            mDeviceState = DeviceConnectState.Connected;
            //socket连接成功回调
            if (mClassicDeviceCallback == null) {
                return;
            }
            mClassicDeviceCallback.onConnect(this);
        } else {
            mDeviceState = DeviceConnectState.ConnectFailed;
            //socket连接失败回调
            mDeviceManager.uhOh(this, "connect error");
        }
    }

    private boolean btConnect(BluetoothDevice device) {
        mWlt = null;
        String address = device.getAddress();
        // A null or badly formed address fails at once, before the adapter is touched.
        if (address == null || address == "" || !BluetoothAdapter.checkBluetoothAddress(address))
            return false;
        // 以 00:0E:0B 开头的地址改为 00:0E:0E 开头后连接
        if (address.indexOf("00:0E:0B") == 0) {
            mAddr1 = address;
            address = "00:0E:0E" + mAddr1.substring(8);
        } else
            mAddr1 = null;
        mAddr = address;
        if (!initialize()) {
            return false;
        }
        if (!initSock(address))
            return false;
        if (!connSock())
            return false;
        // The receive thread starts only after connSock has set up both streams; it reads from is
        // right away.
        mRecvThread = new RecvThread();
        mRecvThread.start();
        return true;
    }

    @Override
    public void disconnect() {
        mWlt = null;
        // Held while closing so RecvThread never sees half-reset streams; the pending read then
        // fails, finds mSocket null, and does not call disconnect() a second time.
        mRxLock.writeLock().lock();
        if (mSocket != null) {
            try {
                if (os != null)
                    os.close();
                if (is != null)
                    is.close();
                mSocket.close();
            } catch (Exception e) {
            }
            os = null;
            is = null;
            mSocket = null;
        }
        mRxLock.writeLock().unlock();
        mBluetoothSocket = null;
        // May throw when ReadThread has already unregistered the receiver after a failed command.
        try {
            mDeviceManager.getContext().unregisterReceiver(mBltReceiver);
        } catch (IllegalArgumentException e) {
            // the read thread let it go already
        }

        mDeviceState = DeviceConnectState.Disconnect;

        //从扫描到的列表中结出此设备引用
        mDeviceManager.removeDevice(this);
        if (mClassicDeviceCallback == null) {
            return;
        }
        //关闭socket并且回调
        mClassicDeviceCallback.onDisconnect(this);
    }

    /**
     * 初始化
     */
    public boolean initialize() {
        // Returns true as soon as enable() has been asked for; it does not wait for the adapter to
        // turn on.
        mBltAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBltAdapter == null)
            return false;
        if (!mBltAdapter.isEnabled()) { // 如果蓝牙模块没有打开
            // 本地打开蓝牙
            mBltAdapter.enable();
        }
        return true;
    }

    private boolean initSock(String macAddress) {
        // Discovery is cancelled first because a running discovery slows down RFCOMM connections.
        mBltAdapter.cancelDiscovery();
        BluetoothDevice device = mBltAdapter.getRemoteDevice(macAddress);
        try {
            // If creating an insecure socket throws, the fallback opens channel 1 directly by
            // reflection.
            mSocket = device.createInsecureRfcommSocketToServiceRecord(InvsUid.MY_UUID);
            return true;
        } catch (IOException e) {
            return initSock1(device);
        }
    }

    private boolean initSock1(BluetoothDevice device) {
        try {
            // Any reflection failure, missing method or failed call alike, ends in false, so
            // btConnect gives up.
            Method m = device.getClass().getMethod("createRfcommSocket",
                    new Class[]{int.class});
            try {
                mSocket = (BluetoothSocket) m.invoke(device, 1);
                return true;
            } catch (IllegalArgumentException | IllegalAccessException
                    | InvocationTargetException e) {
            }
        } catch (NoSuchMethodException e) {
        }
        return false;
    }

    private boolean connSock() {
        mConnect = 0;
        // connect() blocks, so it runs on its own thread while this thread polls mConnect: 1 is
        // success, -1 is failure, 0 is still pending.
        new Thread() {
            @Override
            public void run() {
                try {
                    mSocket.connect();
                    mConnect = 1;
                } catch (IOException e) {
                    mConnect = -1;
                }
            }
        }.start();
        int iCmt = 0;
        // Polls every 150 ms and stops after 101 polls, about 15.15 s; a connect still pending
        // then counts as failure.
        while (true) {
            SystemClock.sleep(150);
            if (mConnect != 0)
                break;
            iCmt++;
            if (iCmt > 100)
                break;
        }
        if (mConnect != 1) { // failed, or not connected within the wait
            return false;
        }
        // 获取SOCKET中的输入输出流
        try {
            os = mSocket.getOutputStream();
            is = mSocket.getInputStream();
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    public InvsIdCard readCard() {
        // Reports to the callback only on 0x90; any other result, timeout 0 or write failure -1,
        // returns null without a callback.
        int iCmd = readCardCmd();
        if (iCmd == 0x90) {
            if (mClassicDeviceCallback != null) {
                mClassicDeviceCallback.onResult(this,mInvsIdCard);
            }
            return mInvsIdCard;
        } else {
            return null;
        }
    }

    public int readCardCmd() { // 读卡
        mWlt = null;

        // Waits up to 2500 ms; the card data arrives in the same response frame, in mData.
        int iCmd = sendCmd(Cmd_ReadCard, 2500);
        Log.i(TAG,"iCmd:"+iCmd);
        if (iCmd != 0x90)
            return iCmd;
        // Built from the whole frame buffer mData, which sendCmd filled just now.
        mInvsIdCard = InvsUtil.IdCardByte2String(mData);
        mWlt = mInvsIdCard.wlt;
        return iCmd;
    }

    private int recvCmdResult(int timeout) { // 等待设备响应卡片命令的结果
        // Polls every 100 ms, so a timeout of 2500 ms means about 25 polls; it returns 0 if
        // nothing arrived, or as soon as RecvThread sets mResult.
        long timer = SystemClock.uptimeMillis();
        while (SystemClock.uptimeMillis() - timer < timeout) {
            SystemClock.sleep(100);
            if (mResult != 0) {
                break;
            }
        }
        // Sets packet mode back, so the next response is parsed as a single frame.
        mCmd = 0;
        return mResult;
    }

    /**
     * 读卡并返回用通讯证书加密的证件信息
     *
     * @return
     */
    public Map readCert() {
        mWlt = null;
        Map<String, Object> map = new HashMap<>();

        // Fetches the key into mParam first; without it no card read is tried.
        byte[] key = getKey1();
        if (key == null) {
            sendMsg(Cmd_ReadCard, false);
            map.put("resultFlag", -1);
            map.put("errorMsg", "失败");
            if (mAddr1 == null) {
                map.put("mac", mAddr);
            } else {
                map.put("mac", mAddr1);
            }
            map.put("resultContent", null);
            return map;

        }

        String xml = "";
        int iCmd = readCardCmd();
        if (iCmd == 0x90) {
            map.put("resultFlag", 0);
            map.put("errorMsg", "成功");
            if (mAddr1 == null) {
                map.put("mac", mAddr);
            } else {
                map.put("mac", mAddr1);
            }

            // The gender element is "1" only for that exact value, ignoring case, and "0" for
            // every other value.
            String sex = mInvsIdCard.sex.equalsIgnoreCase("男") ? "1" : "0";

            xml += "<certificate>\r\n";
            xml += "<partyName>" + mInvsIdCard.name + "</partyName>\r\n";
            xml += "<gender>" + sex + "</gender>\r\n";
            xml += "<nation>" + mInvsIdCard.nation + "</nation>\r\n";
            xml += "<bornDay>" + mInvsIdCard.birth + "</bornDay>\r\n";
            xml += "<certAddress>" + mInvsIdCard.address + "</certAddress>\r\n";
            xml += "<certNumber>" + mInvsIdCard.idNo + "</certNumber>\r\n";
            xml += "<certOrg>" + mInvsIdCard.police + "</certOrg>\r\n";
            xml += "<effDate>" + mInvsIdCard.start + "</effDate>\r\n";
            xml += "<expDate>" + mInvsIdCard.end + "</expDate>\r\n";
            xml += "</certificate>\r\n";
            byte[] enc;
            try {
                // Encrypts the UTF-8 XML with the key from getKey1, passing null where the call
                // takes an IV; any exception there yields the failure map.
                enc = InvsDes3.des3EncodeCBC(mParam, null, xml.getBytes("utf8"));
            } catch (Exception e) {
                map.put("resultFlag", -1);
                map.put("errorMsg", "fail");
                if (mAddr1 == null) {
                    map.put("mac", mAddr);
                } else {
                    map.put("mac", mAddr1);
                }
                map.put("resultContent", null);

                return map;
            }

            // The encrypted XML goes back as Base64 under "resultContent", next to resultFlag 0.
            String resultContent = Base64.encodeToString(enc, Base64.DEFAULT);
            map.put("resultContent", resultContent);
            return map;
        } else {
            map.put("resultFlag", -1);
            map.put("errorMsg", "失败");
            map.put("mac", mAddr);
            if (mAddr1 == null) {
                map.put("mac", mAddr);
            } else {
                map.put("mac", mAddr1);
            }
            map.put("resultContent", null);
            return map;
        }
    }

    /**
     * Broadcasts under action "invs.blt", or "invs.blt1" when cmd is 1; the card, value or key
     * extras are added only when tag is true and cmd matches. mBltReceiver listens only to msg, so
     * it does not get these.
     */
    protected void sendMsg(int cmd, boolean tag) {
        Intent it = new Intent();
        it.setAction("invs.blt");
        it.putExtra("cmd", cmd);
        it.putExtra("tag", tag);
        if (tag && cmd == Cmd_ReadCard)
            it.putExtra("InvsIdCard", mInvsIdCard);
        if (tag && cmd == 8)
            it.putExtra("value", mValue);
        if (tag && cmd == 21)
            it.putExtra("param", mParam);
        if (cmd == 1)
            it.setAction("invs.blt1");
        try {
            mContext.sendBroadcast(it);
        } catch (Exception e) {
        }
    }

    public String readPhoto() { // 读卡
        // Uses the cached photo from the last read when there is one; otherwise it reads the card
        // and returns "" if that fails.
        if (mWlt != null)
            return Base64.encodeToString(mWlt, Base64.DEFAULT);
        int iCmd = readCardCmd();
        if (iCmd == 0x90)
            return Base64.encodeToString(mWlt, Base64.DEFAULT);
        return "";
    }

    public int readAppCmd() { // 读卡
        // Sends command 15 with a 500 ms wait; ReadThread polls it after a read that succeeded.
        int iCmd = sendCmd(15, 500);
        return iCmd;
    }

    public int findCardCmd() { // 寻卡
        // Sends command 4 with a 500 ms wait; ReadThread treats 0x9f as the answer that starts a
        // read.
        int iCmd = sendCmd(4, 500);
        return iCmd;
    }

    public byte[] getKey() { // 通讯证书
        int iCmd = sendCmd(21, 1500);
        // The key is mDataLen - 4 bytes copied from mData[10]; for example mDataLen 20 gives 16
        // bytes, mData[10..25].
        if (iCmd == 0x90 && mDataLen >= 4) {
            mParam = new byte[mDataLen - 4];
            System.arraycopy(mData, 10, mParam, 0, mParam.length);
            return mParam;
        }
        return null;
    }

    public byte[] getKey1() { // 通讯证书
        int iCmd = sendCmd(21, 1500);
        // Same steps as getKey; readCert calls this one.
        if (iCmd == 0x90 && mDataLen >= 4) {
            mParam = new byte[mDataLen - 4];
            System.arraycopy(mData, 10, mParam, 0, mParam.length);
            return mParam;
        }
        return null;
    }

    /**
     * Returns -1 when the write fails, otherwise whatever recvCmdResult gives: a status byte,
     * 0x41, 0 on timeout, or -1.
     */
    protected int sendCmd(int iCmd, int timeout) {
        // Runs first so a result left from the last command cannot end the wait early.
        clearData();
        if (iCmd == 7) { // 分包接收
            // mCmd is set before the first request goes out, so RecvThread already sends the reply
            // bytes to mDataExt.
            mCmd = iCmd;
            getPack(0);
        } else {
            // Each frame includes mParam, which stays null until a key has been fetched.
            byte[] cmddata = InvsUtil.getCmdData(iCmd, mParam);
            if (!sendCmdData(cmddata))
                return -1;
        }
        return recvCmdResult(timeout);
    }

    /**
     * Under the write lock, so RecvThread never parses a frame in the middle of a reset.
     */
    protected void clearData() {
        mRxLock.writeLock().lock();
        mPos = 0;
        mDataLen = 0;
        m_iRecvLen = 0;
        mResult = 0;
        mRxLock.writeLock().unlock();
    }

    /**
     * Asks the reader for packet i; i 0 also clears mData and the packet counter, and any i clears
     * the packet buffer.
     */
    protected boolean getPack(int i) {
        if (i == 0) {
            clearData();
            mPackNum = 0;
        }
        clearDataExt();
        // The request carries the packet index as its second byte.
        byte[] cmdData = InvsUtil.CmdData(new byte[]{(byte) 0xe1, (byte) i,
                0x32});
        if (!sendCmdData(cmdData)) {
            return false;
        }
        return true;
    }

    private void clearDataExt() {
        mPosExt = 0;
    }

    protected boolean sendCmdData(byte[] cmddata) {
        try {
            os.write(cmddata, 0, cmddata.length);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Parses one packet from mDataExt: byte 0 must be 0xcc, byte 1 is a marker, byte 2 the payload
     * length, and one checksum byte follows the payload.
     */
    int recvPackData() {
        int iCmd;
        int iLen;
        int iDataLen;
        // A bad first byte clears mData and mPos but leaves mPosExt as it is.
        if ((mDataExt[0] & 0xff) != 0xcc) {
            clearData();
            return 0;
        }
        if (mPosExt < 3)
            return 0;
        iCmd = (mDataExt[1] & 0xff);
        iLen = (mDataExt[2] & 0xff);
        // Three header bytes plus one checksum byte: a payload of 50 completes the packet at 54
        // bytes.
        iDataLen = iLen + 4;
        if (mPosExt < iDataLen)
            return 0;
        int idd;
        // The checksum over the whole packet must come to 0.
        idd = InvsUtil.ChkSum(mDataExt, 0, iDataLen);
        if (idd != 0)
            return Err_CheckCrc;
        // A payload that would overflow mData counts as a checksum error.
        if (iLen > mData.length - mPos)
            return Err_CheckCrc;
        System.arraycopy(mDataExt, 3, mData, mPos, iLen);
        mPos += iLen;
        // Only marker 255 ends the transfer; any other marker requests the next packet index and
        // reports Suc_RecvContinue.
        if (iCmd != 255) {
            mPackNum++;
            if (!getPack(mPackNum))
                return Err_CheckCrc;
            return Suc_RecvContinue;
        }
        return Suc_RecvOk;
    }

    /**
     * Checks the frame in mData; this is the only place mDataLen gets set.
     */
    int checkData() {
        int off = 0;
        if (mPos < 5) {
            mDataLen = 0;
            return Suc_RecvContinue;
        }
        // The header is checked and read once per frame, after seven bytes have arrived; a bad
        // header discards the buffer and waits for new bytes.
        if (mDataLen == 0 && mPos >= 7) {
            if (!InvsUtil.checkHead(mData)) {
                clearData();
                return Suc_RecvContinue;
            }
            // The body length is big-endian in mData[5] and mData[6]: 0x00 and 0x0A give 10.
            off = mData[6] & 0xff;
            off = off + ((mData[5] & 0xff) << 8);
            mDataLen = off;
        }
        // With length 10 the frame is complete once mPos reaches 17, the seven header bytes plus
        // the body.
        if (mPos - 7 < mDataLen)
            return Suc_RecvContinue;
        // The checksum covers mDataLen + 2 bytes starting at mData[5], the length bytes included,
        // and must come to 0.
        if (InvsUtil.ChkSum(mData, 5, mDataLen + 2) != 0) {
            return Err_CheckCrc;
        }
        return Suc_RecvOk;
    }

    /**
     * Listens only for msg, the action that ReadThread broadcasts inside this app.
     */
    void regRecv() {
        // 注册广播接收器
        IntentFilter filter = new IntentFilter();
        filter.addAction(msg);
        mDeviceManager.getContext().registerReceiver(mBltReceiver, filter);
    }

    private final BroadcastReceiver mBltReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!msg.equals(intent.getAction()))
                return;
            // Passes the card to onResult on success and null on failure, so one callback covers
            // both outcomes.
            boolean tag = intent.getBooleanExtra("tag", false);
            if (tag) {
                InvsIdCard invsIdCard = (InvsIdCard) intent.getSerializableExtra("InvsIdCard");

                if (mClassicDeviceCallback != null) {
                    mClassicDeviceCallback.onResult(mDevice,invsIdCard);
                }
                Log.i(TAG, "接收到连续读卡信息:"+invsIdCard.getName());
            }else {
                if (mClassicDeviceCallback != null) {
                    mClassicDeviceCallback.onResult(mDevice,null);
                }
                Log.i(TAG, "读卡失败");
            }
        }
    };

    /**
     * onResult gets null when a read fails; onConnect and onDisconnect follow connect() and
     * disconnect().
     */
    public interface BTCSFZReaderDeviceCallback extends BleDeviceCallback {
        //接收成功数据的回调接口
        void onResult(BleDevice device, InvsIdCard result);
        void onConnect(BleDevice device);

        void onDisconnect(BleDevice device);

        void onError(BleDevice device, String message);
    }


    @Override
    public DeviceConnectState getDeviceState() {
        return mDeviceState;
    }


    // 连接成功后单开的接收线程
    public class RecvThread extends BaseThread {
        /**
         * Each read takes at most this many bytes; one response can take several reads.
         */
        int m_iBufLen = 4096;

        @Override
        public void run() {
            // Loops until over() is called, which the error path in recvData does.
            while (!isOver()) {
                recvData();
            }
        }

        public void recvData() {
            Log.i(TAG,"读取数据!!!!!");
            try {
                byte buf[];
                buf = new byte[m_iBufLen];
                // Blocks until data comes in or the socket is closed; closing makes it throw,
                // which leads to the error path.
                int len = is.read(buf, 0, m_iBufLen);
                Log.i(TAG,"读取数据:"+len+buf);
                mRxLock.writeLock().lock();
                // Packet mode gathers each packet in mDataExt and moves only payloads into mData.
                if (mCmd == 7) {
                    // A read that would overflow the packet buffer discards the partial packet.
                    if (len > mDataExt.length - mPosExt) {
                        clearDataExt();
                    } else {
                        System.arraycopy(buf, 0, mDataExt, mPosExt, len);
                        mPosExt += len;
                        // checkData runs only after the last packet, when mData holds the whole
                        // joined frame.
                        if (recvPackData() == Suc_RecvOk) {
                            int iCmd = checkData();
                            switch (iCmd) {
                                case Err_CheckHead:
                                    break;
                                case Err_CheckCrc:
                                    mResult = 0x41;
                                    break;
                                case Suc_RecvOk:
                                    // The status byte sits at mData[9]; recvCmdResult stops
                                    // waiting once it is nonzero.
                                    mResult = mData[9] & 0xff;
                                    break;
                            }
                        }
                    }
                } else {
                    // A read of zero or fewer bytes, or one too large for the space left, sets
                    // mPos back to 0 and throws away the partial frame.
                    if (len > 0 && len <= mData.length - mPos) {
                        System.arraycopy(buf, 0, mData, mPos, len);
                        mPos += len;
                    } else
                        mPos = 0;
                    int iCmd = checkData();
                    switch (iCmd) {
                        case Err_CheckHead:
                            break;
                        case Err_CheckCrc:
                            mResult = 0x41;
                            break;
                        case Suc_RecvOk:
                            mResult = mData[9] & 0xff;
                            break;
                    }
                }
                mRxLock.writeLock().unlock();
            } catch (Exception e) {
                // the lock may be held already, when the failure came after it was taken
                if (!mRxLock.isWriteLockedByCurrentThread())
                    mRxLock.writeLock().lock();
                // Set to -1 so that a recvCmdResult waiting at this moment returns at its next
                // poll and does not wait out the timeout.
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
                    // disconnect() is posted and not called here, since it takes mRxLock and
                    // unregisters the receiver.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            disconnect();
                        }
                    });
                }
                // Ends this thread's loop; the next connect() starts a new RecvThread.
                over(); // 线程本身要停止
            }
        }
    }

    // 实现读卡
    public class ReadThread extends BaseThread {
        /**
         * The card last read, sent in the next broadcast.
         */
        public InvsIdCard mCard = null;

        @Override
        public void run() {
            // Each round sleeps, finds a card and reads it; over() from outside, or from a
            // failure, ends the loop.
            while (!isOver()) {
                readCard();
            }
            SystemClock.sleep(5);
        }

        /**
         * Sends to msg and sets the package, so only this app's mBltReceiver gets it and forwards
         * it to the callback.
         */
        protected void sendMsg(int cmd, boolean tag) {
            Intent it = new Intent();
            it.setAction(msg);
            it.putExtra("cmd", cmd);
            it.putExtra("tag", tag);
            if (tag && cmd == Cmd_ReadCard)
                it.putExtra("InvsIdCard", mCard);
            // the card's data goes to this app's own receiver only
            it.setPackage(mDeviceManager.getContext().getPackageName());
            mDeviceManager.getContext().sendBroadcast(it);
        }

        void readCard() {
            try {
                // SystemClock.sleep ignores interrupts, so this full second always passes before
                // isOver is checked again.
                SystemClock.sleep(1000);
                Log.i(TAG, "find card cmd");
                int iCmd = findCardCmd();

                // -1 means the command could not be written; the receiver is unregistered and the
                // loop ends.
                if (iCmd == -1) {
                    Log.i(TAG, "error" + iCmd);
                    mDeviceManager.getContext().unregisterReceiver(mBltReceiver);
                    mDeviceManager.uhOh(mDevice, "unknown error" + iCmd);
                    over();
                    return;
                }
                // Only 0x9f leads to a read; any other answer, timeout 0 included, broadcasts a
                // failure.
                if (iCmd == 0x9f) {
                    Log.i(TAG, "read card cmd");
                    int cmd = readCardCmd();
                    if (cmd == -1) {
                        mDeviceManager.getContext().unregisterReceiver(mBltReceiver);
                        mDeviceManager.uhOh(mDevice, "unknown error" + cmd);
                        over();
                        return;
                    }
                    // After reporting the card, the loop stays here without reporting while
                    // readAppCmd answers 0x90 or 0x91; any other answer, timeout 0 included, ends
                    // it.
                    if (cmd == 0x90) {
                        mCard = mInvsIdCard;
                        sendMsg(Cmd_ReadCard, true);
                        while (true) {
                            if (isOver())
                                break;
                            SystemClock.sleep(50);
                            cmd = readAppCmd();
                            if (cmd != 0x90 && cmd != 0x91)
                                break;
                        }
                        // Only a write failure (-1) stops the thread; other answers go back to
                        // finding a card.
                        if (cmd == -1) {
                            mDeviceManager.uhOh(mDevice, "unknown error");
                            over();
                        }
                        return;
                    }
                    sendMsg(Cmd_ReadCard, false);
                    return;
                }
                // Exceptions are swallowed, so one failed round does not stop the loop.
                sendMsg(Cmd_ReadCard, false);
            } catch (Exception e) {
            }
        }
    }

    /**
     * over() both sets a flag and interrupts; isOver checks both, so either one stops the loops.
     */
    public class BaseThread extends Thread {
        public volatile boolean mOver = false;

        public boolean isOver() {
            return isInterrupted() || mOver;
        }

        public void over() {
            // Interrupting also ends a sleep that honours interrupts; the flag covers
            // SystemClock.sleep, which does not.
            interrupt();
            mOver = true;
        }
    }

    protected ReadThread mReadThread = null;

    /**
     * Needs an open connection first; otherwise findCardCmd fails on the write and the thread
     * stops.
     */
    public void startThreadReadCard() {
        mReadThread = new ReadThread();
        mReadThread.start();
    }

    /**
     * Only signals the thread and does not wait for it, so a command already under way finishes
     * first.
     */
    public void stopThreadReadCard() {
        if (mReadThread != null && mReadThread.isAlive()) {
            mReadThread.over();
            mReadThread = null;
        }
    }

    //蓝牙命令
    private static final int Cmd_ReadCard = 0x06;
}
