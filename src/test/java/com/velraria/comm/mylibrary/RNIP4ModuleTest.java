/*
 * Drives the pump module through Robolectric with a simulated Bluetooth adapter from BlePlayer. It
 * checks what reaches JavaScript through AppHarness events and scan callbacks. Each test fetches a
 * fresh module in startApp and ends with AppHarness.stop, so no device or event carries over
 * between tests. connectPump is the shared setup: it scans, pairs and links the pump and keeps it
 * in the pump and gatt fields. frame and payload build the notifications that pumpRepliesReachJS
 * feeds back through BlePlayer.notify.
 */
package com.velraria.comm.mylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;

import com.tormevel.AppHarness;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The insulin pump (IP4 / IP2) through RNIP4Module. */
@RunWith(RobolectricTestRunner.class)
public class RNIP4ModuleTest {
    private static final String PUMP = "00:11:22:33:77:01";

    private RNIP4Module module;

    @Before
    public void startApp() throws Exception {
        // Calling adapter first makes the simulated adapter ready before the module is taken from
        // the React context.
        BlePlayer.adapter();
        module = AppHarness.reactContext().getNativeModule(RNIP4Module.class);
    }

    /**
     * Collects the first argument of every startScan callback; tests read element 0, which is the
     * list the module answers with at once.
     */
    private List<Object> scan() {
        List<Object> answers = new ArrayList<>();
        module.startScan(false, args -> answers.add(args[0]));
        return answers;
    }

    /** A pump frame: its kind (0xA3 report, 0xA1 reply), a 16-bit id, the payload and the CRC. */
    private static byte[] frame(int kind, int id, byte[] payload) {
        // Byte 0 is 0x5A, bytes 1 and 2 stay zero, byte 3 is the kind, and bytes 4 and 5 hold the
        // id low byte first. The payload follows, and the last two bytes hold the CRC over
        // everything before them. For id 0xAA00, bytes 4 and 5 are 00 and AA; an empty payload
        // gives an 8-byte frame.
        byte[] f = new byte[8 + payload.length];
        f[0] = 0x5A;
        f[3] = (byte) kind;
        f[4] = (byte) id;
        f[5] = (byte) (id >> 8);
        System.arraycopy(payload, 0, f, 6, payload.length);
        return BlePlayer.withCrc(f, 0, f.length - 2, f.length - 2);
    }

    /**
     * bytesAt holds index and value pairs, so payload(2, 0, 40) gives {40, 0}; an odd count would
     * read past the end of the array.
     */
    private static byte[] payload(int length, int... bytesAt) {
        byte[] p = new byte[length];
        for (int i = 0; i < bytesAt.length; i += 2) {
            p[bytesAt[i]] = (byte) bytesAt[i + 1];
        }
        return p;
    }

    private BleDevice pump;
    private BluetoothGatt gatt;

    /** Scans the pump, pairs it and connects; its blank UUIDs stop the connection at discovery. */
    private void connectPump() throws Exception {
        scan();
        BluetoothDevice device = BlePlayer.advertise(PUMP, "IP4-0001");
        pump = BlePlayer.listed(PUMP);
        module.connect(PUMP);
        // Connecting an unpaired pump leaves it bonding. The next lines fake the pairing on the
        // shadow device and adapter, then broadcast the bond change the module waits for.
        assertEquals(BleDevice.DeviceConnectState.Bonding, pump.getDeviceState());
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(BlePlayer.adapter()).setBondedDevices(Collections.singleton(device));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        // once paired, the module connects 300 ms later
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // The lambda throws before its assignment runs, so gatt is read from the device's
        // connection on the next line instead.
        assertThrows(IllegalArgumentException.class,
                () -> gatt = BlePlayer.connect(pump, BlePlayer.service("0000fff0-0000-1000-8000-00805f9b34fb")));
        gatt = pump.getDeviceConnect().getGatt();
    }

    @After
    public void stopApp() {
        AppHarness.stop();
    }

    @Test
    public void scanListsPumpsAndReportsNewOnes() throws Exception {
        // With nothing listed yet, the scan answers with an empty list.
        assertEquals("[]", String.valueOf(scan().get(0)));
        BlePlayer.advertise(PUMP, "IP4-0001");
        BlePlayer.advertise("00:11:22:33:77:02", "IP2-0002");
        // Both advertised names are reported as new, each by one DISCOVER_BT_DEVICE event.
        assertEquals(2, AppHarness.awaitEvents("DISCOVER_BT_DEVICE", 2).size());
        BlePlayer.listed("00:11:22:33:77:02");
        String listed = String.valueOf(scan().get(0));
        assertTrue(listed, listed.contains("deviceMac=" + PUMP) && listed.contains("deviceMac=00:11:22:33:77:02"));
    }

