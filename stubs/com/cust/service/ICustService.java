/* Stand-in for the all-in-one machine's vendor serial service (its OS, not had here); not its code. */
package com.cust.service;

import android.os.IBinder;
import android.os.RemoteException;

/** The machine's calibration service (AIDL). */
public interface ICustService {
    double getCalibTemp(double temperature) throws RemoteException;

    abstract class Stub {
        /** No calibration service runs here: temperatures come back as they were measured. */
        public static ICustService asInterface(IBinder binder) {
            return temperature -> temperature;
        }
    }
}
