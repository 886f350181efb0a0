/*
 * Ties a Unity player activity to Bluetooth, sharing, payment and platform SDK helpers, and most
 * public methods forward unchanged to singleton managers. onCreate sets up a platform SDK chosen
 * by the Platfrom string, turns the launch Intent's URI into a JSON string kept in
 * InintBundleManage, hands this activity to BleManager and starts crash reporting. startBle
 * registers a broadcast receiver for classic Bluetooth discovery, and that receiver passes new,
 * unbonded devices to the BleManager's service. Clear is reached from onDestroy or UnityAppQite.
 * It tears down BleManager, unregisters the receiver, exits the platform SDK, then finishes the
 * activity and ends the process.
 */
package com.rennovex.math;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.rennovex.math.manager.BleManager;
import com.rennovex.math.manager.WxManager;
import com.rennovex.math.sdk.HITVSDK;
import com.rennovex.math.sdk.OppoSDK;
import com.rennovex.math.sdk.XiaomiSDK;
import com.tencent.bugly.crashreport.CrashReport;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The real behavior of most public methods lives in BleManager, WxManager, HITVSDK, XiaomiSDK and
 * OppoSDK, so changes to results usually belong there rather than here.
 */
public class MainActivity extends UnityPlayerActivity {
    public static final int REQUEST_CODE_ACCESS_COARSE_LOCATION = 1;
    private static final String MainName = "GameMain";
    // APPID
    public static final String WX_APP_ID = "YOUR_WX_APP_ID";
    private static final String TAG = MainActivity.class.getSimpleName();
    public static final String NEED_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    public static final String CHARSET_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

    private static final String TWOHUNDREDAUTO_CALLBACK = "5518914e";
    private static final String STOPAUTO_CALLBACK = "";
    private static final String LE_APPKEY = "YOUR_LE_APPKEY";
    private static final String LE_APPSECRET = "YOUR_LE_APPSECRET";
    private static final int HEADER_LEN = 4;
    private static final int LABEL_ID_LEN = 16;
    private static final int LABEL_NUMBER_LEN = 2;
    private static final int RSSI_LEN = 2;
    private static final int KEY_LEN = 2;
    private static final int ENDER_LEN = 2;
    private static final String HEADER_STR = "aa00";
    private static final String ENDER_STR = "55";
    private static Toast toast;
    /**
     * One receiver object serves both actions, because startDiscovery registers it under two
     * filters, one for ACTION_FOUND and one for ACTION_DISCOVERY_FINISHED.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            //找到设备
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                //获取设备对象
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                //device.getBondState 配对状态
                if (device.getBondState() != BluetoothDevice.BOND_BONDED && null != BleManager.getInstance().mBleService) {
                    //如果已经添加就去重
                    if (!BleManager.getInstance().mBleService.mScanLeDeviceList.contains(device)) {
                        // A device reaches ResBle only when it is not bonded, the BleManager's
                        // service already exists and the device is not yet in mScanLeDeviceList.
                        // The null check keeps a broadcast that arrives before the service exists
                        // from throwing.
                        BleManager.getInstance().mBleService.ResBle(device);
                    }
                }
                //搜索完成
            } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                Log.e(TAG, "onReceive: 搜索完成");
            }
        }
    };
    public static final int SERVICE_BIND = 1;
    public static final int SERVICE_SHOW = 2;
    private long curr_tm = System.currentTimeMillis();
    private IWXAPI api;
    private JSONObject mapObject;
    private boolean mIsBind;
    private boolean canOpenIndenty = false;
    private boolean beforeRunning = false;
    boolean exti = false;
    private List<BluetoothGattService> services;
    private BluetoothGattService current_service;
    private String currText = "";
    private Boolean finished = false;
    private Boolean scanOnce = false;
    private Boolean gps_check = false;
    private Boolean bidAutoDisconnect = false;
    private BleService mBleService = null;

    private String curr_read_label_id = "";
    private boolean stopScanFlag = false;
    private int blueScanTimes = 0;
    private int canRun = 1;
    PowerManager powerManager = null;
    PowerManager.WakeLock wakeLock = null;
    Map<String, String> nameMap = new HashMap<>();
    Map<String, String> allMap = new HashMap<>();
    private ArrayList<String> label_array = new ArrayList<>();
    private ArrayList<String> memory_devices = new ArrayList<>();
    private boolean stop_scan = true;

    public boolean jmp_check = false;
    public boolean dfu_running = false;
    //下面是分析version、login、logined三个接口
    public boolean Version_Start = false;
    public boolean Version_Ended = false;
    public boolean Login_Start = false;
    public boolean Login_Ended = false;
    public boolean Logined_Start = false;
    public boolean Logined_Ended = false;

    /**
     * Selects which platform branches run in onCreate, onResume, HXPay and Clear. With "car",
     * neither the "hxtv" nor the "xiaomiTV" branch is taken in those checks.
     */
    String Platfrom = "car";
    //android调用unity
    public void UnityInfo(String info) {
        // Builds a new Toast on each call, so calls made in quick succession queue up, unlike
        // showToast, which reuses one instance.
        Toast.makeText(this, info, Toast.LENGTH_LONG).show();
    }

