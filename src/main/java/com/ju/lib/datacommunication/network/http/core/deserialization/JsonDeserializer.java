/*
 * Turns a JSON string into an instance of the requested class through LoganSquare and reports any
 * parse failure as a DeserializeException that carries the raw text.
 */
package com.ju.lib.datacommunication.network.http.core.deserialization;

import com.bluelinelabs.logansquare.LoganSquare;

/**
 * 对原始Json数据 进行LoganSquare 解析
 * 第三方JSON解析库LoganSquare
 */
public class JsonDeserializer implements IDeserializer {
    @Override
    public <T> T transform(String src, Class<T> cls) throws DeserializeException {
        // Every exception from LoganSquare is wrapped, including unchecked ones, so callers only
        // have to handle DeserializeException.
        try {
            // T: 需要解析出实例的类类型
            // src: 需要解析的原始数据(Json字符串)
            // cls: 需要解析的类类型
            // 通过LoganSquare类解析源数据
            return LoganSquare.parse(src, cls);
        } catch (Exception e) {
            // 解析失败，直接抛出异常
            throw new DeserializeException("Parse response error! " + src, e);
        }
    }
}
