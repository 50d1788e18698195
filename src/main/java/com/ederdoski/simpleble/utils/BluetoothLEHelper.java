/*
 * Scan results pass through m_scan_callback into m_detected, one device_t per MAC compared without
 * case, so a device seen again keeps its object and only its RSSI changes. connect opens a GATT
 * link, stores it in m_gatts under the upper-case MAC and drops the device from m_detected; the
 * per-link GattCallback moves the device into m_connected once it reports connected, starts
 * service discovery, and on disconnect removes it from both m_connected and m_gatts and closes the
 * link. Each of the three collections is locked on itself, and the getters hand out copies. write
 * and setDeviceNotification find the link by MAC and do nothing without one; write finds services
 * only after discovery has finished.
 */
package com.ederdoski.simpleble.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.calritec.k_4g_m_key.models.device_t;
import com.ederdoski.simpleble.interfaces.BleCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Scans for BLE devices and keeps each one seen as a device_t (the same object while it keeps
 * advertising, until clearListDevices), connects them over GATT and reports each link's events to
 * the BleCallback given to connect.
 */
@SuppressLint("MissingPermission")
public class BluetoothLEHelper {

    /**
     * The standard Client Characteristic Configuration descriptor (0x2902), whose value switches
     * notifications on the remote side.
     */
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Activity m_activity;
    private final BluetoothAdapter m_adapter;
    private final ArrayList<device_t> m_detected = new ArrayList<>();
    private final ArrayList<device_t> m_connected = new ArrayList<>();
    /**
     * Keys are always upper-cased before use, so a MAC given in any case finds the same link.
     */
    private final HashMap<String, BluetoothGatt> m_gatts = new HashMap<>();
    /**
     * Tracks only this helper's own start and stop calls, not whether the platform scan is still
     * running.
     */
    private boolean m_scanning;
    /**
     * Read on every scan result; null lets every device that has a name through.
     */
    private String m_filter;

    private final ScanCallback m_scan_callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The advertised name is preferred, then the name the platform holds for the device; a
            // device with neither is dropped, even with no filter set. With filter "mky",
            // "mky0001" is kept and "abc" is skipped.
            String name = (result.getScanRecord() != null) ? result.getScanRecord().getDeviceName() : null;
            if (name == null)
                name = result.getDevice().getName();
            if (name == null || (m_filter != null && !name.startsWith(m_filter)))
                return;

