/*
 * Talks to a serial-connected measuring controller and turns its frames into
 * CommandAnysisRstCallback events. startReceiveData registers a listener on the "serial" system
 * service and a broadcast receiver. Each frame longer than three bytes is acknowledged, then
 * dispatched on its command byte at index 3, but only while a callback is set. A strip insertion
 * asks for temperature and version; the first temperature reply is calibrated through the remote
 * "CustService" and written back, and later replies are reported. Supported strip codes arrive as
 * one block or one address at a time and fill a 32-byte table persisted with the version in "gluc"
 * preferences.
 */
package com.fenretro.gluc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.SerialDataListener;
import android.hardware.SerialManager;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.cust.service.ICustService;
import com.tormevel.R;

import java.io.IOException;
import java.nio.ByteBuffer;

public class McuDataOperateAndAnysis {
    private final static String TAG = "GLUC:McuDataAnysis";
    private SerialManager mSerialManager = null;
    /**
     * Static and shared by all instances: the context of the last constructed instance is the one
     * used by the static saveMcuVersion.
     */
    private static Context mContext;
    /**
     * Static, set only by the constructor, so getVersion and the 0x70 handler need an instance to
     * exist first.
     */
    private static Version mVersion;
    /**
     * While null, frames are still acknowledged but not decoded, and the broadcast receiver does
     * nothing.
     */
    private CommandAnysisRstCallback resultCallback = null;

    /**
     * onGetResult combines the result frame with the strip type, strip code and calibrated
     * temperature kept from earlier frames.
     */
    public interface CommandAnysisRstCallback {
        public void onGetResult(int glu, int stripType, int stripsCode, float temper);

        void onTestCountDown(int count);

        public void onGetStripCode(int stripCode);

        public void onInsertStrip(STRIP_TYPE type);

        public void onGetBlood();

        public void onGetTemper(float temper);

        public void onStripOutOrSleep();

        public void onError();

        public void onGetSupportStripCodesFinished();
    }

    /**
     * mContext must be set before getMcuVersion, which reads preferences through it; the Version
     * it builds immediately writes the same values back.
     */
    public McuDataOperateAndAnysis(Context context) {
        mContext = context;
        mVersion = getMcuVersion();
    }

    public void setCommandAnysisRstCallback(CommandAnysisRstCallback callback) {
        resultCallback = callback;
    }

    /**
     * Must run before sendSetStripCodeCommand, startGetSupportStripsCode or stopReceiveData, which
     * all use mSerialManager.
     */
    public void startReceiveData() {
        mSerialManager = (SerialManager) mContext.getSystemService("serial");
        mSerialManager.registerDataListener(mSerialDataListener);
        installIntentFilter();
    }

    /**
     * setValue persists, so the four-argument constructor also writes preferences; the no-argument
     * one does not.
     */
    public static class Version {
        public int version = 0;
        public int year = 0;
        public int month = 0;
        public int day = 0;

        public Version() {
        }

        public Version(int version, int year, int month, int day) {
            setValue(version, year, month, day);
        }

        public void setValue(int version, int year, int month, int day) {
            this.version = version;
            this.year = year;
            this.month = month;
            this.day = day;
            // Goes through the static mContext, so it needs a McuDataOperateAndAnysis to have been
            // constructed.
            saveMcuVersion(this);
        }

        public String toString() {
            // Prefixes "20" to the year byte with no zero padding: version 5, year 24, month 3,
            // day 7 gives "2024-3-7:5".
            return "20" + year + "-" + month + "-" + day + ":" + version;
        }
    }

    /**
     * IDs match the type byte carried by 0xC5 insertion frames.
     */
    public static enum STRIP_TYPE {
        NEW_STRIP((byte) 0, R.attr.TabAnimate, com.ali.onepass.R.animator.mtrl_fab_hide_motion_spec),
        SELF((byte) 16, R.attr.TabGradientEnable,
                com.ali.onepass.R.animator.mtrl_btn_state_list_anim),
        CHECK_RESISTOR((byte) 32, R.attr.TabIconFilter,
                com.ali.onepass.R.animator.design_fab_hide_motion_spec),
        TEST_RESISTOR((byte) 48, R.attr.TabIconSize, com.ali.onepass.R.animator.mtrl_btn_unelevated_state_list_anim),
        USED((byte) 64, R.attr.TabMargin, com.ali.onepass.R.animator.design_fab_show_motion_spec),
        UNKNOW((byte) 65, R.attr.TabMiddleBottomDis,
                com.ali.onepass.R.animator.mtrl_chip_state_list_anim);

