/*
 * Checked exception for data that cannot be turned into the requested type, with an optional
 * cause.
 */
package com.ju.lib.datacommunication.network.http.core.deserialization;

/**
 * 解析失败
 */
public class DeserializeException extends Exception {

    public DeserializeException(String message) {
        super(message);
    }

    public DeserializeException(String message, Throwable cause) {
        super(message, cause);
    }
}
