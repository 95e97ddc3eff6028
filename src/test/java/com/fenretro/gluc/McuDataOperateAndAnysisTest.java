/*
 * Drives the T8601MD meter path end to end under Robolectric. A serial manager registered as the
 * "serial" system service feeds frames in, the app's JS events are read back through AppHarness,
 * and the frames the app writes back are checked. A second part sends the machine's strip
 * broadcasts and checks the events and the activity they start. AppHarness.stop after each test
 * ends the device library's timers.
 */
package com.fenretro.gluc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.hardware.SerialManager;

import com.tormevel.AppHarness;
import com.velraria.comm.mylibrary.RNMethodModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The all-in-one machine's built-in meter (T8601MD), played on the machine's serial line. */
@RunWith(VendorSerialTestRunner.class)
public class McuDataOperateAndAnysisTest {

    /**
     * Builds a frame as AA 55, the data length, the command, then the data bytes: frame(0xC7, 5)
     * gives AA 55 01 C7 05, and frame(0xC6) with no data gives AA 55 00 C6.
     */
    private static byte[] frame(int command, int... data) {
        byte[] f = new byte[4 + data.length];
        f[0] = (byte) 0xAA;
        f[1] = 0x55;
        f[2] = (byte) data.length;
        f[3] = (byte) command;
        for (int i = 0; i < data.length; i++) {
            f[4 + i] = (byte) data[i];
        }
        return f;
    }

    @After
    public void stopApp() {
        AppHarness.stop();
    }

    @Test
    public void mcuFramesReachJSAndAreAcknowledged() throws Exception {
        SerialManager serial = new SerialManager();
        // Registered before startMonitT8601MD is called, so that monitoring starts with this
        // serial manager in place.
        shadowOf(RuntimeEnvironment.getApplication()).setSystemService("serial", serial);
        AppHarness.reactContext().getNativeModule(RNMethodModule.class).startMonitT8601MD();

        serial.receive(frame(0xC5, 0x00));
        serial.receive(frame(0xC5, 0x40));
        serial.receive(frame(0xC5, 0x21));
        serial.receive(frame(0xC6));
        serial.receive(frame(0xC7, 5));
        serial.receive(frame(0xC8, 0, 0x00, 0x78));
        serial.receive(frame(0xC9));

        List<String> events = AppHarness.jsEvents();
        // One JS event per frame, in the order the frames arrived.
        assertEquals(7, events.size());
        assertTrue(events.get(0).startsWith("T8601MD_INSERT_NEW_STRIP "));
        assertTrue(events.get(1).startsWith("T8601MD_INSERT_USED_STRIP "));
        assertTrue(events.get(2).startsWith("T8601MD_INSERT_UNKNOWN_STRIP "));
        assertTrue(events.get(3).startsWith("T8601MD_GET_BLOOD "));
        assertTrue(events.get(4), events.get(4).startsWith("T8601MD_TEST_COUNT_DOWN ") && events.get(4).contains("value=5"));
        assertTrue(events.get(5), events.get(5).startsWith("T8601MD_RESULT_BT_DEVICE ") && events.get(5).contains("displayValue=6.6"));
        assertTrue(events.get(6).startsWith("T8601MD_STRIP_OUT_OR_SLEEP "));

        // each frame is acknowledged first; an inserted strip also asks for temperature and version
        List<byte[]> sent = serial.sentFrames();
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x00}, sent.get(0));
        assertArrayEquals(new byte[]{(byte) 0xAA, 0x55, 0x03, 0x5D, 0x00, 0x5D}, sent.get(1));
        int acks = 0;
        for (byte[] s : sent) {
            // An acknowledgement is a three-byte frame whose length byte is 0, so seven received
            // frames expect seven of them among the other writes.
            acks += s.length == 3 && s[2] == 0 ? 1 : 0;
        }
        assertEquals(7, acks);

        // the machine's strip broadcasts: one without its action extra is strip out or sleep, and
        // a test strip inserted opens the machine's test screen at step 2
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).clearNextStartedActivities();
        String mcu = "kphone.intent.action.MCU_WORK_INT";
        app.sendBroadcast(new Intent(mcu));
        app.sendBroadcast(new Intent(mcu).putExtra("action", "insertStrip"));
        app.sendBroadcast(new Intent(mcu).putExtra("action", "insertStrip").putExtra("temp", "test"));
        // Two in all: one from the 0xC9 serial frame above and one from the broadcast without an
        // action extra, since the log keeps every event of the test.
        assertEquals(2, AppHarness.jsEvents("T8601MD_STRIP_OUT_OR_SLEEP").size());
        assertEquals(2, shadowOf(app).getNextStartedActivity().getIntExtra("step", 0));
    }
}
