package com.velraria.comm.mylibrary.NativeDevice.cgmadi.constants;

import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.RequestBean;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.Data;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OBJCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OPCode;

/**
 * Shared request templates, one per fixed command. The last constructor argument is the request
 * code from RequestCode, e.g. MONITOR_STATUS uses 14 = 0x0E and AUTHO uses 10 = 0x0A. These
 * instances are reused on every send, and callers set the request id on them before each send.
 */
public class Command {
  //开始监测
  public static final RequestBean MONITOR_START = new RequestBean(OPCode.SET,OBJCode.MONITOR,  Data.START,1);
  //结束监测
  public static final RequestBean MONITOR_STOP = new RequestBean(OPCode.SET,OBJCode.MONITOR,  Data.STOP,2);
  //读取监控状态(14 )
  public static final RequestBean MONITOR_STATUS = new RequestBean(OPCode.GET,OBJCode.MONITOR, 14);
  //读取监测结果数量(3 )
  public static final RequestBean AC = new RequestBean(OPCode.GET,OBJCode.AC, 3);
  //读取全部有效数据(4 )
  public static final RequestBean AD = new RequestBean(OPCode.GET,OBJCode.AD, 4);
  //读取仪器名称(5 )
  public static final RequestBean GET_NAME = new RequestBean(OPCode.GET,OBJCode.NAME, 5);
  //读取设备采集次数总数(6 )
  public static final RequestBean GET_MAXNUM = new RequestBean(OPCode.GET,OBJCode.MAXNUM, 6);
  //断开连接(7 )
  public static final RequestBean CON_DIS = new RequestBean(OPCode.SET,OBJCode.CON_DIS, 7);
  //读取SN (8 )
  public static final RequestBean GET_SN = new RequestBean(OPCode.GET,OBJCode.SN, 8);
  //仪器软件版本 (9 )
  public static final RequestBean GET_VERSION = new RequestBean(OPCode.GET,OBJCode.VERSION, 9);
  //授权码(10 )
  public static final RequestBean AUTHO = new RequestBean(OPCode.GET,OBJCode.AUTHO, new byte[6],10);
  //读取监测记录(11 )
  public static final RequestBean GET_RECORD = new RequestBean(OPCode.GET,OBJCode.RECORD, 11);
  //读取电池电压(15 )
  public static final RequestBean GET_BATTERY = new RequestBean(OPCode.GET,OBJCode.BATTERY, 15);
}