        public byte ID = 0;
        public int ImageID = 0;
        public int StringID = 0;

        /**
         * The second argument becomes StringID, which toString(Context) resolves with getString,
         * and the third becomes ImageID.
         */
        private STRIP_TYPE(byte id, int stringID, int imageID) {
            ID = id;
            StringID = stringID;
            ImageID = imageID;
        }

        /**
         * Linear search; a byte matching no ID, such as 0x50, maps to UNKNOW, as does its own ID
         * 65.
         */
        public static STRIP_TYPE getStripTypeByID(byte id) {
            for (STRIP_TYPE t : values()) {
                if (t.ID == id) {
                    return t;
                }
            }
            return UNKNOW;
        }

        public String toString(Context con) {
            return "strip id:" + ID + " memo:" + con.getString(StringID);
        }
    }

    /**
     * These fields persist across frames: stripType and stripCode are captured from 0xC5 and 0x63
     * frames, and testTemp from the second 0x68 frame, all for the later 0xC8 result.
     */
    SerialDataListener mSerialDataListener = new SerialDataListener() {
        private byte stripType = 0;
        private int stripCode = 0;
        private float testTemp = 0;
        // True means the next 0x68 reply is a raw reading to calibrate; each strip insertion sets
        // it again.
        private boolean isGetOrigTempValue = true;

        public void onDataReceived(byte[] buffer, int size) {
            // At least four bytes are needed to reach the command byte at index 3; shorter frames
            // are dropped without an acknowledgement.
            if (size <= 3)
                return;

            byte cmdId = buffer[3];

            Log.i(TAG, "cmdId:" + cmdId + " " + byteBufferToHexString(buffer, size));

            // The acknowledgement goes out before the callback check, so unknown commands and
            // frames received with no callback are acknowledged too.
            sendAckCommand(mSerialManager);

            if (resultCallback != null) {
                switch (cmdId) {
                    case (byte) 0xC6:
                        resultCallback.onGetBlood();
                        break;

                    case 0x70:
                        // Bytes 4 to 7 are read as unsigned values, and setValue persists them at
                        // once.
                        int version = buffer[4] & 0xff;
                        int year = buffer[5] & 0xff;
                        int month = buffer[6] & 0xff;
                        int day = buffer[7] & 0xff;
                        mVersion.setValue(version, year, month, day);
                        Log.d(TAG, " Get Version:" + mVersion.toString() + "!");
                        break;

                    case 0x68:
                        if (isGetOrigTempValue) {
                            // Big-endian value in tenths of a degree: bytes 0x01 0x2C give 300, so
                            // 30.0.
                            float origTemp = ((buffer[4] & 0xff) << 8) + (buffer[5] & 0xff);
                            origTemp = origTemp / 10;
                            Log.d(TAG, "Get orig Temper :" + origTemp + " !!!!!!");
                            // The calibrated value is sent back with command 0x88, and the flag is
                            // cleared so the following 0x68 frame is treated as the reading to
                            // report.
                            sendSetTemperClibCommand(mSerialManager, getTemperClibValue(origTemp));
                            isGetOrigTempValue = false;
                        } else {
                            testTemp = ((buffer[4] & 0xff) << 8) + (buffer[5] & 0xff);
                            testTemp = testTemp / 10;
                            Log.d(TAG, "Get clib Temper :" + testTemp + " !!!!!!");
                            resultCallback.onGetTemper(testTemp);
                        }
                        break;

                    case 0x63:
                        // Big-endian unsigned 16-bit code: 0x01 0x90 gives 400, kept for
                        // onGetResult.
                        stripCode = ((buffer[4] & 0xff) << 8)
                                + (buffer[5] & 0xff);
                        Log.d(TAG, "Get stripCode :" + stripCode + " !!!!!!");
                        resultCallback.onGetStripCode(stripCode);
                        break;

                    case 0x5B:
                        // one byte of the supported strip codes, then ask for the next one
                        setSupportStripCodes(buffer[5], buffer[6]);
                        Log.d(TAG, "Get support :" + buffer[5] + " / 0x" + byteToHexString(buffer[5])
                                + "=" + byteToHexString(buffer[6]) + " !!!!!!");
                        // Each 0x5B reply triggers the next address request or the finish step, so
                        // the walk only moves forward as replies arrive.
                        getSupportStripsCode();
                        break;

                    case 0x6F:
                        Log.d(TAG, "Get support :" + byteBufferToHexString(buffer));
                        // The length byte has its low two bits cleared, then is capped to the
                        // 32-byte table and to the bytes after the 4-byte header: buffer[2] 0x22
                        // and size 40 give min(32, 32, 36) = 32.
                        int len = buffer[2] & 0xfc;
                        len = Math.min(len, mSupportStripCodes.length);
                        len = Math.min(len, Math.min(size, buffer.length) - 4);
                        for (int index = 0; index < len; index++) {
                            // Bytes are copied in order as the high, low pairs that
                            // supportStripCodesToString reads.
                            mSupportStripCodes[index] = buffer[index + 4];
                        }
                        saveSupportStripCodes(supportStripCodesToString());
                        resultCallback.onGetSupportStripCodesFinished();
                        break;

                    case (byte) 0xC5:
                        // strip inserted.
                        stripType = buffer[4];
                        // The type byte is kept because onGetResult later reports it as stripType.
                        resultCallback.onInsertStrip(STRIP_TYPE.getStripTypeByID(stripType));

                        // A new strip means the next temperature reply is again a raw reading to
                        // calibrate.
                        isGetOrigTempValue = true;
                        // read current temper
                        sendGetTemperCommand(mSerialManager);

                        // read version
                        sendGetVersionCommand(mSerialManager);

                        break;

                    // buffer[4] is passed as a signed byte, so counts above 127 arrive negative.
                    case (byte) 0xC7:
                        // get strip check count down.
                        resultCallback.onTestCountDown(buffer[4]);
                        break;

                    case (byte) 0xC8:
                        // get test result.
                        int result = ((buffer[5] & 0x03) << 8);
                        // The result has 10 bits: the low two bits of byte 5 are the high part and
                        // byte 6 the low part, so 0x01 and 0x2C give 256 + 44 = 300, at most 1023.
                        result += (buffer[6] & 0xff);

                        // stripType is widened unsigned; testTemp is not cleared on insertion, so
                        // it holds the last calibrated reading received, or 0 if none.
                        resultCallback.onGetResult(result, stripType & 0xff, stripCode, testTemp);
                        break;

                    case (byte) 0xC9:
                        resultCallback.onStripOutOrSleep();
                        break;

                    case (byte) 0xCA:
                        resultCallback.onError();
                        break;

                    default:
                        // Unknown commands are only logged; their acknowledgement has already been
                        // sent.
                        Log.e(TAG, " Get unknow command:" + cmdId + " !!!!!!");
                        break;
                }
            }
        }
    };

