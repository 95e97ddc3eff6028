/*
 * Builds request frames for the ID-card reader and decodes its read-card reply into an InvsIdCard.
 * getCmdData maps a command index to its command bytes and wraps them with CmdData, which adds the
 * preamble, length and XOR check. checkHead and ChkSum validate incoming frames. IdCardByte2String
 * splits the reply's UCS-2 text into fixed-width fields and copies the photo bytes.
 */
package com.velraria.comm.mylibrary.NativeDevice;

import java.nio.charset.StandardCharsets;

/**
 * Frames of the resident ID-card reader protocol: the preamble AA AA AA 96 69, a big-endian
 * length of what follows, then a request's command and parameter bytes or a reply's three status
 * bytes and data, and an XOR check byte over everything after the preamble.
 */
public class InvsUtil {
    /**
     * Written first in every request; checkHead compares a reply's first five bytes with it.
     */
    private static final byte[] HEAD = {(byte) 0xAA, (byte) 0xAA, (byte) 0xAA, (byte) 0x96, 0x69};

    /** Command and parameter byte of each command index the reader device sends. */
    private static byte[] command(int cmd) {
        switch (cmd) {
            case 4: // find a card
                return new byte[]{0x20, 0x01};
            case 6: // read the card's text and photo
                return new byte[]{0x30, 0x01};
            case 15: // read the card's additional address
                return new byte[]{0x30, 0x03};
            case 21: // get the reader's communication key
                return new byte[]{0x61, (byte) 0xFF};
            // Any other index gives null, which getCmdData passes on to its caller.
            default:
                return null;
        }
    }

    /** The request frame of a command index, or null for an unknown one. */
    public static byte[] getCmdData(int cmd, byte[] param) {
        byte[] body = command(cmd);
        return body == null ? null : CmdData(body);
    }

    /** Preamble, length, body and check byte. */
    public static byte[] CmdData(byte[] body) {
        // The length counts body plus check byte but not the preamble or the length field itself.
        // For the find-card body 20 01, len is 3 and the frame is 10 bytes.
        int len = body.length + 1;
        byte[] frame = new byte[HEAD.length + 2 + len];
        System.arraycopy(HEAD, 0, frame, 0, HEAD.length);
        frame[5] = (byte) (len >> 8);
        frame[6] = (byte) len;
        System.arraycopy(body, 0, frame, 7, body.length);
        // XOR over the length field and the body, bytes 5 through length-2. For 20 01 that is
        // 00^03^20^01 = 22, stored as the last byte.
        frame[frame.length - 1] = ChkSum(frame, 5, frame.length - 6);
        return frame;
    }

    /** XOR of len bytes from off: 0 over a span that ends with its right check byte. */
    public static byte ChkSum(byte[] data, int off, int len) {
        byte sum = 0;
        for (int i = off; i < off + len; i++) {
            sum ^= data[i];
        }
        return sum;
    }

    /**
     * data must hold at least five bytes; only the preamble is compared, not the length or the
     * check byte.
     */
    public static boolean checkHead(byte[] data) {
        for (int i = 0; i < HEAD.length; i++) {
            if (data[i] != HEAD[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Indexed by code minus one, so code 1 is the first entry.
     */
    private static final String[] NATIONS = {"汉", "蒙古", "回", "藏", "维吾尔", "苗", "彝", "壮", "布依",
            "朝鲜", "满", "侗", "瑶", "白", "土家", "哈尼", "哈萨克", "傣", "黎", "傈僳", "佤", "畲", "高山",
            "拉祜", "水", "东乡", "纳西", "景颇", "柯尔克孜", "土", "达斡尔", "仫佬", "羌", "布朗", "撒拉",
            "毛南", "仡佬", "锡伯", "阿昌", "普米", "塔吉克", "怒", "乌孜别克", "俄罗斯", "鄂温克", "德昂",
            "保安", "裕固", "京", "塔塔尔", "独龙", "鄂伦春", "赫哲", "门巴", "珞巴", "基诺"};

    /**
     * A read-card reply: from byte 10 the text length and photo length (big-endian), the text
     * (UCS-2 little-endian: name 15 characters, sex 1, nation 2, birth 8, address 35, id number
     * 18, issuing authority 15, valid from 8, valid to 8) and the photo.
     */
    public static InvsIdCard IdCardByte2String(byte[] frame) {
        // Bytes 7 to 9 are the reply's status. The lengths are byte counts, so 220 text bytes hold
        // the 110 characters the fields span.
        int textLen = (frame[10] & 0xFF) << 8 | (frame[11] & 0xFF);
        int photoLen = (frame[12] & 0xFF) << 8 | (frame[13] & 0xFF);
        // Throws if textLen runs past the frame, whereas a short photo below is zero-padded
        // instead.
        String text = new String(frame, 14, textLen, StandardCharsets.UTF_16LE);
        InvsIdCard card = new InvsIdCard();
        card.name = field(text, 0, 15);
        // Any sex code other than 1, blank included, is taken as the second value.
        card.sex = "1".equals(field(text, 15, 1)) ? "男" : "女";
        String nation = field(text, 16, 2);
        // Non-digit or empty text gives code 0, which falls outside the table, so the raw text is
        // kept. For example, 01 gives the first entry and 99 stays 99.
        int code = nation.matches("\\d+") ? Integer.parseInt(nation) : 0;
        card.nation = code >= 1 && code <= NATIONS.length ? NATIONS[code - 1] : nation;
        card.birth = field(text, 18, 8);
        card.address = field(text, 26, 35);
        card.idNo = field(text, 61, 18);
        card.police = field(text, 79, 15);
        card.start = field(text, 94, 8);
        card.end = field(text, 102, 8);
        // The photo starts right after the text; bytes missing from a short frame come back as
        // zeros.
        card.wlt = ByteUtil.getByteArr(frame, 14 + textLen, 14 + textLen + photoLen);
        return card;
    }

    private static String field(String text, int start, int length) {
        // Both ends are clamped to the text's length, so fields past a short text come back empty
        // rather than throwing.
        return text.substring(Math.min(start, text.length()), Math.min(start + length, text.length())).trim();
    }
}
