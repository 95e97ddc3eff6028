/* Stand-in for the Tencent IM SDK and its UI kit (the IM server cannot be had here): friends and login are kept in memory; not its code. */
package com.tencent.qcloud.tim.demo.login;

public class UserInfo {
    private static final UserInfo sInstance = new UserInfo();
    private String userId;
    private boolean autoLogin;

    public static UserInfo getInstance() {
        return sInstance;
    }

    public void setUserId(String userId) {
        // The value is kept in memory only; the demo's UserInfo also saves it to shared
        // preferences.
        this.userId = userId;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }
}
