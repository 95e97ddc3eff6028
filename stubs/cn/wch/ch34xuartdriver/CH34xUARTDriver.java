/* Stand-in for the WCH CH34x USB serial driver (the vendor's driver is not served); not its code. */
package cn.wch.ch34xuartdriver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * A CH34x (vendor 0x1A86) serial adapter over Android's USB host API: its bulk-IN endpoint is read
 * into a buffer by a thread of its own, its bulk-OUT endpoint is written. The adapter's line
 * settings (its own configuration registers) are not modelled.
 */
public class CH34xUARTDriver {
    private static final String TAG = "CH34xUARTDriver";
    private static final int VENDOR_ID = 0x1A86;

    private final UsbManager mUsbManager;
    private final Context mContext;
    private final String mPermissionAction;
    private UsbDevice mDevice;
    private UsbInterface mInterface;
    private UsbEndpoint mBulkIn;
    private UsbEndpoint mBulkOut;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private Thread mReadThread;

    public UsbDeviceConnection mDeviceConnection;

    public CH34xUARTDriver(UsbManager manager, Context context, String permissionAction) {
        mUsbManager = manager;
        mContext = context;
        mPermissionAction = permissionAction;
    }

    private UsbDevice findDevice() {
        for (UsbDevice device : mUsbManager.getDeviceList().values()) {
            if (device.getVendorId() == VENDOR_ID) {
                return device;
            }
        }
        return null;
    }

    /** 0 when an adapter is attached and permitted; otherwise asks for permission and says so. */
    public int ResumeUsbPermission() {
        mDevice = findDevice();
        if (mDevice == null) {
            return -1;
        }
        if (mUsbManager.hasPermission(mDevice)) {
            return 0;
        }
        Log.d(TAG, "asking for permission to use " + mDevice.getDeviceName());
        mUsbManager.requestPermission(mDevice, PendingIntent.getBroadcast(mContext, 0,
                new Intent(mPermissionAction), PendingIntent.FLAG_IMMUTABLE));
        return -2;
    }

    /** Opens the adapter, claims its interface and starts reading; 0 on success, -1 with no adapter. */
    public int ResumeUsbList() {
        mDevice = findDevice();
        if (mDevice == null || mDevice.getInterfaceCount() == 0) {
            return -1;
        }
        mInterface = mDevice.getInterface(0);
        for (int i = 0; i < mInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = mInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    mBulkIn = endpoint;
                } else {
                    mBulkOut = endpoint;
                }
            }
        }
        mDeviceConnection = mUsbManager.openDevice(mDevice);
        if (mDeviceConnection == null || !mDeviceConnection.claimInterface(mInterface, true)) {
            return -2;
        }
        startReading(mDeviceConnection);
        return 0;
    }

    private void startReading(UsbDeviceConnection connection) {
        UsbRequest request = new UsbRequest();
        request.initialize(connection, mBulkIn);
        int size = mBulkIn.getMaxPacketSize();
        mReadThread = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                ByteBuffer packet = ByteBuffer.allocate(size);
                if (!request.queue(packet, size) || connection.requestWait() != request) {
                    break;
                }
                synchronized (mReceived) {
                    mReceived.write(packet.array(), 0, size);
                }
            }
        }, TAG);
        mReadThread.start();
    }

    /**
     * UartInit and SetConfig only check that a connection is open. SetConfig ignores all five
     * arguments and nothing is sent to the chip, whereas the vendor driver writes these settings
     * to the adapter and can report failure.
     */
    public boolean UartInit() {
        return mDeviceConnection != null;
    }

    public boolean SetConfig(int baudRate, byte dataBits, byte stopBits, byte parity, byte flowControl) {
        return mDeviceConnection != null;
    }

    /** What has arrived since the last call, up to length bytes; never waits. */
    public int ReadData(byte[] data, int length) {
        synchronized (mReceived) {
            byte[] received = mReceived.toByteArray();
            int count = Math.min(length, received.length);
            System.arraycopy(received, 0, data, 0, count);
            mReceived.reset();
            mReceived.write(received, count, received.length - count);
            return count;
        }
    }

    public int WriteData(byte[] data, int length) {
        if (mDeviceConnection == null || mBulkOut == null) {
            return -1;
        }
        return mDeviceConnection.bulkTransfer(mBulkOut, data, length, 500);
    }

    public void CloseDevice() {
        if (mReadThread != null) {
            mReadThread.interrupt();
            mReadThread = null;
        }
        if (mDeviceConnection != null) {
            mDeviceConnection.releaseInterface(mInterface);
            mDeviceConnection.close();
            mDeviceConnection = null;
        }
    }
}
