package com.ju.lib.datacommunication.network.http.utils;

import android.util.Log;

/**
 * Log helper of the HTTP library: every argument after the tag is joined into one message.
 */
public final class HttpLog {
    private HttpLog() {
    }

    public static void i(String tag, Object... msgs) {
        Log.i(tag, join(msgs));
    }

    public static void d(String tag, Object... msgs) {
        Log.d(tag, join(msgs));
    }

    public static void w(String tag, Object... msgs) {
        Log.w(tag, join(msgs));
    }

    static String join(Object... msgs) {
        StringBuilder sb = new StringBuilder();
        if (msgs != null) {
            for (Object msg : msgs) {
                sb.append(msg);
            }
        }
        return sb.toString();
    }
}
