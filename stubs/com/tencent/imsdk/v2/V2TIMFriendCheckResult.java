/* Stand-in for the Tencent IM SDK and its UI kit (the IM server cannot be had here): friends and login are kept in memory; not its code. */
package com.tencent.imsdk.v2;

/** Result type 0: no relation; 1: in my friend list; 2: I am in theirs; 3: both ways. */
public class V2TIMFriendCheckResult {
    private final int resultType;

    V2TIMFriendCheckResult(int resultType) {
        this.resultType = resultType;
    }

    public int getResultType() {
        return resultType;
    }
}
