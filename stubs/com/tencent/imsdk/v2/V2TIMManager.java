/* Stand-in for the Tencent IM SDK and its UI kit (the IM server cannot be had here): friends and login are kept in memory; not its code. */
package com.tencent.imsdk.v2;

public class V2TIMManager {
    private static final V2TIMFriendshipManager sFriendshipManager = new V2TIMFriendshipManager();
    private static String sLoginUser;

    public static V2TIMFriendshipManager getFriendshipManager() {
        return sFriendshipManager;
    }

    /** The logged-in user, or null. */
    public static String getLoginUser() {
        return sLoginUser;
    }

    /**
     * The real SDK has no such setter; a user logs in through login with a user signature and a
     * callback.
     */
    public static void setLoginUser(String userID) {
        sLoginUser = userID;
    }
}
