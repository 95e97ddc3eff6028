/*
 * Keeps a shared list of nearby Bluetooth devices found by low-energy scanning, filters it by the
 * selected device-name family, and reports it to the app and to React Native. The constructor
 * registers two broadcast receivers, then starts a one-second heartbeat timer that switches
 * scanning on and off, and a 300 ms timer that prunes stale entries. Native scan results enter
 * through onDiscoveredFromNativeStack. It filters them, then creates or refreshes an entry in the
 * P_DeviceManager store stamped with the scan time, and posts a DiscoverEvent to the main loop.
 * The pruning timer relies on those timestamps. Adapter power broadcasts gate discovery through
 * isAllowScan and drive BTStatusCallback.
 */
package com.velraria.comm.mylibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Several methods take the instance lock, so the device store, the search type and the update
 * flags are read and changed under one monitor. Timer threads, broadcast receivers and scan
 * callbacks all reach this state.
 */
public class BleDeviceManager {
    private final BluetoothManager m_btMngr;

    private String TAG ="RN_BLE_DEVICE_MANAGER";
    private Context m_context;

    /**
     * Number of retries after the first failed startLeScan call, so one scan start makes at most
     * four startLeScan calls.
     */
    private int m_retryCountMax = 3;
    /**
     * Set before a scan is requested and cleared before it is stopped. onDiscoveredFromNativeStack
     * drops any result that arrives while it is false.
     */
    private boolean mIsScanning = false;
    private BluetoothAdapter mBluetoothAdapter;

    private BTClassicDeviceManager mClassicDeviceManager = null;

    /**
     * Selected ENDeviceConst.SEARCH_TYPE_* value. It filters both the scan results that are
     * accepted and the list sent to UpdateDeviceListCallback.
     */
    private int mSearchedType;

    /**
     * When false, updateDeviceList returns without reporting, but the pruning timer keeps removing
     * stale entries.
     */
    private boolean mIsStartUpdateDevices = true;

    private Timer mDeviceTimer = null;

    private UpdateDeviceListCallback mUpdateDeviceListCallback = null;

    /**
     * Store of every known device, keyed by MAC address. Add, get and remove on it go through this
     * class.
     */
    private P_DeviceManager m_deviceMngr;
    private BleDeviceListener mDeviceListener;
    /**
     * Loop used for list reports and for the delayed scan permission after power-on. It runs on
     * the main thread or on its own thread, as the constructor chooses.
     */
    private UpdateLoop mUpdateLoop;
    /**
     * Always runs on the main thread. Discover events, status callbacks and disconnect-all work
     * are delivered through it.
     */
    private UpdateLoop mMainUpdateLoop;

    public BluetoothAdapter getBluetoothAdapter()
    {
        return mBluetoothAdapter;
    }

    public Context getContext()
    {
        return m_context;
    }

    DiscoverListener mDiscoverListener;


    public void setUpdateDeviceListCallback(UpdateDeviceListCallback updateDeviceListCallback)
    {
        mUpdateDeviceListCallback = updateDeviceListCallback;
    }



    /**
     * Synchronized with updateDeviceList, so a change to the flag cannot land in the middle of a
     * report.
     */
    public synchronized void setIsStartUpdateDevices(boolean isStart)
    {
        mIsStartUpdateDevices = isStart;
    }