    /**
     * Two lowercase hex digits, zero-padded: 0x0A gives "0a".
     */
    private static String byteToHexString(byte b) {
        String hex = Integer.toHexString(b & 0xFF);
        if (hex.length() < 2)
            hex = "0" + hex;
        return hex;
    }

    /**
     * Stores the space-separated decimal list from supportStripCodesToString under
     * "supStripCodes".
     */
    private void saveSupportStripCodes(String data) {
        Log.d(TAG, "saveSupportStripCodes:" + data);
        // commit writes synchronously on the calling thread.
        SharedPreferences.Editor editor = mContext.getSharedPreferences("gluc", Context.MODE_PRIVATE).edit();
        editor.putString("supStripCodes", data);
        editor.commit();
    }

    /**
     * Three-byte frame with a zero length byte; the bytes are put into a 50-byte ByteBuffer and
     * the array length is passed as the count, and an IOException is only printed, so callers
     * never see a failure.
     */
    public static void sendAckCommand(SerialManager serialManager) {
        byte[] packageBuffer = {(byte) 0xAA, (byte) 0x55, (byte) 0x00};
        int size = packageBuffer.length;
        ByteBuffer bbuf = ByteBuffer.allocate(50);
        try {
            Log.i(TAG, "sendAckCommand:" + byteBufferToHexString(packageBuffer, size));
            serialManager.send(bbuf.put(packageBuffer), size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void sendGetVersionCommand(SerialManager serialManager) {
        //-86 85 3 -121 0 -121
        byte[] packageBuffer = {(byte) 0xAA, (byte) 0x55, (byte) 0x03, (byte) 0x87, 0, (byte) 0x87};
        int size = packageBuffer.length;
        ByteBuffer bbuf = ByteBuffer.allocate(50);
        try {
            Log.i(TAG, "sendGetVersionCommand:" + byteBufferToHexString(packageBuffer, size));
            serialManager.send(bbuf.put(packageBuffer), size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the shared static version, which is null until an instance has been constructed.
     */
    public static String getVersion() {
        return mVersion.toString();
    }

    /**
     * Missing keys default to 0, so a first run yields "200-0-0:0".
     */
    private Version getMcuVersion() {
        int v = mContext.getSharedPreferences("gluc", Context.MODE_PRIVATE).getInt("mcuV", 0);
        int y = mContext.getSharedPreferences("gluc", Context.MODE_PRIVATE).getInt("mcuY", 0);
        int m = mContext.getSharedPreferences("gluc", Context.MODE_PRIVATE).getInt("mcuM", 0);
        int d = mContext.getSharedPreferences("gluc", Context.MODE_PRIVATE).getInt("mcuD", 0);
        return new Version(v, y, m, d);
    }

    /**
     * commit writes synchronously on the calling thread.
     */
    private static void saveMcuVersion(Version version) {
        SharedPreferences.Editor editor = mContext.getSharedPreferences("gluc", Context.MODE_PRIVATE).edit();
        editor.putInt("mcuV", version.version);
        editor.putInt("mcuY", version.year);
        editor.putInt("mcuM", version.month);
        editor.putInt("mcuD", version.day);
        editor.commit();
    }

    public static void sendGetTemperCommand(SerialManager serialManager) {
        //-86 85 3 93 0 93
        byte[] packageBuffer = {(byte) 0xAA, (byte) 0x55, (byte) 0x03, (byte) 0x5D, (byte) 0x00, (byte) 0x5D};
        int size = packageBuffer.length;
        ByteBuffer bbuf = ByteBuffer.allocate(50);
        try {
            Log.i(TAG, "sendGetTemperCommand:" + byteBufferToHexString(packageBuffer, size));
            serialManager.send(bbuf.put(packageBuffer), size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A RemoteException leaves the result at 0, which sendSetTemperClibCommand then sends as data
     * 0.
     */
    public static float getTemperClibValue(float origValue) {
        ICustService custService = ICustService.Stub.asInterface(ServiceManager.getService("CustService"));
        double retTemp = 0;
        try {
            retTemp = custService.getCalibTemp(origValue);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "getTemperClibValue:" + retTemp);
        return (float) retTemp;
    }


    /**
     * The value is scaled to tenths and truncated by the int cast; zero or negative values send 0.
     */
    public static void sendSetTemperClibCommand(SerialManager serialManager, float value) {
        byte cmd = (byte) 0x88;
        int data = 0;

        if (value > 0)
            data = (int) (value * 10);

        byte[] packageBuffer = new byte[8];
        packageBuffer[0] = (byte) 0xAA;
        packageBuffer[1] = (byte) 0x55;
        packageBuffer[2] = 0x05;
        packageBuffer[3] = cmd;
        // Placeholder only; byte 7 is overwritten below by the checksum's low byte.
        packageBuffer[7] = (byte) 0x56;

        // Little-endian here (low byte first), unlike the big-endian strip code in
        // sendSetStripCodeCommand.
        packageBuffer[4] = (byte) (data & 0xff);
        packageBuffer[5] = (byte) ((data >> 8) & 0xff);

        // crc: 2 byte
        int crcCheck = 0;
        // The checksum is the sum of the command and the two data bytes, stored big-endian in
        // bytes 6 and 7: value 25.5 gives data 0xFF, and 0x88 + 0xFF + 0x00 = 0x0187, so bytes 01
        // 87.
        for (int index = 3; index < 6; index++) {
            crcCheck += (packageBuffer[index] & 0xff);
        }

        packageBuffer[6] = (byte) ((crcCheck >> 8) & 0xff);
        packageBuffer[7] = (byte) (crcCheck & 0xff);

        int size = packageBuffer.length;
        ByteBuffer bbuf = ByteBuffer.allocate(50);
        try {
            Log.i(TAG, "sendSetStripCodeCommand:" + byteBufferToHexString(packageBuffer, size));
            serialManager.send(bbuf.put(packageBuffer), size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same command as sendSetStripCodeCommand with zero data: bytes 4 to 6 stay 0, and byte 7 of
     * 0x56 equals the checksum that zero data would give.
     */
    public static void sendGetStripCodeCommand(SerialManager serialManager) {
        byte cmd = (byte) 0x56;

        byte[] packageBuffer = new byte[8];
        packageBuffer[0] = (byte) 0xAA;
        packageBuffer[1] = (byte) 0x55;
        packageBuffer[2] = 0x05;
        packageBuffer[3] = cmd;
        packageBuffer[7] = (byte) 0x56;

        int size = packageBuffer.length;
        ByteBuffer bbuf = ByteBuffer.allocate(50);
        try {
            Log.i(TAG, "sendGetStripCodeCommand:" + byteBufferToHexString(packageBuffer, size));
            serialManager.send(bbuf.put(packageBuffer), size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the instance's mSerialManager, so startReceiveData must have run first.
     */
    public void sendSetStripCodeCommand(int stripCodeIn) {
        byte cmd = (byte) 0x56;
        int data = stripCodeIn;

        byte[] packageBuffer = new byte[8];
        packageBuffer[0] = (byte) 0xAA;
        packageBuffer[1] = (byte) 0x55;
        packageBuffer[2] = 0x05;
        packageBuffer[3] = cmd;
        packageBuffer[7] = (byte) 0x56;

        // Big-endian code: 400 (0x0190) gives bytes 01 90, and the checksum 0x56 + 0x01 + 0x90 =
        // 0xE7 gives bytes 00 E7.
        packageBuffer[5] = (byte) (data & 0xff);
        packageBuffer[4] = (byte) ((data >> 8) & 0xff);

        // crc: 2 byte
        int crcCheck = 0;
        for (int index = 3; index < 6; index++) {
            crcCheck += (packageBuffer[index] & 0xff);
        }

        packageBuffer[6] = (byte) ((crcCheck >> 8) & 0xff);
        packageBuffer[7] = (byte) (crcCheck & 0xff);

        int size = packageBuffer.length;
        ByteBuffer bbuf = ByteBuffer.allocate(50);
        try {
            Log.i(TAG, "sendSetStripCodeCommand:" + byteBufferToHexString(packageBuffer, size));
            mSerialManager.send(bbuf.put(packageBuffer), size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bulk request; the listener fills the whole table at once from a 0x6F frame.
     */
    public static void sendGetSupportStripsCodeCommand(SerialManager serialManager) {
        //-86 85 3 -122 0 -122
        byte[] packageBuffer = {(byte) 0xAA, (byte) 0x55, (byte) 0x03, (byte) 0x86,
                0, (byte) 0x86};
        int size = packageBuffer.length;
        ByteBuffer bbuf = ByteBuffer.allocate(50);
        try {
            Log.i(TAG, "sendGetSupportStripsCodeCommand:" + byteBufferToHexString(packageBuffer, size));
            serialManager.send(bbuf.put(packageBuffer), size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets the walk index, the finished flag and the table to 0xff, then sends only the bulk
     * request; the per-address walk is driven by 0x5B replies.
     */
    public void startGetSupportStripsCodeEx() {
        mCurGetSupportStripsIndex = 0;
        mCurGetSupportStripsFinished = false;
        initSupportStripCodes();
        sendGetSupportStripsCodeCommand(mSerialManager);
    }

    /**
     * Indices 0 to 15 map to low addresses 0x45 to 0x54 and high addresses 0x55 to 0x64.
     */
    private final byte mSupportStripsLowAddrStart = 0x45;
    private final byte mSupportStripsHighAddrStart = 0x55;
    private final byte mSupportStripsMax = 16;
    private byte mCurGetSupportStripsIndex = 0;
    private boolean mCurGetSupportStripsFinished = false;
    private boolean mCurGetSupportStripsHighAddr = true;
    /**
     * Holds a high, low byte pair per index: even slots are high bytes and odd slots are low
     * bytes.
     */
    private byte[] mSupportStripCodes = new byte[2 * mSupportStripsMax];

    public static void sendGetSupportStripsCodeCommand(SerialManager serialManager, byte index) {
        byte cmd = (byte) 0xA5;
        // Shifting a byte right by 8 gives 0 for non-negative indexes, so byte 4 is 0 for every
        // address 0x45 to 0x64.
        int highData = index >> 8;
        int lowData = index;

        byte[] packageBuffer = new byte[8];
        packageBuffer[0] = (byte) 0xAA;
        packageBuffer[1] = (byte) 0x55;
        packageBuffer[2] = 0x05;
        packageBuffer[3] = cmd;
        // Overwritten below by the low address byte.
        packageBuffer[5] = (byte) 0x55;
        packageBuffer[7] = (byte) 0x56;

        packageBuffer[5] = (byte) (lowData & 0xff);
        packageBuffer[4] = (byte) (highData & 0xff);

        // crc: 2 byte
        int crcCheck = 0;
        // Same checksum rule: address 0x55 gives 0xA5 + 0x00 + 0x55 = 0xFA, so bytes 00 FA.
        for (int index1 = 3; index1 < 6; index1++) {
            crcCheck += (packageBuffer[index1] & 0xff);
        }

        packageBuffer[6] = (byte) ((crcCheck >> 8) & 0xff);
        packageBuffer[7] = (byte) (crcCheck & 0xff);

        int size = packageBuffer.length;
        ByteBuffer bbuf = ByteBuffer.allocate(50);
        try {
            Log.i(TAG, "sendGetSupportStripsCodeCommand:" + byteBufferToHexString(packageBuffer, size));
            serialManager.send(bbuf.put(packageBuffer), size);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void sendGetSupportStripsCodeCommand(byte index) {
        sendGetSupportStripsCodeCommand(mSerialManager, index);
    }

    /**
     * 0xff marks a slot not yet filled; supportStripCodesToString stops at the first 0xff, 0xff or
     * 0, 0 pair.
     */
    private void initSupportStripCodes() {
        for (int index = 0; index < mSupportStripCodes.length; index++)
            mSupportStripCodes[index] = (byte) 0xff;
    }

    /**
     * No separators, uppercase, used for the 0x6F log line.
     */
    private static String byteBufferToHexString(byte[] bbuf) {
        StringBuilder tmpSb = new StringBuilder();
        for (int index = 0; index < bbuf.length; index++) {
            String hex = Integer.toHexString(bbuf[index] & 0xFF);
            if (hex.length() < 2) {
                tmpSb.append(0);
            }
            tmpSb.append(hex);
        }
        return tmpSb.toString().toUpperCase();
    }

    /**
     * Reads len bytes from the start of the array, with a length prefix and a space after each
     * byte.
     */
    private static String byteBufferToHexString(byte[] bbuf, int len) {
        StringBuilder tmpSb = new StringBuilder();

        for (int index = 0; index < len; index++) {
            String hex = Integer.toHexString(bbuf[index] & 0xFF);
            if (hex.length() < 2) {
                tmpSb.append(0);
            }
            tmpSb.append(hex);
            tmpSb.append(" ");
        }
        return "len:" + len + " [ " + tmpSb.toString() + " ] ";
    }

    /**
     * Maps a reply address to a slot: address 0x57 goes to index 2 and even slot 4, and 0x47 goes
     * to odd slot 5. Because addrLow is a signed byte, values of 0x80 and above are negative and
     * fall to the error branch, which stores nothing and only prints a stack trace.
     */
    private void setSupportStripCodes(byte addrLow, byte value) {
        if (addrLow >= mSupportStripsHighAddrStart
                && addrLow < mSupportStripsHighAddrStart + mSupportStripsMax) {
            int index = addrLow - mSupportStripsHighAddrStart;
            mSupportStripCodes[index * 2] = value;
        } else if (addrLow >= mSupportStripsLowAddrStart
                && addrLow < mSupportStripsLowAddrStart + mSupportStripsMax) {
            int index = addrLow - mSupportStripsLowAddrStart;
            mSupportStripCodes[index * 2 + 1] = value;
            // A zero low byte after a zero high byte for the same index ends the walk; this works
            // because getSupportStripsCode always requests the high address first.
            if ((value == 0) && (mSupportStripCodes[index * 2] == 0))
                mCurGetSupportStripsFinished = true;
        } else {
            try {
                Log.e(TAG, "get support strip addr low error! addrLow is " + addrLow);
                throw new Exception("get support strip addr low error! addrLow is " + addrLow);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each call sends one request: the high address, then on the next reply the low address,
     * incrementing the index after the low one. From index 0 it sends 0x55, then 0x45 with the
     * index now 1, then 0x56. Both stop conditions are met right after a low reply, so the high
     * flag is true again for the next walk.
     */
    private void getSupportStripsCode() {
        if ((mCurGetSupportStripsIndex >= this.mSupportStripsMax) || mCurGetSupportStripsFinished) {
            Log.w(TAG, "getSupportStripsCode Finished! total :" + (mCurGetSupportStripsIndex - 1));
            mCurGetSupportStripsIndex = 0;
            mCurGetSupportStripsFinished = false;
            saveSupportStripCodes(supportStripCodesToString());
            // No null check is needed on this path, because it is reached only from the listener's
            // callback branch.
            resultCallback.onGetSupportStripCodesFinished();
        } else {
            // high and low address of the same index are read in turn
            int addr = mCurGetSupportStripsIndex;
            if (mCurGetSupportStripsHighAddr) {
                addr += mSupportStripsHighAddrStart;
                sendGetSupportStripsCodeCommand((byte) addr);
                mCurGetSupportStripsHighAddr = false;
            } else {
                mCurGetSupportStripsHighAddr = true;
                addr += mSupportStripsLowAddrStart;
                sendGetSupportStripsCodeCommand((byte) addr);
                mCurGetSupportStripsIndex++;
            }
        }
    }

    /**
     * Each pair becomes high * 256 + low in decimal, with a leading space: 0x01, 0x90 gives "
     * 400". An empty table gives "".
     */
    private String supportStripCodesToString() {
        String str = "";
        for (int index = 0; index < mSupportStripCodes.length; index += 2) {
            int high = mSupportStripCodes[index] & 0xff;
            int low = mSupportStripCodes[index + 1] & 0xff;
            if ((high == 0 && low == 0) || (high == 0xff && low == 0xff)) {
                break;
            } else {
                int codeNum = high << 8;
                codeNum += low;
                str += " " + codeNum;
            }
        }
        Log.d(TAG, "supportStripCodesToString :" + str);
        return str;
    }

    /**
     * Starts only the bulk request.
     */
    public void startGetSupportStripsCode() {
        startGetSupportStripsCodeEx();
    }

    /**
     * Requires startReceiveData first; unregistering a receiver that isn't registered throws
     * IllegalArgumentException, so a second call fails.
     */
    public void stopReceiveData() {
        mSerialManager.unregisterDataListener(mSerialDataListener);
        mContext.unregisterReceiver(mReceiver);
    }


    private void installIntentFilter() {
        IntentFilter intentFilter = new IntentFilter("kphone.intent.action.MCU_WORK_INT");
        mContext.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * A broadcast whose "action" extra is anything but "insertStrip", including a missing extra,
     * reports strip out; insertion is reported only from serial 0xC5 frames.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (resultCallback != null) {
                if (intent.getAction().equals("kphone.intent.action.MCU_WORK_INT")) {
                    String action = intent.getStringExtra("action");
                    if (!"insertStrip".equals(action)) {
                        Log.i(TAG, "get brc strip out, call onStripOutOrSleep.");
                        resultCallback.onStripOutOrSleep();
                    }
                }
            }
        }
    };
}
