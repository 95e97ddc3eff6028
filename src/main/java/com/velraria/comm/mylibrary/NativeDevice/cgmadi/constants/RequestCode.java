package com.velraria.comm.mylibrary.NativeDevice.cgmadi.constants;

/**
 * Request codes that identify each command, passed as the code argument of RequestBean.
 */
public class RequestCode {
  //开始监测
  public static final int MONITOR_START = 0x01;
  //结束监测
  public static final int MONITOR_STOP = 0x02;

  //读取监测结果数量(0x03 )
  public static final int AC = 0x03;

  //读取全部有效数据(0x04 )
  public static final int AD = 0x04;

  //读取仪器名称(0x05 )
  public static final int GET_NAME = 0x05;

  //读取设备采集次数总数(0x06)
  public static final int GET_MAXNUM = 0x06;

  //断开连接(0x07 )
  public static final int CON_DIS = 0x07;

  //读取SN (0x08 )
  public static final int GET_SN = 0x08;
  //仪器软件版本 (0x09 )
  public static final int GET_VERSION = 0x09;
  //授权码
  public static final int AUTHO = 0x0A;

  //读取监测记录(0x0B )
  public static final int GET_RECORD = 0x0B;

  //从指定Index 读取N 条数据(0x0C )
  public static final int NDFI = 0x0C;

  //从指定Index 读取全部数据(0x0D )
  public static final int ADFI = 0x0D;
  //读取监控状态(0x0E )
  public static final int MONITOR_STATUS = 0x0E;
}
