/*
 * Connects a Unity game to a Bluetooth LE pad as a process-wide singleton. It binds BleService,
 * reacts to that service's broadcasts (scan results, connection, discovered services) and reports
 * results to Unity with UnitySendMessage on the GameMain object. After service discovery it runs a
 * handshake. login() writes a request. The notification handler encrypts the random code in the
 * pad's reply with AES. logined() writes that answer back. Only when the pad accepts does
 * canOpenIndenty open the gate for the command methods. Notification packets are stitched into
 * frames by dealString and parsed into battery, version and label-list messages. When dfu_running
 * is set, service discovery instead downloads a firmware zip on a worker thread and hands it to
 * the DFU service. mainActivity must be assigned before startBle.
 */
package com.rennovex.math.manager;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.rennovex.math.AES;
import com.rennovex.math.BleListener;
import com.rennovex.math.BleService;
import com.rennovex.math.DfuService;
import com.rennovex.math.FileCacheUtil;
import com.rennovex.math.FileUtil;
import com.rennovex.math.HttpDownloader;
import com.rennovex.math.MainActivity;
import com.rennovex.math.ble.BleServerOnLive;
import com.tencent.bugly.crashreport.CrashReport;
import com.unity3d.player.UnityPlayer;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import no.nordicsemi.android.dfu.DfuProgressListener;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.dfu.DfuServiceListenerHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Eagerly built singleton: the private constructor plus the holder class mean every caller,
 * including the callbacks below, works on the one instance returned by getInstance().
 */
public class BleManager {

    /**
     * Assigned in startBle; connectPad and connectPadMac read and write the remembered device name
     * and address through it, so startBle must run before either.
     */
    SharedPreferences mSharedPreferences;
    /**
     * Saved address of the last pad, loaded in startBle and cleared by the direct-link-failed
     * broadcast; StartScanBLEDirect connects to it without scanning when it is non-empty.
     */
    String devicemac;
    /**
     * Message code posted to mHandler once the service binds, so the data listener is installed on
     * the main looper.
     */
    public static final int SERVICE_BIND = 1;
    public static final int SERVICE_SHOW = 2;
    /**
     * Name of the Unity object that receives every UnitySendMessage call in this class.
     */
    public static final String MainName = "GameMain";

    private static final int HEADER_LEN = 4;
    private static final String HEADER_STR = "";// header

    private static final String TWOHUNDREDAUTO_CALLBACK = "";
    private static final int LABEL_NUMBER_LEN = 2;

    private static final int LABEL_ID_LEN = 16;

    /**
     * Closing byte of a frame; logined appends it to the login answer and dealString treats a
     * packet ending in these two hex digits as the end of a frame.
     */
    private static final String ENDER_STR = "55";// ender
    private static final int ENDER_LEN = 2;

    private static final int INFO_ONE_LEN = 4;
    private static final int INFO_TWO_LEN = 4;
    private static final int RSSI_LEN = 2;

    private static final String STOPAUTO_CALLBACK = "";

    private static final String NEED_SERVICE = MainActivity.NEED_SERVICE;

    private static final int KEY_LEN = 2;
    private static final String CHARSET_UUID = MainActivity.CHARSET_UUID;

    /**
     * Overwritten with the arrival time of each notification packet.
     */
    private long curr_tm = System.currentTimeMillis();
    /**
     * Set true by any notification packet and false only in RecDisConnect; the 10-second watchdog
     * in connectPadMac reads it to decide whether a direct connection produced data.
     */
    private boolean islink = false;
    /**
     * Gate for the pad commands: opened only after the login answer is acknowledged in the
     * notification handler, and closed on every disconnect, failed connect or service loss.
     */
    public boolean canOpenIndenty = false;
    /**
     * Set when a command method runs while the gate is still closed; the successful-login path
     * clears it.
     */
    private boolean beforeRunning = false;

    /**
     * JSON parsed from the mapCache.cache file in fileStart; if parsing fails it keeps its
     * previous value.
     */
    private JSONObject mapObject;
    /**
     * Frame being assembled from notification packets by dealString; it holds lowercase hex text.
     */
    private String currText = "";
    /**
     * True once dealString has seen the end of a frame, which is what lets the notification
     * handler parse currText.
     */
    private Boolean finished = false;

    private Boolean scanOnce = false;
    private Boolean gps_check = false;
    private Boolean bidAutoDisconnect = false;

    /**
     * Set when the service binds and cleared when it disconnects; most methods check it for null
     * before use, but the command methods rely on current_service being set only after binding.
     */
    public BleService mBleService = null;
    private List<BluetoothGattService> services;
    /**
     * GATT service looked up in ServicesDiscovered; it stays null if the pad does not offer
     * NEED_SERVICE, and every command method does nothing in that case.
     */
    public BluetoothGattService current_service;

    private String curr_read_label_id = "";
    private boolean mIsBind;
    private boolean stopScanFlag = false;

    /**
     * Must be assigned by the activity before startBle: dialogs, toasts, broadcasts, preferences
     * and service binding all go through it.
     */
    public MainActivity mainActivity = null;
    /**
     * Version_Start is set when a version request is written and cleared, with Version_Ended set,
     * when the reply frame is parsed.
     */
    public boolean Version_Start = false;
    public boolean Version_Ended = false;
    /**
     * Login_Start stays true from the login request until the pad's random-code reply is parsed;
     * login's one-second retry timer repeats the request while it is still true.
     */
    public boolean Login_Start = false;
    public boolean Login_Ended = false;
    /**
     * Logined_Start stays true from writing the login answer until the pad acknowledges it;
     * logined's retry timer re-sends while it is true, and Logined_Ended stops further answers.
     */
    public boolean Logined_Start = false;
    public boolean Logined_Ended = false;
    /**
     * Set true only by openIdentification100 and false by the other identification and battery
     * commands.
     */
    public boolean jmp_check = false;

    /**
     * Set by DFU(); the next service discovery then downloads firmware instead of logging in, and
     * a login reply schedules a new scan.
     */
    public boolean dfu_running = false;

    //name -> mac
    Map<String, String> nameMap = new HashMap<String, String>();
    /**
     * Scan results, device name to address; a name seen again keeps its first address. It is
     * cleared before every scan, on scan finish and after a failed connect.
     */
    Map<String, String> allMap = new HashMap<String, String>();

    /**
     * Label strings of the last parsed label frame, rebuilt from empty for each frame with
     * duplicates dropped.
     */
    private ArrayList<String> label_array = new ArrayList<String>();

    /**
     * Reused as the request code when asking the user to turn Bluetooth on.
     */
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 0x1;

