/* Stand-in for the Baidu OCR SDK (its server cannot be had here, so it answers onError); not its code. */
package com.baidu.ocr.sdk;

import com.baidu.ocr.sdk.exception.OCRError;

public interface OnResultListener<T> {
    void onResult(T result);

    void onError(OCRError error);
}
