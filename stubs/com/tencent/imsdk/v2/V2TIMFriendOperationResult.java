/* Stand-in for the Tencent IM SDK and its UI kit (the IM server cannot be had here): friends and login are kept in memory; not its code. */
package com.tencent.imsdk.v2;

/** The outcome for one user id: result code 0 is success. */
public class V2TIMFriendOperationResult {
    private final int resultCode;

    V2TIMFriendOperationResult(int resultCode) {
        this.resultCode = resultCode;
    }

    public int getResultCode() {
        return resultCode;
    }
}
