/*
 * Declares one callback interface for each kind of Bluetooth LE event: a scan hit, a GATT
 * connection change, service discovery, characteristic and descriptor data, a remote RSSI read and
 * an MTU change. The events are split up so a caller implements only the ones it needs. The
 * parameters match those of Android's scan and BluetoothGattCallback methods.
 */
package com.rennovex.math;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Listeners BleService hands its scan and GATT events to.
 */
public interface BleListener {

    interface OnLeScanListener {
        void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord);
    }

    interface OnConnectionStateChangeListener {
        void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
    }

    interface OnServicesDiscoveredListener {
        void onServicesDiscovered(BluetoothGatt gatt, int status);
    }

    /**
     * Read and descriptor events carry a GATT status, but onCharacteristicChanged has none because
     * it reports a value the device pushed.
     */
    interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);
    }

    interface OnReadRemoteRssiListener {
        void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status);
    }

    interface OnMtuChangedListener {
        void onMtuChanged(BluetoothGatt gatt, int mtu, int status);
    }
}
