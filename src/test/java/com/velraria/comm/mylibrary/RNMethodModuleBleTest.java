/*
 * Tests the general meter module against simulated devices: per-kind scanning, device-list
 * updates, and connecting and reading glucose, uric-acid and blood-pressure frames. It also covers
 * disconnects, the Bluetooth switch and the scan-code broadcast. connected is the shared path: it
 * advertises, lists and connects a device with the module method each test passes in, then returns
 * the GATT whose notifications BlePlayer drives. The frame builders append a CRC with
 * BlePlayer.withCrc. awaitWritten and clearWritten let a test see each acknowledgement the module
 * writes back. Every test fetches the module afresh and stops AppHarness afterwards.
 */
package com.velraria.comm.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Intent;

import com.tormevel.AppHarness;
import com.velraria.comm.mylibrary.NativeDevice.BleDeviceCRC;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The BLE meters, blood-pressure monitors and the device list, through RNMethodModule. */
@RunWith(RobolectricTestRunner.class)
public class RNMethodModuleBleTest {
    /**
     * These are the service and characteristic UUIDs the meter connections are built from; the
     * constant names are used as they stand.
     */
    private static final String FFF0 = "49535343-fe7d-4ae5-8fa9-9fafd205e455";
    private static final String FFF0_RX = "49535343-1e4d-4bd9-ba61-23c647249616";
    private static final String FFF0_TX = "49535343-8841-43f4-a8d4-ecbe34729bb3";
    private static final String S1000 = "00001000-0000-1000-8000-00805f9b34fb";
    private static final String S1000_TX = "00001001-0000-1000-8000-00805f9b34fb";
    private static final String S1000_RX = "00001002-0000-1000-8000-00805f9b34fb";

    private RNMethodModule module;

    @Before
    public void startApp() throws Exception {
        BlePlayer.adapter();
        module = AppHarness.reactContext().getNativeModule(RNMethodModule.class);
    }

    /** Scans, lists and connects a meter; its services are then discovered. */
    private BluetoothGatt connected(String mac, String name, Runnable connect, String service, String... chars) throws Exception {
        // The connect action runs between listing and BlePlayer.connect, so the module has started
        // its own connection before the given service is discovered; chars are added to the
        // service in the order given.
        BlePlayer.advertise(mac, name);
        BleDevice device = BlePlayer.listed(mac);
        connect.run();
        return BlePlayer.connect(device, BlePlayer.service(service, chars));
    }

    /** An ENUO-G3400 frame: sequence byte, date, big-endian glucose and the CRC of bytes 4 to 11. */
    private static byte[] g3400Frame(int seq, int minute, int glucose) {
        // Fourteen bytes: '@', length 14, the sequence byte at 2, 8 at byte 3, six time fields at
        // 4 to 9 with the minute at 8, and glucose high byte first at 10 and 11. Two CRC bytes at
        // 12 and 13 come last, so for glucose 108 bytes 10 and 11 are 0 and 108.
        byte[] f = {'@', 14, (byte) seq, 8, 12, 15, 26, 9, (byte) minute, 5, (byte) (glucose >> 8), (byte) glucose, 0, 0};
        // withCrc takes the buffer, the first byte covered, the byte count and where to store the
        // CRC: here 8 bytes from offset 4, stored at 12.
        return BlePlayer.withCrc(f, 4, 8, 12);
    }

    /** A BLE-ENUO frame: sequence byte, date, little-endian glucose, flags and the CRC of bytes 4 to 13. */
    private static byte[] enuoFrame(int seq, int glucose) {
        // Here glucose is low byte first at 9 and 10, and the CRC covers 10 bytes from offset 4
        // and is stored at 14 and 15.
        byte[] f = {'@', 16, (byte) seq, 10, 12, 15, 26, 9, 30, (byte) glucose, (byte) (glucose >> 8), 0, 0, 0, 0, 0};
        return BlePlayer.withCrc(f, 4, 10, 14);
    }

    /** Waits until the app last wrote these bytes to the meter. */
    private static void awaitWritten(BluetoothGatt gatt, String hex) throws InterruptedException {
        // Polls up to 300 times at 10 ms, about 3 s, then asserts, so a timeout fails with the
        // last bytes seen in its message.
        for (int i = 0; i < 300 && !hex.equals(written(gatt)); i++) {
            Thread.sleep(10);
        }
        assertEquals(hex, written(gatt));
    }

