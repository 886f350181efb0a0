/*
 * Stores and reads integer settings in the private SharedPreferences file "HitvPay". Whichever
 * setter or getter runs first opens the file, and every later call reuses it through one static
 * field.
 */
package com.zalmevik.hitvgame.sdk.service;

import android.content.Context;
import android.content.SharedPreferences;

public class CacheManager {
    private static SharedPreferences mSharedPreFerences ;
    
    public static void setIntValue(Context context, String key, int value) {
        if (mSharedPreFerences == null) {
            mSharedPreFerences = context.getSharedPreferences("HitvPay", Context.MODE_PRIVATE);
        }
        // commit() writes synchronously, so this call blocks the calling thread until the value is
        // stored.
        mSharedPreFerences.edit().putInt(key, value).commit();
    }
    
    public static int getIntValue(Context context, String key, int defValue) {
        if (mSharedPreFerences == null) {
            mSharedPreFerences = context.getSharedPreferences("HitvPay", Context.MODE_PRIVATE);
        }
       return mSharedPreFerences.getInt(key, defValue);
    }

}
