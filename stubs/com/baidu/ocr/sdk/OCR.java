/* Stand-in for the Baidu OCR SDK (its server cannot be had here, so it answers onError); not its code. */
package com.baidu.ocr.sdk;

import android.content.Context;

import com.baidu.ocr.sdk.exception.OCRError;
import com.baidu.ocr.sdk.model.AccessToken;

public class OCR {
    private static final OCR sInstance = new OCR();

    public static OCR getInstance(Context context) {
        return sInstance;
    }

    public void initAccessTokenWithAkSk(OnResultListener<AccessToken> listener, Context context, String ak, String sk) {
        // Always reports an error here; the real SDK requests the token from Baidu's server and
        // calls onResult on success.
        listener.onError(new OCRError("no OCR server here"));
    }
}
