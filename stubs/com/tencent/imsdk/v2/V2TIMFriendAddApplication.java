/* Stand-in for the Tencent IM SDK and its UI kit (the IM server cannot be had here): friends and login are kept in memory; not its code. */
package com.tencent.imsdk.v2;

public class V2TIMFriendAddApplication {
    private final String userID;
    /**
     * Wording, source and remark are kept but never read by addFriend here; the real SDK sends
     * them with the request.
     */
    private String addWording;
    private String addSource;
    private String friendRemark;

    public V2TIMFriendAddApplication(String userID) {
        this.userID = userID;
    }

    public String getUserID() {
        return userID;
    }

    public void setAddWording(String addWording) {
        this.addWording = addWording;
    }

    public void setAddSource(String addSource) {
        this.addSource = addSource;
    }

    public void setFriendRemark(String friendRemark) {
        this.friendRemark = friendRemark;
    }
}
