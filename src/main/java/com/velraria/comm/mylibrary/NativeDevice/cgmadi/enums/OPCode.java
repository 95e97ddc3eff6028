/*
 * Two operation codes, SET as 0x61 and GET as 0x62, each with a label; valueOf turns a received
 * byte back into its constant.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums;

public enum OPCode {
  SET("Set",(byte)0x61),
  GET("Get",(byte)0x62),
  ;

  private String name;
  private Byte value;

  OPCode(String name,Byte value){
    this.name = name;
    this.value = value;
  }

  /**
   * Any byte other than 0x61 or 0x62 returns null.
   */
  public static OPCode valueOf(Byte value){
    switch (value){
      case 0x61:
        return SET;
      case 0x62:
        return GET;
    }
    return null;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public Byte getValue() {
    return value;
  }

  public void setValue(Byte value) {
    this.value = value;
  }
}
