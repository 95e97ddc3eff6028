/*
 * Describes one monitor command and turns it into the bytes sent. The constructors default data to
 * empty or to a single Data byte, and the request id to 0. setRequest can change the id later, and
 * toTransaction writes the header, the codes and the data.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean;

import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.Data;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OBJCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OPCode;

/**
 * One request to the monitor. requestCode (RequestCode) routes the reply locally and is not sent;
 * request is the caller's request id.
 */
public class RequestBean {
  private final OPCode opCode;
  private final OBJCode objCode;
  private final byte[] data;
  private final int requestCode;
  /**
   * Not final, so an id set after construction through setRequest is what toTransaction writes.
   */
  private int request;

  public RequestBean(OPCode opCode, OBJCode objCode, int requestCode) {
    this(opCode, objCode, new byte[0], requestCode);
  }

  public RequestBean(OPCode opCode, OBJCode objCode, Data data, int requestCode) {
    // START or STOP becomes a one-byte payload.
    this(opCode, objCode, new byte[]{data.getValue()}, requestCode);
  }

  public RequestBean(OPCode opCode, OBJCode objCode, byte[] data, int requestCode) {
    this(opCode, objCode, data, requestCode, 0);
  }

  public RequestBean(OPCode opCode, OBJCode objCode, byte[] data, int requestCode, int requestId) {
    this.opCode = opCode;
    this.objCode = objCode;
    this.data = data;
    this.requestCode = requestCode;
    this.request = requestId;
  }

  public void setRequest(int request) {
    this.request = request;
  }

  public int getRequest() {
    return request;
  }

  public int getRequestCode() {
    return requestCode;
  }

  /**
   * The frame: a 3-byte header (request id, low byte first, then the data length), the op code,
   * the object code and the data.
   */
  public byte[] toTransaction() {
    byte[] frame = new byte[5 + data.length];
    // Only the low 16 bits of the id are sent: id 300 (0x012C) gives 2C, then 01.
    frame[0] = (byte) request;
    frame[1] = (byte) (request >> 8);
    // Only the low 8 bits of data.length fit in this byte, so data must stay within 255 bytes for
    // the length to match.
    frame[2] = (byte) data.length;
    frame[3] = opCode.getValue();
    frame[4] = objCode.getValue();
    // For example, id 1 with a START payload gives 01 00 01, then the op code, the object code and
    // 01: six bytes.
    System.arraycopy(data, 0, frame, 5, data.length);
    return frame;
  }
}
