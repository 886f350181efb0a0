/*
 * Sends every message to android.util.Log under the single tag "pay", as "callerTag==>text", and
 * only when Log.isLoggable has that level enabled for "pay".
 */
package com.zalmevik.hitvgame.sdk.service;

import android.util.Log;

public class PayLog {
	
	private final static String TAG = "pay";

	public static void w(String TAG1, String txt) {  
        // Loggability is checked on the fixed tag, so the caller's tag only changes the message
        // text.
        if(Log.isLoggable(TAG,Log.WARN))
            Log.w(TAG, TAG1+"==>"+txt);
    }
  
    public static void d(String TAG1, String txt) {  
        if(Log.isLoggable(TAG,Log.DEBUG))
            Log.d(TAG, TAG1+"==>"+txt);
    }
  
    public static void i(String TAG1, String txt) {  
        if(Log.isLoggable(TAG,Log.INFO))
            Log.i(TAG, TAG1+"==>"+txt);
    }
  
    public static void e(String TAG1, String txt) {  
        if(Log.isLoggable(TAG,Log.ERROR))
            Log.e(TAG, TAG1+"==>"+txt);
    }

}
