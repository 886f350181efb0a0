/*
 * Runs the phone's Bluetooth Low Energy work as a bound Android service: it scans for peripherals,
 * holds one GATT connection at a time, and reads, writes and sets up notifications on that
 * connection. Callers get the object through LocalBinder or getInstance, call initialize to obtain
 * the adapter, then scan, connect, and wait for service discovery before touching characteristics.
 * Results go out two ways: optional listener objects receive the raw callbacks, and broadcast
 * Intents carry action strings with name and address extras. The single mBluetoothGatt handle is
 * shared by every read, write and notification method. Timed scans stop on their own after a
 * period taken in turn from a fixed table.
 */
package com.rennovex.math;

import android.app.Service;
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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The constructor wires up the scan and GATT callbacks at once, but framework calls such as
 * getSystemService, getPackageManager and sendBroadcast go through the Context the system attaches
 * when it creates the service, which is the object onBind records.
 */
public class BleService extends Service implements Constants,BleListener {
    private final static String TAG = BleService.class.getName();

    /**
     * Scan lengths in milliseconds, picked in turn by scanLeDevice(boolean); all six entries are
     * 10000, so every timed scan lasts 10 seconds.
     */
    private static final long[] SCAN_PERIOD = {10000L, 10000L, 10000L, 10000L, 10000L, 10000L};
    /**
     * Index of the next SCAN_PERIOD entry; it is static, so the rotation is shared by every
     * BleService object and survives rebinding.
     */
    private  static int scanTimes = 0;

    /**
     * Set by onBind and cleared by onUnbind; getInstance constructs a new object only while this
     * is null.
     */
    private static BleService instance = null;

    // Ble
    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The one GATT client handle used by every read, write and notification method; connect
     * replaces it and Destroy sets it to null.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * True from the start of a scan until a stop, whether by hand, by connect or by mScanRunnable;
     * while set, a second start is refused.
     */
    private boolean isScanning;
    /**
     * Mirrors the latest connection-state callback; close also clears it.
     */
    private boolean isConnect;

    /**
     * Last address passed to connect.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Devices seen in the current scan. It is cleared when a scan starts, holds every new device
     * whatever its name, and acts as the duplicate filter for the scan callbacks and ResBle.
     */
    public List<BluetoothDevice> mScanLeDeviceList = new ArrayList<BluetoothDevice>();

    /**
     * Public copy of the last connection state; connect sets CONNECTING before any callback
     * arrives.
     */
    public int mConnState = BluetoothProfile.STATE_DISCONNECTED;

    public MainActivity mainHandle = null;

    /**
     * Created in the constructor, so its delayed tasks run on the looper of the thread that
     * constructed the object.
     */
    private Handler mHandler;
    private Context context;
    private long mScanPeriod;

    private OnLeScanListener mOnLeScanListener;
    private OnConnectionStateChangeListener mOnConnectionStateChangeListener;
    private OnServicesDiscoveredListener mOnServicesDiscoveredListener;
    private OnDataAvailableListener mOnDataAvailableListener;
    private OnReadRemoteRssiListener mOnReadRemoteRssiListener;
    private OnMtuChangedListener mOnMtuChangedListener;

