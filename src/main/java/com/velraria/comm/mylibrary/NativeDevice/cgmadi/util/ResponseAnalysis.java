/*
 * Turns a ResponseBean into typed values for a given request. Each public analysis first checks
 * through answers that the reply's op and object codes match and that data is present. It then
 * decodes the data as a flag, words, ASCII text, per-byte statuses or scaled currents. The
 * byte-array overloads skip that check and decode what they are given.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi.util;

import com.velraria.comm.mylibrary.NativeDevice.ByteUtil;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.ResponseBean;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.THStatus;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OBJCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OPCode;

import java.nio.charset.StandardCharsets;

/**
 * Reads a reply's data as the answer to a request; a reply to another op or object code gives no
 * answer (false, null or empty).
 */
public class ResponseAnalysis {

  private static boolean answers(ResponseBean response, OPCode opCode, OBJCode objCode) {
    // Enum identity comparison. A reply with null data never counts as an answer, so no decoder
    // below reads null.
    return response.getOpCode() == opCode && response.getObjCode() == objCode && response.getData() != null;
  }

  /** True when the reply answers the request and its first data byte is not 0. */
  public static Boolean booleanAnalysis(ResponseBean response, OPCode opCode, OBJCode objCode) {
    // Empty data gives false rather than an index error.
    return answers(response, opCode, objCode) && response.getData().length > 0 && response.getData()[0] != 0;
  }

  /** The data's 16-bit words, low byte first on the wire; an odd last byte is a word's low byte. */
  public static Integer[] intAnalysis(ResponseBean response, OPCode opCode, OBJCode objCode) {
    if (!answers(response, opCode, objCode)) {
      return null;
    }
    byte[] data = response.getData();
    // Pads odd data to an even length with a zero: 34 12 05 becomes 34 12 05 00, giving the words
    // 0x1234 and 0x0005.
    byte[] words = ByteUtil.getByteArr(data, 0, (data.length + 1) / 2 * 2);
    return DataFormatUtil.byteArray2Int(DataFormatUtil.changeHighAndLow(words));
  }

  /** True when the reply's first word is not 0. */
  public static Boolean intToBooleanAnalysis(ResponseBean response, OPCode opCode, OBJCode objCode) {
    Integer[] words = intAnalysis(response, opCode, objCode);
    // Null from intAnalysis, or an empty array, gives false.
    return words != null && words.length > 0 && words[0] != 0;
  }

  public static String stringASCIIAnalysis(ResponseBean response, OPCode opCode, OBJCode objCode) {
    return answers(response, opCode, objCode) ? stringASCIIAnalysis(response.getData()) : null;
  }

  public static String stringASCIIAnalysis(byte[] bytes) {
    // Bytes above 127 decode to the replacement character, and trim strips spaces, NULs and other
    // control characters from both ends.
    return new String(bytes, StandardCharsets.US_ASCII).trim();
  }

  public static THStatus[] statusAnalysis(ResponseBean response, OPCode opCode, OBJCode objCode) {
    // A mismatch gives an empty array, never null.
    return answers(response, opCode, objCode) ? statusAnalysis(response.getData()) : new THStatus[0];
  }

  /** One entry per byte. */
  public static THStatus[] statusAnalysis(byte[] bytes) {
    THStatus[] statuses = new THStatus[bytes.length];
    for (int i = 0; i < bytes.length; i++) {
      statuses[i] = new THStatus(i, bytes[i] & 0xFF);
    }
    return statuses;
  }

  /** The data's currents (see DataFormatUtil.byteArray2Elec), low byte first on the wire. */
  public static double[] electricAnalysis(ResponseBean response, OPCode opCode, OBJCode objCode) {
    if (!answers(response, opCode, objCode)) {
      return new double[0];
    }
    // Unlike intAnalysis, an odd last byte is dropped here. Data 10 27 gives the word 0x2710,
    // which is 100.0.
    Double[] currents = DataFormatUtil.byteArray2Elec(DataFormatUtil.changeHighAndLow(response.getData()));
    double[] values = new double[currents.length];
    for (int i = 0; i < currents.length; i++) {
      // Unboxed into a primitive array; no slot is null, since scaled fills every one.
      values[i] = currents[i];
    }
    return values;
  }
}
