/*
 * Bridges a USB serial glucose meter to React Native events. The constructor builds the shared
 * CH34x driver and registers a receiver whose attach, permission and detach branches emit ready or
 * waiting events and close the port. initUsbData opens the UART at 9600 baud once the meter is
 * attached, sets isOpen and starts ReadThread. ReadThread polls the driver and hands each filled
 * buffer to commandHandler, which finds frames starting 0x26 0x44 and emits status, error or
 * measurement events through mEventManager. close clears isOpen, which ends the poll loop, and
 * opening and closing keep RNMethodModule.includeAllInOne in step with the port.
 */
package com.velraria.comm.mylibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import cn.wch.ch34xuartdriver.CH34xUARTDriver;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

public class RNMSTCH34xGlucoseModule extends ReactContextBaseJavaModule {

    private Context mContext;
    /**
     * Obtained from BleDeviceManager in the constructor; the detach branch uses its main update
     * loop to post a delayed status event.
     */
    private BleDeviceManager deviceManager = null;

    public static final String ACTION_DEVICE_PERMISSION = "com.linc.USB_PERMISSION";
    public static final String TAG = "cn.wch.wchusbdriver";

    /**
     * Every event this module sends to JavaScript goes through this manager, created once in the
     * constructor from the React context.
     */
    public KOJNativeEventManager mEventManager;

    //CH34X 类对象
    public static CH34xUARTDriver driver;
    /**
     * isConnect reports the meter as present only when an attached device matches both this vendor
     * ID and the product ID below.
     */
    private final int mVendorID = 0x1A86;
    private final int mProductID = 0x7523;
    private UsbDeviceConnection mDeviceConnection;
    //是否打开
    private boolean isOpen;
    // Tx数据
    public byte[] writeBuffer;
    // Rx数据
    public byte[] readBuffer;

    /**
     * commandHandler stores the type byte of the last frame here, with lastInfo holding the status
     * or error code. lastValue is reset to -1 on status and error frames and set to the decoded
     * reading on result frames, so -1 means no reading since the last status or error.
     */
    private byte lastCommand = 0x00;
    private byte lastInfo = 0x00;
    private int lastValue = -1;

    /**
     * The same string is handed to the driver and added to the receiver's filter, so broadcasts
     * carrying this action reach usbReceiver's permission branch.
     */
    private static final String ACTION_USB_PERMISSION = "cn.wch.wchusbdriver.USB_PERMISSION";
    private boolean readFlag = false;
    private Thread readThread = null;

    public RNMSTCH34xGlucoseModule(ReactApplicationContext reactContext) {
        super(reactContext);
        // usbReceiver is a field initializer, so it already exists when register() runs at the
        // end. driver is static, so each new instance replaces the driver that every instance
        // uses.
        mContext = reactContext;
        mEventManager = new KOJNativeEventManager(reactContext);

        deviceManager = BleDeviceManager.get(mContext);

        driver = new CH34xUARTDriver((UsbManager) mContext.getSystemService(Context.USB_SERVICE), mContext, ACTION_USB_PERMISSION);
        register();
    }

