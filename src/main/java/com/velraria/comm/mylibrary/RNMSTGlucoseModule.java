/*
 * Connects a USB glucose meter to a React Native app and turns the frames it sends into JavaScript
 * events. initUsbData finds the device by vendor and product ID, asks for permission if needed,
 * and opens and claims its first interface. connect then starts a single background thread that
 * reads the in endpoint, pausing 500 ms between reads. Each received buffer goes to
 * commandHandler, which scans it for frames and passes results, error codes and status codes to
 * sendValue, sendErrorValue and sendStatus, which emit events through mEventManager. close stops
 * polling and clears the last-frame state, and a read failure closes the link and calls
 * initUsbData again one second later.
 */
package com.velraria.comm.mylibrary;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.util.Log;

import androidx.annotation.RequiresApi;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.TimeoutException;

/**
 * 血糖仪公共模块
 */
public class RNMSTGlucoseModule extends ReactContextBaseJavaModule {
    private static final String TAG = "RN_MST_GLUCOSE_MODULE";

    private static final int STATUS_CD = 128;

    /**
     * Wraps the React context, and each send method below emits its event through it.
     */
    public KOJNativeEventManager mEventManager;
    private Context mContext;
    /**
     * Taken from BleDeviceManager.get. Here it only supplies the main update loop that schedules
     * the delayed reconnect in readFromUsb.
     */
    private BleDeviceManager deviceManager = null;
    private String connectDeviceMac = "";
    private boolean dtr = false;
    private boolean rts = false;

    int DATABITS_5 = 5;
    int DATABITS_6 = 6;
    int DATABITS_7 = 7;
    int DATABITS_8 = 8;
    int PARITY_NONE = 0;
    int PARITY_ODD = 1;
    int PARITY_EVEN = 2;
    int PARITY_MARK = 3;
    int PARITY_SPACE = 4;
    int STOPBITS_1 = 1;
    int STOPBITS_1_5 = 3;
    int STOPBITS_2 = 2;

