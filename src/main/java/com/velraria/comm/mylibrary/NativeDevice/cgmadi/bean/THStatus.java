/*
 * Immutable pair of a position and a status code, with toString for logs.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean;

/**
 * One entry of the monitor's status record: its position in the record and its status code.
 */
public class THStatus {
  private final int index;
  /**
   * Unsigned, 0 to 255, as ResponseAnalysis builds it from one byte.
   */
  private final int code;

  public THStatus(int index, int code) {
    this.index = index;
    this.code = code;
  }

  @Override
  public String toString() {
    return "THStatus{index=" + index + ", code=" + code + "}";
  }
}
