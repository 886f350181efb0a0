/*
 * Keeps one shared Tools, made on the first newInstance call, that holds the activity passed to
 * OnInit. Call OnInit before showNormalDialog, because the dialog is built from that stored
 * activity.
 */
package com.rennovex.math;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * 工具类: dialogs over the Unity activity.
 */
public class Tools {
    private static Tools instance;
    private Activity activity;

    public static Tools newInstance() {
        if (instance == null) {
            instance = new Tools();
        }
        return instance;
    }

    public void OnInit(Activity activity) {
        this.activity = activity;
    }

    /**
     * 普通对话框: the message and one button that closes it.
     */
    public void showNormalDialog(final String message) {
        // An AlertDialog must be built and shown on the UI thread, so this can be called from any
        // thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setMessage(message)
                        .setPositiveButton("确定", null)
                        .create()
                        .show();
            }
        });
    }
}