    public void CustomException(String info) {
        // The Throwable is created here, so the stack trace sent to the crash reporter points at
        // this method's caller.
        CrashReport.postCatchedException(new Throwable(info));

    }

    public void CloseAll() {
        // Only finishes the activity; the teardown in Clear then runs from onDestroy.
        finish();
    }

    public void Disconnect() {
        BleManager.getInstance().Disconnect();
    }

    /**
     * 停止扫描
     */
    public void stopScan() {
        BleManager.getInstance().stopScan();

    }

    public void StartScanBLE() {
        BleManager.getInstance().StartScanBLE();
    }

    @Override
    protected void onStart() {
        // Tools is set up on every start, before super.onStart, and any failure is only logged so
        // the player still starts.
        try {
            Tools.newInstance().OnInit(this);
        } catch (Exception e) {
            Log.e("rennovex", "error");
        }
        super.onStart();

    }

    public void BidAutoDisconnect() {
        BleManager.getInstance().BidAutoDisconnect();

    }

    public void startAutoDisconnect() {
        BleManager.getInstance().startAutoDisconnect();
    }

    public void showToast(String info) {
        // The static toast is built once and afterwards only has its text replaced, so consecutive
        // messages reuse one Toast.
        if (toast == null) {
            toast = Toast.makeText(this, info, Toast.LENGTH_LONG);
        } else {
            toast.setText(info);
        }
        toast.show();
    }

    public boolean WX_IsAppInstalled() {
        return WxManager.getInstance().WX_IsAppInstalled();
    }

    public static byte[] bmpToByteArray(final Bitmap bmp, final boolean needRecycle) {
        return WxManager.getInstance().bmpToByteArray(bmp, needRecycle);
    }

    public void sendReq(String pTitle, String pDescription, String pThumbImageName, String pWebPageUrl) {
        WxManager.getInstance().sendReq(pTitle, pDescription, pThumbImageName, pWebPageUrl);
    }

    public void sharePhoto(String photoPath, String thumbImageName) {
        WxManager.getInstance().sharePhoto(photoPath, thumbImageName);
    }

    public void WX_LaunchMiniProgram(final String pUserName, final String pPath) {
        WxManager.getInstance().WX_LaunchMiniProgram(pUserName, pPath);
    }

    @Override
    protected void onDestroy() {

        // Teardown runs before the activity's own destruction, since Clear may end the process.
        Clear();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The platform SDK setup has its own try, so a failure there cannot skip the launch
        // parsing, BLE hookup and crash reporting in the next block.
        try {
            //仙视初始化
            if (Platfrom.equals("hxtv")) {
                HITVSDK.getInstance().Init(getApplication());
            } else {
                if (Platfrom.equals("xiaomiTV")) {
                    XiaomiSDK.getInstance().Init(MainActivity.this);
                }

            }
        }
        catch (Exception ex)
        {

        }
        try {
            // Reads the launch Intent from getIntent(); the savedInstanceState argument is passed
            // along but never read.
            SaveInitBundleValue(savedInstanceState);
            // Gives the BleManager singleton a reference to this activity before any forwarded BLE
            // call arrives.
            BleManager.getInstance().mainActivity = this;
            CrashReport.initCrashReport(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);

        } catch (
                Exception e) {
            Log.e("rennovex", "初始化錯誤");
        }
    }

