package com.rennovex.math;

import android.app.Activity;

import no.nordicsemi.android.dfu.DfuBaseService;

/**
 * Firmware-update service; DfuBaseService does the transfer, this only picks the notification
 * target.
 */
public class DfuService extends DfuBaseService {
    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        /*
         * The Activity opened when the user taps the DFU notification.
         */
        return MainActivity.class;
    }
}