    private void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(RNMSTCH34xGlucoseModule.ACTION_USB_PERMISSION);
        mContext.registerReceiver(usbReceiver, filter);
    }

    /**
     * Usb广播接收
     */
    private BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            // Only a granted permission with a device in the intent produces DEVICE_ONE_PREPARED;
            // a denial or a missing device is only logged, and the port stays closed.
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    // 获取设备
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    // 判断是否拿到权限
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (usbDevice != null) {
                            // 已经拿到权限, 通知设备已就绪
                            Log.d(TAG,
                                    "after request dev permission and granted pemission , connect printer by usb.");
                            sendDevicePrepared();
                        } else {
                            Log.d(TAG, "usb device suddenly disappera.");
                        }
                    } else {
                        Log.d(TAG, "usb permission granted fail.");
                    }
                }
            } else if (UsbManager.ACTION_USB_ACCESSORY_ATTACHED.equals(action) ||
                    UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // usb 插入 并非首次链接
                Log.d(TAG, "usb 插入");
                // Attach only announces readiness; the port is not opened until JavaScript calls
                // initUsbData.
                sendDevicePrepared();
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) ||
                    UsbManager.ACTION_USB_ACCESSORY_DETACHED.equals(action)
            ) {
                Log.d(TAG, "usb 拔出");
                // Detach clears the shared flag at once and closes the driver right away, while
                // the prompt to insert a strip is posted to run 500 ms later on the main update
                // loop.
                RNMethodModule.includeAllInOne = false;
                deviceManager.getMainUpdateLoop().postDelay(new Runnable() {
                    @Override
                    public void run() {
                        sendWaitingForStripsStatus();
                    }
                }, 500);
                // close() also sets isOpen to false, which ends ReadThread's loop at its next
                // check.
                close();
            }
        }
    };

    /**
     * Scans every attached USB device, logging each vendor and product ID, and returns true if any
     * one matches both mVendorID and mProductID; an empty device list gives false.
     */
    private boolean isConnect(){
        UsbDevice meter = null;
        UsbManager usbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();
        while(deviceIterator.hasNext()){
            UsbDevice usbDevice = deviceIterator.next();
            Log.e(RNMSTCH34xGlucoseModule.TAG,"vid="+usbDevice.getVendorId()+"---pid="+usbDevice.getProductId());
            if (mVendorID == usbDevice.getVendorId() && mProductID == usbDevice.getProductId()){
                meter = usbDevice;
            }
        }
        return meter != null;
    }

    @ReactMethod
    private void initUsbData() {
        // With no matching meter attached, the call returns silently and sends no error event.
        if (!isConnect()){
            return;
        }

        // Both buffers are reallocated at 512 bytes on every call; ReadThread reads into its own
        // 4096-byte buffer instead.
        writeBuffer = new byte[512];
        readBuffer = new byte[512];

        isOpen = false;
        // Each stage goes on only when the previous call returns 0. A nonzero permission result
        // ends the call with no event, and -1 from ResumeUsbList closes the device. Any other
        // nonzero list result, or a null connection, sends RESULT_ERROR_BT_DEVICE.
        int retVal = driver.ResumeUsbPermission();
        if (retVal == 0) {
            retVal = driver.ResumeUsbList();
            if (retVal == -1) {
                isOpen = false;
                driver.CloseDevice();
            } else if (retVal == 0) {
                if (driver.mDeviceConnection != null) {
                    // If UART init fails, the method returns with isOpen still false and no event,
                    // so no read thread starts.
                    if (driver.UartInit()) {
                        //对串口设置: 8 数据位, 其余参数为 0
                        driver.SetConfig(9600, (byte) 8, (byte) 0, (byte) 0, (byte) 0);
                    } else {
                        return;
                    }
                    // isOpen must be true before the thread starts, because ReadThread's loop
                    // exits at once while it is false.
                    isOpen = true;
                    RNMethodModule.includeAllInOne = true;
                    ReadThread thread = new ReadThread();
                    thread.start();
                } else {
                    sendConnectError();
                }
            } else {
                sendConnectError();
            }
        }
    }

    @Override
    public String getName() {
        return "RNMSTCH34xGlucoseModule";
    }

    @ReactMethod
    private void close() {
        isOpen = false;
        RNMethodModule.includeAllInOne = false;
        driver.CloseDevice();
    }

    /**
     * Renders the first length bytes as two-digit lowercase hex, each followed by a space. Adding
     * 256 to a negative byte maps it into 0–255, so {0x0A, (byte) 0xFF} gives "0a ff ". A null
     * array gives an empty string; length must not exceed the array's size.
     */
    String toHexString(byte[] arg, int length) {
        String result = "";
        if (arg != null) {
            for (int i = 0; i < length; i++) {
                result = result
                        + (Integer
                        .toHexString(arg[i] < 0 ? arg[i] + 256 : arg[i]).length() == 1 ? "0"
                        + Integer
                        .toHexString(arg[i] < 0 ? arg[i] + 256
                                : arg[i])
                        : Integer
                        .toHexString(arg[i] < 0 ? arg[i] + 256
                                : arg[i])) + " ";
            }

            return result;
        }
        return "";
    }

    /**
     * Writes the whole array through the driver and only logs the return value, so the caller gets
     * no failure signal.
     */
    private void sendToUsb(byte[] data) {
        int retval = driver.WriteData(data, data.length);
        Log.d(TAG, "send ret:" + retval);
    }

    /**
     * Sent by initUsbData when the driver's list result is unexpected or no connection is
     * available; unlike sendErrorValue, it carries no errorMessage or time.
     */
    private void sendConnectError() {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", "one");
        map.putString("deviceMac", "no");
        map.putString("deviceStatus", "result");
        map.putString("resultType", "glucose");
        mEventManager.sendCustomEvent("RESULT_ERROR_BT_DEVICE", map);
    }

    /**
     * Builds an 8-byte frame with the same 0x26 0x44 start as the meter's frames, type byte 0x53
     * and 0x50 as its last byte, then writes it to the port.
     */
    private void sendAck() {
        byte ack = (byte) 0x50;
        byte[] data = {0x26, 0x44, 0x53, 0x20, 0x53, 0x20, 0x01, ack};
        sendToUsb(data);
    }

    /**
     * Only positions 0 to 9 are taken as frame starts: a 0x26 followed by 0x44, with the next byte
     * choosing the type. Every start in that window is handled, so two frames there give two
     * events. Status and error frames take their code from i+4. Result frames join i+5 (high) and
     * i+6 (low) into one value, so 0x00 0x6C gives 108. Other type bytes fall through the switch
     * unhandled. With ReadThread's 4096-byte buffer, i+6 stays in range.
     */
    private void commandHandler(byte[] data) {
        //起始字节 26h
        for (int i = 0; i < data.length; i++) {
            if ((data[i] & 0xff) == 0x26 && i < 10) {
                if((data[i + 1] & 0xff) == 0x44){
                    switch (data[i+2] & 0xff){
                        case 0x53: //S
                            lastValue = -1;
                            lastCommand = data[i + 2];
                            lastInfo = data[i +4];
                            Log.d(TAG, "command is " + data[i +4]);
                            sendStatus(data[i +4]& 0xff);
                            break;
                        case 0x52: //R
                            lastValue = -1;
                            lastCommand = data[i + 2];
                            lastInfo = data[i +4];
                            Log.d(TAG, "error is" + data[i +4]);
                            sendErrorValue(data[i +4]& 0xff);
                            break;
                        case 0x45: //E
                            int value = (data[i + 5]&0xff)*256 + (data[i + 6]&0xff);
                            lastCommand = data[i + 2];
                            lastValue = value;
                            Log.d(TAG, "result is" + (data[i + 5]&0xff));
                            sendValue(value);
                            break;
                    }
                }
            }
        }
    }

    /**
     * 串口打开期间每 300ms 轮询读取数据
     */
    class ReadThread extends Thread {
        @Override
        public void run() {
            byte[] buffer = new byte[4096];
            while (isOpen) {
                try {
                    // An interrupt is only printed; the loop keeps running until isOpen turns
                    // false.
                    sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                int length = driver.ReadData(buffer, 4096);
                // The length only decides whether to parse. The handler always scans the buffer
                // from index 0, so the bytes read are cleared once parsed: a shorter read later
                // must not find this frame again.
                if (length > 0) {
                    commandHandler(buffer);
                    Arrays.fill(buffer, 0, length, (byte) 0);
                }
            }
        }
    }

    /**
     * Maps the status code to a prompt. Codes other than 0x31, 0x33 and 0x34 still send
     * STATUS_BT_DEVICE, but with an empty status. time and deviceTime both hold the current local
     * time, with hyphens between hour, minute and second.
     */
    public void sendStatus(int command) {
        String statusStr = "";

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String key = fmt.format(new Date(System.currentTimeMillis()));

        switch (command) {
            case 0x31:
                statusStr = "请插入试条";
                break;
            case 0x33:
                statusStr = "请滴血";
                break;
            case 0x34:
                statusStr = "检测到血样";
                break;
        }

        WritableMap map = Arguments.createMap();
        map.putString("deviceName", "one");
        map.putString("deviceMac", "no");
        map.putString("deviceStatusDescription", "测量成功");
        map.putString("deviceStatus", "result");
        map.putString("time", key);
        map.putString("deviceTime", key);
        map.putString("status", statusStr);
        map.putString("resultType", "glucose");
        mEventManager.sendCustomEvent("STATUS_BT_DEVICE", map);
    }

    public void sendDevicePrepared() {
        WritableMap map = Arguments.createMap();
        map.putString("deviceName", "one");
        map.putString("deviceMac", "no");
        map.putString("deviceStatusDescription", "测量成功");
        map.putString("deviceStatus", "result");
        map.putString("resultType", "glucose");
        mEventManager.sendCustomEvent("DEVICE_ONE_PREPARED", map);
    }

    /**
     * Sends the same event that sendStatus builds for code 0x31, without needing a code, so the
     * detach branch can post it directly.
     */
    public void sendWaitingForStripsStatus() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String key = fmt.format(new Date(System.currentTimeMillis()));

        WritableMap map = Arguments.createMap();
        map.putString("deviceName", "one");
        map.putString("deviceMac", "no");
        map.putString("deviceStatusDescription", "测量成功");
        map.putString("deviceStatus", "result");
        map.putString("time", key);
        map.putString("deviceTime", key);
        map.putString("status", "请插入试条");
        map.putString("resultType", "glucose");
        mEventManager.sendCustomEvent("STATUS_BT_DEVICE", map);
    }

    public void sendValue(int glucoseVal) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String key = fmt.format(new Date(System.currentTimeMillis()));

        // The raw reading is multiplied by 0.055 and rounded half-up to one decimal place: 108
        // gives 5.94, sent as "5.9" in both value and displayValue, and 0 gives "0.0".
        String formatted = new BigDecimal(glucoseVal * 0.055).setScale(1, RoundingMode.HALF_UP).toString();

        WritableMap map = Arguments.createMap();
        map.putString("deviceName", "one");
        map.putString("deviceMac", "no");
        map.putString("deviceStatusDescription", "测量成功");
        map.putString("deviceStatus", "result");
        map.putString("time", key);
        map.putString("deviceTime", key);
        map.putString("value", formatted);
        map.putString("displayValue", formatted);
        map.putString("resultType", "glucose");
        mEventManager.sendCustomEvent("RESULT_BT_DEVICE", map);
    }

    public void sendErrorValue(int errorValue) {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");
        String key = fmt.format(new Date(System.currentTimeMillis()));

        String errorString = "";
        switch (errorValue) {
            case 0x31:
                errorString = "血糖仪异常";
                break;
            case 0x32:
                errorString = "血糖试片异常";
                break;
            case 0x33:
                errorString = "血糖仪温度异常";
                break;
            case 0x34:
                errorString = "血量不足异常";
                break;
            case 0x35:
                errorString = "血糖仪量测异常";
                break;
        }

        // Unknown error codes stop here without any event, unlike sendStatus, which still emits
        // for unknown codes.
        if (errorString.equals("")) {
            return;
        }

        WritableMap map = Arguments.createMap();
        map.putString("deviceName", "one");
        map.putString("deviceMac", "no");
        map.putString("deviceStatusDescription", "测量成功");
        map.putString("deviceStatus", "result");
        map.putString("time", key);
        map.putString("deviceTime", key);
        map.putString("errorMessage", errorString);
        map.putString("resultType", "glucose");
        mEventManager.sendCustomEvent("RESULT_ERROR_BT_DEVICE", map);
    }

    /**
     * @param data  需要转换的byte数组
     * @param start 开始的位置
     * @param end   结束的位置(不含)
     * @return 以空格分隔的大写十六进制字符串
     */
    public static String Bytes2HexString(byte[] data, int start, int end) {
        String ret = "";
        for (int i = start; i < end; i++) {
            String hex = Integer.toHexString(data[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += " " + hex.toUpperCase();
        }
        return ret;
    }
}
