package com.ederdoski.simpleble.interfaces;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * What BluetoothLEHelper reports for one connected device. Every method does nothing by default,
 * so a subclass overrides only what it needs.
 */
public abstract class BleCallback {

    public void onBleRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onBleWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    public void onBleCharacteristicChange(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
    }

    /**
     * isCleanUp is true when the helper closed the link itself (a disconnect with shutting down)
     * rather than the device reporting it.
     */
    public void onBleConnectionStateChange(BluetoothGatt gatt, int status, int newState, boolean isCleanUp) {
    }

    public void onBleServiceDiscovered(BluetoothGatt gatt, int status) {
    }
}
