/*
 * Robolectric tests for the two USB glucose modules call their React methods and check the JS
 * events the harness records. attachMeter registers a CH34x-style adapter with the shadow
 * UsbManager, and frame builds the meter's 8-byte frames. RNMSTGlucoseModule waits for one frame
 * at a time, so send waits for each new data listener before writing. RNMSTCH34xGlucoseModule
 * reads through the CH34xUARTDriver stub's own thread, so its frames are written straight to the
 * connection. Both modules set RNMethodModule.includeAllInOne on initUsbData and clear it on
 * close, and stopApp ends the harness after every test.
 */
package com.velraria.comm.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import com.facebook.react.bridge.ReactApplicationContext;
import com.tormevel.AppHarness;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;


/** The glucose meter wired over USB: RNMSTGlucoseModule and RNMSTCH34xGlucoseModule. */
@RunWith(RobolectricTestRunner.class)
public class UsbGlucoseModulesTest {
    private ReactApplicationContext react;

    @Before
    public void startApp() throws Exception {
        react = AppHarness.reactContext();
    }

    /** The meter's USB serial adapter (0x1A86:0x7523): one interface, bulk IN and OUT of 8 bytes. */
    private static UsbDevice attachMeter() {
        // Endpoint addresses 0x81 (IN 1) and 0x02 (OUT 2), both bulk with 8-byte packets; the
        // vendor ID 0x1A86 is the one CH34xUARTDriver looks for.
        UsbEndpoint in = new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0);
        UsbEndpoint out = new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 8, 0);
        UsbInterface serial = new UsbInterface(0, 0, "serial", UsbConstants.USB_CLASS_VENDOR_SPEC, 1, 2);
        serial.setEndpoints(new Parcelable[]{in, out});
        UsbConfiguration configuration = new UsbConfiguration(1, "meter", 0, 0);
        configuration.setInterfaces(new Parcelable[]{serial});
        UsbDevice meter = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1A86, 0x7523, 0, 0, 0, "WCH", "meter", "1",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Passing true grants permission at once, so neither module has to wait for a permission
        // broadcast.
        shadowOf(usb).addOrUpdateUsbDevice(meter, true);
        return meter;
    }

    private static byte[] frame(char kind, int info, int value) {
        // An 8-byte frame: '&' 'D', the kind, a space, the info byte, the value high byte first,
        // then a zero. frame('E', 0, 120) ends 00 78 00, and the tests expect 120 to show as 6.6
        // and 300 as 16.5.
        return new byte[]{'&', 'D', (byte) kind, ' ', (byte) info, (byte) (value >> 8), (byte) value, 0};
    }

    /**
     * The data listener seen by the previous send; the next send waits for a different one.
     */
    private Object lastRequest;

    /** The meter sends a frame once the module waits for one (it asks anew for each). */
    private void send(UsbDeviceConnection connection, byte[] frame) throws InterruptedException {
        Object request = null;
        // Polls the shadow connection's dataListener up to 300 times, 10 ms apart, until it is set
        // and differs from the last one. On timeout the frame is written anyway.
        for (int i = 0; i < 300 && (request == null || request == lastRequest); i++) {
            request = ReflectionHelpers.getField(shadowOf(connection), "dataListener");
            Thread.sleep(10);
        }
        lastRequest = request;
        shadowOf(connection).writeIncomingData(frame);
    }

    @After
    public void stopApp() {
        AppHarness.stop();
    }

    @Test
    public void usbHostModuleReportsStatusResultAndErrorOnce() throws Throwable {
        attachMeter();
        react.callMethod("RNMSTGlucoseModule", "initUsbData");
        assertTrue(RNMethodModule.includeAllInOne);
        // The module's private connection, read after initUsbData has opened it.
        UsbDeviceConnection connection = ReflectionHelpers.getField(react.getNativeModule(RNMSTGlucoseModule.class), "mDeviceConnection");

        send(connection, frame('S', '3', 0));
        assertTrue(AppHarness.awaitEvent("STATUS_BT_DEVICE").contains("status=请滴血"));
        send(connection, frame('E', 0, 120));
        // The same result frame a second time produces no second RESULT_BT_DEVICE event, as the
        // count below checks.
        send(connection, frame('E', 0, 120));
        send(connection, frame('R', '2', 0));
        assertTrue(AppHarness.awaitEvent("RESULT_ERROR_BT_DEVICE").contains("errorMessage=血糖试片异常"));
        assertEquals(1, AppHarness.jsEvents("RESULT_BT_DEVICE").size());
        assertTrue(AppHarness.jsEvents("RESULT_BT_DEVICE").get(0).contains("displayValue=6.6"));

        react.callMethod("RNMSTGlucoseModule", "close");
        assertFalse(RNMethodModule.includeAllInOne);
    }

    @Test
    public void usbHostModuleWithoutAMeterSendsNothing() throws Throwable {
        react.callMethod("RNMSTGlucoseModule", "initUsbData");
        // With no meter attached, initUsbData leaves the connection null, and 100 ms later no JS
        // event of any kind has been emitted.
        assertNull(ReflectionHelpers.getField(react.getNativeModule(RNMSTGlucoseModule.class), "mDeviceConnection"));
        Thread.sleep(100);
        assertTrue(AppHarness.jsEvents().isEmpty());
    }

    @Test
    public void ch34xModuleFollowsTheMeterFromAttachToDetach() throws Throwable {
        UsbDevice meter = attachMeter();
        // The attach broadcast alone leads to DEVICE_ONE_PREPARED, before initUsbData is called.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        assertTrue(AppHarness.awaitEvent("DEVICE_ONE_PREPARED") != null);

        react.callMethod("RNMSTCH34xGlucoseModule", "initUsbData");
        assertTrue(RNMethodModule.includeAllInOne);
        // The connection comes from the module's static driver, the CH34xUARTDriver stub, whose
        // read thread takes in the incoming data.
        UsbDeviceConnection connection = RNMSTCH34xGlucoseModule.driver.mDeviceConnection;
        // the status and the result arrive in one read, the error alone in a shorter one
        byte[] statusAndResult = Arrays.copyOf(frame('S', '4', 0), 16);
        // The result frame fills bytes 8 to 15, after the status frame; 300 is 0x012C.
        System.arraycopy(frame('E', 0, 300), 0, statusAndResult, 8, 8);
        shadowOf(connection).writeIncomingData(statusAndResult);
        assertTrue(AppHarness.awaitEvent("STATUS_BT_DEVICE").contains("status=检测到血样"));
        assertTrue(AppHarness.awaitEvent("RESULT_BT_DEVICE").contains("displayValue=16.5"));
        shadowOf(connection).writeIncomingData(frame('R', '4', 0));
        assertTrue(AppHarness.awaitEvent("RESULT_ERROR_BT_DEVICE").contains("errorMessage=血量不足异常"));
        assertEquals(1, AppHarness.jsEvents("RESULT_BT_DEVICE").size());

        react.callMethod("RNMSTCH34xGlucoseModule", "close");
        assertFalse(RNMethodModule.includeAllInOne);

        // Removing the device and broadcasting the detach leads to a second STATUS_BT_DEVICE event
        // asking for a strip, once the looper has been idled for 500 ms so the broadcast is
        // handled.
        shadowOf((UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE)).removeUsbDevice(meter);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertTrue(AppHarness.awaitEvents("STATUS_BT_DEVICE", 2).get(1).contains("status=请插入试条"));
    }
}
