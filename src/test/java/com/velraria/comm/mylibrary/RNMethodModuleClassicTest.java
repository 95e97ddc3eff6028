/*
 * Each test builds the app through AppHarness, with BlePlayer's adapter, advertisements and device
 * lists playing the radio side, and drives RNMethodModule the way JS would, checking promise
 * values and emitted events. The reader tests connect by scanning, then swap the reader's private
 * output stream so that every request the app writes is answered at once with a framed reply fed
 * into its socket. The monitor tests instead read the app's commands from the shadow socket's
 * output sink and push replies into its input feeder. So each monitor test must call
 * connectMonitor first, then requestTest or startMeasuring, in that order. All device-side writes
 * run on the deviceSide thread, which stopDevice shuts down.
 */
package com.velraria.comm.mylibrary;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import com.tormevel.AppHarness;
import com.velraria.comm.mylibrary.NativeDevice.InvsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The ID-card reader and the RBP blood-pressure monitor over classic Bluetooth, through RNMethodModule. */
@RunWith(RobolectricTestRunner.class)
public class RNMethodModuleClassicTest {
    /**
     * READER is advertised as an INVS300-1 and fetched back from BleDeviceManager by this address;
     * RBP is advertised as an RBP-2000 and marked bonded.
     */
    private static final String READER = "00:11:22:33:66:01";
    private static final String RBP = "00:11:22:33:66:02";

    /**
     * Taken afresh from the harness's React context before every test.
     */
    private RNMethodModule module;
    /** The device's side of a socket writes from a thread that lives as long as the test. */
    private final ExecutorService deviceSide = Executors.newSingleThreadExecutor();

    @Before
    public void startApp() throws Exception {
        BlePlayer.adapter();
        module = AppHarness.reactContext().getNativeModule(RNMethodModule.class);
    }

    @After
    public void stopDevice() {
        AppHarness.stop();
        // shutdownNow interrupts a device-side write that is still waiting, so no thread from one
        // test carries into the next.
        deviceSide.shutdownNow();
    }

    /**
     * Polls the private socket field up to 300 times, 10 ms apart (about 3 s), idling the main
     * looper between tries so work posted there can run; if the field stays null the test fails
     * with an AssertionError.
     */
    private static BluetoothSocket socketOf(BleDevice device, String field) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            BluetoothSocket socket = ReflectionHelpers.getField(device, field);
            if (socket != null) {
                return socket;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        throw new AssertionError("no socket");
    }

    // ---------------------------------------------------------------- ID-card reader

    /** A reader reply frame: status 00 00 status, the payload and the XOR check byte. */
    private static byte[] readerReply(int status, byte[] payload) {
        // Bytes 0 and 1 of the body stay zero and byte 2 holds the status: for status 0x91 and an
        // empty payload the body is 00 00 91, which CmdData then frames and closes with the check
        // byte.
        byte[] body = new byte[3 + payload.length];
        body[2] = (byte) status;
        System.arraycopy(payload, 0, body, 3, payload.length);
        return InvsUtil.CmdData(body);
    }

    /** The card's text (UCS-2 little-endian, fixed-width fields) and a 4-byte photo. */
    private static byte[] cardPayload() {
        // The fields have fixed widths in characters: name 15, sex 1, nation 2, birth 8, address
        // 35, ID number 18, issuer 15, start 8, end 8 and 18 of padding, 128 in all. The read test
        // expects sex code 1 to come out as 男 and nation code 01 as 汉.
        String text = pad("张三", 15) + "1" + "01" + "19800101" + pad("北京市东城区1号", 35) + "110101198001010011"
                + pad("北京市公安局东城分局", 15) + "20200101" + "20400101" + pad("", 18);
        // UTF-16LE gives two bytes per character, so the 128 characters make 256 bytes.
        byte[] chars = text.getBytes(StandardCharsets.UTF_16LE);
        byte[] payload = new byte[4 + chars.length + 4];
        // Bytes 0 and 1 carry the text length high byte first (256 gives 01 00), and byte 3
        // carries the photo length, 4. The four zero bytes after the text are the photo, making
        // 264 bytes in all.
        payload[0] = (byte) (chars.length >> 8);
        payload[1] = (byte) chars.length;
        payload[3] = 4;
        System.arraycopy(chars, 0, payload, 4, chars.length);
        return payload;
    }

    /**
     * Right-pads with spaces to width characters; a longer string is kept whole, which would shift
     * every later field.
     */
    private static String pad(String s, int width) {
        StringBuilder b = new StringBuilder(s);
        while (b.length() < width) {
            b.append(' ');
        }
        return b.toString();
    }

