/*
 * Converts between raw monitor bytes and numbers: hex text for logs, 16-bit word encoding, pair
 * swapping from wire order to high-first order, and scaling words into currents and voltages.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi.util;

import com.velraria.comm.mylibrary.BleDevice;

/**
 * Conversions between the monitor's bytes and values. On the wire a 16-bit word is sent low byte
 * first; the byteArray2* methods take words high byte first (see changeHighAndLow).
 */
public class DataFormatUtil {

  /** Upper-case hex without separators: {0x0A, (byte) 0xFF} gives "0AFF". */
  public static String bytes2HexString(byte[] bytes) {
    // Throws on null, since the length is read first.
    return BleDevice.Bytes2HexString(bytes, 0, bytes.length);
  }

  /** The 16-bit word, low byte first. */
  public static byte[] int2WordBytesAndLow(int value) {
    // Only the low 16 bits are kept: 0x12345 gives 45 23.
    return new byte[]{(byte) value, (byte) (value >> 8)};
  }

  /** Swaps each pair of bytes; an odd last byte is dropped. */
  public static byte[] changeHighAndLow(byte[] bytes) {
    // For example, 01 02 03 gives 02 01, and the trailing 03 is lost.
    byte[] swapped = new byte[bytes.length / 2 * 2];
    for (int i = 0; i + 1 < bytes.length; i += 2) {
      swapped[i] = bytes[i + 1];
      swapped[i + 1] = bytes[i];
    }
    return swapped;
  }

  /** The unsigned 16-bit words, high byte first. */
  public static Integer[] byteArray2Int(byte[] bytes) {
    // Bytes are read as unsigned, so each word is 0 to 65535; an odd last byte is skipped.
    Integer[] words = new Integer[bytes.length / 2];
    for (int i = 0; i < words.length; i++) {
      words[i] = (bytes[2 * i] & 0xFF) << 8 | (bytes[2 * i + 1] & 0xFF);
    }
    return words;
  }

  /** Sensor currents: each word in hundredths, so 0x2710 (10000) is 100.0. */
  public static Double[] byteArray2Elec(byte[] bytes) {
    return scaled(bytes, 100.0);
  }

  /** Supply voltages: each word in millivolts, so 0x0E74 (3700) is 3.7. */
  public static Double[] byteArray2Vcc(byte[] bytes) {
    return scaled(bytes, 1000.0);
  }

  private static Double[] scaled(byte[] bytes, double divisor) {
    Integer[] words = byteArray2Int(bytes);
    Double[] values = new Double[words.length];
    for (int i = 0; i < words.length; i++) {
      // Each word is divided as a double, so 10005 in hundredths gives 100.05.
      values[i] = words[i] / divisor;
    }
    return values;
  }
}
