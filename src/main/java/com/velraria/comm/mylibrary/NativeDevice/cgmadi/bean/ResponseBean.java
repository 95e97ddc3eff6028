/*
 * Mutable holder for a parsed monitor reply, filled through setters and read by ResponseAnalysis,
 * which compares its codes with those of the request.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean;

import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OBJCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OPCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.util.DataFormatUtil;

/**
 * One reply of the monitor: its 3 event bytes, op code, object code and data.
 */
public class ResponseBean {
  /**
   * Expected to be three bytes, but nothing here checks the length.
   */
  private byte[] event;
  private OPCode opCode;
  private OBJCode objCode;
  /**
   * Null until set; ResponseAnalysis treats null data as no answer.
   */
  private byte[] data;

  public byte[] getEvent() {
    return event;
  }

  public void setEvent(byte[] event) {
    this.event = event;
  }

  public OPCode getOpCode() {
    return opCode;
  }

  public void setOpCode(OPCode opCode) {
    this.opCode = opCode;
  }

  public OBJCode getObjCode() {
    return objCode;
  }

  public void setObjCode(OBJCode objCode) {
    this.objCode = objCode;
  }

  public byte[] getData() {
    return data;
  }

  public void setData(byte[] data) {
    this.data = data;
  }

  @Override
  public String toString() {
    // Hex of event and data for logging; both arrays must be non-null, since bytes2HexString reads
    // their length.
    return "ResponseBean{event=" + DataFormatUtil.bytes2HexString(event) + ", opCode=" + opCode
        + ", objCode=" + objCode + ", data=" + DataFormatUtil.bytes2HexString(data) + "}";
  }
}
