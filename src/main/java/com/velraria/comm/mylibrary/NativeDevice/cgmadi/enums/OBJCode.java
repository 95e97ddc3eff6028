/*
 * Pairs each device object code byte with a text label; Command and the facade pass these
 * constants into RequestBean, and valueOf maps a byte back to its constant. valueOf matches
 * hard-coded literals rather than the stored values, so both must change together.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums;

public enum OBJCode {
  VOLTAGE("极化电压配置项",(byte)0x01),
  //日志
  RECORD("日志",(byte)0x02),
  //从指定Index 读取N 条数据
  NDFI("N Data From Index",(byte)0x04),
  //从指定Index 读取全部数据
  ADFI("All Data From Index",(byte)0x05),
  //全部数据数量
  AC("All data Count",(byte)0x06),
  //读取全部有效数据
  AD("All Data",(byte)0x07),
  MONITOR("监测状态",(byte)0x08),
  //广播间隔
  ADVINTV("广播间隔",(byte)0x09),
  //授权码
  AUTHO("授权",(byte)0x0B),
  PW("密码",(byte)0x0C),

  //采集间隔
  CLEINTV("采集间隔",(byte)0x0D),
  //生成P 值的样本个数
  CLENUM("生成P 值的样本个数",(byte)0x0E),
  //仪器名称
  NAME("名字",(byte)0X0F),
  //最大采集样本个数
  MAXNUM("最大采集样本个数",(byte)0X10),
  //电池电压
  BATTERY("电池电压",(byte)0X11),
  //断开连接
  CON_DIS("断开连接",(byte)0X12),
  //GetSN
  SN("SN",(byte)0X13),
  //getVERSION
  VERSION("VERSION",(byte)0X14),
  //GetCLETID
  CLET_ID("CLET_ID",(byte)0X15);

  private String name;
  private Byte value;

  OBJCode(String name,Byte value){
    this.name = name;
    this.value = value;
  }

  /**
   * For example 0x0B gives AUTHO; codes with no constant, such as 0x03, 0x0A or anything above
   * 0x15, return null, and a null argument throws NullPointerException when the switch unboxes it.
   */
  public static OBJCode valueOf(Byte value){
    switch (value){
      case 0X01:
        return VOLTAGE;
      case 0X02:
        return RECORD;
      case 0X04:
        return NDFI;
      case 0X05:
        return ADFI;
      case 0X06:
        return AC;
      case 0X07:
        return AD;
      case 0X08:
        return MONITOR;
      case 0X09:
        return ADVINTV;
      case 0X0B:
        return AUTHO;
      case 0X0C:
        return PW;
      case 0X0D:
        return CLEINTV;
      case 0X0e:
        return CLENUM;
      case 0X0F:
        return NAME;
      case 0X10:
        return MAXNUM;
      case 0X11:
        return BATTERY;
      case 0X12:
        return CON_DIS;
      case 0X13:
        return SN;
      case 0X14:
        return VERSION;
      case 0X15:
        return CLET_ID;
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

  /**
   * Changes the code on the one shared constant for every user, while valueOf keeps matching the
   * old literal.
   */
  public void setValue(Byte value) {
    this.value = value;
  }
}