    /**
     * Plays the reader on its socket: each request the app writes is answered by the reply the
     * test gives, which the app has taken in before its write returns (its wait for the reply runs
     * on Robolectric's clock, which does not pass while it waits).
     */
    private void playReader(BTCSFZReaderDevice reader, byte[] reply) throws InterruptedException {
        // socketOf waits until the app has opened the reader's socket; bytes written to the feeder
        // are what the app then reads from it.
        OutputStream feeder = shadowOf(socketOf(reader, "mSocket")).getInputStreamFeeder();
        // Replaces the private os stream the reader writes its requests to. The request bytes are
        // ignored, and every request gets the same reply.
        ReflectionHelpers.setField(reader, "os", new OutputStream() {
            // Single-byte writes are dropped; only array writes produce a reply.
            @Override
            public void write(int b) {
            }

            @Override
            public void write(byte[] request, int off, int len) throws IOException {
                try {
                    // The reply is written on the deviceSide thread, and get() blocks until the
                    // whole frame is in the socket's input.
                    deviceSide.submit(() -> {
                        feeder.write(reply);
                        return null;
                    }).get();
                    // mResult stays 0 until the app has handled a reply; after 200 tries of 10 ms
                    // the wait gives up and the write returns anyway. On a second playReader for
                    // the same reader, a nonzero mResult left by the earlier read ends this loop
                    // at once.
                    for (int i = 0; i < 200 && (int) ReflectionHelpers.getField(reader, "mResult") == 0; i++) {
                        Thread.sleep(10);
                    }
                } catch (Exception e) {
                    // Any failure, including an interrupt from shutdownNow, reaches the app as an
                    // IOException from its own write.
                    throw new IOException(e);
                }
            }
        });
    }

    /**
     * Starts the scan with a promise and waits up to 3 s for BleDeviceManager to set its discover
     * listener, so the advertisement is not sent before the scan listens. It then expects the
     * promise to resolve with connected.
     */
    private BTCSFZReaderDevice scanReader() throws Exception {
        AppHarness.JsPromise connected = new AppHarness.JsPromise();
        module.startCardReaderScan(connected);
        for (int i = 0; i < 300 && BleDeviceManager.get(null).mDiscoverListener == null; i++) {
            Thread.sleep(10);
        }
        BlePlayer.advertise(READER, "INVS300-1");
        assertEquals("connected", connected.await().value);
        // The cast fails if the manager holds another kind of device at READER.
        return (BTCSFZReaderDevice) BleDeviceManager.get(null).getDevice(READER);
    }