    /**
     * Remembered pad name: fileStart, connectPad and connectPadMac clear it first and add at most
     * one name, so it holds zero or one entry. FindGetDev narrows the scan list to it.
     */
    private ArrayList<String> memory_devices = new ArrayList<String>();
    /**
     * Receives the download thread's "Success" message and starts DFU on the currently connected
     * device, using the app cache directory as the firmware path.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();
            // 固件下载完成后启动DFU
            if (getInstance().mainActivity != null) {
                String val = data.getString("value");
                if (val.equals("Success")) {
                    FileUtil fileUtil = new FileUtil();
                    if (fileUtil.isFileExist(BleManager.getInstance().mainActivity.getApplicationContext().getCacheDir().getPath() + "")) {
                        System.out.println("JOHNDOE:The File is Exist....");
                    }
                    // Keeps the bond, does not force DFU, and asks for a packet receipt
                    // notification after every single packet.
                    startDFURun(mBleService.getConnectDevice(), true, false, true, 1, BleManager.getInstance().mainActivity.getApplicationContext().getCacheDir().getPath() + "");
                }
            }
        }
    };


    /**
     * Bind callback chain: store the service, post SERVICE_BIND so the data listener is attached
     * on the main looper, then initialise Bluetooth. If Bluetooth is off, the user is asked to
     * enable it; otherwise the location permission and location settings flow runs.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBleService = ((BleService.LocalBinder) service).getService();
            if (mBleService != null) {
                mHandler.sendEmptyMessage(SERVICE_BIND);
            }
            // A failed initialize only shows a toast; the rest of the flow is skipped.
            if (!mBleService.initialize()) {
                Toast.makeText(BleManager.getInstance().mainActivity, "\u5f53\u524d\u8bbe\u5907\u4e0d\u652f\u6301\u84dd\u72594.0\uff0c\u5c06\u65e0\u6cd5\u6b63\u5e38\u4f7f\u7528\u5947\u601d\u677f!", Toast.LENGTH_SHORT).show();
            } else {
                if (!mBleService.isEnableBluetooth()) {
                    //请求打开蓝牙页面
                    try {
                        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                        // startActivityForResult can throw if no activity handles the request;
                        // that case shows a toast instead.
                        BleManager.getInstance().mainActivity.startActivityForResult(enableBtIntent, REQUEST_CODE_ACCESS_COARSE_LOCATION);
                    } catch (Exception e) {
                        Toast.makeText(BleManager.getInstance().mainActivity, "\u6ca1\u6709\u6743\u9650\u62c9\u8d77\u84dd\u7259\u83dc\u5355!", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    verifyIfRequestPermission();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Clears the service and closes the gate so no command is written to a service that is
            // gone.
            mBleService = null;
            mIsBind = false;
            canOpenIndenty = false;
        }
    };


    /**
     * Bound to the main looper so setBleServiceListener runs on the main thread whatever thread
     * delivered the bind callback.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SERVICE_BIND:
                    setBleServiceListener();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Forwards each DFU stage as text to Unity's configTag2 channel; startDFURun registers it
     * before starting the upload.
     */
    DfuProgressListener mDfuProgressListener = new DfuProgressListener() {
        @Override
        public void onDeviceConnecting(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onDeviceConnecting...");
        }

        @Override
        public void onDeviceConnected(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onDeviceConnected...");
        }

        @Override
        public void onDfuProcessStarting(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onDeviceConnected...");
        }

        @Override
        public void onDfuProcessStarted(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onDfuProcessStarted...");
        }

        @Override
        public void onEnablingDfuMode(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onEnablingDfuMode...");
        }

        @Override
        public void onProgressChanged(String deviceAddress, int percent, float speed, float avgSpeed, int currentPart, int partsTotal) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onProgressChanged " + percent);
        }

        @Override
        public void onFirmwareValidating(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onFirmwareValidating");
        }

        @Override
        public void onDeviceDisconnecting(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU onDeviceDisconnecting");
        }

        @Override
        public void onDeviceDisconnected(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
        }

        @Override
        public void onDfuCompleted(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU \u5df2\u7ecf\u6210\u529f\u5b8c\u6210");
        }

