/*
 * Lets tests play a Bluetooth LE meter against the app's device library. A test enables the
 * adapter, advertises a device to the library's scan, waits until the device is listed, then
 * connects it with a service the test builds and notifies frames made with withCrc. Each step
 * waits in 10 ms rounds, about three seconds at most, and idles the main looper so work posted by
 * the library runs. connect needs the app to have asked for a GATT connection first.
 */
package com.velraria.comm.mylibrary;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.velraria.comm.mylibrary.NativeDevice.BleDeviceCRC;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.UUID;

/** Plays a Bluetooth LE meter through Robolectric's shadows, with frames the test makes. */
public final class BlePlayer {
    /**
     * The standard Bluetooth Client Characteristic Configuration descriptor, which a client writes
     * to turn notifications on.
     */
    private static final UUID CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private BlePlayer() {
    }

    public static BluetoothAdapter adapter() {
        // Grants scan and connect permissions and enables the adapter on every call, so each
        // helper can use the adapter without set-up.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** A meter of this name advertises once to the running scan. */
    public static BluetoothDevice advertise(String mac, String name) throws InterruptedException {
        BluetoothDevice device = adapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The app's scan may start late, so this waits until it has registered an LE scan callback
        // before advertising.
        for (int i = 0; i < 300 && shadowOf(adapter()).getLeScanCallbacks().isEmpty(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // One advertisement at RSSI -60 with an empty scan record.
        shadowOf(adapter()).getSingleLeScanCallback().onLeScan(device, -60, new byte[0]);
        return device;
    }

    /** Waits until the library lists the device. */
    public static BleDevice listed(String mac) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            BleDevice device = BleDeviceManager.get(null).getDevice(mac);
            if (device != null) {
                return device;
            }
            Thread.sleep(10);
        }
        // After 300 rounds, about three seconds, the test fails with the address named.
        throw new AssertionError(mac + " not listed");
    }

    /** A service with the given characteristics, each with a notification descriptor. */
    public static BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Each characteristic gets the notification descriptor, so the app can write to it to
            // enable notifications.
            ch.addDescriptor(new BluetoothGattDescriptor(CCC, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(ch);
        }
        return service;
    }

    /** Waits until the app asked for a GATT connection to the device. */
    public static BluetoothGatt gatt(BleDevice device) throws InterruptedException {
        BluetoothGatt gatt = null;
        for (int i = 0; i < 300 && gatt == null; i++) {
            ShadowLooper.idleMainLooper();
            // Null until the app's connect object exists; after about three seconds null is
            // returned.
            gatt = device.getDeviceConnect() == null ? null : device.getDeviceConnect().getGatt();
            Thread.sleep(10);
        }
        return gatt;
    }

    /**
     * Once the app asked for a GATT connection: the meter offers its service, connects and its
     * services are discovered.
     */
    public static BluetoothGatt connect(BleDevice device, BluetoothGattService service) throws InterruptedException {
        BluetoothGatt gatt = gatt(device);
        if (service != null) {
            shadowOf(gatt).addDiscoverableService(service);
            for (BluetoothGattCharacteristic ch : service.getCharacteristics()) {
                // Lets the app's setCharacteristicNotification succeed for each characteristic.
                shadowOf(gatt).allowCharacteristicNotification(ch);
            }
        }
        // The connected state is delivered straight to the device's own callback; with service
        // null, the meter connects offering no service.
        device.deviceGattCallback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        ShadowLooper.idleMainLooper();
        return gatt;
    }

    /** The meter notifies a frame. */
    public static void notify(BleDevice device, BluetoothGatt gatt, byte[] frame) {
        // A new characteristic with a random UUID carries the bytes, so only the frame's content
        // reaches the callback.
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        ch.setValue(frame);
        device.deviceGattCallback.onCharacteristicChanged(gatt, ch);
        ShadowLooper.idleMainLooper();
    }

    /** Writes the CRC-16 of bytes from..from+len-1 at crcAt, low byte first. */
    public static byte[] withCrc(byte[] frame, int from, int len, int crcAt) {
        // Starts from 0xFFFF. A CRC of 0x1234 is stored as 0x34 then 0x12, and the frame itself is
        // changed and returned.
        int crc = BleDeviceCRC.calcCrc16(frame, from, len, 0xFFFF);
        frame[crcAt] = (byte) crc;
        frame[crcAt + 1] = (byte) (crc >> 8);
        return frame;
    }
}
