package com.velraria.comm.mylibrary;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Holds no state. onBind returns null, so callers can start this service but cannot bind to it.
 */
public class BLEDeviceService extends Service {
    private String TAG = "REACT_BLE_SERVICE";

    @Override
    public void onCreate() {
        // The service is being created
        super.onCreate();
    }

    public void init(){
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

}