    public RNMSTGlucoseModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.mContext = reactContext;
        mEventManager = new KOJNativeEventManager(reactContext);
        deviceManager = BleDeviceManager.get(mContext);
    }

    UsbPermissionReceiver usbPermissionReceiver;
    /**
     * initUsbData only picks up a device that reports both this vendor ID and this product ID.
     */
    private final int mVendorID = 6790;
    private final int mProductID = 29987;

    private UsbManager manager;
    private HashMap<String, UsbDevice> deviceList;
    private UsbDeviceConnection mDeviceConnection;
    private UsbInterface mInterface;
    private UsbDevice mUsbDevice;
    private UsbEndpoint usbEpIn, usbEpOut;
    private byte[] receiveBytes;
    private byte[] sendBytes;

    /**
     * startReadBuffer creates this at most once and nothing clears it, so reconnects reuse the
     * same polling thread.
     */
    private Thread readThread = null;
    /**
     * Gates polling: connect sets it and close clears it, while the thread keeps looping either
     * way.
     */
    private boolean readFlag = false;

    /**
     * Custom action carried by the permission PendingIntent, and UsbPermissionReceiver only reacts
     * to broadcasts with this action.
     */
    public static final String ACTION_DEVICE_PERMISSION = "com.linc.USB_PERMISSION";

    /**
     * Holds the last frame reported to JavaScript, so identical frames on later polls are not
     * reported again, and close resets all three. A lastValue of -1 never equals a parsed result,
     * which lies in 0..65535.
     */
    private byte lastCommand = 0x00;
    private byte lastInfo = 0x00;
    private int lastValue = -1;

    @ReactMethod
    private void initUsbData() {
        //声明USB管理器
        manager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        //获取设备列表
        deviceList = manager.getDeviceList();
        // If several attached devices match, the one seen last while iterating the map wins.
        Iterator<UsbDevice> iterator = deviceList.values().iterator();
        UsbDevice tempUsbDevice;
        while (iterator.hasNext()) {
            tempUsbDevice = iterator.next();
            Log.e(TAG, "vid" +
                    "=" + tempUsbDevice.getVendorId() + "---pid=" + tempUsbDevice.getProductId());
            if (mVendorID == tempUsbDevice.getVendorId() && mProductID == tempUsbDevice.getProductId()) {
                mUsbDevice = tempUsbDevice;
            }
        }

        if (mUsbDevice == null) {
            RNLog.d(TAG, "can not find usb device");
            return;
        }

        Log.d(TAG, "interface count:" + mUsbDevice.getInterfaceCount());

        // Only interface 0 is used, with endpoint 1 taken as the out endpoint and endpoint 0 as
        // the in endpoint.
        if (mUsbDevice.getInterfaceCount() > 0) {
            mInterface = mUsbDevice.getInterface(0);
        }
        //获取设备端点
        if (mInterface.getEndpoint(1) != null) {
            usbEpOut = mInterface.getEndpoint(1); // 发送
        }
        if (mInterface.getEndpoint(0) != null) {
            usbEpIn = mInterface.getEndpoint(0); // 接收
        }
        //判断是否有此接口
        if (mInterface != null) {
            // UsbDeviceConnection 与 UsbInterface 进行端点设置和通讯
            if (manager.hasPermission(mUsbDevice)) { //有权限，那么打开
                // connect is only called on API 26 and up because reading relies on requestWait
                // with a timeout. On older versions no connection is opened here.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    connect();
                }
                if (mDeviceConnection == null) return;
                // Passing true forces the claim by detaching any kernel driver bound to the
                // interface, and a failed claim closes the connection.
                if (mDeviceConnection.claimInterface(mInterface, true)) {
                    RNLog.d(TAG, "找到设备接口");
                } else {
                    mDeviceConnection.close();
                }
            } else {//没有权限询问用户是否授予权限
                RNLog.d(TAG, "没有权限");
                Intent intent = new Intent(ACTION_DEVICE_PERMISSION);
                PendingIntent mPermissionIntent = PendingIntent.getBroadcast(mContext, 0, intent, 0);
                IntentFilter filter = new IntentFilter(ACTION_DEVICE_PERMISSION);
                if (usbPermissionReceiver == null) { // one receiver serves every request
                    usbPermissionReceiver = new UsbPermissionReceiver();
                    mContext.registerReceiver(usbPermissionReceiver, filter);
                }
                // The answer arrives later as an ACTION_DEVICE_PERMISSION broadcast, so connecting
                // then happens in UsbPermissionReceiver, not here.
                manager.requestPermission(mUsbDevice, mPermissionIntent);
            }
        } else {
            //没有找到 可用的Usb串口相关接口
            RNLog.d(TAG, "没有找到设备接口！");
        }
    }

    private void connect() {
        RNLog.d(TAG, "usb connect...");
        // openDevice returns null when the device cannot be opened, and readFlag is only set on
        // success.
        mDeviceConnection = manager.openDevice(mUsbDevice);
        if (mDeviceConnection == null) {
            RNLog.d(TAG, "usb connect failed");
        } else {
            RNLog.d(TAG, "usb connect suc");
            readFlag = true;
            // Shared static flag in RNMethodModule that is set while a USB link is open and
            // cleared again by close.
            RNMethodModule.includeAllInOne = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // startReadBuffer returns early once the thread exists, so a later connect only
                // re-enables polling through readFlag.
                startReadBuffer(); //开启读线程
            }
        }
    }

    @ReactMethod
    private void close() {
        // Clearing readFlag makes the polling thread skip reads from its next pass, but the thread
        // itself keeps running.
        readFlag = false;
        RNMethodModule.includeAllInOne = false;
        // Resetting the last-frame state means the first frame after a reconnect is reported even
        // if it repeats the previous reading.
        this.lastCommand = 0x00;
        this.lastInfo = 0x00;
        this.lastValue = -1;
        if (mDeviceConnection == null) return;
        mDeviceConnection.close();
    }

    private void sendToUsb(byte[] bytes) {
        // Blocks for up to 5000 ms. The return value is the number of bytes sent, or negative on
        // failure, and it is only logged.
        int ret = mDeviceConnection.bulkTransfer(usbEpOut, bytes, bytes.length, 5000);
        Log.d(TAG, "send ret:" + ret);
    }

    private void sendAck() {
        // Eight-byte frame written to the out endpoint through sendToUsb.
        sendToUsb(new byte[]{'&', 'D', 'S', ' ', 'S', ' ', 1, 80});
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void readFromUsb() {
        int outPacketSize = usbEpOut.getMaxPacketSize();
        int inPacketSize = usbEpIn.getMaxPacketSize();

        // Each request reads at most one packet of the in endpoint's maximum size into a fresh
        // buffer, so each poll handles a single packet.
        ByteBuffer byteBuffer = ByteBuffer.allocate(inPacketSize);
        UsbRequest usbRequest = new UsbRequest();
        usbRequest.initialize(mDeviceConnection, usbEpIn);
        usbRequest.queue(byteBuffer, inPacketSize);
        try {
            // requestWait with a timeout needs API 26, hence the RequiresApi and the SDK checks
            // around every caller. A TimeoutException only means that nothing arrived within 500
            // ms; any other throw goes to the close-and-reinit path below.
            if (mDeviceConnection.requestWait(500) == usbRequest) {
                // array() returns the whole inPacketSize-byte buffer. Bytes not filled by the transfer stay
                // zero and never match the 0x26 start byte.
                byte[] retData = byteBuffer.array();
                try {
                    Log.d(TAG, "content:" + Bytes2HexString(retData, 0, retData.length));
                    commandHandler(retData);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (TimeoutException e) {
            // the meter is idle: this request is withdrawn and the next poll asks anew
            usbRequest.cancel();
        } catch (Exception e) {
            e.printStackTrace();
            // 读取失败后关闭连接，1秒后重新初始化
            this.close();
            // The reconnect runs on the main update loop after 1000 ms. initUsbData then opens the
            // device again, and the readFlag set by connect resumes the existing thread.
            this.deviceManager.getMainUpdateLoop().postDelay(new Runnable() {
                @Override
                public void run() {
                    initUsbData();
                }
            }, 1000);
        } finally {
            // The request is closed on every path, so each poll starts with a fresh UsbRequest.
            usbRequest.close();
        }

    }

    private void readData() {
        // bulkTransfer(int endpoint,byte[] buffer,int length,int timeout);
        // endpoint:读写数据端点,buffer:数据盒子，length:长度上限，timeout:超时时间
        // 阻塞读，成功返回length,失败返回负数
        byte[] bytes = new byte[32];
        // Blocking read into 32 bytes with a 500 ms timeout. ret is not inspected, so all 32 bytes
        // are parsed, and bytes not filled stay zero.
        int ret = mDeviceConnection.bulkTransfer(usbEpIn, bytes, bytes.length, 500);
        Log.d(TAG, "content:" + Bytes2HexString(bytes, 0, bytes.length));
        commandHandler(bytes);

    }

    private void startReadBuffer() {
        if (readThread != null) return;
        readThread = new Thread() {
            @Override
            public void run() {
                // Loops for the life of the process. Each pass reads when readFlag is set and the
                // API level allows requestWait with a timeout, then sleeps 500 ms, so one cycle
                // lasts up to about a second.
                while (true) {
                    if (readFlag && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        readFromUsb();
                    }
                    try {
                        sleep(500);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        readThread.start();
    }


    /**
     * initUsbData registers this only once and never unregisters it, so it also handles the
     * answers to later permission requests.
     */
    private class UsbPermissionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_DEVICE_PERMISSION.equals(action)) { //接受到自定义广播
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE); //获取设备
                    // Broadcasts for any other USB device are ignored by comparing device names
                    // with mUsbDevice. A denied request does nothing, and the module stays
                    // unconnected until initUsbData runs again.
                    if (usbDevice.getDeviceName().equals(mUsbDevice.getDeviceName())) {
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) { //允许权限申请
                            //用户同意使用 USB
                            connect();
                            // Same claim as in initUsbData, skipped when openDevice returned null.
                            if (mDeviceConnection != null && !mDeviceConnection.claimInterface(mInterface, true)) {
                                mDeviceConnection.close();
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Scans the whole buffer for the start byte 0x26 followed by 0x44, and the byte after them
     * selects the frame type. Several frames in one buffer are handled in order. Only start
     * positions below 10 are accepted, which keeps the highest index read, i + 6, at 15 or less.
     */
    private void commandHandler(byte[] data) {
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xFF) == 0x26) {
                if (i < 10) {
                    if ((data[i + 1] & 0xFF) == 0x44) {
                        switch (data[i + 2] & 0xFF) {
                            case 0x45: //分析结果
                                // The result is a big-endian 16-bit number in the bytes at offsets
                                // 5 and 6 from the start. For example, 0x00 0x64 gives 100, which
                                // sendValue turns into 5.5.
                                int value = (data[i + 5] & 0xFF) * 256 + (data[i + 6] & 0xFF);
                                // A result is sent only when the last reported frame was not a
                                // result or carried a different value, so repeated polls of the
                                // same reading emit a single event.
                                if (data[i + 2] != this.lastCommand || value != this.lastValue) {
                                    this.lastCommand = data[i + 2];
                                    this.lastValue = value;
                                    Log.d(TAG, "result is" + data[i + 5]);
                                    this.sendValue(value);
                                }
                                break;
                            case 0x52: // 错误码
                                // Error and status frames reset lastValue, so a later result equal
                                // to the one before them is reported again. lastInfo is shared by
                                // both frame types, but because lastCommand differs, switching
                                // between an error and a status always reports.
                                this.lastValue = -1;
                                if (data[i + 2] != this.lastCommand || data[i + 4] != this.lastInfo) {
                                    this.lastCommand = data[i + 2];
                                    this.lastInfo = data[i + 4];
                                    Log.d(TAG, "error is" + data[i + 4]);
                                    // The byte is passed unsigned, 0..255, and sendErrorValue
                                    // drops codes it has no message for.
                                    this.sendErrorValue(data[i + 4] & 0xFF);
                                }
                                break;
                            case 0x53: // 机器状态
                                this.lastValue = -1;
                                if (data[i + 2] != this.lastCommand || data[i + 4] != this.lastInfo) {
                                    this.lastCommand = data[i + 2];
                                    this.lastInfo = data[i + 4];
                                    Log.d(TAG, "command is " + data[i + 4]);
                                    this.sendStatus(data[i + 4] & 0xFF);
                                }
                                break;
                        }
                    }
                }
            }
        }
    }


    /* Glucose */

    /**
     * 发送设备状态
     */
    public void sendStatus(int command) {
        // Timestamps use the phone clock, with hyphens also between hours, minutes and seconds,
        // and time and deviceTime get the same string.
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String logTime = myFmt.format(new Date(System.currentTimeMillis()));
        String status = "";
        // The status byte is compared with ASCII digit characters, so case '1' matches byte 0x31.
        // Any other code leaves status empty, but the event is still sent.
        switch (command) {
            case '1':
                status = "请插入试条";
                break;
            case '3':
                status = "请滴血";
                break;
            case '4':
                status = "检测到血样";
                break;
        }
        // All three events share fixed deviceName, deviceMac, deviceStatusDescription and
        // deviceStatus values, and only the event name and payload field differ.
        WritableMap params = Arguments.createMap();
        params.putString("deviceName", "one");
        params.putString("deviceMac", "no");
        params.putString("deviceStatusDescription", "测量成功");
        params.putString("deviceStatus", "result");
        params.putString("time", logTime);
        params.putString("deviceTime", logTime);
        params.putString("status", status);
        params.putString("resultType", "glucose");
        mEventManager.sendCustomEvent("STATUS_BT_DEVICE", params);
    }

    public void sendValue(int value) {
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String logTime = myFmt.format(new Date(System.currentTimeMillis()));
        // The raw value is scaled by 0.055 and rounded half-up to one decimal. 100 gives 5.5, and
        // 200 gives 11.0, which toString prints with its trailing zero.
        BigDecimal bigDecimal = new BigDecimal(value * 0.055).setScale(1, RoundingMode.HALF_UP);
        String valueStr = bigDecimal.toString();

        WritableMap params = Arguments.createMap();
        params.putString("deviceName", "one");
        params.putString("deviceMac", "no");
        params.putString("deviceStatusDescription", "测量成功");
        params.putString("deviceStatus", "result");
        params.putString("time", logTime);
        params.putString("deviceTime", logTime);
        params.putString("value", valueStr);
        params.putString("displayValue", valueStr);
        params.putString("resultType", "glucose");
        mEventManager.sendCustomEvent("RESULT_BT_DEVICE", params);
    }

    public void sendErrorValue(int errorCode) {
        SimpleDateFormat myFmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String logTime = myFmt.format(new Date(System.currentTimeMillis()));

        String errorMsg = "";
        // As in sendStatus, codes are ASCII digit characters, here '1' to '5'.
        switch (errorCode) {
            case '2':
                errorMsg = "血糖试片异常";
                break;
            case '1':
                errorMsg = "血糖仪异常";
                break;
            case '5':
                errorMsg = "血糖仪量测异常";
                break;
            case '3':
                errorMsg = "血糖仪温度异常";
                break;
            case '4':
                errorMsg = "血量不足异常";
                break;
        }
        // Unknown codes return here, so no RESULT_ERROR_BT_DEVICE event carries an empty message.
        if (errorMsg.equals("")) return;
        WritableMap params = Arguments.createMap();
        params.putString("deviceName", "one");
        params.putString("deviceMac", "no");
        params.putString("deviceStatusDescription", "测量成功");
        params.putString("deviceStatus", "result");
        params.putString("time", logTime);
        params.putString("deviceTime", logTime);
        params.putString("errorMessage", errorMsg);
        params.putString("resultType", "glucose");
        mEventManager.sendCustomEvent("RESULT_ERROR_BT_DEVICE", params);
    }

    /**
     * Each byte becomes a space plus two uppercase hex digits, so 0x0A, 0xFF gives " 0A FF". The
     * loop runs from start up to index length, and every caller here passes 0 and the array
     * length.
     */
    public static String Bytes2HexString(byte[] b, int start, int length) {
        String ret = "";
        for (int i = start; i < length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += " " + hex.toUpperCase();
        }
        return ret;
    }

    @Override
    public String getName() {
        // JavaScript looks the module up under this name.
        return "RNMSTGlucoseModule";
    }

    @Retention(RetentionPolicy.SOURCE)
    @interface Parity {}
}
