/* Stand-in for the Tencent IM SDK and its UI kit (the IM server cannot be had here): friends and login are kept in memory; not its code. */
package com.tencent.imsdk.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Friend lists of every user, in memory; calls act for the logged-in user. */
public class V2TIMFriendshipManager {
    public static final int ERR_NOT_LOGGED_IN = 6014;
    public static final int ERR_ALREADY_FRIEND = 30001;
    public static final int ERR_NOT_FRIEND = 30002;
    public static final int ERR_INVALID_USER = 30003;
    public static final int CHECK_TYPE_SINGLE = 1;
    public static final int DELETE_TYPE_BOTH = 2;

    private final Map<String, Set<String>> friends = new HashMap<>();

    private synchronized Set<String> friendsOf(String userID) {
        return friends.computeIfAbsent(userID, k -> new LinkedHashSet<>());
    }

    /**
     * Callbacks run synchronously on the calling thread here, and the friendship is made at once
     * on both sides; the real SDK sends the request to the IM server, which may wait for the other
     * user to accept, and answers asynchronously.
     */
    public void addFriend(V2TIMFriendAddApplication application, V2TIMValueCallback<V2TIMFriendOperationResult> callback) {
        String me = V2TIMManager.getLoginUser();
        if (me == null) {
            callback.onError(ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        String other = application.getUserID();
        int code;
        if (other == null || other.isEmpty() || other.equals(me)) {
            code = ERR_INVALID_USER;
        } else if (!friendsOf(me).add(other)) {
            code = ERR_ALREADY_FRIEND;
        } else {
            friendsOf(other).add(me);
            code = 0;
        }
        callback.onSuccess(new V2TIMFriendOperationResult(code));
    }

    public void deleteFromFriendList(List<String> userIDList, int deleteType, V2TIMValueCallback<List<V2TIMFriendOperationResult>> callback) {
        String me = V2TIMManager.getLoginUser();
        if (me == null) {
            callback.onError(ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        List<V2TIMFriendOperationResult> results = new ArrayList<>();
        for (String other : userIDList) {
            boolean removed = friendsOf(me).remove(other);
            if (removed && deleteType == DELETE_TYPE_BOTH) {
                friendsOf(other).remove(me);
            }
            results.add(new V2TIMFriendOperationResult(removed ? 0 : ERR_NOT_FRIEND));
        }
        callback.onSuccess(results);
    }

    public void checkFriend(String userID, int checkType, V2TIMValueCallback<V2TIMFriendCheckResult> callback) {
        String me = V2TIMManager.getLoginUser();
        if (me == null) {
            callback.onError(ERR_NOT_LOGGED_IN, "not logged in");
            return;
        }
        int type = friendsOf(me).contains(userID) ? 1 : 0;
        if (checkType != CHECK_TYPE_SINGLE && friendsOf(userID).contains(me)) {
            type += 2;
        }
        callback.onSuccess(new V2TIMFriendCheckResult(type));
    }

    /** The logged-in user's friends. */
    public synchronized List<String> getFriendList() {
        String me = V2TIMManager.getLoginUser();
        return me == null ? new ArrayList<>() : new ArrayList<>(friendsOf(me));
    }
}
