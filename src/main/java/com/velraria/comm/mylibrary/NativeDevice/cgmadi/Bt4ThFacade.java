package com.velraria.comm.mylibrary.NativeDevice.cgmadi;

import android.content.Context;

/**
 * The monitor's commands, each sent with the caller's request id.
 */
public interface Bt4ThFacade {
  <T extends Context> void startMonitor(T attach, int requestId);

  <T extends Context> void stopMonitor(T attach, int requestId);

  <T extends Context> void getNumberDataFromIndex(T attach, int requestId, int index, int count);

  <T extends Context> void getAllDataFromIndex(T attach, int requestId, int index);

  <T extends Context> void getAllDataCount(T attach, int requestId);

  <T extends Context> void getAllData(T attach, int requestId);

  <T extends Context> void getName(T attach, int requestId);

  <T extends Context> void getMaxNumber(T attach, int requestId);

  <T extends Context> void disConnection(T attach, int requestId);

  <T extends Context> void getSn(T attach, int requestId);

  <T extends Context> void getVersion(T attach, int requestId);

  <T extends Context> void doAuthorization(T attach, int requestId);

  <T extends Context> void getRecord(T attach, int requestId);

  <T extends Context> boolean connectTh(T attach, String address);

  <T extends Context> boolean isConnected(T attach);

  <T extends Context> void getMonitorStatus(T attach, int requestId);
}
