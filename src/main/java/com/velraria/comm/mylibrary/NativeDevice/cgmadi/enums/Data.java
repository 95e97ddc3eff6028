/*
 * Two-value payload enum whose byte RequestBean sends as the command's single data byte.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums;

/**
 * The payload of the monitor command: start or stop monitoring.
 */
public enum Data {
  START((byte) 0x01),
  STOP((byte) 0x00);

  private final byte value;

  Data(byte value) {
    this.value = value;
  }

  public byte getValue() {
    return value;
  }
}