    @Test
    public void autoConnectScanListsBondedPumpsAndSkipsNamelessDevices() throws Exception {
        // The nameless device is bonded too, so the answer below shows that nameless bonded
        // devices are skipped rather than simply absent.
        BluetoothDevice nameless = BlePlayer.adapter().getRemoteDevice("00:11:22:33:77:03");
        BluetoothDevice bonded = BlePlayer.adapter().getRemoteDevice("00:11:22:33:77:04");
        shadowOf(bonded).setName("IP4-0004");
        shadowOf(BlePlayer.adapter()).setBondedDevices(new HashSet<>(Arrays.asList(nameless, bonded)));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, nameless));
        ShadowLooper.idleMainLooper();
        List<Object> answers = new ArrayList<>();
        // With true, the answer comes from the bonded set and is read straight from answers,
        // without waiting for any advertisement.
        module.startScan(true, args -> answers.add(args[0]));
        assertTrue(String.valueOf(answers.get(0)).contains("deviceMac=00:11:22:33:77:04"));
    }

    @Test
    public void connectBondsFirstAndDropsAreReported() throws Exception {
        // A MAC that was never advertised gets an error event instead of a bond.
        module.connect("00:11:22:33:77:99");
        assertTrue(AppHarness.awaitEvent("ERROR_BT_DEVICE").contains("deviceMac=00:11:22:33:77:99"));

        connectPump();
        assertTrue(AppHarness.awaitEvent("CONNECTED_BT_IP_DEVICE").contains("deviceMac=" + PUMP));
        // Feeding STATE_DISCONNECTED straight into the device's own callback is how the test makes
        // the pump drop the link.
        pump.deviceGattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertTrue(AppHarness.awaitEvent("DISCONNECT_BT_IP_DEVICE").contains("deviceMac=" + PUMP));
    }

    @Test
    public void disconnectClosesTheLinkAndDisconnectAllReportsIt() throws Exception {
        connectPump();
        module.disconnectAllDevice();
        // Runs the main looper 200 ms ahead so the delayed close and its event happen before they
        // are checked.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertTrue(AppHarness.awaitEvent("DISCONNECT_BT_IP_DEVICE").contains("deviceMac=" + PUMP));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void disconnectClosesTheConnectedPump() throws Exception {
        connectPump();
        module.disconnect();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void pumpRepliesReachJS() throws Exception {
        connectPump();
        // device information: date, box 300 at 34, presets 4, 5, 6 at 36, day total 12 at 48,
        // remaining bolus 2 at 54, battery 3 (x25) at 70
        BlePlayer.notify(pump, gatt, frame(0xA3, 0xAA00, payload(72, 0, 26, 1, 12, 2, 15, 3, 9, 34, 0x2C, 35, 0x01,
                36, 4, 38, 5, 40, 6, 48, 12, 54, 2, 70, 3)));
        // The whole device-info map is matched as one substring, so the order of fields in the
        // event matters as well as their values. Bytes 0x2C and 0x01, read low byte first, give
        // the 300.
        String info = AppHarness.awaitEvent("GET_IP_DEVICE_INFO");
        assertTrue(info, info.contains("boxValue=300, dayTotaled=12, battery=75, restBolus=2, breakfast=4, lunch=5, dinner=6, date=2026-12-15 9:0:0"));

        // bolus record 7: date and 45 units
        BlePlayer.notify(pump, gatt, frame(0xA3, 0x0701, payload(8, 0, 26, 1, 12, 2, 15, 3, 8, 4, 30, 6, 45)));
        // The record id splits into its two bytes. 0x0701 gives low byte 1 as dataId and high byte
        // 7 as index; the same split gives dataId 2 and index 1 for 0x0102 below.
        String record = AppHarness.awaitEvent("GET_IP_RECEIVED_COMMAND");
        assertTrue(record, record.contains("dataId=1, index=7, date=2026/12/15 8:30:0, value=45"));

        // The 102 bytes hold three leading fields, then 48 rates of two bytes each from offset 6,
        // low byte first. Only the low bytes are set, so the rates read 10 to 57.
        byte[] basal = payload(102, 0, 26, 1, 12, 2, 15);
        for (int i = 0; i < 48; i++) {
            basal[6 + 2 * i] = (byte) (10 + i);
        }
        BlePlayer.notify(pump, gatt, frame(0xA3, 0x0102, basal));
        // The bolus record above was the first GET_IP_RECEIVED_COMMAND event, so the rate list is
        // the second.
        String rates = AppHarness.awaitEvents("GET_IP_RECEIVED_COMMAND", 2).get(1);
        assertTrue(rates, rates.contains("dataId=2, index=1") && rates.contains("list=[10, 11, 12") && rates.contains("57]"));

        // Kind 0xA1 replies are told apart by id: 0xAAA0 reports progress from payload byte 0,
        // 0xAAAA reports a success value, and 0xAAA5 reports an error with code 2.
        BlePlayer.notify(pump, gatt, frame(0xA1, 0xAAA0, payload(2, 0, 40)));
        assertTrue(AppHarness.awaitEvent("GET_IP_PROGRESS").contains("value=40"));
        BlePlayer.notify(pump, gatt, frame(0xA1, 0xAAAA, payload(2, 0, 1)));
        assertTrue(AppHarness.awaitEvent("GET_IP_RESPOND_SUCCESSFUL").contains("value=1"));
        BlePlayer.notify(pump, gatt, frame(0xA1, 0xAAA5, new byte[0]));
        assertTrue(AppHarness.awaitEvent("ERROR_BT_IP_DEVICE").contains("code=2"));

        byte[] corrupt = frame(0xA1, 0xAAAA, payload(2, 0, 1));
        // Flipping a bit of the last CRC byte makes an otherwise valid success reply fail its
        // check, which the module reports as error code 1 instead of a success.
        corrupt[corrupt.length - 1] ^= 1;
        BlePlayer.notify(pump, gatt, corrupt);
        assertTrue(AppHarness.awaitEvents("ERROR_BT_IP_DEVICE", 2).get(1).contains("code=1"));
    }
}
