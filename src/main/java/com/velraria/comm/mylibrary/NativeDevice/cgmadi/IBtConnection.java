/*
 * Contract for the link that carries RequestBean frames: pick a monitor by address, check that
 * requests can go out, send one.
 */
package com.velraria.comm.mylibrary.NativeDevice.cgmadi;

import com.velraria.comm.mylibrary.NativeDevice.cgmadi.bean.RequestBean;

/**
 * The connection to one monitor that requests go out on.
 */
public interface IBtConnection {
  boolean sendRequest(RequestBean requestBean);

  void createConnect(String address);

  boolean isRequest();
}
