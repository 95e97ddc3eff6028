/*
 * Holds one constant: the UUID the ID-card reader's socket is opened with.
 */
package com.velraria.comm.mylibrary.NativeDevice;

import java.util.UUID;

public class InvsUid {
    /**
     * The serial-port (SPP) service the ID-card reader's RFCOMM socket uses.
     */
    public static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
}