    private static String written(BluetoothGatt gatt) {
        byte[] written = shadowOf(gatt).getLatestWrittenBytes();
        // Returns "" when no write has happened yet, so a comparison with any expected hex fails
        // until the module writes.
        return written == null ? "" : BleDevice.Bytes2HexString(written, 0, written.length);
    }

    /** The test writes 00 itself, so that the app's next write can be told from its last one. */
    private static void clearWritten(BluetoothGatt gatt) {
        // Needs the FFF0 service and its TX characteristic on this GATT; a meter connected with
        // other UUIDs has no such service, and this line fails.
        BluetoothGattCharacteristic tx = gatt.getService(UUID.fromString(FFF0)).getCharacteristic(UUID.fromString(FFF0_TX));
        tx.setValue(new byte[1]);
        gatt.writeCharacteristic(tx);
    }

    @After
    public void stopApp() {
        AppHarness.stop();
    }

    @Test
    public void deviceListIsSentWhileUpdatesAreOn() throws Exception {
        module.startScanDevice();
        BlePlayer.advertise("00:11:22:33:44:01", "ENUO-G3400");
        BlePlayer.listed("00:11:22:33:44:01");
        // Updates must be switched on before forceUpdateDeviceList sends anything.
        module.startUpdateDeviceList();
        module.forceUpdateDeviceList();
        assertTrue(AppHarness.awaitEvent("UPDATE_DEVICE_LIST").contains("deviceMac=00:11:22:33:44:01"));

        module.stopUpdateDeviceList();
        // Counts what was already sent, so the check below only sees events raised after stopping.
        int sent = AppHarness.jsEvents("UPDATE_DEVICE_LIST").size();
        module.forceUpdateDeviceList();
        // Gives a wrongly sent event time to arrive before the counts are compared.
        Thread.sleep(100);
        assertEquals(sent, AppHarness.jsEvents("UPDATE_DEVICE_LIST").size());
    }

    @Test
    public void eachScanReportsItsKindOfDevice() throws Exception {
        module.startScanGlucose();
        BlePlayer.advertise("00:11:22:33:44:02", "Bioland-BGM");
        // The blood-pressure name is advertised during the glucose scan; the last assertion of the
        // test shows it raised no DISCOVER_BT_DEVICE.
        BlePlayer.advertise("00:11:22:33:44:03", "ClinkBlood");
        assertTrue(AppHarness.awaitEvent("DISCOVER_BT_DEVICE").contains("deviceName=Bioland-BGM"));
        module.stopScanGlucose();
        // Stopping must unregister the LE scan callback from the adapter.
        assertTrue(shadowOf(BlePlayer.adapter()).getLeScanCallbacks().isEmpty());

        module.startScanBP();
        BlePlayer.advertise("00:11:22:33:44:03", "ClinkBlood");
        assertTrue(AppHarness.awaitEvent("DISCOVER_BP_BT_DEVICE").contains("deviceName=ClinkBlood"));
        module.stopScanBP();

        module.startScanACID();
        BlePlayer.advertise("00:11:22:33:44:04", "BeneCheck-UA");
        assertTrue(AppHarness.awaitEvent("DISCOVER_DYG_BT_DEVICE").contains("deviceName=BeneCheck-UA"));
        module.stopScanACID();

        module.startScanDevice();
        BlePlayer.advertise("00:11:22:33:44:05", "iGate-1");
        assertTrue(AppHarness.awaitEvent("DISCOVER_ALL_BT_DEVICE").contains("deviceName=iGate-1"));
        module.stopScanDevice();
        // Each scan kind reports through its own event name, so only the one glucose discovery
        // used DISCOVER_BT_DEVICE.
        assertEquals(1, AppHarness.jsEvents("DISCOVER_BT_DEVICE").size());
    }

