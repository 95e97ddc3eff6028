/* Stand-in for the Tencent IM SDK and its UI kit (the IM server cannot be had here): friends and login are kept in memory; not its code. */
package com.tencent.liteav.demo.beauty.utils;

import com.tencent.qcloud.tim.uikit.TUIKit;

public class ResourceUtils {
    public static String getString(int resId) {
        return TUIKit.getAppContext().getString(resId);
    }
}