    /**
     * Runs at most once: the non-null timer field makes later calls return at once.
     */
    public void startUpdateDeviceTimer()
    {
        if (mDeviceTimer != null) {
            return;
        }

        // 定时移除超过20秒未再次扫描到的设备，并刷新设备列表
        mDeviceTimer = new Timer();
        // First run after 1 s, then every 300 ms. Each tick only hands the work to the main
        // looper, so pruning runs there under the instance lock. Example: an unpaired entry still
        // in Discovered state, last seen at t=0, is removed on the first tick after t=20 s (for
        // instance 20,300 ms elapsed is more than 20,000). An entry that is connecting, connected
        // or marked paired is kept however old it is.
        mDeviceTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (BleDeviceManager.this)
                        {
                            // Works on a clone, so removing entries from the store does not shift
                            // the indexes of this loop.
                            ArrayList<BleDevice> localDevices = (ArrayList<BleDevice>) m_deviceMngr.getDevices().clone();
                            int size = localDevices.size();
                            for (int index = 0; index < size; index ++)
                            {
                                BleDevice device = localDevices.get(index);
                                long searchDate = device.getDeviceSearchDate();
                                if (System.currentTimeMillis() - searchDate > 20000) {
                                    if (device.getDeviceState() == BleDevice.DeviceConnectState.Discovered && !device.isPairedDevice()) {
                                        m_deviceMngr.remove(device);
                                        continue;
                                    }
                                }
                            }

                            // Called on every tick, even when nothing was removed, so the callback
                            // receives a fresh list about every 300 ms while reporting is enabled.
                            postUpdateDeviceList();
                        }

                    }
                });

            }

        }, 1000,300);
    }

    /**
     * Goes through mUpdateLoop with no delay, so the report runs on that loop's thread, not the
     * caller's.
     */
    public void postUpdateDeviceList()
    {
        mUpdateLoop.postDelay(new Runnable() {
            @Override
            public void run() {
                updateDeviceList();
            }
        }, 0);
    }

    /**
     * Builds a new list on each call from the store in its current order. Entries with a null
     * name, and names outside the selected search type, are left out. Nothing is reported while
     * reporting is paused or no callback is set.
     */
    public synchronized void updateDeviceList()
    {
        if (mIsStartUpdateDevices == false) {
            return ;
        }

        if (mUpdateDeviceListCallback == null)
        {
            return ;
        }
        ArrayList deviceArrayList = new ArrayList();
        for (int index = 0; index < m_deviceMngr.getDevices().size(); index++)
        {
            BleDevice bleDevice = m_deviceMngr.getDevices().get(index);
            String deviceName = bleDevice.getDeviceName();
            if (deviceName == null) {
                continue;
            }

            if (isSearchedTypeWithDeviceName(deviceName)) {
                deviceArrayList.add(bleDevice);
            }
        }
        mUpdateDeviceListCallback.onUpdateDeviceList(deviceArrayList);
    }

    /**
     * Receives a new list on each report. Only entries whose name matches the current search type
     * are included.
     */
    public static interface UpdateDeviceListCallback
    {
        void onUpdateDeviceList(ArrayList<BleDevice> bleDevices);
    }

    private Timer mHeartTimer;

    /**
     * Only logs the elapsed time. The loops are used to run posted work, not for per-frame logic.
     */
    private UpdateLoop.Callback mUpdateCallback = new UpdateLoop.Callback()
    {
        @Override
        public void onUpdate(double deltaTime_seconds)
        {
            RNLog.d(TAG, "is on update "+deltaTime_seconds);
        }
    };

    private UpdateLoop.Callback mMainUpdateCallback = new UpdateLoop.Callback()
    {
        @Override
        public void onUpdate(double deltaTime_seconds)
        {
            RNLog.d(TAG, "is on update "+deltaTime_seconds);
        }
    };

    public UpdateLoop getUpdateLoop()
    {
        return mUpdateLoop;
    }
    public UpdateLoop getMainUpdateLoop()
    {
        return mMainUpdateLoop;
    }

    /**
     * Order matters. The adapter must exist before P_DeviceManager, BleDeviceListener and
     * BTClassicDeviceManager are built, and the receivers are registered before the timers start.
     * With useMainThread false, mUpdateLoop gets its own thread, while mMainUpdateLoop is always
     * the main thread.
     */
    public BleDeviceManager(Context context, boolean useMainThread)
    {
        m_context = context;

        if( useMainThread )
        {
            mUpdateLoop = UpdateLoop.newMainThreadLoop(mUpdateCallback);
        }
        else
        {
            mUpdateLoop = UpdateLoop.newAnonThreadLoop(mUpdateCallback);
        }

        // The system service is looked up through the application context, but the receivers below
        // are registered on the context as given.
        m_btMngr = (BluetoothManager) m_context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);

        mBluetoothAdapter = m_btMngr.getAdapter();

        m_deviceMngr = new P_DeviceManager(this);

        mDeviceListener = new BleDeviceListener(this);

        mMainUpdateLoop = UpdateLoop.newMainThreadLoop(mMainUpdateCallback);

        mClassicDeviceManager = new BTClassicDeviceManager(mBluetoothAdapter, this,m_context);

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);


        m_context.registerReceiver(mReceiver, intentFilter);

        m_context.registerReceiver(this.blueStateBroadcastReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));


        initScan();
        startUpdateDeviceTimer();
    }


    static BleDeviceManager s_instance;
    /**
     * Lazily creates one shared manager, using a second check inside the class lock so that two
     * first callers build only one. The context matters only on the first call; later calls return
     * the existing instance and ignore it. The instance is always built with its own update
     * thread.
     */
    public static BleDeviceManager get(Context context)
    {
        if( s_instance != null )
        {
            return s_instance;
        }

        synchronized (BleDeviceManager.class)
        {
            if( s_instance == null )
            {
                s_instance = new BleDeviceManager(context, false);
            }

            return s_instance;
        }
    }

    /**
     * Changes the static RNLog.DEBUG flag, so the setting reaches every class that logs through
     * RNLog.
     */
    public void showLog(boolean isShow)
    {
        RNLog.DEBUG = isShow;
    }

    public Set<BluetoothDevice> getBondedDevice()
    {
        // Queries the default adapter rather than the adapter held in mBluetoothAdapter.
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    }



    /**
     * Heartbeat position in seconds, advanced only by the heartbeat timer.
     */
    private int mHeartCounter = 0;
    /**
     * Scanning happens only while this is true. It is set by enableBleScan and cleared by
     * disableBleScan; the heartbeat keeps counting either way.
     */
    private boolean mBleScanEnable = false;

    /**
     * Stops any classic scan on each call, but creates the heartbeat timer only once. Ticks come
     * every 1000 ms after a 100 ms delay. Tick 1 sees 0, starts a scan and moves to 1. The next 29
     * ticks count up to 30. The tick after that stops the scan and resets to 0, and the following
     * tick starts again. So a scan runs for about 30 s with a one-second gap between scans.
     */
    public void initScan()
    {
        if (mClassicDeviceManager != null) {
            mClassicDeviceManager.stopScan();
        }

        if (mHeartTimer != null) {
            return;
        }
        // 每秒计数一次：计数为0时开始扫描，计数到30时停止扫描并重新计数
        mHeartTimer = new Timer();
        mHeartTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (mHeartCounter == 0) {
                    if (mBleScanEnable) {
                        RNLog.d(TAG,"开始扫描");
                        startScan();
                    }
                    mHeartCounter ++;
                }
                else if (mHeartCounter == 30) {
                    if (mBleScanEnable) {
                    RNLog.i(TAG,  "停止扫描");
                        stopScan();
                    }
                    mHeartCounter = 0;
                }
                else {
                    mHeartCounter ++;
                }

            }
        }, 100,1000);
    }

    public BTClassicDeviceManager getBTClassicManager()
    {
        return mClassicDeviceManager;
    }

    /**
     * Clears the flag first so the heartbeat starts no new scan, then stops any scan that is
     * running now.
     */
    public void disableBleScan()
    {
        RNLog.d(TAG,"disable ble scan");
        mBleScanEnable = false;
        stopScan();
    }

    /**
     * The flag is raised before the native start, so results arriving right after the start are
     * not dropped. postNeeded asks mUpdateLoop, but post always targets the main looper.
     */
    public void startScan()
    {
        mIsScanning = true;


        if( postNeeded() )
        {
            post
                    (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    startNativeScan_preLollipop();
                                }
                            }
                    );
        }
        else
        {
            startNativeScan_preLollipop();
        }
    }

    /**
     * The flag is cleared first, so results still delivered by the stack are ignored from now on.
     */
    public void stopScan()
    {
        mIsScanning = false;
        stopNativeScan();

        if( postNeeded() )
        {
            post
                    (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    stopNativeScan();
                                }
                            }
                    );
        }
        else
        {
            stopNativeScan();
        }
    }

    public void setDiscoverListener(DiscoverListener listener)
    {
        mDiscoverListener = listener;
    }

    /**
     * A NullPointerException raised here is logged and swallowed, so stopping never throws to the
     * caller.
     */
    private void stopNativeScan()
    {
        try
        {
            mBluetoothAdapter.stopLeScan(mDeviceListener.m_scanCallback_preLollipop);
        }
        catch (NullPointerException ex)
        {
            RNLog.d(TAG, ex.getStackTrace().toString());
        }
    }


    /**
     * Takes effect on the next scan result and the next list report. Entries already stored are
     * not filtered again until a report.
     */
    public void setSearchedDeviceType(int deviceType)
    {
        mSearchedType = deviceType;
    }
    /**
     * 是否是满足所传递的类型
     * @param deviceName 扫描到的设备名称
     * @return bool
     */
    public synchronized boolean isSearchedTypeWithDeviceName(String deviceName)
    {
        if (mSearchedType == ENDeviceConst.SEARCH_TYPE_ALL)
        {
            return true;
        }

        if (mSearchedType == ENDeviceConst.SEARCH_TYPE_BLOOD_GLUCOSE)
        {
            return deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_HMD_GLUCOSE)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_AIKE_GLUCOSE)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_G_GLUCOSE)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BIOLAND_GLUCOSE)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BENE_CHECKER)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_ACCU_CHEK)
                    ;
        }

        else if (mSearchedType == ENDeviceConst.SEARCH_TYPE_BLOOD_PRESSURE)
        {
            return deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_RBP)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_CLINK_BP)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DY_BP)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_YASEE_BP)
                    ;
        }

        else if (mSearchedType == ENDeviceConst.SEARCH_TYPE_CHOLESTEROL)
        {
            if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_IGATE))
            {
                return true;
            }

            return false;
        }

        else if (mSearchedType == ENDeviceConst.SEARCH_TYPE_CARD_READER)
        {
            if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_CARD_TYPE))
            {
                return true;
            }

            return false;
        }

        else if (mSearchedType == ENDeviceConst.SEARCH_TYPE_BIO_HERMES) {
            return deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BIO_HERMES);
        }

        else if (mSearchedType == ENDeviceConst.SEARCH_TYPE_DYNAMIC_GLUCOSE)
        {
            return deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DG_TYPE_2)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DYNAMIC_GLUCOSE);
        }
        else if (mSearchedType == ENDeviceConst.SEARCH_TYPE_ALL_GLUCOSE)
        {
            return deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_AIKE_GLUCOSE)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_HMD_GLUCOSE)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DYNAMIC_GLUCOSE)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_G_GLUCOSE)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BIOLAND_GLUCOSE)
                    ;
        }

        else if (mSearchedType == ENDeviceConst.SEARCH_TYPE_ACID)
        {
            return deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BENE_CHECKER);
        }

        else if (mSearchedType == ENDeviceConst.SEARCH_TYPE_INSULIN_PUMP)
        {
            return deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_IP4)
                    || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_IP2);
        }
        return false;
    }
    /**
     * 异常回调
     *
     * @param device 连接的设备
     * @param reason 原因
     */
    public void uhOh(final BleDevice device, String reason)
    {
        if (device == null)
        {
            return;
        }

        RNLog.d(TAG, reason);

        if( postNeeded() )
        {
            post
                    (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    device.forceDisconnect();
                                }
                            }
                    );
        }
        else
        {
            device.forceDisconnect();
        }
    }

    /**
     * Same dispatch as uhOh: the store removal is posted to the main looper when the update loop
     * says a post is needed.
     */
    public void removeDevice(final BleDevice device)
    {
        if( postNeeded() )
        {
            post
                    (
                            new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    m_deviceMngr.remove(device);
                                }
                            }
                    );
        }
        else
        {
            m_deviceMngr.remove(device);
        }
    }

    /**
     * 是否有某种设备已经连接上了
     * @param deviceType 设备类型
     * @return boolean
     */
    public synchronized boolean hasDeviceConnected(int deviceType) {
        ArrayList<BleDevice> tempDevices = getDevices();
        BleDevice tempDevice;
        int tempType;
        int size = tempDevices.size();

        for (int index = 0; index < size; index++) {
            tempDevice = tempDevices.get(index);
            tempType = deviceNameToDeviceType(tempDevice.getDeviceName());

            if (tempDevice.getDeviceState() == BleDevice.DeviceConnectState.Connected) {
                if (tempType == deviceType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 判断是否有某个设备正在去连接
     * @param deviceType 设备类型
     * @return boolean
     */
    public synchronized boolean hasDeviceConnecting(int deviceType) {
        ArrayList<BleDevice> tempDevices = getDevices();
        BleDevice tempDevice;

        int tempType;
        int size = tempDevices.size();

        for (int index = 0; index < size; index++)
        {
            tempDevice = tempDevices.get(index);
            tempType = deviceNameToDeviceType(tempDevice.getDeviceName());

            if (tempDevice.getDeviceState() == BleDevice.DeviceConnectState.Connecting)
            {
                if (tempType == deviceType) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the first matching device in store order, or null when none is found. Entries with a
     * null name are skipped before the name is mapped.
     */
    public synchronized BleDevice getCurrentConnectedDeviceWithType(int deviceType)
    {
        ArrayList<BleDevice> tempDevices = getDevices();
        BleDevice tempDevice;

        int tempType;
        int size = tempDevices.size();

        for (int index = 0; index < size; index++)
        {
            tempDevice = tempDevices.get(index);
            if (tempDevice.getDeviceName() == null)
            {
                continue;
            }
            tempType = deviceNameToDeviceType(tempDevice.getDeviceName());

            if (tempDevice.getDeviceState() == BleDevice.DeviceConnectState.Connected)
            {
                if (tempType == deviceType)
                {
                    return tempDevice;
                }
            }
        }
        return null;
    }

    /**
     * Branches are tested in order and the first match wins. Names matching nothing map to
     * SEARCH_TYPE_ALL. The name must not be null.
     */
    private synchronized int deviceNameToDeviceType(String deviceName)
    {
        if (   deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_HMD_GLUCOSE)
                || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_AIKE_GLUCOSE)
                || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_G_GLUCOSE)
                || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_ACCU_CHEK))
        {
            return ENDeviceConst.SEARCH_TYPE_BLOOD_GLUCOSE;
        }
        else if (   deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_RBP)
                || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_CLINK_BP)
                || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DY_BP)
                || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_YASEE_BP))
        {
            return ENDeviceConst.SEARCH_TYPE_BLOOD_PRESSURE;
        }
        else if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_IGATE))
        {
            return ENDeviceConst.SEARCH_TYPE_CHOLESTEROL;
        }
        else if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_CARD_TYPE))
        {
            return ENDeviceConst.SEARCH_TYPE_CARD_READER;
        }
        else if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BIO_HERMES)) {
            return ENDeviceConst.SEARCH_TYPE_BIO_HERMES;
        }
        else if (   deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DG_TYPE_2)
                || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_DYNAMIC_GLUCOSE))
        {
            return ENDeviceConst.SEARCH_TYPE_DYNAMIC_GLUCOSE;
        }

        else if (deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_BENE_CHECKER))
        {
            return ENDeviceConst.SEARCH_TYPE_ACID;
        }
        else if (   deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_IP4)
                || deviceName.startsWith(ENDeviceConst.DEVICE_TYPE_IP2))
        {
            return ENDeviceConst.SEARCH_TYPE_INSULIN_PUMP;
        }

        return ENDeviceConst.SEARCH_TYPE_ALL;
    }

    /**
     * Tries up to m_retryCountMax + 1 times. After the first failure it calls stopLeScan before
     * retrying; later failures retry at once. Example: two failures followed by a success leave
     * attemptCount at 2, and the log reports 3 attempts. Returns whether the scan started; callers
     * in this class ignore the result.
     */
    private boolean startNativeScan_preLollipop()
    {
        boolean started = false;

        int attemptCount = 0;

        while( !started && attemptCount <= m_retryCountMax )
        {
            started = mBluetoothAdapter.startLeScan(mDeviceListener.m_scanCallback_preLollipop);

            if( !started )
            {
                if( (++attemptCount) <= m_retryCountMax )
                {
                    if(attemptCount==1)
                    {
                        RNLog.d(TAG, "Failed first startLeScan() attempt. Calling stopLeScan() then trying again...");
                        mBluetoothAdapter.stopLeScan(mDeviceListener.m_scanCallback_preLollipop);
                    }
                    else
                    {
                        RNLog.d(TAG, "Failed startLeScan() attempt number " + attemptCount + ". Trying again...");
                    }
                }
            }
        }

        if( !started )
        {
            RNLog.d(TAG, "Pre-Lollipop LeScan totally failed to start!");
        }
        else
        {
            if( attemptCount > 0 )
            {
                RNLog.d(TAG, "Started native scan with " + (attemptCount + 1) + " attempts.");
            }
        }

        return started;
    }

    /**
     * The state is read with a default of 0, which matches none of the cases below, so a missing
     * extra falls to default and is ignored.
     */
    BroadcastReceiver blueStateBroadcastReceiver = new BroadcastReceiver() // 监听系统蓝牙状态
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            int blueState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
            switch (blueState)
            {
                case BluetoothAdapter.STATE_TURNING_OFF:
                    RNLog.i(TAG,"blueState: STATE_TURNING_OFF");
                    // Scan results are refused from the moment the adapter starts turning off.
                    // Devices are then disconnected 100 ms later on the main loop.
                    isAllowScan = false;
                    mBTPowerOn = false;
                    disconnectAllDevices();
                    break;
                case BluetoothAdapter.STATE_TURNING_ON:
                    RNLog.i(TAG,"blueState: STATE_TURNING_ON");
                    getMainUpdateLoop().postDelay(new Runnable() {
                        @Override
                        public void run() {
                            if (mStatusCallback == null) {
                                return;
                            }
                            mStatusCallback.turningOnBT();
                        }
                    }, 0);

                    break;
                case BluetoothAdapter.STATE_ON:
                    RNLog.i(TAG,"blueState: STATE_ON");
                    // Results stay refused for 300 ms after STATE_ON. If STATE_OFF or
                    // STATE_TURNING_OFF arrives within that window, mBTPowerOn is already false
                    // and scanning stays disallowed.
                    mBTPowerOn = true;
                    mUpdateLoop.postDelay(new Runnable() {
                        @Override
                        public void run() {
                            if (mBTPowerOn) {
                                isAllowScan = true;
                                RNLog.i(TAG, "bt turn on suc");
                            } else {
                                Log.i(TAG, "bt turn on failure");
                            }
                        }
                    }, 300);
                    getMainUpdateLoop().postDelay(new Runnable() {
                        @Override
                        public void run() {
                            if (mStatusCallback == null) {
                                return;
                            }
                            mStatusCallback.turnOnBT();
                        }
                    }, 0);

                    break;
                case BluetoothAdapter.STATE_OFF:
                    RNLog.i(TAG,"blueState: STATE_OFF");
                    // Clears both flags, so a pending STATE_ON task will not re-enable scanning,
                    // then notifies the status callback on the main loop.
                    isAllowScan = false;
                    mBTPowerOn = false;
                    getMainUpdateLoop().postDelay(new Runnable() {
                        @Override
                        public void run() {
                            if (mStatusCallback == null) {
                                return;
                            }
                            mStatusCallback.turnOffBT();
                        }
                    }, 0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Handles two kinds of broadcast. Bond changes for names with the DEVICE_TYPE_RBP prefix go to
     * the matching BTClassicDevice. Other bond changes go to the stored BleDevice by MAC. A
     * disconnect at the link level is sent to React Native as an event.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() // 监听配对状态变化与连接断开
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent == null)
            {
                RNLog.d(TAG, "异常");
                return;
            }
            String action = intent.getAction();
            BluetoothDevice nativeDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            RNLog.d(TAG, "接收到消息:" + action);
            RNLog.d(TAG, "Native mac:" + nativeDevice.getAddress());
            RNLog.d(TAG, "bond:" + nativeDevice.getBondState());

            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
            {
                // Names with this prefix are stored as BTClassicDevice by
                // onDiscoveredFromNativeStack, which is what makes this cast match the stored
                // type.
                if (nativeDevice.getName() != null && nativeDevice.getName().startsWith(ENDeviceConst.DEVICE_TYPE_RBP))
                {
                    BTClassicDevice classicDevice = (BTClassicDevice) getDevice(nativeDevice.getAddress());
                    if (classicDevice == null)
                    {
                        RNLog.i(TAG, "没有找到脉搏波配对的设备");
                        return;
                    }
                    classicDevice.actionBondStateChanged();
                }
                else
                {
                    RNLog.d(TAG, "绑定状态改变");
                    BleDevice bleDevice = m_deviceMngr.get(nativeDevice.getAddress());
                    if (bleDevice == null)
                    {
                        RNLog.d(TAG, "获取的设备为空");
                        return;
                    }
                    // BOND_NONE disconnects the device and BOND_BONDED marks it bonded.
                    // BOND_BONDING matches neither, so the broadcast changes nothing.
                    if (nativeDevice.getBondState() == BluetoothDevice.BOND_NONE)
                    {
                        bleDevice.disconnect();
                        return;
                    }
                    if (nativeDevice.getBondState() == BluetoothDevice.BOND_BONDED)
                    {
                        bleDevice.deviceBonded();
                    }
                }
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action))
            {
                WritableMap map = Arguments.createMap();
                map.putString("deviceName", nativeDevice.getName());
                map.putString("deviceMac", nativeDevice.getAddress());
                map.putString("deviceStatus", "disconnect");
                // The cast requires the manager to have been built with a ReactApplicationContext.
                // The event carries the device's name, its MAC and the status "disconnect".
                new KOJNativeEventManager((ReactApplicationContext) m_context).sendCustomEvent("DISCONNECT_ALC_BT_DEVICE", map);
            }
        }
    };

    BTStatusCallback mStatusCallback = null;

    /**
     * Both start true, so scan results are accepted from construction until the first power
     * broadcast says otherwise.
     */
    boolean isAllowScan = true;
    boolean mBTPowerOn = true;

    public void setStatusCallback(BTStatusCallback statusCallback)
    {
        mStatusCallback = statusCallback;
    }

    public static interface BTStatusCallback
    {
        void turnOnBT();
        void turningOnBT();
        void turnOffBT();
    }

    /**
     * Returns null for a null or empty address. Otherwise it normalizes the address before looking
     * it up, so other spellings of the same MAC find the same entry.
     */
    public BleDevice getDevice(String macAddress_normalized)
    {
        if (macAddress_normalized == null) {
            return null;
        }

        if (macAddress_normalized.length() == 0) {
            return null;
        }


        macAddress_normalized = normalizeMacAddress(macAddress_normalized);
        BleDevice tempDevice = m_deviceMngr.get(macAddress_normalized);

        if (tempDevice != null) {
            return tempDevice;
        }

        return null;
    }


    /**
     * Returns the input itself when normalization leaves it unchanged, and logs only when the form
     * actually differs.
     */
    String normalizeMacAddress(String input)
    {
        String normalized = Utils_String.normalizeMacAddress(input);

        if (input == normalized) {
            return input;
        } else {
            if (input.equals(normalized)) {
                return input;
            } else {
                RNLog.d(TAG, "Given mac address " + input + " has been auto-normalized to " + normalized);
                return normalized;
            }
        }
    }

    /**
     * Runs entirely under the instance lock, so it cannot overlap pruning, list reports or the
     * type checks. The result is dropped when the adapter is not ready, when no scan is active,
     * when the name cannot be read, or when the name fails the search type or the supported-name
     * list. Otherwise the entry is created or refreshed, and the event is posted to the main loop.
     */
    void onDiscoveredFromNativeStack(BluetoothDevice nativeDevice, int rssi, byte[] scanRecord )
    {
        synchronized (this)
        {
            if (!isAllowScan) {
                RNLog.i(TAG, "blue tooth disable");
                return;
            }

            if( !mIsScanning )
            {
                return;
            }
            String deviceName;

            try {
                deviceName = nativeDevice.getName();

            }
            catch(Exception ex)
            {
                RNLog.i(TAG, ex.getStackTrace().toString());
                if( ex instanceof DeadObjectException )
                {
                    RNLog.d(TAG, ex.getStackTrace().toString());
                }
                else
                {
                    RNLog.d(TAG, ex.getStackTrace().toString());
                }

                return;
            }

            // A missing name gets a placeholder, so it passes only a filter that accepts any name,
            // such as SEARCH_TYPE_ALL.
            if( deviceName == null )  deviceName = "<NO_NAME>";

            // Two filters must both pass: the current search type, and a prefix from the
            // supported-name list held in BleDeviceManagerConfigure.
            List<String> supportDeviceName = BleDeviceManagerConfigure.getSupportDeviceName();

            // 只处理属于当前搜索类型且在支持列表中的设备
            if (!isSearchedTypeWithDeviceName(deviceName)) {
                RNLog.i("SCAN_", "扫描的不支持类型的设备" + deviceName);
                return;
            } else {
                boolean result = false;
                for (String supportName: supportDeviceName) {
                    if (deviceName.startsWith(supportName)) {
                        result = true;
                    }
                }

                if (!result) {
                    return;
                }


            }

            // The store is keyed by the address exactly as the stack reports it; it is not
            // normalized here.
            final String macAddress_normalized = nativeDevice.getAddress();
            BleDevice bleDevice_queried = m_deviceMngr.get(macAddress_normalized);

            if (bleDevice_queried == null)
            {
                RNLog.i(TAG, "Discovered device " + deviceName + " " + macAddress_normalized + " not in list.");
            }
            else if (bleDevice_queried.getBluetoothDevice().equals(nativeDevice))
            {
                RNLog.i(TAG, "Discovered device " + deviceName + " " + macAddress_normalized + " already in list.");
            }
            else
            {
                RNLog.i(TAG, "Discovered device " + deviceName + " " + macAddress_normalized + " already in list but with new native device instance.");
            }

            final DiscoverEvent event;

            // The scan time stamped on the entry is the value that the pruning timer compares
            // against its 20-second limit.
            final long scanDate = System.currentTimeMillis();
            // Only a new address creates an entry, and the name prefix decides the class.
            // DEVICE_TYPE_RBP gives a BTClassicDevice, DEVICE_TYPE_CARD_TYPE a BTCSFZReaderDevice,
            // DEVICE_TYPE_BIO_HERMES a BTBioHermesDevice, and any other name a plain BleDevice
            // built from the MAC.
            if (bleDevice_queried == null) {
                if (nativeDevice.getName().startsWith(ENDeviceConst.DEVICE_TYPE_RBP)) {
                    BTClassicDevice newDevice = new BTClassicDevice(this, nativeDevice);
                    m_deviceMngr.add(newDevice);
                    newDevice.setDeviceDate(scanDate);
                    event = new DiscoverEvent(newDevice, true);

                } else if (nativeDevice.getName().startsWith(ENDeviceConst.DEVICE_TYPE_CARD_TYPE)) {
                    BTCSFZReaderDevice newDevice = new BTCSFZReaderDevice(mBluetoothAdapter, this, nativeDevice);
                    m_deviceMngr.add(newDevice);
                    newDevice.setDeviceDate(scanDate);
                    event = new DiscoverEvent(newDevice, true);

                } else if (nativeDevice.getName().startsWith(ENDeviceConst.DEVICE_TYPE_BIO_HERMES)) {
                    BTBioHermesDevice newDevice = new BTBioHermesDevice(mBluetoothAdapter, this, nativeDevice);
                    m_deviceMngr.add(newDevice);
                    newDevice.setDeviceDate(scanDate);
                    event = new DiscoverEvent(newDevice, true);

                }
                else {
                    BleDevice newDevice = new BleDevice(this, macAddress_normalized);
                    m_deviceMngr.add(newDevice);
                    newDevice.setDeviceDate(scanDate);
                    event = new DiscoverEvent(newDevice, true);
                }
            }
            else {
                // A known device keeps its existing object and only gets a new timestamp, which
                // keeps it from being pruned. Its event is marked as not new.
                bleDevice_queried.setDeviceDate(scanDate);
                event = new DiscoverEvent(bleDevice_queried, false);
            }

            // The listener runs on the main thread, and it is read when the task runs, so clearing
            // it in between suppresses the event.
            mMainUpdateLoop.postDelay(new Runnable() {
                @Override
                public void run() {
                    if (mDiscoverListener == null) {
                        return;
                    }

                    mDiscoverListener.onEvent(event);
                }
            },0);


            return;
        }
    }

    public ArrayList<BleDevice> getDevices()
    {
        return m_deviceMngr.getDevices();
    }

    /**
     * True when the caller is not on mUpdateLoop's thread. Callers then hand work to the main
     * looper through post.
     */
    private boolean postNeeded()
    {
        return getUpdateLoop().postNeeded();
    }

    private void post(Runnable action)
    {
            new Handler(Looper.getMainLooper()).post
                    (
                            action
                    );
    }

    public static interface DiscoverListener
    {
        void onEvent(DiscoverEvent event);
    }

    /**
     * Inner class: each event holds a reference to its manager. isNewlyDiscovered is true only
     * when this scan result created the entry.
     */
    public class DiscoverEvent
    {
        private BleDevice mDevice;
        private boolean mNewlyDiscovered;

        public DiscoverEvent(BleDevice mDevice, boolean mNewlyDiscovered) {
            this.mDevice = mDevice;
            this.mNewlyDiscovered = mNewlyDiscovered;
        }

        public BleDevice getDevice() {
            return mDevice;
        }

        public boolean isNewlyDiscovered()
        {
            return mNewlyDiscovered;
        }
    }

    /**
     * Registers a device by its known MAC and name without waiting for a scan result. The entry is
     * not marked as paired.
     */
    public BleDevice addAutoConnectDevice(String macAddress, String deviceName) {
        BleDevice device = new BleDevice(this, macAddress, deviceName);
        m_deviceMngr.add(device);

        return device;
    }

    /**
     * Adds an entry for each bonded device whose name starts with the prefix and that is not
     * already stored. Each is marked paired, so pruning skips it, and it is named with the prefix
     * rather than its full name.
     */
    public void addAutoConnectDevice (String deviceNamePrefix) {
        Set<BluetoothDevice> pairedDevices = getBluetoothAdapter().getBondedDevices();

        Object[] objects = pairedDevices.toArray();
        int size = objects.length;
        for (int index = 0; index < size; index++) {
            BluetoothDevice device = (BluetoothDevice) objects[index];
            String name = device.getName();
            if (name != null && name.startsWith(deviceNamePrefix)) {
                String macAddress = device.getAddress();
                BleDevice bleDevice = getDevice(macAddress);
                if (bleDevice == null) {
                    BleDevice addDevice = new BleDevice(this, device.getAddress(), deviceNamePrefix);
                    addDevice.setPairedDevice(true);
                    m_deviceMngr.add(addDevice);
                }
            }
        }
    }

    /**
     * Removes every entry marked paired, whether it came from addAutoConnectDevice or not,
     * iterating a clone while removing from the store.
     */
    public synchronized void removeAllAutoConnectDevice() {
        ArrayList<BleDevice> tempDevices = (ArrayList<BleDevice>) m_deviceMngr.getDevices().clone();
        int size = tempDevices.size();
        BleDevice tempDevice;
        for (int index = 0; index < size; index ++) {
            tempDevice = tempDevices.get(index);
            if (tempDevice.isPairedDevice()) {
                m_deviceMngr.remove(tempDevice);
            }
        }
    }

    /**
     * Lets the heartbeat start scans again and starts one now, without waiting for the heartbeat
     * counter to return to 0.
     */
    public void enableBleScan()
    {
        RNLog.d(TAG,"enable ble scan");
        mBleScanEnable = true;
        startScan();
    }

    /**
     * Runs 100 ms later on the main loop over a snapshot. Each device is force-disconnected, but
     * none is removed from the store here.
     */
    public void disconnectAllDevices()
    {
        getMainUpdateLoop().postDelay(new Runnable() {
            @Override
            public void run() {
                RNLog.i(TAG, "断开所有的设备");
                ArrayList<BleDevice> tempDevices = (ArrayList<BleDevice>) m_deviceMngr.getDevices().clone();
                if (tempDevices.size() <= 0) {
                    RNLog.i(TAG, "not have device");
                } else {

                    for (int index = 0; index < tempDevices.size(); index ++) {
                        tempDevices.get(index).forceDisconnect();
                    }
                }
            }
        }, 100);
    }
}
