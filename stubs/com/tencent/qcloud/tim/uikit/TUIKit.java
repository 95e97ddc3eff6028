/* Stand-in for the Tencent IM SDK and its UI kit (the IM server cannot be had here): friends and login are kept in memory; not its code. */
package com.tencent.qcloud.tim.uikit;

import android.content.Context;

import com.tencent.imsdk.v2.V2TIMManager;
import com.tencent.qcloud.tim.uikit.base.IUIKitCallBack;

public class TUIKit {
    public static final int ERR_SDK_NOT_INITIALIZED = 6013;
    public static final int ERR_INVALID_PARAMETERS = 6017;

    private static Context sAppContext;
    private static int sSdkAppId;

    public static void init(Context context, int sdkAppId) {
        sAppContext = context.getApplicationContext();
        sSdkAppId = sdkAppId;
    }

    public static Context getAppContext() {
        return sAppContext;
    }

    /** Sign-in is plain here: a non-empty user id and signature log in once the kit is started. */
    public static void login(String userid, String usersig, IUIKitCallBack callback) {
        // The callback runs synchronously on the calling thread, before login returns; the real
        // TUIKit reports the login result asynchronously, after the server replies.
        if (sAppContext == null) {
            callback.onError("TUIKit", ERR_SDK_NOT_INITIALIZED, "sdk not initialized");
        } else if (userid == null || userid.isEmpty() || usersig == null || usersig.isEmpty()) {
            callback.onError("TUIKit", ERR_INVALID_PARAMETERS, "invalid user id or signature");
        } else {
            V2TIMManager.setLoginUser(userid);
            callback.onSuccess(null);
        }
    }
}
