// Stand-in for the BLE maths pad (a device, not rebuilt), played through Robolectric's Bluetooth
// shadows: it advertises service 0xFFE0 by name and address to the running LE scans, answers
// connectGatt with service 0xFFE0 / characteristic 0xFFE1, sends given bytes as notifications,
// drops the link, and prints every byte the app writes. install() does Android's part: Bluetooth
// LE present and on, and BleService handed to the app when it binds it.
package com.rennovex.math.pad;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.rennovex.math.BleService;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import static org.robolectric.Shadows.shadowOf;

public class MathPad {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID CHARACTERISTIC = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Every write the app made to the pad, as hex, oldest first. */
    public static final List<String> written = new ArrayList<>();

    private static BluetoothGatt gatt;
    private static BluetoothGattCallback appCallback;
    private static BluetoothGattCharacteristic characteristic;
    private static boolean notifying;

    public static void install(Application app) {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BleService service = Robolectric.setupService(BleService.class);
        Intent intent = new Intent(app, BleService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, BleService.class), service.onBind(intent));
        written.clear();
        gatt = null;
    }

    /** The pad named name at address advertises; the running LE scans whose filters match hear it. */
    public static void found(String name, String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        final BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(MathPad::connecting);
        // advertisement: flags, 16-bit service UUID 0xFFE0, complete local name
        byte[] nameBytes = name.getBytes();
        byte[] adv = Arrays.copyOf(new byte[]{2, 1, 6, 3, 3, (byte) 0xe0, (byte) 0xff, (byte) (nameBytes.length + 1), 9}, 9 + nameBytes.length);
        System.arraycopy(nameBytes, 0, adv, 9, nameBytes.length);
        // The signal strength is fixed at -50 for every advertisement, where a real pad's would
        // vary from one advertisement to the next.
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos());
        System.out.println("Pad: " + name + " " + address + " advertising");
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        // a scan started later hears it too
        shadowScanner.addScanResult(result);
        // Matching scans hear the advertisement at once, inside found(), and always as
        // CALLBACK_TYPE_ALL_MATCHES, whatever callback type the scan's settings asked for; on
        // Android the settings' callback type is honoured and results arrive later.
        for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
            boolean match = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                match |= filter.matches(result);
            }
            if (match && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }

    private static void connecting(final BluetoothGatt newGatt) {
        final ShadowBluetoothGatt shadowGatt = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(CHARACTERISTIC,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);
        final BluetoothGattCallback app = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                System.out.println("Pad: services discovered");
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                String hex = hex(c.getValue());
                written.add(hex);
                System.out.println("Pad: app wrote [" + hex + "]");
                app.onCharacteristicWrite(g, c, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                app.onDescriptorWrite(g, d, status);
            }
        });
        gatt = newGatt;
        appCallback = app;
        notifying = false;
        final String address = newGatt.getDevice().getAddress();
        // the link comes up after connectGatt has returned, as on a device
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                System.out.println("Pad: connected " + address);
                shadowGatt.notifyConnection(address);
            }
        });
    }

    /** The connected pad notifies the given bytes (hex) on 0xFFE1. */
    public static void notify(String hex) {
        if (gatt == null || !notifying) {
            System.out.println("Pad: not notifying, [" + hex + "] not sent");
            return;
        }
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        System.out.println("Pad: notify [" + hex(value) + "]");
        characteristic.setValue(value);
        // The value reaches the app's callback synchronously, inside notify(), with nothing
        // passing through a Bluetooth stack, whereas on Android a notification arrives later.
        appCallback.onCharacteristicChanged(gatt, characteristic, value);
    }

    /** The pad drops the link. */
    public static void disconnect() {
        if (gatt != null) {
            System.out.println("Pad: disconnected");
            shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes == null ? new byte[0] : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
