/*
 * Tests the continuous-glucose path of the general module: scanning and connecting the TH- and TC-
 * monitors, and the request frame each module call writes. It also checks how replies and data
 * packets become events, and the glucose and trend calculations. connectMonitor gives each test a
 * connected monitor with its channel created and keeps it in the monitor and gatt fields. sent
 * reads the last frame written, and BlePlayer.notify feeds replies back. The last test checks the
 * same frame layout directly on RequestBean, ResponseBean and ResponseAnalysis.
 */
package com.velraria.comm.mylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.tormevel.AppHarness;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.RequestBean;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.ResponseBean;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OBJCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OPCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.util.ResponseAnalysis;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The continuous glucose monitors (TH- and TC- devices) and the glucose algorithm, through RNMethodModule. */
@RunWith(RobolectricTestRunner.class)
public class RNMethodModuleCgmTest {
    private static final String MAC = "00:11:22:33:55:01";

    private RNMethodModule module;

    @Before
    public void startApp() throws Exception {
        BlePlayer.adapter();
        module = AppHarness.reactContext().getNativeModule(RNMethodModule.class);
    }

    private static byte[] bytes(int... values) {
        // Each int is cut to its low byte, so frames can be written with unsigned values such as
        // 0xE8 without casts.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private BleDevice monitor;
    private BluetoothGatt gatt;

    /** Scans and connects the TH- monitor; its channel is created. */
    private void connectMonitor() throws Exception {
        // The TH- monitor uses service ffb0; both monitor kinds use the ffb2 characteristic.
        connectMonitor("TH-0001", "0000ffb0-0000-1000-8000-00805f9b34fb");
    }

    private void connectMonitor(String name, String service) throws Exception {
        module.startScanDynamicGlucose();
        BlePlayer.advertise(MAC, name);
        monitor = BlePlayer.listed(MAC);
        module.connectDynamicGlucose(MAC);
        gatt = BlePlayer.connect(monitor, BlePlayer.service(service, "0000ffb2-0000-1000-8000-00805f9b34fb"));
        assertTrue(AppHarness.awaitEvent("DYG_CREATED_CHANNEL").contains("connectStatus=createdChannel"));
    }

    private byte[] sent() {
        // Returns null until the module has written something to this GATT.
        return shadowOf(gatt).getLatestWrittenBytes();
    }

    @After
    public void stopApp() {
        AppHarness.stop();
    }

    @Test
    public void scansReportMonitors() throws Exception {
        module.startScanDynamicGlucose();
        BlePlayer.advertise("00:11:22:33:55:02", "TH-0002");
        assertTrue(AppHarness.awaitEvent("DISCOVER_DYG_BT_DEVICE").contains("deviceName=TH-0002"));
        module.stopScanDynamicGlucose();
        assertTrue(shadowOf(BlePlayer.adapter()).getLeScanCallbacks().isEmpty());

        // awaitEvents counts from the start of the test, so the meter found here is the second
        // DISCOVER_DYG_BT_DEVICE event, after the monitor above.
        module.startScanAllGlucose();
        BlePlayer.advertise("00:11:22:33:55:03", "Bioland-BGM");
        assertEquals(2, AppHarness.awaitEvents("DISCOVER_DYG_BT_DEVICE", 2).size());
        module.stopScanAllGlucose();
        assertTrue(shadowOf(BlePlayer.adapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void connectCreatesTheChannelAndAnUnknownMacGivesAnError() throws Exception {
        connectMonitor();
        module.connectDynamicGlucose("00:11:22:33:55:99");
        assertTrue(AppHarness.awaitEvent("ERROR_BT_DEVICE").contains("deviceMac=00:11:22:33:55:99"));
    }

    @Test
    public void authorizationBatteryStatusAndMonitorReplies() throws Exception {
        connectMonitor();
        // The last argument, 7, becomes the first two request bytes, low byte first.
        module.doAuthorizationDYG(MAC, 7);
        // The frame holds the two id bytes, the data length 6, op code 0x62, object code 0x0B and
        // six zero data bytes.
        assertArrayEquals(bytes(7, 0, 6, 0x62, 0x0B, 0, 0, 0, 0, 0, 0), sent());
        // The reply repeats that header, and its single data byte 1 is read as success.
        BlePlayer.notify(monitor, gatt, bytes(7, 0, 1, 0x62, 0x0B, 1));
        assertTrue(AppHarness.awaitEvent("DYG_ON_DO_AUTHORIZATION").contains("isSuc=true"));

        module.getBatteryDYG(MAC, 7);
        // This reply has no request header; 0x25 is 37, which becomes 3.7.
        BlePlayer.notify(monitor, gatt, bytes(0, 0x25, 0x00));
        assertTrue(AppHarness.awaitEvent("DYG_ON_GET_BATTERY").contains("value=3.7"));

        module.getMonitorStatusDYG(MAC, 7);
        // Data bytes 1 and 0 after the 0x08 header are read as isStartMonitor true.
        BlePlayer.notify(monitor, gatt, bytes(7, 0, 2, 0x62, 0x08, 1, 0));
        assertTrue(AppHarness.awaitEvent("DYG_ON_GET_MONITOR_STATUS").contains("isStartMonitor=true"));

        module.startMonitorDYG(MAC, 7);
        // Start and stop send op 0x61 with object 0x08 and one data byte: 1 to start, 0 to stop.
        assertArrayEquals(bytes(7, 0, 1, 0x61, 0x08, 1), sent());
        BlePlayer.notify(monitor, gatt, bytes(7, 0, 1, 0x61, 0x08, 1));
        assertTrue(AppHarness.awaitEvent("DYG_ON_START_MONITOR").contains("isSuc=true"));

        module.stopMonitorDYG(MAC, 7);
        assertArrayEquals(bytes(7, 0, 1, 0x61, 0x08, 0), sent());
        BlePlayer.notify(monitor, gatt, bytes(7, 0, 1, 0x61, 0x08, 0));
        // The reply's data byte is read as success, so the echoed 0 reports isSuc false.
        assertTrue(AppHarness.awaitEvent("DYG_ON_STOP_MONITOR").contains("isSuc=false"));

        module.getNameDYG(MAC, 7);
        assertArrayEquals(bytes(7, 0, 0, 0x62, 0x0F), sent());
        // The seven data bytes become the name, one character each.
        BlePlayer.notify(monitor, gatt, bytes(7, 0, 7, 0x62, 0x0F, 'T', 'H', '-', 'A', '0', '0', '1'));
        assertTrue(AppHarness.awaitEvent("DYG_ON_GET_NAME").contains("deviceMac=" + MAC + ", name=TH-A001"));
    }

    @Test
    public void countsBulkDataAndLiveReadings() throws Exception {
        connectMonitor();
        module.getAllDataCountDYG(MAC, 7);
        // a late reply to another request holds no count
        BlePlayer.notify(monitor, gatt, bytes(7, 0, 2, 0x62, 0x08, 1, 0));
        // Only the reply with object code 0x06 answers the count request; its bytes 0x2C and 0x01,
        // read low byte first, give 300.
        BlePlayer.notify(monitor, gatt, bytes(7, 0, 2, 0x62, 0x06, 0x2C, 0x01));
        assertTrue(AppHarness.awaitEvent("DYG_ON_GET_ALL_DATA_COUNT").contains("count=300"));

        // currents in hundredths, low byte first; the first packet ends inside a current
        module.getAllDataDYG(MAC, 7);
        // Each current is two bytes, low byte first, divided by 100: 0x2710 is 100.0, 0x2F12 is
        // 120.5 and 0x2694 is 98.76. The leftover 0xE8 waits for the next packet.
        BlePlayer.notify(monitor, gatt, bytes(0x10, 0x27, 0x12, 0x2F, 0x94, 0x26, 0xE8));
        // The carried 0xE8 and the leading 0x03 make 0x03E8, which is 10.0, and 0x1388 is 50.0;
        // dataIndex counts the packets.
        BlePlayer.notify(monitor, gatt, bytes(0x03, 0x88, 0x13));
        List<String> data = AppHarness.awaitEvents("DYG_ON_GET_ALL_DATA", 2);
        assertTrue(data.get(0), data.get(0).contains("dataList=[100.0, 120.5, 98.76], dataIndex=0"));
        assertTrue(data.get(1), data.get(1).contains("dataList=[10.0, 50.0], dataIndex=1"));

        module.getNumberDataFromIndexDYG(MAC, 5, 2, 7);
        // Start index 5 and count 2 are sent as two-byte values, low byte first, under object code
        // 0x04.
        assertArrayEquals(bytes(7, 0, 4, 0x62, 0x04, 5, 0, 2, 0), sent());
        BlePlayer.notify(monitor, gatt, bytes(0x10, 0x27, 0x12, 0x2F));
        // This is the third DYG_ON_GET_ALL_DATA event; dataIndex starts again at 0 for the new
        // request.
        assertTrue(AppHarness.awaitEvents("DYG_ON_GET_ALL_DATA", 3).get(2).contains("dataList=[100.0, 120.5], dataIndex=0"));

        module.getAllDataFromIndexDYG(MAC, 5, 7);
        // Object code 0x05 carries only the two-byte start index, with no count.
        assertArrayEquals(bytes(7, 0, 2, 0x62, 0x05, 5, 0), sent());

        // In a live reading, index 12 comes from bytes 5 and 6 and the current from bytes 7 and 8,
        // where 0x2710 gives 100.0.
        BlePlayer.notify(monitor, gatt, bytes(0, 0x74, 0x0E, 0, 0, 0x0C, 0x00, 0x10, 0x27));
        String live = AppHarness.awaitEvent("DYG_ON_UPDATE_NEW_DATA");
        assertTrue(live, live.contains("index=12") && live.contains("value=100.0"));
    }

    @Test
    public void aTcMonitorRunsThroughTheSameMethods() throws Exception {
        connectMonitor("TC-0001", "0000ffe0-0000-1000-8000-00805f9b34fb");
        module.getAllDataCountDYG(MAC, 7);
        // As on the TH- monitor, the earlier reply for object 0x08 is passed over until the count
        // arrives.
        BlePlayer.notify(monitor, gatt, bytes(7, 0, 2, 0x62, 0x08, 1, 0));
        BlePlayer.notify(monitor, gatt, bytes(7, 0, 2, 0x62, 0x06, 0x2C, 0x01));
        assertTrue(AppHarness.awaitEvent("DYG_ON_GET_ALL_DATA_COUNT").contains("count=300"));

        // it has no battery request
        module.getBatteryDYG(MAC, 7);
        // On this monitor the battery call writes the same frame as the count request.
        assertArrayEquals(bytes(7, 0, 0, 0x62, 0x06), sent());

        module.getNumberDataFromIndexDYG(MAC, 5, 2, 7);
        assertArrayEquals(bytes(7, 0, 4, 0x62, 0x04, 5, 0, 2, 0), sent());
        // The first packet yields only the whole current, 100.0; the 0x12 left over joins the 0x2F
        // of the next packet and is reported with dataIndex 1.
        BlePlayer.notify(monitor, gatt, bytes(0x10, 0x27, 0x12));
        BlePlayer.notify(monitor, gatt, bytes(0x2F));
        List<String> data = AppHarness.awaitEvents("DYG_ON_GET_ALL_DATA", 2);
        assertTrue(data.get(0), data.get(0).contains("dataList=[100.0], dataIndex=0"));
        assertTrue(data.get(1), data.get(1).contains("dataList=[120.5], dataIndex=1"));

        BlePlayer.notify(monitor, gatt, bytes(0, 0x74, 0x0E, 0, 0, 0x0C, 0x00, 0x10, 0x27));
        String live = AppHarness.awaitEvent("DYG_ON_UPDATE_NEW_DATA");
        assertTrue(live, live.contains("index=12") && live.contains("value=100.0"));
    }

    @Test
    public void disconnectsOtherMonitors() throws Exception {
        connectMonitor();
        BlePlayer.advertise("00:11:22:33:55:04", "TH-0004");
        BlePlayer.listed("00:11:22:33:55:04");
        module.disconnecAllDYGDevicetWithout(MAC);
        // Removal happens off the test thread; each pass also reads AppHarness.jsEvents, and the
        // wait lasts up to about 1 s.
        for (int i = 0; i < 100 && BleDeviceManager.get(null).getDevice("00:11:22:33:55:04") != null; i++) {
            AppHarness.jsEvents();
            Thread.sleep(10);
        }
        assertNull(BleDeviceManager.get(null).getDevice("00:11:22:33:55:04"));
        // The monitor named in the call stays connected and listed.
        assertNotNull(BleDeviceManager.get(null).getDevice(MAC));
    }

    @Test
    public void glucoseAndTrendComeFromTheAlgorithm() throws Exception {
        WritableMap input = Arguments.createMap();
        WritableArray values = Arguments.createArray();
        // The currents stay at 100 for four readings and then rise. With refValue 5.0 at index 0
        // they give 5.0 for the flat part, then 5.8 and 7.0 for the rise.
        for (double current : new double[]{100, 100, 100, 100, 130, 160}) {
            values.pushDouble(current);
        }
        input.putArray("values", values);
        input.putInt("index", 0);
        input.putDouble("refValue", 5.0);
        AppHarness.JsPromise glucose = new AppHarness.JsPromise();
        module.caculateBloodGlucose(input, glucose);
        assertEquals(Arrays.asList(5.0, 5.0, 5.0, 5.0, 5.8, 7.0), glucose.await().value);

        AppHarness.JsPromise trend = new AppHarness.JsPromise();
        module.caculateDyRoc(input, trend);
        // The rising values give trend 1.
        assertEquals(1, trend.await().value);

        // An empty value list gives trend 0 rather than an error.
        input.putArray("values", Arguments.createArray());
        AppHarness.JsPromise none = new AppHarness.JsPromise();
        module.caculateDyRoc(input, none);
        assertEquals(0, none.await().value);
    }

    @Test
    public void requestFramesAndRepliesFollowOneLayout() {
        // The id 0x0102 is written low byte first as 2, 1, followed by the length 4, op 0x62,
        // object 0x04 and the data; the 12 does not appear in the frame.
        RequestBean request = new RequestBean(OPCode.GET, OBJCode.NDFI, bytes(5, 0, 2, 0), 12, 0x0102);
        assertArrayEquals(bytes(2, 1, 4, 0x62, 0x04, 5, 0, 2, 0), request.toTransaction());

        ResponseBean reply = new ResponseBean();
        reply.setEvent(bytes(2, 1, 4));
        reply.setOpCode(OPCode.GET);
        reply.setObjCode(OBJCode.NDFI);
        reply.setData(bytes(0x10, 0x27, 0x2C, 0x01));
        // The data bytes read low byte first give 10000 and 300; intAnalysis returns them as they
        // are, and electricAnalysis divides them by 100.
        assertArrayEquals(new double[]{100.0, 3.0}, ResponseAnalysis.electricAnalysis(reply, OPCode.GET, OBJCode.NDFI), 1e-9);
        assertArrayEquals(new Integer[]{10000, 300}, ResponseAnalysis.intAnalysis(reply, OPCode.GET, OBJCode.NDFI));
        // a reply to another object code answers nothing
        assertNull(ResponseAnalysis.intAnalysis(reply, OPCode.GET, OBJCode.AC));
        // booleanAnalysis returns false when the op code asked for differs from the reply's.
        assertEquals(false, ResponseAnalysis.booleanAnalysis(reply, OPCode.SET, OBJCode.NDFI));
    }
}