        @Override
        public void onDfuAborted(String deviceAddress) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "DFU \u5df2\u7ecf\u7ec8\u6b62\u8c03\u7528");
        }

        @Override
        public void onError(String deviceAddress, int error, int errorType, String message) {
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "" + message);
        }
    };

    int scalenum = 0;
    /**
     * When true, StartScanBLEDirect tries one direct connection to the saved address before
     * falling back to a scan.
     */
    Boolean ISChangeLink = false;

    // 下载固件包，完成后通知 handler
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Gives the worker thread its own looper. quitSafely is called before loop, so loop
            // returns at once and the thread ends after the download.
            Looper.prepare();
            HttpDownloader downloader = new HttpDownloader();
            // The host comes from the firmware.host system property when set, otherwise from the
            // built-in default.
            String url = System.getProperty("firmware.host", "https://firmware.example") + "/download/dfu_ota_app.zip";
            // The zip is written into the app cache directory, the same path the handler later
            // passes to startDFURun.
            String path = BleManager.getInstance().mainActivity.getApplicationContext().getCacheDir().getPath() + "";
            if (downloader.downlaodFile(url, path, "") == 0) {
                Message msg = new Message();
                Bundle data = new Bundle();
                data.putString("value", "Success");
                msg.setData(data);
                handler.sendMessage(msg);
            }
            Looper.myLooper().quitSafely();
            Looper.loop();
        }
    };

    private BleManager() {
    }

    /**
     * Holder class; the JVM creates the instance when the holder is first initialised, and class
     * initialisation is thread-safe.
     */
    public static class BleInstance {
        private final static BleManager huaweiInstance = new BleManager();
    }

    public static BleManager getInstance() {
        return BleInstance.huaweiInstance;
    }

    /**
     * Builds a DFU request for the device's address and name, sends the file path to Unity,
     * registers the progress listener with the activity and starts DfuService. The same path is
     * given to setZip both as a Uri and as a plain path.
     */
    private void startDFURun(BluetoothDevice bluetoothDevice, boolean keepBond, boolean force, boolean PacketsReceipt, int numberOfPackets, String filePath) {
        DfuServiceInitiator stater = new DfuServiceInitiator(bluetoothDevice.getAddress())
                .setDeviceName(bluetoothDevice.getName())
                .setKeepBond(keepBond)
                .setForceDfu(force)
                .setPacketsReceiptNotificationsEnabled(PacketsReceipt)
                .setPacketsReceiptNotificationsValue(numberOfPackets);
        UnityPlayer.UnitySendMessage(MainName, "configTag2", "" + filePath);
        Uri uri = Uri.parse(filePath);

        stater.setZip(uri, filePath);
        DfuServiceListenerHelper.registerProgressListener(mainActivity, mDfuProgressListener);
        stater.start(mainActivity, DfuService.class);
    }

    /**
     * Only raises the flag; the firmware download starts on the next service discovery in
     * ServicesDiscovered.
     */
    public void DFU() {
        dfu_running = true;
    }


    /**
     * First handshake step. It enables notifications, writes the request 200 ms later and checks
     * again after one second. If the reply has not been parsed by then (Login_Start still true),
     * it reports to the crash reporter and calls login() again. Retries therefore repeat about
     * every second until the reply clears Login_Start or current_service becomes null.
     */
    public void login() {
        if (current_service != null) {
            // Login_Ended is set by the reply parser, so a finished login is not repeated until
            // RecDisConnect or stop resets it.
            if (!Login_Ended) {
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                Login_Start = true;
                Login_Ended = false;
                Handler handler = new Handler(Looper.getMainLooper());
                // The 200 ms delay puts the write after the notification-enable request issued
                // just above.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBleService.writeCharacteristic(current_service, CHARSET_UUID, new byte[]{});
                            handler.removeCallbacks(this);
                        } catch (Exception e) {
                            CrashReport.postCatchedException(e);
                        }

                    }
                }, 200);
                Handler handler2 = new Handler(Looper.getMainLooper());
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Login_Start) {
                            CrashReport.postCatchedException(new Throwable(""));
                            getInstance().login();
                        }
                        handler2.removeCallbacks(this);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Waits 200 ms before writing the identification command and enabling notifications, so it can
     * be called straight after the login acknowledgement. With the gate closed it only records
     * beforeRunning.
     */
    public void openIdentification() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (current_service != null) {
                    //判断是否可以操作UUID
                    if (canOpenIndenty) {
                        mBleService.writeCharacteristic(current_service, CHARSET_UUID, new byte[]{});
                        BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                        mBleService.setCharacteristicNotification(charact_tmp, true);
                        jmp_check = false;
                    } else {
                        beforeRunning = true;
                    }

                }
            }
        }, 200);
    }

    /**
     * Same command sequence as openIdentification but immediate, and the only variant that sets
     * jmp_check to true; it also sends a message to Unity first.
     */
    public void openIdentification100() {
        if (current_service != null) {
            //判断是否可以操作UUID
            if (canOpenIndenty) {
                //发送unity消息
                UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, new byte[]{});
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                jmp_check = true;
            } else {
                beforeRunning = true;
            }
        }
    }

    /**
     * Immediate identification command that leaves jmp_check false; it does nothing when
     * current_service is null.
     */
    public void openIdentification300() {

        if (current_service != null) {
            //判断是否可以操作UUID
            if (canOpenIndenty) {
                //发送unity消息
                UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, new byte[]{});
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                jmp_check = false;
            } else {
                beforeRunning = true;
            }
        }
    }


    /**
     * Same sequence as openIdentification300, including jmp_check false.
     */
    public void openIdentification400() {

        if (current_service != null) {
            //判断是否可以操作UUID
            if (canOpenIndenty) {
                //发送unity消息
                UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, new byte[]{});
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                jmp_check = false;
            } else {
                beforeRunning = true;
            }
        }
    }

    /**
     * Enables notifications, then writes the battery request 200 ms later. The reply is mapped by
     * the notification handler to electricity_01 to electricity_03.
     */
    public void getBattery() {
        if (current_service != null) {
            //判断是否可以操作UUID
            if (canOpenIndenty) {
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBleService.writeCharacteristic(current_service, CHARSET_UUID, new byte[]{});
                            jmp_check = false;
                            handler.removeCallbacks(this);
                        } catch (Exception e) {
                            CrashReport.postCatchedException(e);
                        }
                    }
                }, 200);
            } else {
                beforeRunning = true;
            }
        }
    }


    /**
     * Writes the version request 200 ms after enabling notifications. Unlike login it has no retry
     * timer; the reply parser clears Version_Start and sets Version_Ended.
     */
    public void getVersion() {
        if (current_service != null) {
            if (canOpenIndenty) {
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                Version_Start = true;
                Version_Ended = false;
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBleService.writeCharacteristic(current_service, CHARSET_UUID, new byte[]{});
                            handler.removeCallbacks(this);
                        } catch (Exception e) {
                            CrashReport.postCatchedException(e);
                        }

                    }
                }, 200);
                if (Version_Start) {
                }
            }
        }
    }

    /**
     * Unlike login and getBattery, these one-shot commands write first and then enable
     * notifications, with no delay between them.
     */
    public void singleQuery() {
        if (canOpenIndenty) {
            //发送unity消息
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
            if (current_service != null) {
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, new byte[]{});
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
            }
        }
    }

    /**
     * Requires the gate open and a current service; otherwise nothing is sent, not even the Unity
     * message.
     */
    public void closeIdentification() {
        if (canOpenIndenty) {
            //发送unity消息
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
            if (current_service != null) {
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, new byte[]{});
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
            }
        }
    }

    /**
     * Sends the command and enables notifications but does not set dfu_running; DFU() does that.
     */
    public void startDFU() {
        if (canOpenIndenty) {
            //发送unity消息
            UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
            if (current_service != null) {
                mBleService.writeCharacteristic(current_service, CHARSET_UUID, new byte[]{});
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
            }
        }
    }

    /**
     * Safe to call before the service is bound; it then does nothing.
     */
    public void stopScan() {
        if (mBleService != null) {
            mBleService.scanLeDevice(false);
        }
    }

    /**
     * Resolves the name to an address from the current scan results before stopping the scan, then
     * acts 200 ms later. It saves the name and address to preferences when the name changed and
     * makes this name the only remembered device. An unknown name or a refused connect closes the
     * link, clears the scan list and starts a new scan.
     */
    public void connectPad(final String name) {

        System.out.println("[MATHPAD] CONNECTPAD " + name);
        final String tmpDevAddress = allMap.get(name);
        stopScan();
        Handler mhandle = new Handler(Looper.getMainLooper());
        mhandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBleService != null) {
                    // mSharedPreferences is assigned in startBle, which must have run.
                    String deviceName = mSharedPreferences.getString("deviceName", "");
                    if (!deviceName.equals(name)) {
                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                        mEditor.putString("deviceName", name);
                        mEditor.putString("devicemac", tmpDevAddress);
                        Log.i("", "deviceName:" + name + ":devicemac" + tmpDevAddress);
                        mEditor.commit();
                        deviceName = name;
                    }
                    memory_devices.clear();
                    if (!deviceName.equals("")) {
                        memory_devices.add(deviceName);
                    }
                    if (tmpDevAddress != null) {
                        if (mBleService.connect(tmpDevAddress)) {
                            System.out.println("[MATHPAD] CONNECTPAD " + name + " SUCCESS!!");

                        } else {
                            canOpenIndenty = false;
                            //不连接，为断线状态
                            Log.i(MainName, "okidPadCmdble_lostconnect");
                            mBleService.close();
                            allMap.clear();
                            scanOnce = false;
                            mBleService.scanLeDevice(true);
                        }
                    } else {
                        canOpenIndenty = false;
                        //不连接，为断线状态
                        mBleService.close();
                        Log.i(MainName, "okidPadCmdble_lostconnect");
                        allMap.clear();
                        scanOnce = false;
                        mBleService.scanLeDevice(true);
                    }
                }
            }
        }, 200L);
    }

    /**
     * Turns each byte into two uppercase hex digits, high nibble first. Example: 0x3C gives high
     * nibble 3 and character '3', and low nibble 12 gives 'A' + 2 = 'C', so the result is "3C".
     */
    public static String byte2String(byte[] byteArray) {
        char[] result = new char[byteArray.length * 2];
        for (int i = 0; i < byteArray.length; i++) {
            char temp;
            temp = (char) ((byteArray[i] & 0xf0) >> 4 & 0xf);
            result[i * 2] = (char) (temp > 9 ? temp + 'A' - 10 : temp + '0');
            temp = (char) (byteArray[i] & 0xf);
            result[i * 2 + 1] = (char) (temp > 9 ? temp + 'A' - 10 : temp + '0');
        }
        return new String(result);
    }

    // 十六进制字符串转字节数组
    public static byte[] string2Byte(String s) {
        int j = 0;
        byte result[] = new byte[s.length() / 2];
        for (int i = 0; i < ((s.length()) + 1) / 2; i++) {
            result[i] = char2Byte(s.charAt(j++));
            result[i] = (byte) (char2Byte(s.charAt(j++)) + (result[i] << 4));
        }
        return result;
    }

    /**
     * Hex digit value 0-15, or -1 for any other character.
     */
    public static byte char2Byte(char ch) {
        if ('a' <= ch && ch <= 'f') {
            return (byte) (ch - 'a' + 10);
        } else if ('A' <= ch && ch <= 'F') {
            return (byte) (ch - 'A' + 10);
        } else if ('0' <= ch && ch <= '9') {
            return (byte) (ch - '0');
        } else {
            return -1;
        }
    }

    /**
     * Zero-pads each byte to two digits and uppercases. Example: {0x0A, 0xFF} becomes "0AFF".
     */
    public static String bytes2HexString(byte[] b) {
        String ret = "";
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) {
                hex = '0' + hex;
            }
            ret += hex.toUpperCase();//大写显示
        }
        return ret;
    }

    private void TomYuanLog(String data) {
        System.out.println(data);
    }

    private void checkPermission() {
    }

    /**
     * Reports whether the network location provider is enabled.
     */
    private boolean checkGPSIsOpen() {
        LocationManager locationManager
                = (LocationManager) mainActivity.getSystemService(Context.LOCATION_SERVICE);

        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public void showToast(String info) {
        Toast.makeText(mainActivity, info, Toast.LENGTH_LONG).show();
    }

    /**
     * On API 23 and above, when location is off, shows a dialog whose positive button opens the
     * location settings screen (request code 1315). Failures to open it are ignored; on older
     * versions nothing is shown.
     */
    private void openGPSSettings() {
        boolean isOpen = checkGPSIsOpen();
        if (isOpen == false) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                new AlertDialog.Builder(BleManager.getInstance().mainActivity).setTitle("")
                        .setMessage("\u5b66\u4e60\u5b9d\u84dd\u7259\u529f\u80fd\u9700\u8981\u5f00\u542f\u60a8\u7684GPS\u529f\u80fd")
                        .setPositiveButton("", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                try {
                                    BleManager.getInstance().mainActivity.startActivityForResult(intent, 1315);

                                } catch (Exception ex) {
                                }
                            }
                        })
                        .setNegativeButton("", null)
                        .create()
                        .show();
        }
    }

    /**
     * On API 23+ without coarse location, it requests that permission with code 100, which
     * onRequestPermissionsResult checks. Otherwise it goes on to the location-settings check. When
     * a request is made, the settings dialog is not shown in this call.
     */
    private void verifyIfRequestPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mainActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mainActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 100);
        } else {
            openGPSSettings();
        }
    }

    /**
     * Installs the only data handler. Read and descriptor callbacks are empty, and all parsing
     * happens in onCharacteristicChanged on the assembled frame.
     */
    private void setBleServiceListener() {
        if (mBleService != null) {
            mBleService.setOnDataAvailableListener(
                    new BleListener.OnDataAvailableListener() {
                        @Override
                        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

                        }

                        @Override
                        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                            // Marks that data has arrived; the connectPadMac watchdog reads this
                            // after 10 seconds.
                            islink = true;
                            byte[] bytes = characteristic.getValue();
                            String dat = bytes2HexString(bytes);
                            // From here on the frame text is lowercase hex, which is what the
                            // comparisons below expect.
                            dat = dat.toLowerCase();
                            long new_tm = System.currentTimeMillis();
                            // Every raw packet is echoed to Unity with its arrival time before any
                            // parsing.
                            UnityPlayer.UnitySendMessage(MainName, "configTag2", "OUT[ " + new_tm + "" + dat);
                            curr_tm = new_tm;
                            if (dat.equals("") || dat.equals("")) {
                            } else {
                                try {

                                    UnityPlayer.UnitySendMessage(MainName, "configTag2", "CURRTEXT:" + currText);
                                    // Adds this packet to currText and sets finished when the
                                    // frame is complete; nothing below runs until then.
                                    getInstance().dealString(dat);
                                    if (getInstance().finished) {
                                        // The first six characters select the frame kind and the
                                        // next four hold the status. A frame shorter than ten
                                        // characters throws here and lands in the catch at the
                                        // end.
                                        String len_header = getInstance().currText.substring(0, 6);
                                        String Status = getInstance().currText.substring(6, 10);
                                        if (getInstance().currText.equals("")) {
                                            UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "chargingCode");
                                        }
                                        if (getInstance().currText.equals("")) {
                                            UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "clear");
                                        } else if (len_header.equals("")) {
                                            // Takes the 16 hex characters (8 bytes) at positions
                                            // 12-28 and pads them with 16 zeros to a 16-byte
                                            // block. It AES-encrypts the block and passes the
                                            // first 32 hex characters of the result to logined.
                                            // Login_Start is cleared so the login retry timer
                                            // stops.
                                            String rnd_code = getInstance().currText.substring(12, 28);
                                            byte[] bit = string2Byte(rnd_code + "0000000000000000");
                                            byte[] en_bit = AES.encrypt(bit);
                                            String password_str = byte2String(en_bit);
                                            password_str = password_str.substring(0, 32);
                                            logined(password_str);
                                            Login_Start = false;
                                            Login_Ended = true;
                                        } else if (len_header.equals("")) {
                                            // Runs once per connection, because the gate is opened
                                            // here and only disconnects close it again. Status
                                            // "0000" also tells Unity the pad is connected and
                                            // asks for the version. Any other status still opens
                                            // the gate and starts identification, but sends no
                                            // connected message.
                                            if (!canOpenIndenty) {
                                                if (Status.equals("0000")) {
                                                    System.out.println("");
                                                    Logined_Start = false;
                                                    Logined_Ended = true;
                                                    UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_connected");
                                                    UnityPlayer.UnitySendMessage(MainName, "configTag2", "\u84dd\u7259\u8fde\u63a5\u6210\u529f\uff01");
                                                    canOpenIndenty = true;
                                                    openIdentification();
                                                    if (beforeRunning) {
                                                        beforeRunning = false;
                                                    }
                                                    getVersion();
                                                } else {
                                                    canOpenIndenty = true;
                                                    openIdentification();
                                                }

                                            }
                                            // During a firmware update, a new scan starts one
                                            // second after the acknowledgement.
                                            if (getInstance().dfu_running) {
                                                Handler mHandle = new Handler();
                                                mHandle.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        getInstance().StartScanBLE();
                                                    }
                                                }, 1000);
                                            }
                                        } else if (len_header.equals("")) {
                                            // Battery level is the byte at characters 12-14; only
                                            // 01, 02 and 03 produce a message, and any other value
                                            // is ignored.
                                            String battery = getInstance().currText.substring(12, 14);
                                            if (battery.equals("01")) {
                                                UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "electricity_01");
                                            } else if (battery.equals("02")) {
                                                UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "electricity_02");
                                            } else if (battery.equals("03")) {
                                                UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "electricity_03");
                                            }
                                        } else if (len_header.equals("")) {
                                            // The whole frame is sent to Unity's MacId target, and
                                            // the version exchange is marked finished.
                                            getInstance().currText.substring(28, 40);
                                            UnityPlayer.UnitySendMessage(MainName, "MacId", "" + getInstance().currText);
                                            getInstance().Version_Start = false;
                                            getInstance().Version_Ended = true;
                                        } else if (getInstance().currText.length() > 20) {
                                            String number = getInstance().currText.substring(12, 14);
                                            int label_num = Integer.parseInt(number, 10);
                                            int total_len1 = label_num * 26 + 14 + 4;
                                            int total_len2 = label_num * 32 + 14 + 4;
                                            if (total_len1 == getInstance().currText.length()) {
                                                label_array.clear();
                                                int current_start_position = 14;
                                                // The length check uses the full count, but at most
                                                // the first 6 labels are read. Example: 8 labels in
                                                // a 226-character frame yields 6 entries.
                                                if (label_num > 6) {//最多处理6个标签
                                                    label_num = 6;
                                                }
                                                // 26-character layout: 16 characters of tag id, 2
                                                // skipped, then 8 characters of value, joined as
                                                // "id-value".
                                                for (int j = 0; j < label_num; j++) {
                                                    //读取num张标签号
                                                    String tagId = getInstance().currText.substring(current_start_position, current_start_position + 16);
                                                    //读取num张标签号时长
                                                    String tagValue = getInstance().currText.substring(current_start_position + 18, current_start_position + 26);
                                                    current_start_position += 26;
                                                    String currentString = tagId + "-" + tagValue;
                                                    if (label_array.indexOf(currentString) == -1) {
                                                        label_array.add(currentString);
                                                    }
                                                }
                                                String str_last = "";
                                                for (int j = 0; j < label_array.size(); j++) {
                                                    str_last += label_array.get(j) + ",";
                                                }
                                                if (!str_last.equals("")) {
                                                    // Drops the trailing comma. Example: "a-1,b-2,"
                                                    // becomes "a-1,b-2" before it goes to configTag.
                                                    str_last = trim(str_last, ",");
                                                    UnityPlayer.UnitySendMessage(MainName, "configTag", str_last);
                                                    Log.i("", str_last + "");
                                                }
                                            } else if (total_len2 == getInstance().currText.length()) {
                                                label_array.clear();
                                                int current_start_position = 14;
                                                if (label_num > 6) {//最多处理6个标签

                                                    label_num = 6;
                                                }
                                                // 32-character layout: the 8-character value follows
                                                // the 16-character id directly, and the last 8
                                                // characters of each entry are skipped.
                                                for (int j = 0; j < label_num; j++) {
                                                    //读取num张标签号
                                                    String tagId = getInstance().currText.substring(current_start_position, current_start_position + 16);
                                                    //读取num张标签号时长
                                                    String tagValue = getInstance().currText.substring(current_start_position + 16, current_start_position + 24);
                                                    current_start_position += 32;
                                                    String currentString = tagId + "-" + tagValue;

                                                    if (label_array.indexOf(currentString) == -1) {

                                                        label_array.add(currentString);
                                                    }
                                                }
                                                String str_last = "";
                                                for (int j = 0; j < label_array.size(); j++) {

                                                    str_last += label_array.get(j) + ",";
                                                }
                                                if (!str_last.equals("")) {
                                                    str_last = trim(str_last, ",");
                                                    // This layout also echoes the raw frame to
                                                    // configTag2 before sending the label list.
                                                    UnityPlayer.UnitySendMessage(MainName, "configTag2", "LAST:" + getInstance().currText);
                                                    UnityPlayer.UnitySendMessage(MainName, "configTag", str_last);
                                                }

                                            }
                                        }
                                    }
                                } catch (StringIndexOutOfBoundsException e) {
                                    // Frames too short for the substrings above end here, and the
                                    // frame is not parsed further.
                                    UnityPlayer.UnitySendMessage(MainName, "configTag2", "");
                                }

                            }

                        }

                        @Override
                        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

                        }
                    }

            );
        }
    }

    /**
     * BIND_AUTO_CREATE creates BleService if needed; the rest of start-up continues in
     * serviceConnection.onServiceConnected.
     */
    private void doBindService() {
        Log.i("bleManager", "");
        Intent serviceIntent = new Intent(mainActivity, BleService.class);
        mainActivity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Counterpart of doBindService; Destroy calls it last.
     */
    public void DestroyServer() {
        mainActivity.unbindService(serviceConnection);
    }

    /**
     * Routes BleService broadcasts to the matching handler methods; the actions match those
     * registered by makeIntentFilter.
     */
    private BroadcastReceiver bleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String _action = intent.getAction();
            Log.i("", _action);
            switch (_action) {
                case "com.example.blelib.ACTION_BLUETOOTH_DIRECTFILED_DEVICE":
                    // Clearing the saved address makes StartScanBLEDirect fall back to a normal
                    // scan.
                    devicemac = "";
                    break;
                case "com.example.blelib.ACTION_BLUETOOTH_DEVICE":
                    getInstance().FindGetDev(intent);
                    break;
                case "com.example.blelib.ACTION_SCAN_FINISHED"://scanOver
                    getInstance().ScanOver();
                    break;
                case "com.example.blelib.ACTION_GATT_DISCONNECTED":
                    getInstance().RecDisConnect();
                    break;
                case "com.example.blelib.ACTION_GATT_SERVICES_DISCOVERED":
                    getInstance().ServicesDiscovered();
                    break;
                case "com.example.blelib.ACTION_GATT_CONNECTED":
                    System.out.println("[MATHPAD] ACTION_GATT_CONNECTED");
                    break;
                case "com.example.blelib.ACTION_UNFIND_DEVICE":
                    getInstance().MissFind();
                    break;

                // Marks the link disconnected so StartScanBLE will scan again, closes the GATT,
                // closes the gate and tells Unity the connection was lost.
                case "com.example.blelib.ACTION_UNMAC_ADDRESS":
                    getInstance().canOpenIndenty = false;
                    mBleService.mConnState = BluetoothProfile.STATE_DISCONNECTED;
                    mBleService.close();
                    Log.i(MainName, "Error 133E");
                    //ConnectionFailed
                    UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_lostconnect");
                    Log.i(MainName, "okidPadCmdble_lostconnect");
                    break;
                // Sent by connectPadMac's 10-second watchdog. It resets the state and closes the
                // link, but sends no Unity message.
                case "com.example.blelib.ACTION_GATT_CONNECTEDERROR":
                    mBleService.mConnState = BluetoothProfile.STATE_DISCONNECTED;
                    mBleService.close();
                    Log.i(MainName, "Error 133E");
                    break;
            }
        }
    };


    /**
     * Lists the same nine actions the receiver's switch handles; an action missing here never
     * reaches bleReceiver.
     */
    private static IntentFilter makeIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.blelib.ACTION_BLUETOOTH_DEVICE");
        intentFilter.addAction("com.example.blelib.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.blelib.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.blelib.ACTION_SCAN_FINISHED");
        intentFilter.addAction("com.example.blelib.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.blelib.ACTION_UNFIND_DEVICE");
        intentFilter.addAction("com.example.blelib.ACTION_UNMAC_ADDRESS");
        intentFilter.addAction("com.example.blelib.ACTION_GATT_CONNECTEDERROR");
        intentFilter.addAction("com.example.blelib.ACTION_BLUETOOTH_DIRECTFILED_DEVICE");
        return intentFilter;
    }

    /**
     * "1" only after checkBLE found an enabled adapter on a device with LE support; otherwise "0".
     */
    String bleState = "0";

    // 按字节异或校验
    public String bcc(String str) {
        Integer num = 0;
        for (int i = 0; i < str.length(); i += 2) {
            int n = Integer.parseInt(str.substring(i, i + 2), 16);
            num = num ^ n;
        }
        return Integer.toHexString(num);
    }


    // 拼接分段接收的数据帧
    public void dealString(String str) {
        Integer exist_header = str.indexOf("");
        Integer exist_ended = str.indexOf("55");
        if (exist_ended != -1) {
            if (!(str.substring(str.length() - 2, str.length()).equals("55"))) {
                exist_ended = -1;
            }
        }
        if (exist_header != -1) {
            if (!(str.substring(0, 4).equals("") && !str.substring(4, 6).equals("00"))) {
                exist_header = -1;
            }
        }
        if (exist_header != -1 && exist_ended == -1) {
            currText = str;
            finished = false;
        } else if (exist_header != -1 && exist_ended != -1 && exist_header < exist_ended) {
            currText = str;
            finished = true;
        } else if (exist_header == -1 && exist_ended != -1) {
            currText = currText + str;
            finished = true;
        }
        else if(exist_header == -1 && exist_ended == -1) {
            currText = currText + str;
            finished = false;
        }
    }


    //去掉首尾空格和指定字符
    public String trim(String source, String beTrim) {
        if (source == null) {
            return "";
        } else {

            source = source.trim();

            if (source.isEmpty()) {
                return "";
            } else {
                String beginChar = source.substring(0, 1);

                if (beginChar.equalsIgnoreCase(beTrim)) {
                    source = source.substring(1,
                            source.length());
                    beginChar = source.substring(0, 1);

                }
                String endChar = source.substring(source.length() - 1, source
                        .length());

                if (endChar.equalsIgnoreCase(beTrim)) {
                    source = source.substring(0, source.length() - 1);
                    endChar = source.substring(source.length() - 1, source
                            .length());

                }

                return source;
            }

        }
    }


    /**
     * Second handshake step. It builds the answer from the first 16 hex characters of the
     * encrypted code, their XOR check byte and the ender: 20 hex characters, 10 bytes. Example: a
     * check value of "c" is padded to "0c". The write is sent 200 ms after notifications are
     * enabled. Every second, while Logined_Start stays set, it re-sends the same 16 characters.
     */
    public void logined(String password) {
        if (current_service != null) {
            if (!Logined_Ended) {
                String s = password.substring(0, 16);
                String bcc_str = "";
                bcc_str += s;
                String bcc_byte = bcc(bcc_str);

                if (bcc_byte.length() == 1) {
                    bcc_byte = "0" + bcc_byte;
                }
                String last_str = "";
                last_str += s;
                last_str += bcc_byte;
                last_str += ENDER_STR;
                UnityPlayer.UnitySendMessage(MainName, "configTag2", "send login:" + last_str);
                final byte[] cmd = AES.parseHexStr2Byte(last_str);
                BluetoothGattCharacteristic charact_tmp = current_service.getCharacteristic(UUID.fromString(CHARSET_UUID));
                mBleService.setCharacteristicNotification(charact_tmp, true);
                System.out.println("[MATHPAD] LOGINED");
                Logined_Start = true;
                Logined_Ended = false;
                Handler handler = new Handler(Looper.getMainLooper());
                final String finalPassword = s;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBleService.writeCharacteristic(current_service, CHARSET_UUID, cmd);
                            handler.removeCallbacks(this);
                        } catch (Exception e) {
                            CrashReport.postCatchedException(e);
                        }

                    }
                }, 200);
                Handler handler2 = new Handler(Looper.getMainLooper());
                handler2.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (Logined_Start) {
                            CrashReport.postCatchedException(new Throwable(""));
                            logined(finalPassword);
                        }
                        handler2.removeCallbacks(this);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Order matters. Preferences are loaded first because the connect methods use them. The
     * receiver is registered before binding, so broadcasts sent by the service once it starts are
     * not missed.
     */
    public void startBle() {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(getInstance().mainActivity);
        devicemac = mSharedPreferences.getString("devicemac", "");
        fileStart();
        mainActivity.registerReceiver(bleReceiver, makeIntentFilter());
        doBindService();
    }

    /**
     * Request code 100 matches verifyIfRequestPermission; either answer only shows a toast.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        if (requestCode == 100 && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mainActivity, "", Toast.LENGTH_SHORT).show();
            } else if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(mainActivity, "", Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.i("", "ttt" + requestCode);
        }
    }

    /**
     * When ISChangeLink is set and an address is saved, it marks the link as connecting and
     * connects to that address. The flag is reset, so this happens once. Because the state is set
     * to connecting, StartScanBLE skips scanning while the attempt runs.
     */
    public void StartScanBLEDirect() {
        if (ISChangeLink) {
            if (devicemac != null && devicemac.length() > 0) {
                Log.i("", "" + devicemac);
                mBleService.mConnState = BluetoothProfile.STATE_CONNECTING;
                connectPadMac(devicemac);
                ISChangeLink = false;
                return;
            } else {
                Log.i("", "miss");
            }
        }
        Log.i("", "--");
        StartScanBLE();
    }

    /**
     * Direct connection by address, done 200 ms after stopping the scan. If connect is accepted, a
     * 10-second watchdog checks whether any notification arrived. With none, it broadcasts the
     * connection-error action so the receiver closes the link; with data, it saves the address. A
     * refused connect or null address closes the link, clears the scan list and starts a new scan.
     */
    public void connectPadMac(final String tmpDevAddress) {
        System.out.println("[MATHPAD] CONNECTPAD " + tmpDevAddress);
        stopScan();
        Handler mhandle = new Handler(Looper.getMainLooper());
        mhandle.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBleService != null) {
                    memory_devices.clear();
                    if (tmpDevAddress != null) {
                        if (mBleService.connect(tmpDevAddress)) {
                            // 10秒后仍未收到数据则视为连接失败
                            Handler mHandle = new Handler(Looper.getMainLooper());
                            mHandle.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!islink) {
                                        Intent mIntent = new Intent("com.example.blelib.ACTION_GATT_CONNECTEDERROR");
                                        mainActivity.sendBroadcast(mIntent);
                                        Log.e("blemange", "ACTION_GATT_CONNECTEDERROR");
                                    } else {
                                        SharedPreferences.Editor mEditor = mSharedPreferences.edit();
                                        mEditor.putString("devicemac", tmpDevAddress);
                                        Log.i("", "::devicemac" + tmpDevAddress);
                                        mEditor.commit();
                                    }
                                }
                            }, 10000);

                            System.out.println("[MATHPAD] CONNECTPAD  SUCCESS!!");

                        } else {
                            canOpenIndenty = false;
                            //不连接，为断线状态
                            Log.i(MainName, "okidPadCmdble_lostconnect");
                            mBleService.close();
                            allMap.clear();
                            scanOnce = false;
                            mBleService.scanLeDevice(true);
                        }
                    } else {
                        canOpenIndenty = false;
                        //不连接，为断线状态
                        mBleService.close();
                        Log.i(MainName, "okidPadCmdble_lostconnect");
                        allMap.clear();
                        scanOnce = false;
                        mBleService.scanLeDevice(true);
                    }
                }
            }
        }, 200L);
    }

    /**
     * Returns early while connected or connecting, so a scan cannot disturb an active link. When
     * Bluetooth is off it asks Unity to show its prompt, and still clears the list and starts the
     * scan.
     */
    public void StartScanBLE() {
        System.out.println("");
        if (mBleService != null) {
            // 已连接(2)或正在直连(1)时不扫描
            if (mBleService.mConnState == BluetoothProfile.STATE_CONNECTED || mBleService.mConnState == BluetoothProfile.STATE_CONNECTING) {
                Log.i("blemanager", "" + mBleService.mConnState);
                return;
            }
            if (mBleService.isEnableBluetooth()) {
                Log.i("blemanager", "");
                allMap.clear();
                scanOnce = false;
                mBleService.scanLeDevice(true);
                UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "closeBluetoothBanner");
            } else {
                Log.i("blemanager", "");
                UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "PopBlueTooth");
                allMap.clear();
                scanOnce = false;
                mBleService.scanLeDevice(true);
            }
        } else {
            Log.i("blemanager", "");
        }
    }

    /**
     * Hashes the UTF-8 bytes and returns lowercase hex with two digits per byte. Example: byte
     * 0x0a becomes "0a". It returns null if the digest algorithm or the encoding is unavailable.
     */
    public static String stringToMD5(String string) {
        byte[] hash;

        try {
            hash = MessageDigest.getInstance("").digest(string.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        StringBuilder hex = new StringBuilder(hash.length * 2);
        for (byte b : hash) {
            if ((b & 0xFF) < 0x10)
                hex.append("0");
            hex.append(Integer.toHexString(b & 0xFF));
        }
        return hex.toString();
    }

    /**
     * Adds the scanned device under its name, keeping the first address for a repeated name. If
     * the remembered pad is among the names, the map collapses to that single entry, so Unity is
     * offered only that pad. Otherwise all names go out comma-separated. Iteration order follows
     * the HashMap and is not the discovery order.
     */
    void FindGetDev(Intent intent) {

        System.out.println("[MATHPAD] ACTION_BLUETOOTH_DEVICE " + intent.getStringExtra("name"));
        String tmpDevName = intent.getStringExtra("name");
        String tmpDevAddress = intent.getStringExtra("address");
        if (!allMap.containsKey(tmpDevName)) {
            allMap.put(tmpDevName, tmpDevAddress);
        }
        if (allMap.size() > 0) {
            String PadNames = "";
            Set<String> keys = allMap.keySet();
            Boolean exist = false;

            for (int i = 0; i < getInstance().memory_devices.size(); i++) {
                if (keys.contains(memory_devices.get(i))) {
                    String tmpAddress = allMap.get(memory_devices.get(i));
                    allMap.clear();
                    allMap.put(memory_devices.get(i), tmpAddress);
                    exist = true;
                }
            }
            if (exist) {
                PadNames = "";
                for (Map.Entry<String, String> entry : allMap.entrySet()) {
                    String key = entry.getKey();
                    if (!PadNames.equals("")) {
                        PadNames += "," + key;
                    } else {
                        PadNames = key;
                    }
                }
                UnityPlayer.UnitySendMessage(MainName, "okidsPadString", PadNames);
            } else {
                PadNames = "";
                for (Map.Entry<String, String> entry : allMap.entrySet()) {
                    String key = entry.getKey();
                    if (!PadNames.equals("")) {
                        PadNames += "," + key;
                    } else {
                        PadNames = key;
                    }
                }
                UnityPlayer.UnitySendMessage(MainName, "okidsPadString", PadNames);
            }
        }
    }

    /**
     * Resets every handshake flag so the next connection repeats login from the start, closes the
     * GATT, closes the gate, tells Unity and calls BleServerOnLive's DisServerHeart.
     */
    void RecDisConnect() {
        islink = false;
        Login_Ended = false;
        Login_Start = false;
        Logined_Ended = false;
        Logined_Start = false;
        Version_Ended = false;
        Version_Start = false;
        if (mBleService == null) {
        } else {
            canOpenIndenty = false;
            mBleService.close();
            Log.i(MainName, "okidPadCmdble_disconnect");
            getInstance().canOpenIndenty = false;
        }
        UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_disconnect");
        BleServerOnLive.getInstance().DisServerHeart();
        System.out.println("");
    }

    /**
     * Clears the result list once Unity has been told the scan ended, so the next scan starts from
     * an empty list; exceptions here are ignored.
     */
    void ScanOver() {
        try {
            UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "scanOnce");
            Log.i(MainName, "okidPadCmdscanOnce");
            allMap.clear();
        } catch (Exception e) {

        }

    }

    /**
     * Looks up NEED_SERVICE on the connected GATT. In DFU mode it starts the firmware download
     * thread after 200 ms; otherwise it starts the login handshake. If the service is missing,
     * current_service is null and login does nothing.
     */
    void ServicesDiscovered() {
        System.out.println("[MATHPAD] ACTION_GATT_SERVICES_DISCOVERED");
        if (mBleService != null) {
            BluetoothGatt gatt = mBleService.getGatt();
            if (gatt != null) {
                current_service = gatt.getService(UUID.fromString(NEED_SERVICE));
                if (getInstance().dfu_running) {
                    Handler mHandle = new Handler(Looper.getMainLooper());
                    mHandle.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            new Thread(runnable).start();
                        }
                    }, 200);

                } else {
                    System.out.println("[MATHPAD] LOGIN");
                    getInstance().login();
                }
            }
        } else {
            Log.i(MainName, "miss");
        }
    }

    /**
     * Closes through the static BleService instance rather than mBleService and tells Unity the
     * connection was lost.
     */
    void MissFind() {
        canOpenIndenty = false;
        BleService.getInstance().close();
        Log.i(MainName, "okidPadCmdble_lostconnect");
        UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_lostconnect");
    }


    /**
     * The receiver handles this broadcast by clearing the saved address.
     */
    void SendBosentDirLink() {
        Intent mIntent = new Intent("com.example.blelib.ACTION_BLUETOOTH_DIRECTFILED_DEVICE");
        mainActivity.sendBroadcast(mIntent);
    }

    /**
     * While this flag is set, stop() does nothing; startAutoDisconnect clears it.
     */
    public void BidAutoDisconnect() {
        bidAutoDisconnect = true;
    }

    public void startAutoDisconnect() {
        bidAutoDisconnect = false;
    }

    /**
     * When not blocked, it disconnects and resets the handshake flags. Unlike RecDisConnect, it
     * marks the version exchange finished and sends ble_disconnect2. The flags are reset only
     * while the service is bound.
     */
    public void stop() {
        if (!bidAutoDisconnect) {
            Disconnect();
            if (mBleService != null) {
                canOpenIndenty = false;
                UnityPlayer.UnitySendMessage(MainName, "okidPadCmd", "ble_disconnect2");
                canOpenIndenty = false;
                Version_Start = false;
                Version_Ended = true;
                Login_Ended = false;
                Login_Start = false;
                Logined_Ended = false;
                Logined_Start = false;
                System.out.println("");
                CrashReport.postCatchedException(new Throwable(""));

            }
        }
    }

    /**
     * Tears down in order: connection, BleServerOnLive, service, binding. The first two stages are
     * each wrapped in their own catch, so a failure there still lets the unbind run.
     */
    public void Destroy() {
        try {
            stop();
            BleServerOnLive.getInstance().Destroy();
        } catch (Exception e) {

        }
        try {
            if (mBleService != null) {
                mBleService.Destroy();
                canOpenIndenty = false;
            }
        } catch (Exception e) {

        }
        DestroyServer();
    }


    /**
     * Asks the service to disconnect and closes the gate; the disconnect broadcast then runs
     * RecDisConnect.
     */
    public void Disconnect() {
        if (mBleService != null) {
            mBleService.disconnect();
            canOpenIndenty = false;
        }
        System.out.println("");
    }

    public void Close() {

        if (mBleService != null) {
            mBleService.close();
        }
        try {
            // unregisterReceiver throws for a receiver that is not registered, so a second Close
            // or a Close before startBle is ignored.
            mainActivity.unregisterReceiver(bleReceiver);
        } catch (Exception e) {

        }
    }

    public String GetBleState() {
        return bleState;
    }


    /**
     * Needs a context that can query package features; the result is read later through
     * GetBleState.
     */
    public void checkBLE(Context cox) {
        bleState = "0";
        android.bluetooth.BluetoothAdapter blueadapter = android.bluetooth.BluetoothAdapter.getDefaultAdapter();
        if (blueadapter != null && cox.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) && blueadapter.isEnabled()) {
            bleState = "1";
        }
    }

    /**
     * Reports to the crash reporter and shows a message dialog whose button only dismisses it.
     */
    public void BloothView() {
        CrashReport.postCatchedException(new Throwable(""));
        new AlertDialog.Builder(mainActivity).setTitle("")
                .setMessage("\u5b66\u4e60\u5b9d\u6570\u5b66\u9700\u8981\u8bbe\u5907\u652f\u6301\u84dd\u72594.0")
                .setPositiveButton("", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create()
                .show();

    }

    /**
     * 处理本地存储
     */
    public void fileStart() {
        // A local preferences object shadows the field here, so this works even before startBle
        // assigns mSharedPreferences. The first run writes "{}" to the cache file and sets
        // FileExist. Each run reloads the map and the remembered device name.
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(BleManager.getInstance().mainActivity);
        Boolean file_exist = mSharedPreferences.getBoolean("FileExist", false);
        if (!file_exist) {
            FileCacheUtil.setCache("{}", mainActivity, "mapCache.cache", 8);
            mSharedPreferences.edit().putBoolean("FileExist", true).apply();
        }
        String dat = FileCacheUtil.getCache(mainActivity, "mapCache.cache");
        try {
            mapObject = new JSONObject(dat);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        memory_devices.clear();
        String deviceName = mSharedPreferences.getString("deviceName", "");
        if (deviceName != "") {
            memory_devices.add(deviceName);
        }
    }
}
