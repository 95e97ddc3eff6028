/*
 * Common command interface for the two monitor types, so callers issue the same requests without
 * knowing which one is connected. Every method is void and carries the caller's request id.
 */
package com.velraria.comm.mylibrary.NativeDevice;

/**
 * The requests that both continuous glucose monitors answer, the TH- one (BleDynamicGlucose) and
 * the TC- one (BleDGType2Device); id is the request id. Only the TH- one has a battery request.
 */
public interface BleNativeDYDevice {
    void startMonitor(int id);

    void stopMonitor(int id);

    /** Asks for count currents from startIndex on: the payload is startIndex, then count. */
    void getNumberDataFromIndex(int id, int count, int startIndex);

    /**
     * Unlike getNumberDataFromIndex, this reads with no count, from startIndex on.
     */
    void getAllDataFromIndex(int id, int startIndex);

    void getAllDataCount(int id);

    void getAllData(int id);

    void getName(int id);

    void getSn(int id);

    void getVersion(int id);

    void doAuthorization(int id);

    void getMonitorStatus(int id);
}
