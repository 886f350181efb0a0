package com.ju.lib.datacommunication.network.http.core.deserialization;

/**
 * 将原始数据解析为指定类型的实例
 */
public interface IDeserializer {
    <T> T transform(String src, Class<T> cls) throws DeserializeException;
}