    @Test
    public void g3400ReadingReachesJS() throws Exception {
        module.startScanGlucose();
        BluetoothGatt gatt = connected("00:11:22:33:44:10", "ENUO-G3400",
                () -> module.connectSingleDevice("00:11:22:33:44:10"), FFF0, FFF0_RX, FFF0_TX);
        assertTrue(AppHarness.awaitEvent("CONNECTED_BT_DEVICE").contains("deviceStatus=connectSuc"));

        BlePlayer.notify(BlePlayer.listed("00:11:22:33:44:10"), gatt, g3400Frame(1, 30, 108));
        String result = AppHarness.awaitEvent("RESULT_BT_DEVICE");
        assertTrue(result, result.contains("value=108") && result.contains("displayValue=5.9"));
        // the meter's reading is acknowledged with its sequence byte
        awaitWritten(gatt, "FF01");
        // a frame resent because its acknowledgement was lost is acknowledged again, not reported again
        clearWritten(gatt);
        // After clearWritten the last write is 00, so the FF01 awaited next can only come from a
        // new acknowledgement.
        BlePlayer.notify(BlePlayer.listed("00:11:22:33:44:10"), gatt, g3400Frame(1, 30, 108));
        awaitWritten(gatt, "FF01");
        // A single result event in total shows that the resent frame was acknowledged but not
        // reported a second time.
        assertEquals(1, AppHarness.jsEvents("RESULT_BT_DEVICE").size());
    }

    @Test
    public void biolandReadingReachesJS() throws Exception {
        module.startScanGlucose();
        BluetoothGatt gatt = connected("00:11:22:33:44:11", "Bioland-BGM",
                () -> module.connectSingleDevice("00:11:22:33:44:11"), S1000, S1000_RX, S1000_TX);
        AppHarness.awaitEvent("CONNECTED_BT_DEVICE");
        // Glucose 120 sits at byte 9, and unlike the other meters' frames, no CRC is appended.
        byte[] result = {0x55, 14, 3, 26, 12, 15, 0, 9, 30, 120, 0, 0, 0, 0};
        BlePlayer.notify(BlePlayer.listed("00:11:22:33:44:11"), gatt, result);
        String event = AppHarness.awaitEvent("RESULT_BT_DEVICE");
        assertTrue(event, event.contains("value=120") && event.contains("displayValue=6.7"));
    }

