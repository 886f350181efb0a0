/*
 * Checked exception an ISignature throws when a reply fails verification, with an optional cause.
 */
package com.ju.lib.datacommunication.network.http.core.signature;

/**
 * 验签失败
 */
public class SignatureException extends Exception {

    public SignatureException(String message) {
        super(message);
    }

    public SignatureException(String message, Throwable cause) {
        super(message, cause);
    }
}
