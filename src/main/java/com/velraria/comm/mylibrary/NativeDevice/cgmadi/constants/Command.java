package com.velraria.comm.mylibrary.NativeDevice.cgmadi.constants;

import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.RequestBean;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.Data;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OBJCode;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.enums.OPCode;

/**
 * Shared request templates, one per fixed command, each with its request code from RequestCode.
 * These instances are reused on every send, and callers set the request id on them before each
 * send.
 */
public class Command {
  //开始监测
  public static final RequestBean MONITOR_START = new RequestBean(OPCode.SET,OBJCode.MONITOR,  Data.START,RequestCode.MONITOR_START);
  //结束监测
  public static final RequestBean MONITOR_STOP = new RequestBean(OPCode.SET,OBJCode.MONITOR,  Data.STOP,RequestCode.MONITOR_STOP);
  //读取监控状态(14 )
  public static final RequestBean MONITOR_STATUS = new RequestBean(OPCode.GET,OBJCode.MONITOR, RequestCode.MONITOR_STATUS);
  //读取监测结果数量(3 )
  public static final RequestBean AC = new RequestBean(OPCode.GET,OBJCode.AC, RequestCode.AC);
  //读取全部有效数据(4 )
  public static final RequestBean AD = new RequestBean(OPCode.GET,OBJCode.AD, RequestCode.AD);
  //读取仪器名称(5 )
  public static final RequestBean GET_NAME = new RequestBean(OPCode.GET,OBJCode.NAME, RequestCode.GET_NAME);
  //读取设备采集次数总数(6 )
  public static final RequestBean GET_MAXNUM = new RequestBean(OPCode.GET,OBJCode.MAXNUM, RequestCode.GET_MAXNUM);
  //断开连接(7 )
  public static final RequestBean CON_DIS = new RequestBean(OPCode.SET,OBJCode.CON_DIS, RequestCode.CON_DIS);
  //读取SN (8 )
  public static final RequestBean GET_SN = new RequestBean(OPCode.GET,OBJCode.SN, RequestCode.GET_SN);
  //仪器软件版本 (9 )
  public static final RequestBean GET_VERSION = new RequestBean(OPCode.GET,OBJCode.VERSION, RequestCode.GET_VERSION);
  //授权码(10 )
  public static final RequestBean AUTHO = new RequestBean(OPCode.GET,OBJCode.AUTHO, new byte[6],RequestCode.AUTHO);
  //读取监测记录(11 )
  public static final RequestBean GET_RECORD = new RequestBean(OPCode.GET,OBJCode.RECORD, RequestCode.GET_RECORD);
  //读取电池电压(15 )
  public static final RequestBean GET_BATTERY = new RequestBean(OPCode.GET,OBJCode.BATTERY, 15);
}
