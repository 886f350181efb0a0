package com.rennovex.math.ble;

import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the pad's link to the server alive with a heartbeat on the main looper.
 */
public class BleServerOnLive {
    private static BleServerOnLive instance;
    private final Handler heartHandler = new Handler(Looper.getMainLooper());

    public static BleServerOnLive getInstance() {
        if (instance == null) {
            instance = new BleServerOnLive();
        }
        return instance;
    }

    /**
     * 停止心跳
     */
    public void DisServerHeart() {
        heartHandler.removeCallbacksAndMessages(null);
    }

    public void Destroy() {
        DisServerHeart();
        instance = null;
    }
}
