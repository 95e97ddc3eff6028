/* Stand-in for the Baidu OCR SDK (its server cannot be had here, so it answers onError); not its code. */
package com.baidu.ocr.sdk.model;

public class AccessToken {
}