    private void startDiscovery() {
        //注册广播  仅接受特定广播，接受到广播后在广播接收者中做对应的操作
        IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
        registerReceiver(receiver, filter);
        //注册广播 当蓝牙设备搜索完成后，同样需要注册广播。
        IntentFilter filter1 = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(receiver, filter1);
        Log.e(TAG, "startDiscovery: 注册广播");
    }

    @Override
    protected void onResume() {

        super.onResume();
        Log.e(TAG, "rennovex onResume: ");
        // The sign-in check is repeated on every resume, including the first one after onCreate,
        // for the "hxtv" platform only.
        try {
            //根据值检查登录信息
            if (Platfrom.equals("hxtv")) {
                HITVSDK.getInstance().CheckSingInfo();
            }
        } catch (Exception e) {
            Log.i("error", "" + e.toString());
        }
    }


    /**
     * Start when upgrading connected devices
     */
    public void DFU() {
        BleManager.getInstance().DFU();

    }

    public void sendAuthRequest() {
        WxManager.getInstance().sendAuthRequest();
    }

    /**
     * for unity
     * 微信支付sdk
     */
    public void WXPayDetail(String product_id) {
        WxManager.getInstance().WXPayDetail(product_id);
    }

    /**
     * OPPO支付
     */
    public void OPPayDetail(String product_id) {
        OppoSDK.getInstance().OppoPayDetail(product_id);
    }

