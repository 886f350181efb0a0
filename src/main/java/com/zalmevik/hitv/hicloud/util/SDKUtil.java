package com.zalmevik.hitv.hicloud.util;

public class SDKUtil {

    /**
     * True for null and for "".
     */
    public static boolean isEmpty(String str) {
        return str == null || str.length() == 0;
    }
}
