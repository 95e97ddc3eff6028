/* Stand-in for the Tencent IM SDK and its UI kit (the IM server cannot be had here): friends and login are kept in memory; not its code. */
package com.tencent.qcloud.tim.demo.contact;

import com.tencent.imsdk.v2.V2TIMManager;

import java.util.ArrayList;
import java.util.List;

/** The contact list the kit shows: the logged-in user's friends as last read. */
public class ContactFragment {
    private static final ContactFragment sInstance = new ContactFragment();
    private List<String> contacts = new ArrayList<>();

    public static ContactFragment getInstance() {
        return sInstance;
    }

    public void refreshData() {
        // This reads the in-memory friend list directly, with no server request.
        contacts = V2TIMManager.getFriendshipManager().getFriendList();
    }
}
