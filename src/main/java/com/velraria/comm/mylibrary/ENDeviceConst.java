/*
 * Holds integer search-type codes and the device name strings that BleDeviceManagerConfigure reads
 * to build its supported-name list. Every field is public static but not final, so any code can
 * reassign one, and later reads see the change. For the same reason the fields are not
 * compile-time constants and cannot serve as switch case labels.
 */
package com.velraria.comm.mylibrary;

public class ENDeviceConst {
    /**
     * The search codes are distinct and run from 0x01 to 0x0D in steps of one, so a new code must
     * take a value not already used here.
     */
    public static int SEARCH_TYPE_ALL = 0x01;
    public static int SEARCH_TYPE_BLOOD_PRESSURE = 0x02;
    public static int SEARCH_TYPE_BLOOD_GLUCOSE = 0x03;
    public static int SEARCH_TYPE_CHOLESTEROL = 0x04;
    public static int SEARCH_TYPE_CARD_READER = 0x05;
    public static int SEARCH_TYPE_BIO_HERMES = 0x06;
    public static int SEARCH_TYPE_DYNAMIC_GLUCOSE = 0x07;
    public static int SEARCH_TYPE_ALL_GLUCOSE = 0x08;
    public static int SEARCH_TYPE_ACID = 0x09;
    public static int SEARCH_TYPE_DY_BP = 0x0A;
    public static int SEARCH_TYPE_YASEE_BP = 0x0B;
    public static int SEARCH_TYPE_ACCU_CHEK = 0x0C;
    public static int SEARCH_TYPE_INSULIN_PUMP = 0x0D;
    /**
     * These strings are compared against device names as they stand, so their exact case and
     * punctuation matter, for example "TH-" and "Enuo-YN".
     */
    public static String DEVICE_TYPE_AIKE_GLUCOSE = "BLE-ENUO";
    public static String DEVICE_TYPE_CLINK_BP = "ClinkBlood";
    public static String DEVICE_TYPE_RBP = "RBP";
    public static String DEVICE_TYPE_CARD_TYPE = "INVS300";
    public static String DEVICE_TYPE_BIO_HERMES = "HbA1c";
    public static String DEVICE_TYPE_DYNAMIC_GLUCOSE = "TH-";
    public static String DEVICE_TYPE_DG_TYPE_2 = "TC-";
    public static String DEVICE_TYPE_G_GLUCOSE = "ENUO-G3400";
    public static String DEVICE_TYPE_HMD_GLUCOSE = "Glucose";
    public static String DEVICE_TYPE_IGATE = "iGate";
    //beneCheck
    public static String DEVICE_TYPE_BENE_CHECKER = "BeneCheck";
    public static String DEVICE_TYPE_DY_BP = "Enuo-YN";
    //雅视BP826
    public static String DEVICE_TYPE_YASEE_BP = "BP826";
    //罗氏血糖仪
    public static String DEVICE_TYPE_ACCU_CHEK = "Accu-Chek";
    //Bioland-BGM
    public static String DEVICE_TYPE_BIOLAND_GLUCOSE = "Bioland-BGM";
    //IP-4 Insulin Pump
    public static String DEVICE_TYPE_IP4 = "IP4";
    public static String DEVICE_TYPE_IP2 = "IP2";
}
