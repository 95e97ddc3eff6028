package com.velraria.comm.mylibrary;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙调用方法管理
 */
public class BleDeviceListener {

    /**
     * Receives LE scan results from the adapter and passes them to the manager.
     */
    private BleDeviceManager m_mngr;
    private String TAG = "BLE_DEVICE_LISTENER";

    BleDeviceListener(BleDeviceManager manager){
        m_mngr = manager;
    }
    /* Determines whether conditions align such that we need to use the BLEBase Event Loop to communicate
with the native Android bluetooth stack. */
    private boolean postNeeded() {
        return  m_mngr.getUpdateLoop().postNeeded();
    }

    //--------------------------------------------------------------------------------------------------
    // BluetoothAdapter
    //--------------------------------------------------------------------------------------------------

    final BluetoothAdapter.LeScanCallback m_scanCallback_preLollipop = new BluetoothAdapter.LeScanCallback()
    {
        @Override
        public void onLeScan(final BluetoothDevice device_native, final int rssi, final byte[] scanRecord)
        {
            // Scan results come in on the stack's thread. They move onto the update loop when it
            // asks for posting, otherwise they are handled inline.
            if (BleDeviceListener.this.postNeeded())
            {
                BleDeviceListener.this.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        BleDeviceListener.this.onLeScan_mainThread(device_native, rssi, scanRecord);
                    }
                });
            }
            else
            {
                BleDeviceListener.this.onLeScan_mainThread(device_native, rssi, scanRecord);
            }
        }
    };

    /**
     * Posts a Runnable to the Bluetooth Event Loop if needed, otherwise runs it synchronously.
     * @param callback The Runnable to run.
     */
    private void post(Runnable callback){
        // postIfNeeded makes its own decision, so it runs inline when no post is needed.
        m_mngr.getUpdateLoop().postIfNeeded(callback);
    }

    private void onLeScan_mainThread(final BluetoothDevice device, final int rssi, final byte[] scanRecord)
    {
        // The scan record bytes are passed through unchanged.
        m_mngr.onDiscoveredFromNativeStack(device,rssi,scanRecord);
    }

}
