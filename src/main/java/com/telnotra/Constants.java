/*
 * Groups per-vendor application IDs, keys and business IDs for push and cloud messaging SDKs as
 * public static final constants; every numeric one is zero.
 */
package com.telnotra;

public class Constants {

    /**小米**/
    public  static  final  String  xiaomi_APPId="YOUR_XIAOMI_APP_ID";
    public  static  final  String  xiaomi_APPKey="YOUR_XIAOMI_APP_KEY";

    /**华为**/
    public static final long hwBussId =0L;
    /**google**/
    public static final long mBussId =0L;

    /** -------------腾讯云常量----------------*/
    public static final int SDK_APPID = 0;
    public static final int SDKAPPID = 0;
    public static final int ACCOUNT_TYPE = 0;
    public static final int ACCOUNTTYPE = 0;

}