    //打开网页视图
    public void sendQRCodeRequest() {


        // Opens the UnityWebView activity with no extras.
        Intent intent = new Intent(MainActivity.this, UnityWebView.class);
        startActivity(intent);


    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        // Every permission result goes to BleManager with its request code unchanged, and nothing
        // else handles it here.
        BleManager.getInstance().onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    public void startBle() {
        // The discovery receiver is registered before BleManager.startBle runs, so it is in place
        // before any Bluetooth work begins.
        startDiscovery();
        BleManager.getInstance().startBle();
    }

    public void logined(String password) {
        BleManager.getInstance().logined(password);
    }

    public void login() {
        BleManager.getInstance().login();

    }

    public void openIdentification() {
        Log.e("man", "open");
        BleManager.getInstance().openIdentification();
    }

    public void openIdentification100() {
        BleManager.getInstance().openIdentification100();


    }

    public void openIdentification300() {
        BleManager.getInstance().openIdentification300();


    }

    public void openIdentification400() {
        BleManager.getInstance().openIdentification400();

    }

    public void getBattery() {
        BleManager.getInstance().getBattery();

    }


    public void getVersion() {
        BleManager.getInstance().getVersion();
    }

    public void singleQuery() {
        BleManager.getInstance().singleQuery();
    }

    public void closeIdentification() {
        Log.e("man", "close");
        BleManager.getInstance().closeIdentification();
    }


    public void startDFU() {
        BleManager.getInstance().startDFU();

    }

    public void connectPad(String name) {
        BleManager.getInstance().connectPad(name);
    }

    public void jumpWx() {
        WxManager.getInstance().getWechatApi();
    }

    public void clipBoard(String clip) {

        // Replaces the primary clip with the given plain text under the fixed label "Label".
        ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", clip);
        cm.setPrimaryClip(mClipData);
    }


    //获取蓝牙状态
    public String BloothState() {
        // checkBLE runs with this activity first, and GetBleState then supplies the returned
        // string.
        BleManager.getInstance().checkBLE(this);
        return BleManager.getInstance().GetBleState();
    }

    //打开蓝牙界面
    public void BloothView() {
        BleManager.getInstance().BloothView();
    }


    /**
     * 解析sdk参数
     */
    void SaveInitBundleValue(Bundle savedInstanceState)
    {

        //获取开始启动场景名称
        Intent intent = getIntent();
        // With no Intent, no URI or no action parameter, nothing is stored, so GetStartSceneName
        // keeps returning the previous value, "" at first. For a query
        // action=scene%3DLesson1&TypeScene=2, getQueryParameter decodes action to "scene=Lesson1".
        // The stored JSON is then {"StartSceneName":"Lesson1","TypeScene":"2"}.
        if (intent != null) {
            Uri uri = intent.getData();
            if (uri != null) {
                String acionData = uri.getQueryParameter("action");
                Log.i( uri+"传递的数据是：",""+acionData);

                if (acionData != null) {
                    Log.i( uri+"ssssss",""+acionData);

                    String num = uri.getQueryParameter("TypeScene");
                    String From = uri.getQueryParameter("ModuleSceneName");

                    Log.i("ssssss",""+num);
                    Log.i("ssssss",""+From);

                    JSONObject jsonObject = new JSONObject();
                    String strBack = "";
                    try {
                        // Takes only the text between the first and second "=", so "a=b=c" gives
                        // "b". A null TypeScene leaves that key out, because org.json's put with a
                        // null value removes the key.
                        jsonObject.put("StartSceneName",acionData.split("=")[1]);
                        jsonObject.put("TypeScene",num);
                        // ModuleSceneName is added only when present and non-empty.
                        if(From!=null && From.length()>0)
                        {
                            jsonObject.put("ModuleSceneName",From);
                        }

                        strBack = jsonObject.toString();

                    } catch (JSONException | ArrayIndexOutOfBoundsException e) {
                        // On JSONException, or an action value with no "=", strBack stays "", and
                        // that empty string is still stored below.
                        e.printStackTrace();
                    }

                    Log.i("sd",strBack);
                    InintBundleManage.getInstance().SetInitValue(strBack) ;
                }

            }
        }
    }

    /**
     * 获取启动的场景名称
     */
    public String GetStartSceneName()
    {

      // Returns the JSON text stored at launch, or "" when the launch URI carried no action.
      return   InintBundleManage.getInstance().GetInitValue() ;

    }


    /**
     * 仙视登录
     */
    public void HXLogin() {
        HITVSDK.getInstance().Login();
    }

    public void HXPay(String id) {
        System.out.println("[RENNOVEX] -- Pay");
        if (Platfrom.equals("hxtv")) {
            HITVSDK.getInstance().CheckSingInfo();
        } else {
            if (Platfrom.equals("xiaomiTV")) {
                XiaomiSDK.getInstance().XMPayDetail(id);
            }
        }
        XiaomiSDK.getInstance().XMPayDetail(id);
    }

    /**
     * 发送仙视的用户数据给Unity
     */
    public void HXInfo()
    {
        System.out.println("[RENNOVEX] -- HXinfo");

        //仙视发送数据的地方
        HITVSDK.getInstance().SendToUnityInfo();
    }

    /**
     * 仙视的url加密方式
     * @return  加密后的地址
     */
    public  String  HXEncode(String URL)  {
        HITVSDK.getInstance();
        return   HITVSDK.encryptUrl(URL);
    }

    /**
     * unity2android处理函数
     */
    public void unity2android(String mess) {
        Tools.newInstance().showNormalDialog(mess);
    }

    public String GetHARDWARE() {
        String temp = "";
        try {
            // Build.DEVICE is a static field, and the catch keeps the method from failing,
            // returning "" instead.
            temp = Build.DEVICE;
        } catch (Exception ex) {
        }
        return temp;
    }

    public String GetSystem() {
        String temp = "";
        try {
            // Build.CPU_ABI gives one ABI name; "" is returned if reading it throws.
            temp = Build.CPU_ABI;
        } catch (Exception ex) {
        }
        return temp;
    }

    /**
     * 退出程序
     */
    public void UnityAppQite() {
        // Runs the same teardown as onDestroy, and that teardown ends with System.exit.
        Clear();
    }

    void Clear() {
        if (!exti) {
            // Each step has its own try, so a failure in BleManager.Destroy does not stop the
            // receiver removal, SDK exit or process exit that follow.
            try {
                BleManager.getInstance().Destroy();
            } catch (Exception ex) {
            }
            try {
                Log.i("退出app", "Exit");
                // unregisterReceiver throws if the receiver was never registered (startBle not
                // called); that must not skip the SDK exit below.
                if (receiver != null) {
                    try {
                        // The receiver is registered only by startBle, so this call can throw
                        // IllegalArgumentException, which is ignored.
                        unregisterReceiver(receiver);
                    } catch (IllegalArgumentException e) {
                    }
                }
                if (Platfrom.equals("hxtv")) {
                    HITVSDK.getInstance().Exit();
                }
            } catch (Exception ex) {
                Log.e("exite：", "" + ex.toString());

            } finally {
                try {
                    // Both calls sit in finally, so the activity is finished and the process ends
                    // even when an earlier teardown step threw.
                    finish();
                    System.exit(0);
                } catch (Exception e1) {
                }
            }
            exti = true;
        }

    }
}