            String mac = result.getDevice().getAddress();
            synchronized (m_detected) {
                for (device_t d : m_detected) {
                    if (d.macaddr.equalsIgnoreCase(mac)) {
                        // Updating in place instead of adding keeps one entry per MAC and the
                        // object callers already hold.
                        d.setRssi(result.getRssi());
                        return;
                    }
                }
                // The BluetoothDevice is kept so connect can use it without building one from the
                // MAC.
                m_detected.add(new device_t(name, mac, result.getRssi(), result.getDevice()));
            }
        }
    };

    public BluetoothLEHelper(Activity activity) {
        m_activity = activity;
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        // Stays null when there is no Bluetooth service; isReadyForScan then reports false.
        m_adapter = (manager != null) ? manager.getAdapter() : null;
    }

    /**
     * True when the adapter is on and the scan and connect permissions are held.
     */
    public boolean isReadyForScan() {
        if (m_adapter == null || !m_adapter.isEnabled())
            return false;
        // From Android 12 (API 31) scanning and connecting need the runtime Bluetooth permissions;
        // on older versions scanning needs fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            return granted(Manifest.permission.BLUETOOTH_SCAN) && granted(Manifest.permission.BLUETOOTH_CONNECT);
        return granted(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private boolean granted(String permission) {
        return m_activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A non-null filter keeps only the devices whose name starts with it.
     */
    public void scanLeDevice(boolean enable, String filter) {
        BluetoothLeScanner scanner = m_adapter.getBluetoothLeScanner();
        // The platform gives no scanner while the adapter is off; the call then does nothing and
        // m_scanning keeps its old value.
        if (scanner == null)
            return;
        if (enable) {
            m_filter = filter;
            // The same callback is stopped before it starts again, since the platform refuses to
            // start a scan whose callback is already registered.
            if (m_scanning)
                scanner.stopScan(m_scan_callback);
            m_scanning = true;
            scanner.startScan(m_scan_callback);
        } else {
            m_scanning = false;
            scanner.stopScan(m_scan_callback);
        }
    }

    public boolean isScanning() {
        return m_scanning;
    }

    public ArrayList<device_t> getDetectedDevices() {
        synchronized (m_detected) {
            // A copy taken under the lock, so callers can iterate while scan results keep changing
            // the list.
            return new ArrayList<>(m_detected);
        }
    }

    public ArrayList<device_t> getConnectedDevices() {
        synchronized (m_connected) {
            return new ArrayList<>(m_connected);
        }
    }

    /**
     * Filled only by GattCallback, so right after connect returns this gives null until the device
     * reports it is connected.
     */
    public device_t getConnectedRecord(String mac) {
        synchronized (m_connected) {
            for (device_t d : m_connected)
                if (d.macaddr.equalsIgnoreCase(mac))
                    return d;
        }
        return null;
    }

    public boolean isConnected(device_t device) {
        return getConnectedRecord(device.macaddr) != null;
    }

    public void clearListDevices() {
        synchronized (m_detected) {
            m_detected.clear();
        }
    }

    /**
     * A device stops advertising once it accepts a connection, so it leaves the detected list
     * until it is seen again.
     */
    public void connect(device_t device, BleCallback callback) {
        device.setCallback(callback);
        // A record built without a BluetoothDevice, such as one made from a stored MAC, gets one
        // from the adapter.
        BluetoothDevice remote = (device.device != null) ? device.device : m_adapter.getRemoteDevice(device.macaddr);
        // autoConnect false asks for a direct connection attempt, and TRANSPORT_LE keeps a
        // dual-mode device on LE; a fresh GattCallback per call ties this link's events to this
        // device_t.
        BluetoothGatt gatt = remote.connectGatt(m_activity, false, new GattCallback(device), BluetoothDevice.TRANSPORT_LE);
        synchronized (m_gatts) {
            m_gatts.put(device.macaddr.toUpperCase(), gatt);
        }
        synchronized (m_detected) {
            m_detected.removeIf(d -> d.macaddr.equalsIgnoreCase(device.macaddr));
        }
    }

    public void disconnect(device_t device) {
        disconnect(device, false);
    }

    /**
     * With shutting down the link is closed at once and reported to the callback as a clean-up;
     * otherwise the device's own disconnect report follows.
     */
    public void disconnect(device_t device, boolean with_shutting_down) {
        BluetoothGatt gatt;
        synchronized (m_gatts) {
            String key = device.macaddr.toUpperCase();
            // Without shutting down the entry stays in the map, so the device's later disconnect
            // report can find and remove it.
            gatt = with_shutting_down ? m_gatts.remove(key) : m_gatts.get(key);
        }
        if (gatt == null)
            return;
        gatt.disconnect();
        if (with_shutting_down) {
            // After close the platform reports nothing more for this link, so the helper updates
            // the lists and state itself and tells the callback, with isCleanUp true.
            gatt.close();
            remove_connected(device);
            device.setConnectionState(device_t.STATE_DISCONNECTED);
            if (device.getCallback() != null)
                device.getCallback().onBleConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED, true);
        }
    }

    public void setDeviceNotification(device_t device, BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGatt gatt = gatt_of(device);
        if (gatt == null)
            return;
        gatt.setCharacteristicNotification(characteristic, enable);
        // Notifications need both the local switch above and the descriptor write on the device; a
        // characteristic without the descriptor gets only the local switch.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(descriptor);
        }
    }

    public void write(device_t device, String service_uuid, String characteristic_uuid, byte[] data) {
        BluetoothGatt gatt = gatt_of(device);
        if (gatt == null)
            return;
        // UUID.fromString throws on a malformed string; a missing link, service or characteristic
        // makes the write a silent no-op.
        BluetoothGattService service = gatt.getService(UUID.fromString(service_uuid));
        if (service == null)
            return;
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristic_uuid));
        if (characteristic == null)
            return;
        characteristic.setValue(data);
        gatt.writeCharacteristic(characteristic);
    }

    private BluetoothGatt gatt_of(device_t device) {
        synchronized (m_gatts) {
            return m_gatts.get(device.macaddr.toUpperCase());
        }
    }

    private void remove_connected(device_t device) {
        synchronized (m_connected) {
            m_connected.remove(device);
        }
    }

    /**
     * One instance per connectGatt call; the device's callback is read at each event, so a later
     * setCallback on the same device_t takes effect.
     */
    private class GattCallback extends BluetoothGattCallback {
        private final device_t m_device;

        GattCallback(device_t device) {
            m_device = device;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                m_device.setConnectionState(device_t.STATE_CONNECTED);
                synchronized (m_connected) {
                    // The contains check keeps the record from being added again if connected is
                    // reported twice.
                    if (!m_connected.contains(m_device))
                        m_connected.add(m_device);
                }
                // Discovery starts at once; its result comes to onServicesDiscovered, and only
                // after that does write find the device's services.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                m_device.setConnectionState(device_t.STATE_DISCONNECTED);
                remove_connected(m_device);
                synchronized (m_gatts) {
                    // The two-argument remove drops the entry only while it still maps to this
                    // gatt, so if a newer connect stored another link for the same MAC, that link
                    // stays.
                    m_gatts.remove(m_device.macaddr.toUpperCase(), gatt);
                }
                gatt.close();
            }
            // Every state change is passed on, including states other than connected and
            // disconnected, with the platform's status and isCleanUp false.
            if (m_device.getCallback() != null)
                m_device.getCallback().onBleConnectionStateChange(gatt, status, newState, false);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (m_device.getCallback() != null)
                m_device.getCallback().onBleServiceDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (m_device.getCallback() != null)
                m_device.getCallback().onBleRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (m_device.getCallback() != null)
                m_device.getCallback().onBleWrite(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (m_device.getCallback() != null)
                m_device.getCallback().onBleCharacteristicChange(gatt, characteristic);
        }
    }
}