    @Test
    public void accuChekSubscribesOneWriteAtATimeAndItsReadingReachesJS() throws Exception {
        module.startScanGlucose();
        BlePlayer.advertise("00:11:22:33:44:16", "Accu-Chek Guide");
        BleDevice meter = BlePlayer.listed("00:11:22:33:44:16");
        module.connectSingleDevice("00:11:22:33:44:16");
        // a meter that completes each write only when the test says so
        List<BluetoothGattDescriptor> pending = new ArrayList<>();
        // Each descriptor write is held in pending until the loop below completes it, so the test
        // decides when the meter answers.
        shadowOf(BlePlayer.gatt(meter)).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // Service discovery is passed on unchanged so that the module starts subscribing.
                meter.deviceGattCallback.onServicesDiscovered(gatt, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                pending.add(descriptor);
            }
        });
        BluetoothGatt gatt = BlePlayer.connect(meter, BlePlayer.service("00001808-0000-1000-8000-00805f9b34fb",
                "00002a18-0000-1000-8000-00805f9b34fb", "00002a34-0000-1000-8000-00805f9b34fb",
                "00002a52-0000-1000-8000-00805f9b34fb"));
        // Each pass checks that exactly one more subscription was written and that it carries 01
        // 00; only then is it completed. A second write before completion would make pending grow
        // by two and fail the size check.
        for (int written = 1; written <= 3; written++) {
            assertEquals(written, pending.size());
            assertEquals("0100", written(gatt));
            meter.deviceGattCallback.onDescriptorWrite(gatt, pending.get(written - 1), BluetoothGatt.GATT_SUCCESS);
            ShadowLooper.idleMainLooper();
        }
        // the record request follows the last subscription
        assertEquals("0106", written(gatt));

        // a short frame holds no glucose; SFLOAT 0xB06C at byte 12: 108e-5 mol/L, 6.0 mmol/L
        BlePlayer.notify(meter, gatt, new byte[12]);
        // Both the 12-byte and the 14-byte notifications are delivered; the first result event
        // carries 60, so the 12-byte frame raised none before it.
        byte[] measurement = new byte[14];
        measurement[12] = 0x6C;
        measurement[13] = (byte) 0xB0;
        BlePlayer.notify(meter, gatt, measurement);
        String event = AppHarness.awaitEvent("RESULT_BT_DEVICE");
        assertTrue(event, event.contains("value=60") && event.contains("displayValue=6.0"));
    }

    @Test
    public void cholesterolMeterWithoutItsReceiveCharacteristicIsDisconnected() throws Exception {
        module.startScanDevice();
        // Only S1000_RX is given under this service UUID, so the module finds the connection
        // incomplete and disconnects, which it reports as DISCONNECT_BT_DEVICE.
        connected("00:11:22:33:44:17", "iGate-2", () -> module.connectSingleDevice("00:11:22:33:44:17"),
                "C14D2C0A-401F-B7A9-841F-E2E93B80F631", S1000_RX);
        assertTrue(AppHarness.awaitEvent("DISCONNECT_BT_DEVICE").contains("deviceMac=00:11:22:33:44:17"));
    }

    @Test
    public void connectedGlucoseIsListedAndDisconnected() throws Exception {
        module.startScanGlucose();
        BluetoothGatt gatt = connected("00:11:22:33:44:12", "BLE-ENUO-1",
                () -> module.connectSingleDevice("00:11:22:33:44:12"), FFF0, FFF0_RX, FFF0_TX);
        // The module resolves this promise with its list of connected glucose meters; await blocks
        // until it does.
        AppHarness.JsPromise listed = new AppHarness.JsPromise();
        module.getConnectedGlucose(listed);
        assertTrue(listed.await().value.toString().contains("deviceMac=00:11:22:33:44:12"));

        module.disconnectGlucose("00:11:22:33:44:12");
        // The close runs on the main looper, so the looper is idled before the GATT is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(gatt).isClosed());
        // Removal from BleDeviceManager happens off the test thread, so it is polled for up to
        // about 1 s.
        for (int i = 0; i < 100 && BleDeviceManager.get(null).getDevice("00:11:22:33:44:12") != null; i++) {
            Thread.sleep(10);
        }
        assertNull(BleDeviceManager.get(null).getDevice("00:11:22:33:44:12"));
    }

    @Test
    public void unknownMacGivesAnError() throws Exception {
        module.connectSingleDevice("00:11:22:33:44:99");
        assertTrue(AppHarness.awaitEvent("ERROR_BT_DEVICE").contains("deviceMac=00:11:22:33:44:99"));
    }

    @Test
    public void framesWithABadCrcOrARepeatedSequenceAreDropped() throws Exception {
        byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
        // Checks calcCrc16 against a fixed result for the ASCII digits 1 to 9 with start value
        // 0xFFFF, before any frame relies on it.
        assertEquals(0x4B37, BleDeviceCRC.calcCrc16(check, 0, check.length, 0xFFFF));

        module.startScanGlucose();
        BluetoothGatt gatt = connected("00:11:22:33:44:13", "BLE-ENUO-2",
                () -> module.connectSingleDevice("00:11:22:33:44:13"), FFF0, FFF0_RX, FFF0_TX);
        BleDevice meter = BlePlayer.listed("00:11:22:33:44:13");
        BlePlayer.notify(meter, gatt, enuoFrame(7, 108));
        awaitWritten(gatt, "FF07");
        clearWritten(gatt);
        // the meter resends a frame whose acknowledgement it did not get: acknowledged again only
        BlePlayer.notify(meter, gatt, enuoFrame(7, 108));
        awaitWritten(gatt, "FF07");
        // Flipping a bit of byte 14, the first CRC byte, makes the frame fail its check; it must
        // get neither an acknowledgement nor a result.
        byte[] corrupt = enuoFrame(8, 126);
        corrupt[14] ^= 1;
        BlePlayer.notify(meter, gatt, corrupt);
        BlePlayer.notify(meter, gatt, enuoFrame(8, 126));
        List<String> results = AppHarness.awaitEvents("RESULT_BT_DEVICE", 2);
        // Waits past the two expected results, so that a third one, from the resend or the corrupt
        // frame, would show up in the count.
        Thread.sleep(100);
        results = AppHarness.jsEvents("RESULT_BT_DEVICE");
        assertEquals(2, results.size());
        // Glucose 108 and 126 are shown as 6.0 and 7.0, in the order the frames were accepted.
        assertTrue(results.get(0).contains("displayValue=6.0"));
        assertTrue(results.get(1).contains("displayValue=7.0"));
    }

    @Test
    public void beneCheckUricAcidReachesJS() throws Exception {
        module.startScanACID();
        BluetoothGatt gatt = connected("00:11:22:33:44:14", "BeneCheck-UA",
                () -> module.connectACID("00:11:22:33:44:14"), S1000, S1000_RX, S1000_TX);
        // The 20-byte uric-acid frame has 0x51 at byte 4, three fields at 12 to 14, and the value
        // at byte 17, read unsigned, so 0xA8 gives 168.
        byte[] frame = new byte[20];
        frame[4] = 0x51;
        frame[12] = 26;
        frame[13] = 12;
        frame[14] = 15;
        frame[17] = (byte) 0xA8;
        BlePlayer.notify(BlePlayer.listed("00:11:22:33:44:14"), gatt, frame);
        String acid = AppHarness.awaitEvent("RESULT_ACID");
        // resultType is matched exactly as the module spells it.
        assertTrue(acid, acid.contains("value=168") && acid.contains("resultType=adid"));

        AppHarness.JsPromise listed = new AppHarness.JsPromise();
        module.getConnectedACID(listed);
        assertTrue(listed.await().value.toString().contains("deviceMac=00:11:22:33:44:14"));
    }

    @Test
    public void bloodPressureFramesReachJSAsFarAsTheBlankedClassesRun() throws Exception {
        module.startScanBP();
        BlePlayer.advertise("00:11:22:33:44:15", "ClinkBlood");
        BleDevice monitor = BlePlayer.listed("00:11:22:33:44:15");
        module.connectSingleBPDevice("00:11:22:33:44:15");
        // its service UUIDs are blank, so the connection stops where they would be looked up
        assertThrows(IllegalArgumentException.class, () -> BlePlayer.connect(monitor, BlePlayer.service(S1000)));
        // The monitor is listed as connected even though discovery threw.
        AppHarness.JsPromise listed = new AppHarness.JsPromise();
        module.getConnectedBP(listed);
        assertTrue(listed.await().value.toString().contains("deviceMac=00:11:22:33:44:15"));

        // Because the connect call threw, the GATT is read from the device's connection.
        BluetoothGatt gatt = monitor.getDeviceConnect().getGatt();
        // After the 0xB7 byte, 0x00 and 0x78 read high byte first give 120. The 0xB9 frame below
        // carries error code 2 in its last byte, and in both frames byte 0 equals the frame
        // length.
        BlePlayer.notify(monitor, gatt, new byte[]{5, 0, (byte) 0xB7, 0x00, 0x78});
        assertTrue(AppHarness.awaitEvent("RECEIVING_DATA_BP_BT_DEVICE").contains("value=120"));
        BlePlayer.notify(monitor, gatt, new byte[]{4, 0, (byte) 0xB9, 0x02});
        assertTrue(AppHarness.awaitEvent("BP_DEVICE_ERROR").contains("errorCode=2"));
    }

    @Test
    public void bluetoothSwitchAndScanCodesReachJS() throws Exception {
        BluetoothAdapter adapter = BlePlayer.adapter();
        // Switching off happens asynchronously, so the adapter is polled for up to about 2 s
        // before its state is checked.
        module.setBluetooth(false);
        for (int i = 0; i < 200 && adapter.isEnabled(); i++) {
            Thread.sleep(10);
        }
        assertEquals(BluetoothAdapter.STATE_OFF, adapter.getState());
        // The state broadcasts are sent by hand, off then on, and each must become one
        // UPDATE_BT_STATUS event in the same order.
        for (int state : new int[]{BluetoothAdapter.STATE_OFF, BluetoothAdapter.STATE_ON}) {
            RuntimeEnvironment.getApplication().sendBroadcast(
                    new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state));
        }
        List<String> status = AppHarness.awaitEvents("UPDATE_BT_STATUS", 2);
        assertEquals(2, status.size());
        assertTrue(status.get(0).contains("status=off") && status.get(1).contains("status=on"));

        // A broadcast with this action and the Scan_context extra reaches JS as SCAN_CODE, with
        // the extra as its result.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent("com.android.scancontext").putExtra("Scan_context", "6901234567892"));
        assertTrue(AppHarness.awaitEvent("SCAN_CODE").contains("result=6901234567892"));
    }
}
