/*
 * Tests the JS-facing IM module through the running app: each test launches the app with
 * AppHarness, takes the module from its React context and drives it as JS would. Callback and
 * promise answers are collected by login and answer, which idle the main looper so that posted
 * answers arrive. The tests cover login, the friend list, opening an activity from JS and the
 * MyTextView view props.
 */
package com.tencent.IM.rnMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.Arguments;
import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tim.uikit.TUIKit;
import com.tormevel.AppHarness;
import com.tormevel.jspage.MSTHosInWbRootIndex;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class YNNativeIMMethodTest {
    private ReactApplicationContext react;
    private YNNativeIMMethod im;

    @Before
    public void startApp() throws Exception {
        // a new process: the IM kit has not been started
        ReflectionHelpers.setStaticField(TUIKit.class, "sAppContext", null);
        AppHarness.launch();
        react = AppHarness.reactContext();
        im = react.getNativeModule(YNNativeIMMethod.class);
    }

    private boolean login(String sign, String user) {
        List<Object> answers = new ArrayList<>();
        // The module answers through a callback whose first argument is the login result.
        im.loginWithSign(sign, user, args -> answers.add(args[0]));
        ShadowLooper.idleMainLooper();
        // Exactly one answer: the callback must run once per login.
        assertEquals(1, answers.size());
        return (Boolean) answers.get(0);
    }

    private Object answer(java.util.function.Consumer<AppHarness.JsPromise> call) throws Exception {
        AppHarness.JsPromise promise = new AppHarness.JsPromise();
        call.accept(promise);
        promise.await();
        // A resolved value is returned as is; anything else reads "rejected " plus the message, so
        // a promise that never answers, or resolves with null, gives "rejected null".
        return promise.value != null ? promise.value : "rejected " + promise.rejection;
    }

    @Test
    public void loginWithSignAnswersTheCallback() {
        assertEquals(false, login("", "doctor1"));
        // The failure toast is shown through the main looper, so the looper is idled before the
        // toast is read.
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("登录失败"));
        assertEquals(true, login("sig", "doctor1"));
    }

    @Test
    public void friendsAreAddedCheckedAndDeleted() throws Exception {
        // not logged in: the IM server refuses, and JS is told so
        V2TIMManager.setLoginUser(null);
        assertEquals("rejected 6014", answer(p -> im.isFriend("patient7", p)));
        assertEquals("rejected 6014", answer(p -> im.addFriend("patient7", "hello", "app", "", p)));

        login("sig", "doctor1");
        // isFriend answers "-1" for a stranger and "1" for a friend; adding an existing friend
        // again is rejected, and deleting answers the user id.
        assertEquals("-1", answer(p -> im.isFriend("patient7", p)));
        assertEquals("patient7", answer(p -> im.addFriend("patient7", "hello", "app", "", p)));
        assertTrue(answer(p -> im.addFriend("patient7", "hello", "app", "", p)).toString().startsWith("rejected "));
        assertEquals("1", answer(p -> im.isFriend("patient7", p)));
        assertEquals("patient7", answer(p -> im.deleteFriend("patient7", p)));
        assertEquals("-1", answer(p -> im.isFriend("patient7", p)));
    }

    @Test
    public void startActivityFromJSOpensTheClassWithItsParams() throws Exception {
        // The class is named by its full name, and the params string passes through unchanged as
        // the "params" extra.
        im.startActivityFromJS(MSTHosInWbRootIndex.class.getName(), "{\"id\":3}");
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MSTHosInWbRootIndex.class.getName(), intent.getComponent().getClassName());
        assertEquals("{\"id\":3}", intent.getStringExtra("params"));
    }

    @Test
    public void myTextViewPropsSetTheTextView() {
        WritableMap props = Arguments.createMap();
        props.putString("text", "126/80");
        props.putDouble("textSize", 20);
        props.putInt("textColor", Color.RED);
        // With isAlpha true the view is expected to be drawn at half opacity.
        props.putBoolean("isAlpha", true);
        TextView view = (TextView) react.createView("MyTextView", props);
        assertEquals("126/80", view.getText().toString());
        assertEquals(20f, view.getTextSize(), 0.01f);
        assertEquals(Color.RED, view.getCurrentTextColor());
        assertEquals(0.5f, view.getAlpha(), 0.001f);
    }
}
