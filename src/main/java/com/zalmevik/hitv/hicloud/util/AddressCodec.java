package com.zalmevik.hitv.hicloud.util;

import com.ju.lib.datacommunication.network.http.address.DynamicAddressTools;

/**
 * Service addresses arrive in the address list's own encoding.
 */
public class AddressCodec {

    /**
     * Returns null when the value cannot be decoded.
     */
    public static String decode(String value) {
        return DynamicAddressTools.AESDecrypt(value);
    }
}