    @Test
    public void scanConnectsTheReaderAndStopDisconnectsIt() throws Exception {
        scanReader();
        AppHarness.JsPromise stopped = new AppHarness.JsPromise();
        module.stopCardReaderScan(stopped);
        assertEquals("disconnect", stopped.await().value);
        // the reader's broadcast receiver goes with it
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(BTCSFZReaderDevice.msg)));
    }

    @Test
    public void connectCardReaderConnectsAListedReaderOnly() throws Exception {
        // An address never scanned is rejected with no device; only a reader that was scanned and
        // listed connects.
        AppHarness.JsPromise unknown = new AppHarness.JsPromise();
        module.connectCardReader("00:11:22:33:66:99", unknown);
        assertEquals("no device", unknown.await().rejection);

        module.startScanDevice();
        BlePlayer.advertise(READER, "INVS300-1");
        BlePlayer.listed(READER);
        AppHarness.JsPromise connected = new AppHarness.JsPromise();
        module.connectCardReader(READER, connected);
        assertEquals("connected", connected.await().value);
    }

    @Test
    public void readCardResolvesTheCardsFields() throws Exception {
        // readCard rejects with no device before any reader is connected. With reply status 0x90
        // it resolves with a map whose text form must match field for field in the order asserted.
        AppHarness.JsPromise none = new AppHarness.JsPromise();
        module.readCard(none);
        assertEquals("no device", none.await().rejection);

        playReader(scanReader(), readerReply(0x90, cardPayload()));
        AppHarness.JsPromise card = new AppHarness.JsPromise();
        module.readCard(card);
        assertEquals("{name=张三, address=北京市东城区1号, birth=19800101, end=20400101, idNo=110101198001010011, "
                + "nation=汉, police=北京市公安局东城分局, sex=男, start=20200101}", String.valueOf(card.await().value));
    }

    @Test
    public void readCardRejectsARefusedOrCorruptReply() throws Exception {
        BTCSFZReaderDevice reader = scanReader();
        // Status 0x91 with no payload is rejected with no data. So is a 0x90 reply whose last
        // byte, the check byte, has its low bit flipped, after which the reader's mResult is 0x41.
        playReader(reader, readerReply(0x91, new byte[0]));
        AppHarness.JsPromise refused = new AppHarness.JsPromise();
        module.readCard(refused);
        assertEquals("no data", refused.await().rejection);

        byte[] corrupt = readerReply(0x90, cardPayload());
        corrupt[corrupt.length - 1] ^= 0x01;
        playReader(reader, corrupt);
        AppHarness.JsPromise bad = new AppHarness.JsPromise();
        module.readCard(bad);
        assertEquals("no data", bad.await().rejection);
        assertEquals(0x41, (int) ReflectionHelpers.getField(reader, "mResult"));
    }

    // ---------------------------------------------------------------- RBP blood-pressure monitor

    private InputStream fromApp;
    private OutputStream toApp;

    /** Scans the bonded monitor and connects it; nothing is sent until JS starts a test. */
    private BluetoothSocket connectMonitor() throws Exception {
        module.startScanBP();
        BluetoothDevice device = BlePlayer.advertise(RBP, "RBP-2000");
        // The device is marked bonded before it is listed and connected.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        BleDevice monitor = BlePlayer.listed(RBP);
        module.connectSingleBPDevice(RBP);
        // Waits until the app has opened the monitor's socket.
        BluetoothSocket socket = socketOf(monitor, "mBluetoothSocket");
        fromApp = shadowOf(socket).getOutputStreamSink();
        toApp = shadowOf(socket).getInputStreamFeeder();
        return socket;
    }

    /** JS starts a test: the app sends its connect command, then asks for the battery. */
    private void requestTest() throws Exception {
        module.startTestBP(RBP);
        // The app's commands begin 0xCC; the monitor's answer repeats the connect command with
        // 0xAA in that place.
        expectCommand(0xCC, 0x85, 0x02, 0x03, 0x01, 0x01, 0x00, 0x01);
        reply(0xAA, 0x85, 0x02, 0x03, 0x01, 0x01, 0x00, 0x01);
        // After the connect answer the app asks for the battery; requestTest stops here so each
        // test chooses its own battery reply.
        expectCommand(0xCC, 0x85, 0x02, 0x03, 0x04, 0x04, 0x00, 0x01);
    }

    private void expectCommand(int... command) throws Exception {
        byte[] expected = bytes(command);
        byte[] got = new byte[expected.length];
        // Waits up to 3 s, idling the main looper, until enough bytes are in the sink, then reads
        // exactly that many and compares them. A shortfall fails the first assert, and any extra
        // bytes stay for the next call.
        for (int i = 0; i < 300 && fromApp.available() < got.length; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(got.length, fromApp.read(got));
        assertArrayEquals(expected, got);
    }

    /** The monitor's exchange stopped: nothing more is sent. */
    private void expectNothingSent() throws Exception {
        // Idles for about 300 ms and then requires an empty sink, so it only shows that nothing
        // was sent within that time.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(0, fromApp.available());
    }

    private void reply(int... frame) throws Exception {
        // Written on the deviceSide thread and waited for; the 150 ms pause then gives the app's
        // reading thread time to take the frame in before the next step.
        deviceSide.submit(() -> {
            toApp.write(bytes(frame));
            return null;
        }).get();
        Thread.sleep(150);
    }

    private static byte[] bytes(int... values) {
        // Keeps the low 8 bits of each int, so 0xCC is stored as the byte -52.
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    /** The battery reply: 0x0E74 is 3700 mV. */
    private void startMeasuring() throws Exception {
        requestTest();
        reply(0xAA, 0x85, 0x02, 0x04, 0x04, 0x04, 0x0E, 0x74, 0x00);
        // After this battery reply the app sends the start command and emits BP_START_TEST with
        // the monitor's address, and the monitor's acknowledgement comes only after that event.
        expectCommand(0xCC, 0x85, 0x02, 0x03, 0x01, 0x02, 0x00, 0x02);
        assertTrue(AppHarness.awaitEvent("BP_START_TEST").contains("deviceMac=" + RBP));
        reply(0xAA, 0x85, 0x02, 0x03, 0x01, 0x02, 0x00, 0x02);
    }

    @Test
    public void rbpMeasuresTwiceOnOneConnectionAndStops() throws Exception {
        BluetoothSocket socket = connectMonitor();
        startMeasuring();
        // 0x78 is 120, the value the RECEIVING_DATA_BP_BT_DEVICE event carries.
        reply(0xAA, 0x85, 0x02, 0x08, 0x01, 0x05, 0, 0x00, 0, 0, 0x78, 0, 0);
        assertTrue(AppHarness.awaitEvent("RECEIVING_DATA_BP_BT_DEVICE").contains("value=120"));
        // sys, dia and pulse are each the XOR of a byte pair: 0x7A ^ 0x0A = 112, 0x4E ^ 0x0E = 64, 0x4B ^ 0x0F = 68
        reply(0xAA, 0x85, 0x02, 0x0F, 0x01, 0x06, 0, 0, 0, 0, 0, 0, 0, 0x7A, 0x0A, 0x4E, 0x0E, 0x4B, 0x0F, 0);
        String result = AppHarness.awaitEvent("RESULT_BP_BT_DEVICE");
        assertTrue(result, result.contains("pul=68") && result.contains("dia=64") && result.contains("sys=112"));

        // The pipe under Robolectric's socket refuses writes once the thread that last read it has
        // ended, which a socket does not: the monitor's side gets a new pipe on the same socket.
        PipedOutputStream feeder = new PipedOutputStream();
        ReflectionHelpers.setField(shadowOf(socket), "inputStream", new PipedInputStream(feeder));
        toApp = feeder;
        // The second reading runs on the same socket, with connect, battery and start exchanged
        // again before the new result.
        startMeasuring();
        // 0x8C ^ 0x0C = 128, 0x5A ^ 0x0A = 80, 0x48 ^ 0x08 = 64
        reply(0xAA, 0x85, 0x02, 0x0F, 0x01, 0x06, 0, 0, 0, 0, 0, 0, 0, 0x8C, 0x0C, 0x5A, 0x0A, 0x48, 0x08, 0);
        // Both result events are kept; the second is the new reading.
        List<String> results = AppHarness.awaitEvents("RESULT_BP_BT_DEVICE", 2);
        assertEquals(2, results.size());
        assertTrue(results.get(1), results.get(1).contains("pul=64") && results.get(1).contains("dia=80") && results.get(1).contains("sys=128"));

        module.stopTestBP(RBP);
        // stopTestBP ends the exchange with one more command, the last thing checked.
        expectCommand(0xCC, 0x85, 0x02, 0x03, 0x01, 0x03, 0x00, 0x03);
    }

    @Test
    public void rbpStopsOnAFrameOfTheWrongLengthForItsStep() throws Exception {
        // the connect reply is awaited; the battery reply is no connect reply
        connectMonitor();
        module.startTestBP(RBP);
        expectCommand(0xCC, 0x85, 0x02, 0x03, 0x01, 0x01, 0x00, 0x01);
        reply(0xAA, 0x85, 0x02, 0x04, 0x04, 0x04, 0x0E, 0x74, 0x00);
        // After the wrong frame the app neither resends the connect command nor asks for the
        // battery.
        expectNothingSent();
    }

    @Test
    public void rbpStopsOnAShortBatteryReply() throws Exception {
        connectMonitor();
        requestTest();
        // Only two bytes arrive where the battery reply is awaited, so the app sends no start
        // command and emits no BP_START_TEST.
        reply(0xAA, 0x85);
        expectNothingSent();
        assertTrue(AppHarness.jsEvents("BP_START_TEST").isEmpty());
    }

    @Test
    public void rbpErrorFrameReportsTheError() throws Exception {
        connectMonitor();
        startMeasuring();
        // An error frame while measuring becomes a BP_DEVICE_ERROR event carrying the cuff
        // message.
        reply(0xAA, 0x85, 0x02, 0x03, 0x01, 0x07, 0x02, 0x00);
        assertTrue(AppHarness.awaitEvent("BP_DEVICE_ERROR").contains("血压计袖带过松或漏气"));
    }

    @Test
    public void rbpLowBatteryReportsAnErrorAndStartsNoTest() throws Exception {
        connectMonitor();
        requestTest();
        // 0x0D00 is 3328 mV, which the app reports as low battery instead of sending the start
        // command.
        reply(0xAA, 0x85, 0x02, 0x04, 0x04, 0x04, 0x0D, 0x00, 0x00);
        assertTrue(AppHarness.awaitEvent("BP_DEVICE_ERROR").contains("低电量"));
        assertEquals(0, fromApp.available());
        assertTrue(AppHarness.jsEvents("BP_START_TEST").isEmpty());
    }
}