    /**
     * Only one of these two callbacks is non-null, chosen by API level in the constructor;
     * scanLeDevice stops a scan with the same object it started it with.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback;
    private ScanCallback mScanCallback;

    private final static String MainName = "BlueTooth";


    /**
     * Returned from onBind so that a bound client reaches this exact service object.
     */
    public class LocalBinder extends Binder {
        public BleService getService() {
            return BleService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    /**
     * Posted when a scan starts and removed by every stop; when it fires it ends the scan and
     * broadcasts the scan-finished action.
     */
    private final Runnable mScanRunnable = new Runnable() {
        @Override
        public void run() {
            scanLeDevice(false);
            broadcastUpdate("com.example.blelib.ACTION_SCAN_FINISHED");
        }
    };

    /**
     * Builds the callbacks once per object, so they exist before any scan or connect uses them:
     * the scan callback that matches the API level, and the GATT callback.
     */
    public BleService() {
        Log.i("搜索结果", "回调");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        if (result != null) {
                            BluetoothDevice device = result.getDevice();
                            if (device != null) {
                                String name = device.getName();
                                Log.i("搜索结果", "回调"+name);
                                // A device already in the list is ignored, so each device is
                                // reported at most once per scan. Every new device is recorded,
                                // but only names containing Xiao reach the listener and the
                                // broadcast.
                                if (mScanLeDeviceList != null && !mScanLeDeviceList.contains(device)) {
                                        mScanLeDeviceList.add(device);
                                        if (name != null && name.indexOf("Xiao")!=-1){
                                            if(mOnLeScanListener != null){
                                                mOnLeScanListener.onLeScan(device, result.getRssi(), result.getScanRecord().getBytes());
                                            }
                                            broadcastUpdate("com.example.blelib.ACTION_BLUETOOTH_DEVICE", result.getDevice());
                                        }
                                    }
                            }
                        }
                    }
                }
            };
        } else {
            mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, byte[] scanRecord) {
                    if (device == null)
                        return;
                    Log.i(TAG, "device name: " + device.getName() + ", address: " + device.getAddress());
                    String name = device.getName();
                        // Same filtering as the newer callback: record every new device, and pass
                        // on the raw scan record only for names containing Xiao.
                        if (mScanLeDeviceList != null && !mScanLeDeviceList.contains(device)) {
                            mScanLeDeviceList.add(device);
                            if (name != null && name.indexOf("Xiao")!=-1){
                                if (mOnLeScanListener != null) {
                                    mOnLeScanListener.onLeScan(device, rssi, scanRecord);
                                }

                                broadcastUpdate("com.example.blelib.ACTION_BLUETOOTH_DEVICE", device);
                            }
                        }
                }
            };
        }
        mGattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status,int newState) {
                System.out.println("[DEMOAPP:] - OldStatus:"+status+"; NewStatus:"+newState);
                // The listener gets the raw status and new state first. The branches below then
                // copy the state into isConnect and mConnState and broadcast it with the device
                // address.
                if (mOnConnectionStateChangeListener != null) {
                    mOnConnectionStateChangeListener.onConnectionStateChange(gatt, status,newState);
                }
                String intentAction;
                String address = gatt.getDevice().getAddress();
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    System.out.println("[DEMOAPP:] - onConnectionStateChange: DISCONNECTED: " + getConnectDevices().size());
                    intentAction = "com.example.blelib.ACTION_GATT_DISCONNECTED";
                    isConnect = false;
                    mConnState = BluetoothProfile.STATE_DISCONNECTED;
                    System.out.println("[DEMOAPP:] - Disconnected from GATT server.");
                    broadcastUpdate(intentAction, address);
                    // The handle is closed on every disconnect, so a new link has to go through
                    // connect, which builds a fresh one.
                    close();

                } else if (newState == BluetoothProfile.STATE_CONNECTING) {
                    System.out.println("[DEMOAPP:] - onConnectionStateChange: CONNECTING: " + getConnectDevices().size());
                    isConnect = false;
                    intentAction = "com.example.blelib.ACTION_GATT_CONNECTING";
                    mConnState = BluetoothProfile.STATE_CONNECTING;
                    System.out.println("[DEMOAPP:] - Connecting to GATT server.");
                    broadcastUpdate(intentAction, address);
                } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                    System.out.println("[DEMOAPP:] - onConnectionStateChange: CONNECTED: " + getConnectDevices().size());
                    intentAction = "com.example.blelib.ACTION_GATT_CONNECTED";
                    isConnect = true;
                    mConnState = BluetoothProfile.STATE_CONNECTED;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); //请求高优先级读写
                    }

                    broadcastUpdate(intentAction, address);
                    System.out.println("[DEMOAPP:] - Connected to GATT server.");

                    try {
                        // Blocks the callback thread for 600 ms before asking for service
                        // discovery; the outcome arrives in onServicesDiscovered.
                        Thread.sleep(600);
                        mBluetoothGatt.discoverServices();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
                    System.out.println("[DEMOAPP:] - onConnectionStateChange: DISCONNECTING: " + getConnectDevices().size());
                    isConnect = false;
                    intentAction = "com.example.blelib.ACTION_GATT_DISCONNECTING";
                    mConnState = BluetoothProfile.STATE_DISCONNECTING;
                    System.out.println("[DEMOAPP:] - Disconnecting from GATT server.");
                    broadcastUpdate(intentAction, address);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                // The listener sees every outcome, but the broadcast goes out only on
                // GATT_SUCCESS, so receivers can start using characteristics once it arrives.
                if (mOnServicesDiscoveredListener != null) {
                    mOnServicesDiscoveredListener.onServicesDiscovered(gatt, status);
                }
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    System.out.println("[DEMOAPP:] - GATT_SUCCESS");
                    broadcastUpdate("com.example.blelib.ACTION_GATT_SERVICES_DISCOVERED");
                } else {
                    Log.w(TAG, "onServicesDiscovered received: " + status);
                }
            }

            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                // Read results go only to the data listener; nothing is broadcast.
                if (mOnDataAvailableListener != null) {
                    mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
                super.onCharacteristicWrite(gatt, characteristic, status);
                String address = gatt.getDevice().getAddress();
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                // Values pushed by the peripheral after setCharacteristicNotification arrive here
                // and go only to the data listener.
                if (mOnDataAvailableListener != null) {
                    mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
                }
            }

            @Override
            public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                if (mOnDataAvailableListener != null) {
                    mOnDataAvailableListener.onDescriptorRead(gatt, descriptor, status);
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
                // Completes a readRemoteRssi request.
                if (mOnReadRemoteRssiListener != null) {
                    mOnReadRemoteRssiListener.onReadRemoteRssi(gatt, rssi, status);
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
                // Completes a requestMtu request with the size that was agreed.
                if (mOnMtuChangedListener != null) {
                    mOnMtuChangedListener.onMtuChanged(gatt, mtu, status);
                }
            }
        };

        mHandler = new Handler();
    }

    /**
     * The bound service once onBind has run; otherwise lazily creates the shared instance.
     * onUnbind clears it, so the next call builds a new one.
     */
    public static BleService getInstance() {
        if (instance == null) {
            synchronized (BleService.class) {
                if (instance == null) {
                    instance = new BleService();
                }
            }
        }
        return instance;
    }

    /**
     * Feeds a device found elsewhere into the same list and name filter as the scan callbacks. It
     * broadcasts but never calls the scan listener, and a device already listed is only logged.
     */
    public void ResBle(BluetoothDevice device){
        String name = device.getName();
        Log.i("收到蓝牙","name:"+name);
            if (!mScanLeDeviceList.contains(device)) {
                mScanLeDeviceList.add(device);
                if (name != null && name.indexOf("Xiao")!=-1){

                    Log.i("broadcastUpdate蓝牙","ACTION_BLUETOOTH_DEVICE");
                    broadcastUpdate("com.example.blelib.ACTION_BLUETOOTH_DEVICE", device);
                }
            }else{
                Log.i("蓝牙已经在了",".."+name);
            }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Records the service object the system created, so getInstance returns this bound object
        // from now on.
        instance = this;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Closes the GATT handle before clearing instance, so the next getInstance call builds a
        // new object.
        close();
        instance = null;
        return super.onUnbind(intent);
    }

    // 检测是否支持低功耗蓝牙
    public boolean isSupportBle() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // 初始化
    public boolean initialize() {
        if (!isSupportBle()) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mBluetoothManager == null) {
                mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            }
            if (mBluetoothManager == null) {
                System.out.println("[DEMOAPP] - Unable to initialize BluetoothManager.");
                return false;
            }else{
                System.out.println("[DEMOAPP] BLE initialize");
            }
            mBluetoothAdapter = mBluetoothManager.getAdapter();
            if (mBluetoothAdapter == null) {
                System.out.println("[DEMOAPP] - Unable to initialize mBluetoothAdapter");
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    // 是否打开蓝牙
    public boolean enableBluetooth(boolean enable) {
        // When enabling, an adapter that is already on gives true. When disabling, an adapter that
        // is already off gives false. For example, enable false on an off adapter returns false.
        if (enable) {
            if (!mBluetoothAdapter.isEnabled()) {
                return mBluetoothAdapter.enable();
            }
            return true;
        } else {
            if (mBluetoothAdapter.isEnabled())
                return mBluetoothAdapter.disable();
        }
        return false;
    }

    public boolean isEnableBluetooth() {
        return mBluetoothAdapter.isEnabled();
    }

    // 停止扫描BLE
    public void stopScan() {
        // Does nothing unless a scan is running.
        if (isScanning) {
            scanLeDevice(false);
        }
    }

    /**
     * Restarts classic discovery, cancelling a running one first.
     */
    private void startScanBluth(){
        if(mBluetoothAdapter.isDiscovering()){
            mBluetoothAdapter.cancelDiscovery();
        }
        mBluetoothAdapter.startDiscovery();

    }

    public void scanLeDevice(boolean enable, long scanPeriod) {
        if (enable) {
            //只有当手机蓝牙打开并且没有在扫描时才开始扫描
            if (mBluetoothAdapter.isEnabled()&&!isScanning) {
                isScanning = true;
                // Each scan starts with an empty list, so devices seen in an earlier scan are
                // reported again.
                mScanLeDeviceList.clear();
                //设置扫描停止时间
                mHandler.postDelayed(mScanRunnable, scanPeriod);

                Log.i("开始搜索","...");
                String UUIDStr = "0000ffe0-0000-1000-8000-00805f9b34fb";
                // Classic discovery is restarted alongside the LE scan.
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                mBluetoothAdapter.startDiscovery();
                if (mBluetoothAdapter != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                        if (scanner != null) {
                            Log.i("搜索","..");
                            List<ScanFilter> bleScanFilters = new ArrayList<>();
                            // On API 21 and later, only advertisers that list this service UUID
                            // are delivered, with default scan settings; the older path below
                            // scans without a filter.
                            bleScanFilters.add(new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(UUIDStr)).build());
                            scanner.startScan(bleScanFilters, new ScanSettings.Builder().build(), mScanCallback);

                        }
                    }else{
                        Log.i("搜索","null");
                        mBluetoothAdapter.startLeScan(null, mLeScanCallback);
                    }
               }
            }
        } else {
            // Stopping cancels discovery and stops whichever LE scan was started. It also removes
            // the pending mScanRunnable, so a stale timer cannot end a later scan early. The
            // scanPeriod argument is not read on this path.
            if (mBluetoothAdapter != null) {
                if (mBluetoothAdapter.isDiscovering()) {
                    mBluetoothAdapter.cancelDiscovery();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
                    if (scanner != null) {
                        scanner.stopScan(mScanCallback);
                    }
                    mHandler.removeCallbacks(mScanRunnable);
                    isScanning = false;
                } else {
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mHandler.removeCallbacks(mScanRunnable);
                    isScanning = false;
                }
            }
        }
    }

    /**
     * Takes the period from SCAN_PERIOD at scanTimes and advances the index only when starting.
     * For example, with scanTimes at 5, a start uses SCAN_PERIOD[5] = 10000, and the index becomes
     * 6 and wraps to 0. A stop reads an entry but leaves the index alone.
     */
    public void scanLeDevice(boolean enable) {

        long CurrentScan = SCAN_PERIOD[scanTimes];
        if(enable){
            scanTimes++;
            if(scanTimes == 6){
                scanTimes = 0;
            }
        }
        scanLeDevice(enable, CurrentScan);
    }

    public boolean isScanning() {
        return isScanning;
    }

    public boolean connect(String address) {
        if (isScanning) {
            scanLeDevice(false);
        }
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            broadcastUpdate("com.example.blelib.ACTION_UNMAC_ADDRESS");
            return false;
        }

        // Any earlier handle is closed first, so only one connection is held at a time.
        if (mBluetoothGatt != null) {
            close();
        }

        BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            broadcastUpdate("com.example.blelib.ACTION_UNFIND_DEVICE");
            Log.w(TAG, "Device not found.  Unable to connect.");
            return false;
        }

        mBluetoothDeviceAddress = address;
        // mConnState shows CONNECTING at once; the real progress arrives through mGattCallback.
        mConnState = BluetoothProfile.STATE_CONNECTING;

        // autoConnect is true, and from API 23 the LE transport is requested explicitly. The true
        // return only means the connection request was made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mBluetoothGatt = device.connectGatt(this, true, mGattCallback, BluetoothDevice.TRANSPORT_LE);
        } else {
            mBluetoothGatt = device.connectGatt(this, true, mGattCallback);
        }

        return true;
    }

    /**
     * Asks for the link to drop; the DISCONNECTED callback then closes the handle. Exceptions
     * thrown by the call are discarded.
     */
    public void disconnect() {
        if(mBluetoothAdapter != null && mBluetoothGatt != null){
            try {
                mBluetoothGatt.disconnect();
            } catch(Exception e) {}
        }else{
            Log.e(TAG, "BluetoothAdapter not initialized.");
        }
    }

    // 清除
    public void close() {
        // Releases the GATT handle and clears isConnect but keeps the reference in mBluetoothGatt,
        // so the getters still return it; only Destroy sets it to null.
        isConnect = false;
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
    }

    public void Destroy(){
        // The cache refresh and disconnect run while the handle is still open, close then releases
        // it, and the field is cleared last so later calls see no connection.
        refreshDeviceCache();
        disconnect();
        close();
        if (mBluetoothGatt!=null){
            mBluetoothGatt=null;
        }

    }

    /**
     * Looks up a public method named refresh on BluetoothGatt by reflection and invokes it on the
     * current handle; a missing method or any failure in the call is caught and only logged.
     */
    private synchronized void refreshDeviceCache() {
        try {
            BluetoothGatt gatt = mBluetoothGatt;
            Method refresh = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                refresh = BluetoothGatt.class.getMethod("refresh");
            }
            if ((refresh != null) && (gatt != null)) {
                boolean success = (Boolean) refresh.invoke(gatt);
                Log.i("refreshDeviceCache,", " is success:  " + success);
            }
        } catch (Exception e) {
            Log.i("exception ", "occur while refreshing device: " + e.getMessage());
        }
    }

    // 读取指定 characteristic
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized.");
            return;
        }
        // The value arrives later in onCharacteristicRead and goes to the data listener.
        mBluetoothGatt.readCharacteristic(characteristic);
    }

    public void readCharacteristic(String serviceUUID, String characteristicUUID) {
        if (mBluetoothGatt != null) {
            // Looks up the service and characteristic by UUID string on the current connection;
            // the service lookup finds something only after service discovery has completed.
            BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUUID));
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }



    public void readCharacteristic(String address, String serviceUUID, String characteristicUUID) {
        if (mBluetoothGatt != null) {
            // Same lookup and read as the two-argument form.
            BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUUID));
            mBluetoothGatt.readCharacteristic(characteristic);
        }
    }

    public void writeCharacteristic(String serviceUUID, String characteristicUUID, String value) {
        if (mBluetoothGatt != null) {
            BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUUID));
            // Writes the string form of value; unlike the byte[] overloads it returns no result.
            characteristic.setValue(value);
            mBluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Uses the given service object directly instead of looking it up. Returns false when there is
     * no handle, otherwise whether the write was started.
     */
    public boolean writeCharacteristic(BluetoothGattService gattService, String characteristicUUID, byte[] value) {
        boolean status = false;
        if (mBluetoothGatt != null) {
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUUID));
            characteristic.setValue(value);
            status = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return status;
    }

    // “写”指定 characteristic
    public boolean writeCharacteristic(String serviceUUID, String characteristicUUID, byte[] value) {
        // Returns false with no handle, otherwise whether the write was started; completion comes
        // back in onCharacteristicWrite.
        boolean status = false;
        if (mBluetoothGatt != null) {
            BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
            BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUUID));
            characteristic.setValue(value);
            status = mBluetoothGatt.writeCharacteristic(characteristic);
        }
        return status;
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, String value) {
      // Converts with String.getBytes, which uses the platform default charset, then hands off to
      // the byte[] overload.
      return writeCharacteristic(characteristic, value.getBytes());
    }

    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
        boolean status = false;
        if (mBluetoothGatt != null) {
            characteristic.setValue(value);
            status = mBluetoothGatt.writeCharacteristic(characteristic);
        }

        return status;
    }

    /**
     * Returns the same handle as getBluetoothGatt.
     */
    public BluetoothGatt getGatt() {
        return mBluetoothGatt;
    }

    // 启用/禁用通知,设置通知感兴趣,并写入到描述值中
    public void setCharacteristicNotification(
            BluetoothGattCharacteristic characteristic,
            boolean enabled) {
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            return;
        }
        // Descriptors are written only if the local enable call succeeds. Only the Client
        // Characteristic Configuration descriptor (0x2902) is written: the disable value when
        // enabled is false, else the notify value when the characteristic supports NOTIFY,
        // otherwise the indicate value when it supports INDICATE.
        if(mBluetoothGatt.setCharacteristicNotification(characteristic, enabled)){
            for (BluetoothGattDescriptor dp : characteristic.getDescriptors()) {
                if (dp != null && dp.getUuid().equals(UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"))) {
                    if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        dp.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    } else if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        dp.setValue(enabled ? BluetoothGattDescriptor.ENABLE_INDICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                    }
                    System.out.println("setCharacteristicNotification........");
                    try {
                        mBluetoothGatt.writeDescriptor(dp);
                    } catch (Exception e) {
                        Log.i("error", e.toString());
                    }
                }
            }
        }
    }

    // 启用/禁用通知,设置通知感兴趣,并写入到描述值中
    public void setCharacteristicNotification(
            String serviceUUID,
            String characteristicUUID,
            boolean enabled) {
        // Unlike the overload above, this one writes ENABLE_NOTIFICATION_VALUE when enabling even
        // for indicate-only characteristics. It also writes the descriptor whether or not the
        // local setCharacteristicNotification call succeeded.
        if (mBluetoothAdapter == null || mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothAdapter not initialized");
            return;
        }

        BluetoothGattService gattService = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
        BluetoothGattCharacteristic characteristic = gattService.getCharacteristic(UUID.fromString(characteristicUUID));
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805F9B34FB"));
        descriptor.setValue(enabled ?
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE :
                BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        try {
            mBluetoothGatt.writeDescriptor(descriptor);
        } catch (Exception e) {
            Log.i("error", e.toString());
        }
    }

    // 读取描述值
    public boolean readDescriptor(BluetoothGattDescriptor bluetoothGattDescriptor) {
        // Returns false when there is no handle, otherwise whether the read was started; the value
        // comes back through onDescriptorRead.
        boolean status = false;
        if (mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt is null");
            return status;
        }
        status = mBluetoothGatt.readDescriptor(bluetoothGattDescriptor);
        return status;
    }

    public boolean readDescriptor(String serviceUUID, String characteristicUUID, String descriptorUUID) {
        boolean status = false;
        if (mBluetoothGatt == null) {
            Log.w(TAG, "BluetoothGatt is null");
            return status;
        }

        // Walks from service to characteristic to descriptor by UUID string on the current
        // connection, then reads.
        BluetoothGattService service = mBluetoothGatt.getService(UUID.fromString(serviceUUID));
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUUID));
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUUID));
        status = mBluetoothGatt.readDescriptor(descriptor);
        return status;
    }
    // 读取RSSI
    public boolean readRemoteRssi() {
        // The measured value arrives in onReadRemoteRssi.
        return mBluetoothGatt != null ? mBluetoothGatt.readRemoteRssi() : false;
    }

    // 设置MTU
    public boolean requestMtu(int mtu) {
        // The condition groups as (handle present && API 21 or later), so the request is made only
        // when both hold; the agreed size arrives in onMtuChanged.
        return mBluetoothGatt != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                mBluetoothGatt.requestMtu(mtu) : false;
    }

    public boolean isConnect() {
        return isConnect;
    }

    public BluetoothDevice getConnectDevice() {
        // Still returns the device after close, because close keeps the reference.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getDevice();
    }

    public BluetoothGatt getBluetoothGatt() {
        return mBluetoothGatt;
    }

    public List<BluetoothGattService> getSupportedGattServices() {
        // Empty until service discovery has run on the current handle.
        return mBluetoothGatt == null ? null : mBluetoothGatt.getServices();
    }


    public List<BluetoothDevice> getConnectDevices() {
        // Null until initialize has set mBluetoothManager; the connection-state logging calls
        // size() on this result.
        return mBluetoothManager == null ? null :
                mBluetoothManager.getConnectedDevices(BluetoothProfile.GATT);
    }

    /**
     * Final, and assigned once in the constructor.
     */
    private final BluetoothGattCallback mGattCallback;

    private void broadcastUpdate(final String action) {
        // Sends the bare action with no extras.
        final Intent intent = new Intent(action);
        sendBroadcast(intent);
    }

    // 广播action和address
    private void broadcastUpdate(final String action, final String address) {
        final Intent intent = new Intent(action);
        // Receivers read the device address from the extra named address.
        intent.putExtra("address", address);
        sendBroadcast(intent);
    }

    // 广播action和device
    private void broadcastUpdate(final String action,final BluetoothDevice device) {
        final Intent intent = new Intent(action);
        // Adds name and address extras; the name may be null.
        intent.putExtra("name",device.getName());
        intent.putExtra("address", device.getAddress());
        sendBroadcast(intent);
    }

    // 设置监听器
    public void setOnLeScanListener(OnLeScanListener l) {
        // Each setter replaces the single stored listener of its kind, and passing null stops
        // delivery of those events.
        mOnLeScanListener = l;
    }

    public void setOnConnectListener(OnConnectionStateChangeListener l) {
        mOnConnectionStateChangeListener = l;
    }

    public void setOnServicesDiscoveredListener(OnServicesDiscoveredListener l) {
        mOnServicesDiscoveredListener = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    public void setOnReadRemoteRssiListener(OnReadRemoteRssiListener l) {
        mOnReadRemoteRssiListener = l;
    }

    public void setOnMtuChangedListener(OnMtuChangedListener l) {
        mOnMtuChangedListener = l;
    }

}
