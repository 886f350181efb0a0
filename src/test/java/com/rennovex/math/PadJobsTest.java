/*
 * Exercises the Bluetooth pad jobs through MainActivity as Unity calls them, with MathPad
 * answering scans, connections, writes and notifications. connect() is the shared path: bind the
 * service, scan, have the pad found, connect by name, then idle the main looper so posted work and
 * timers run. Results are read from Unity messages through last(), from MathPad.written, from
 * BleManager's fields and from Robolectric shadows. BleManager is a singleton that outlives each
 * activity, so setUp resets its service, flags and partial frame before every test.
 */
package com.rennovex.math;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.rennovex.math.manager.BleManager;
import com.rennovex.math.pad.MathPad;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuBaseService;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The BLE pad jobs, called on MainActivity as Unity does, with the pad stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PadJobsTest {
    /**
     * The remembered pad uses this address; PAD2 is a second device.
     */
    private static final String PAD = "C0:FF:EE:00:00:01";
    private static final String PAD2 = "C0:FF:EE:00:00:02";
    /** Two labels of 26 hex characters each (id, a byte, value), then BCC and ender. */
    private static final String LABELS = "000000000000" + "02" + "0102030405060708" + "00" + "0000000a"
            + "1112131415161718" + "00" + "00000014" + "0055";
    /**
     * A small fixed body served as the firmware file and later compared byte for byte with the
     * downloaded copy.
     */
    private static final byte[] ZIP = {0x50, 0x4b, 5, 6};
    /**
     * Each label appears as id-value, in frame order, joined by commas.
     */
    private static final String TAGS = "0102030405060708-0000000a,1112131415161718-00000014";

    private Application app;
    private MainActivity activity;
    private BleManager ble;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // MathPad is installed before the activity is built, so setup's lifecycle calls already
        // run against it.
        MathPad.install(app);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // BleManager is a singleton: drop what an earlier test left in it
        ble = BleManager.getInstance();
        ble.mBleService = null;
        ble.dfu_running = false;
        ble.canOpenIndenty = false;
        newFrame();
        UnityPlayer.messages.clear();
    }

    /**
     * Static so that BleManagerTest can reuse it; writing "" to the private currText makes the
     * next chunk start a new frame.
     */
    static void newFrame() throws Exception {
        Field text = BleManager.class.getDeclaredField("currText");
        text.setAccessible(true);
        text.set(BleManager.getInstance(), "");
    }

    private void idle(long ms) {
        // idleFor advances the main looper's clock and runs every delayed post due within ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void connect() {
        activity.startBle();
        idle(0);
        activity.StartScanBLE();
        MathPad.found("XiaoPad", PAD);
        idle(0);
        activity.connectPad("XiaoPad");
        // The 500 ms wait lets the connection and its single write to the pad complete.
        idle(500);
    }

    /**
     * Returns the payload of the latest "GameMain <method> " message, or null if none was sent.
     */
    private String last(String method) {
        String last = null;
        for (String line : UnityPlayer.messages) {
            if (line.startsWith("GameMain " + method + " ")) {
                last = line.substring(("GameMain " + method + " ").length());
            }
        }
        return last;
    }

    @Test
    public void startBleBindsTheServiceAndStateFollowsTheAdapter() {
        // BloothState is "1" while the adapter is on and turns to "0" once it is disabled.
        assertEquals("1", activity.BloothState());
        activity.startBle();
        idle(0);
        assertNotNull(ble.mBleService);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals("0", activity.BloothState());
        activity.StartScanBLE();
        // Scanning with the adapter off asks Unity to show PopBlueTooth instead.
        assertEquals("PopBlueTooth", last("okidPadCmd"));
    }

    @Test
    public void scanListsPadsFromLeScanAndDiscovery() {
        activity.startBle();
        idle(0);
        activity.StartScanBLE();
        // Scanning with the adapter on tells Unity to close the banner.
        assertEquals("closeBluetoothBanner", last("okidPadCmd"));
        MathPad.found("XiaoPad", PAD);
        BluetoothDevice second = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PAD2);
        shadowOf(second).setName("XiaoPad2");
        // The second pad arrives through the discovery broadcast, not through the LE scan, and
        // both are listed with the one found last first.
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, second));
        idle(0);
        assertEquals("XiaoPad2,XiaoPad", last("okidsPadString"));
        // After 10 s of looper time the scan ends and Unity gets "scanOnce".
        idle(10000);
        assertEquals("scanOnce", last("okidPadCmd"));
    }

    @Test
    public void connectPadByNameLogsInAndAnUnknownNameScansAgain() {
        connect();
        assertTrue(ble.mBleService.isConnect());
        assertNotNull(ble.current_service);
        // Connecting writes exactly one frame to the pad.
        assertEquals(1, MathPad.written.size());
        // An unknown name causes a new scan, which is running once 300 ms have passed.
        activity.connectPad("NoSuchPad");
        idle(300);
        assertTrue(ble.mBleService.isScanning());
    }

    @Test
    public void theRememberedPadIsListedAloneAndConnectsByAddress() {
        // With a pad remembered under deviceName and devicemac, only that pad is listed, even
        // though the other pad was found first.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("deviceName", "XiaoPad").putString("devicemac", PAD).commit();
        activity.startBle();
        idle(0);
        activity.StartScanBLE();
        MathPad.found("XiaoPad2", PAD2);
        MathPad.found("XiaoPad", PAD);
        idle(0);
        assertEquals("XiaoPad", last("okidsPadString"));
        // connectPadMac connects straight to the address, without a name lookup.
        ble.connectPadMac(PAD);
        idle(500);
        assertTrue(ble.mBleService.isConnect());
        assertEquals(PAD, ble.mBleService.getConnectDevice().getAddress());
    }

    @Test
    public void labelFrameReachesUnityWholeOrSplit() throws Exception {
        connect();
        // The whole frame arrives in one notification.
        MathPad.notify(LABELS);
        assertEquals(TAGS, last("configTag"));
        UnityPlayer.messages.clear();
        newFrame();
        // The first 40 characters cover the header and the first label, ending in "0a" rather than
        // "55", so nothing is sent until the rest arrives.
        MathPad.notify(LABELS.substring(0, 40));
        assertNull(last("configTag"));
        MathPad.notify(LABELS.substring(40));
        assertEquals(TAGS, last("configTag"));
    }

    @Test
    public void labelLengthsPickTheLayout() throws Exception {
        connect();
        // 32 hex characters a label: id, value, four more bytes
        MathPad.notify("000000000000" + "01" + "2122232425262728" + "0000001e" + "00000000" + "0055");
        // With one 32-character label, the value is the four bytes after the id, and the last four
        // bytes are left out.
        assertEquals("2122232425262728-0000001e", last("configTag"));
        UnityPlayer.messages.clear();
        newFrame();
        // The count says 02 but only one 26-character label follows, and no configTag is sent.
        MathPad.notify("000000000000" + "02" + "0102030405060708" + "00" + "0000000a" + "0055");
        assertNull(last("configTag"));
        newFrame();
        // The count is 07, followed by seven 26-character labels; the reply carries six entries.
        StringBuilder seven = new StringBuilder("00000000000007");
        for (int i = 1; i <= 7; i++) {
            seven.append("010203040506070").append(i).append("00").append("0000000").append(i);
        }
        MathPad.notify(seven + "0055");
        assertEquals(6, last("configTag").split(",").length);
        newFrame();
        // The short frame "0155" yields a configTag2 message with an empty payload.
        MathPad.notify("0155");
        assertEquals("", last("configTag2"));
    }

    @Test
    public void eachPadCommandWritesToThePad() {
        connect();
        // Before the login answer, getBattery writes nothing, and the count stays at the single
        // write from connect.
        activity.getBattery();
        idle(300);
        assertEquals(1, MathPad.written.size());
        // what the pad's login answer sets
        ble.canOpenIndenty = true;
        ble.Login_Start = false;
        // Each command must add exactly one write once 300 ms have passed.
        Runnable[] commands = {activity::openIdentification, activity::openIdentification100,
                activity::openIdentification300, activity::openIdentification400, activity::closeIdentification,
                activity::singleQuery, activity::getBattery, activity::getVersion, activity::startDFU};
        for (Runnable command : commands) {
            int before = MathPad.written.size();
            command.run();
            idle(300);
            assertEquals(before + 1, MathPad.written.size());
        }
    }

    @Test
    public void disconnectTellsUnity() {
        connect();
        activity.Disconnect();
        idle(0);
        // Disconnect tells Unity "ble_disconnect" and closes the link.
        assertEquals("ble_disconnect", last("okidPadCmd"));
        assertFalse(ble.mBleService.isConnect());
    }

    @Test
    public void autoDisconnectOnlyWhenNotBidden() {
        connect();
        // After BidAutoDisconnect, stop() leaves the link up; after startAutoDisconnect, the same
        // stop() closes it and tells Unity.
        activity.BidAutoDisconnect();
        ble.stop();
        idle(0);
        assertTrue(ble.mBleService.isConnect());
        activity.startAutoDisconnect();
        ble.stop();
        idle(0);
        assertFalse(ble.mBleService.isConnect());
        assertEquals("ble_disconnect", last("okidPadCmd"));
    }

    @Test
    public void bloothViewShowsTheBluetoothDialog() {
        activity.BloothView();
        // BloothView shows an alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void startBleAsksForLocationThenChecksGps() {
        activity.startBle();
        idle(0);
        // startBle asks for location permission with request code 100.
        assertEquals(100, shadowOf(activity).getLastRequestedPermission().requestCode);
        // Granting the permission through this callback only shows a toast.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertNotNull(ShadowToast.getLatestToast());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Once the permission is granted and the network location provider is off, the next
        // startBle shows a dialog.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity.startBle();
        idle(0);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void aSilentOrMissingPadIsClosed() {
        connect();
        MathPad.notify(LABELS);
        activity.Disconnect();
        idle(0);
        // a pad that never answers: after 10 s the link is given up and the pad is not remembered
        ble.connectPadMac(PAD2);
        idle(10500);
        // A connection state of 0 marks the link given up, and the remembered address is still
        // PAD.
        assertEquals(0, ble.mBleService.mConnState);
        assertEquals(PAD, PreferenceManager.getDefaultSharedPreferences(app).getString("devicemac", ""));
        // the service finds the pad missing: the bound service's link is closed
        ble.connectPadMac(PAD);
        idle(500);
        // This broadcast reports the pad as missing; Unity then gets "ble_lostconnect", which
        // differs from the plain disconnect message.
        app.sendBroadcast(new Intent("com.example.blelib.ACTION_UNFIND_DEVICE"));
        idle(0);
        assertFalse(ble.mBleService.isConnect());
        assertEquals("ble_lostconnect", last("okidPadCmd"));
    }

    @Test
    public void notificationsWriteOnlyTheClientConfig() {
        connect();
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(MainActivity.CHARSET_UUID),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // 2901 and 2902 are the standard user-description and client-configuration descriptors;
        // only 2902 should be written.
        BluetoothGattDescriptor label = new BluetoothGattDescriptor(UUID.fromString("00002901-0000-1000-8000-00805f9b34fb"), 0);
        BluetoothGattDescriptor config = new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), 0);
        c.addDescriptor(label);
        c.addDescriptor(config);
        // The shadow GATT must allow notification on this characteristic for the call below to
        // act.
        shadowOf(ble.mBleService.getGatt()).allowCharacteristicNotification(c);
        ble.mBleService.setCharacteristicNotification(c, true);
        assertNull(label.getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, config.getValue());
        ble.mBleService.setCharacteristicNotification(c, false);
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, config.getValue());
    }

    /** Asks for a firmware update, the firmware server answering status; returns DfuService's start, if any. */
    private Intent updateFirmware(int status) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The handler sends the ZIP body whatever the status, so a 404 reply also carries bytes.
        server.createContext("/download/dfu_ota_app.zip", exchange -> {
            exchange.sendResponseHeaders(status, ZIP.length);
            exchange.getResponseBody().write(ZIP);
            exchange.close();
        });
        server.start();
        // The firmware.host property points the download at this server, and the finally block
        // clears it so later tests do not see it.
        System.setProperty("firmware.host", "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            connect();
            activity.DFU();
            activity.startDFU();
            // After DFU and startDFU, the pad drops the link; reconnecting by name is what should
            // start DfuService.
            MathPad.disconnect();
            idle(0);
            activity.connectPad("XiaoPad");
            idle(500);
            Intent dfu = null;
            // The loop polls up to 100 × 50 ms = 5 s, idling each time, because the download runs
            // off the main thread and posts back.
            for (int i = 0; i < 100 && dfu == null; i++) {
                Thread.sleep(50);
                idle(0);
                for (Intent started : shadowOf(app).getAllStartedServices()) {
                    if (started.getComponent().getClassName().equals(DfuService.class.getName())) {
                        dfu = started;
                    }
                }
            }
            // Returns null if DfuService was never started within the polling window.
            return dfu;
        } finally {
            server.stop(0);
            System.clearProperty("firmware.host");
        }
    }

    @Test
    public void dfuDownloadsFirmwareAndStartsDfuServiceOnReconnect() throws Exception {
        Intent dfu = updateFirmware(200);
        // The firmware is saved as dfu_ota_app.zip in the cache directory, and the service is
        // given that directory as its path.
        assertArrayEquals(ZIP, Files.readAllBytes(new File(app.getCacheDir(), "dfu_ota_app.zip").toPath()));
        assertEquals(app.getCacheDir().getPath(), dfu.getStringExtra(DfuBaseService.EXTRA_FILE_PATH));
        // Progress arrives through LocalBroadcastManager: 37 is relayed as a configTag2 message,
        // and completion sends a fixed text.
        for (int percent : new int[] {37, DfuBaseService.PROGRESS_COMPLETED}) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(DfuBaseService.BROADCAST_PROGRESS)
                    .putExtra(DfuBaseService.EXTRA_DEVICE_ADDRESS, PAD).putExtra(DfuBaseService.EXTRA_DATA, percent));
            idle(0);
        }
        assertTrue(UnityPlayer.messages.contains("GameMain configTag2 DFU onProgressChanged 37"));
        assertEquals("DFU \u5df2\u7ecf\u6210\u529f\u5b8c\u6210", last("configTag2"));
    }

    @Test
    public void aFailedFirmwareDownloadStartsNoUpdate() throws Exception {
        // A 404 from the firmware server means DfuService is never started.
        assertNull(updateFirmware(404));
    }
}
