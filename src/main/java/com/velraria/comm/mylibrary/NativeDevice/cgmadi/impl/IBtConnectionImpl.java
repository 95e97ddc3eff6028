/*
 * Process-wide singleton that remembers one BleDevice and forwards RequestBean frames to it.
 * createConnect looks the device up by address, isRequest reports its native connection, and
 * sendRequest passes the bean to the device's BleDynamicGlucose.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi.impl;

import com.velraria.comm.mylibrary.BleDevice;
import com.velraria.comm.mylibrary.BleDeviceManager;
import com.velraria.comm.mylibrary.NativeDevice.BleDynamicGlucose;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.IBtConnection;
import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.RequestBean;

/**
 * The connection to the monitor at the address given to createConnect; requests go out through
 * that monitor's BleDynamicGlucose.sendRequest.
 */
public class IBtConnectionImpl implements IBtConnection {
  private static final IBtConnectionImpl sInstance = new IBtConnectionImpl();
  /**
   * Replaced by each createConnect; while it is null, sendRequest and isRequest return false.
   */
  private BleDevice mDevice;

  public static IBtConnectionImpl getInstance() {
    return sInstance;
  }

  @Override
  public boolean sendRequest(RequestBean requestBean) {
    // Requires the device's native device to be a BleDynamicGlucose; the cast throws otherwise.
    return mDevice != null && ((BleDynamicGlucose) mDevice.getNativeDevice()).sendRequest(requestBean);
  }

  @Override
  public void createConnect(String address) {
    mDevice = BleDeviceManager.get(null).getDevice(address);
  }

  @Override
  public boolean isRequest() {
    return mDevice != null && mDevice.isNativelyConnected();
  }
}
