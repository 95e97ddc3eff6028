/*
 * Tests the app's common JS module, taken from the React context of a launched app, against what
 * the app then does: decrypting AES text, starting activities, the tab shell's bottom bar and news
 * badge, the Bluetooth adapter switch and file logging. Calls that touch views run on a separate
 * thread, as the bridge makes them, and the main looper is idled afterwards.
 */
package com.tormevel.reactpackage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tormevel.AppHarness;
import com.tormevel.MainApplication;
import com.tormevel.frame.LoginActivity;
import com.tormevel.frame.RootTabActivity;
import com.tormevel.jspage.MSTCreatePatientRootIndex;
import com.tormevel.utils.AESUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RNCommonMethodTest {
    private RNCommonMethod methods;

    @Before
    public void startApp() throws Exception {
        methods = AppHarness.reactContext().getNativeModule(RNCommonMethod.class);
    }

    @Test
    public void decryptAESResolvesThePlainTextAndRejectsBadInput() throws Exception {
        String key = "0123456789abcdef";
        String iv = "fedcba9876543210";
        // Encrypted with the same key and IV by the app's own AESUtils, so decryptAES must
        // round-trip non-ASCII text.
        String secret = AESUtils.encryptAES("患者 42", key, iv);
        AppHarness.JsPromise plain = new AppHarness.JsPromise();
        methods.decryptAES(key, iv, secret, plain);
        assertEquals("患者 42", plain.await().value);

        AppHarness.JsPromise bad = new AppHarness.JsPromise();
        methods.decryptAES(key, iv, "bm90IGNpcGhlcg==", bad);
        // Input that does not decrypt rejects with the message "Err".
        assertEquals("Err", bad.await().rejection);
    }

    @Test
    public void startLoginActivityOpensLoginInANewTask() {
        methods.startLoginActivity();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void pushNewBundleOpensThePageAndPopFinishesIt() throws Exception {
        // The page is named by its simple class name, and null params still open it.
        methods.pushNewBundle("MSTCreatePatientRootIndex", null);
        Activity page = AppHarness.openStarted();
        assertTrue(page instanceof MSTCreatePatientRootIndex);
        methods.pop();
        // isFinishing is true once finish has been called, before the activity is destroyed.
        assertTrue(page.isFinishing());
    }

    /** Runs a JS call as the bridge does, on a thread of its own, then what it posted to the UI thread. */
    private static void onJsThread(Runnable call) throws InterruptedException {
        Thread js = new Thread(call);
        js.start();
        // The join comes first, so everything the call posted to the main looper is queued before
        // the idle runs it.
        js.join();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void bottomBarAndNewsBadgeFollowJS() throws Exception {
        methods.startFrameNativePage("RootTab");
        RootTabActivity root = (RootTabActivity) AppHarness.openStarted();
        // The shell must be the application's mainActivity once it is open.
        assertEquals(root, MainApplication.instance.mainActivity);

        onJsThread(() -> methods.showBottomBar(false));
        assertEquals(View.GONE, root.getTabbar().getVisibility());

        // JS calls arrive on the native-modules thread
        onJsThread(() -> methods.setNewsBadge("3"));
        // The badge is the first child of the second tab's view.
        TextView badge = (TextView) ((ViewGroup) root.getTabbar().getChildAt(1)).getChildAt(0);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());
        onJsThread(() -> methods.setNewsBadge("0"));
        // A count of "0" hides the badge rather than showing 0.
        assertEquals(View.GONE, badge.getVisibility());
    }

    @Test
    public void setBluetoothSwitchesTheAdapterAndGetBTStatusReportsIt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_CONNECT");
        // Starts off, so the first pass turns the adapter on and the second turns it off again.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        for (boolean on : new boolean[]{true, false}) {
            methods.setBluetooth(on);
            // Polls up to 200 times at 10 ms until the adapter reports the requested state, then
            // checks that getBTStatus resolves the same boolean.
            for (int i = 0; i < 200 && BluetoothAdapter.getDefaultAdapter().isEnabled() != on; i++) {
                Thread.sleep(10);
            }
            AppHarness.JsPromise status = new AppHarness.JsPromise();
            methods.getBTStatus(status);
            assertEquals(on, status.await().value);
        }
    }

    @Test
    public void logToFileWritesTheMessage() throws Exception {
        methods.logToFile(true, "js-tag", "saved a patient");
        File dir = new File(Environment.getExternalStorageDirectory(), "00mst");
        File[] logs = dir.listFiles();
        // Exactly one file is expected in the folder, so storage must start empty for this test.
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()), "UTF-8");
        // The logged line puts four spaces between the tag and the message.
        assertTrue(log.contains("js-tag    saved a patient"));
    }
}
