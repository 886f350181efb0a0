/*
 * Builds a form-encoded request body. The Builder collects key/value pairs and URL-encodes each
 * one as it is added. build() copies those pairs into an immutable body. writeTo then streams them
 * in insertion order as name=value, joined by '&', and contentType reports the type chosen on the
 * Builder, which defaults to application/x-www-form-urlencoded.
 */
package com.ju.lib.datacommunication.network.http.core.request;

import com.ju.lib.datacommunication.network.http.core.HiRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Post请求，提交表单数据，封装表单数据(继承HiRequest.Body)
 */
public final class HiFormBody extends HiRequest.Body {
    // 存放key-value的集合
    private final List<UrlEncodeNameValuePair> mPairs;
    // 持有ContentType，指定提交数据的媒体类型
    private final String mContentType;

    /**
     * 将key，value进行对应的urlEncode的存储类，后续根据Key和Value 提供Byte数组，写到服务器
     * 这个静态内部类是一个工具类
     */
    private static class UrlEncodeNameValuePair {
        // Name字段
        final String mName;
        // Value字段
        final String mValue;

        /**
         * 构造器:对key，value进行urlEncode，因为不同的键值对之间是 & 间隔，key/value之间是 = 链接，
         * 需要对key / value内的分隔符进行Encode
         * @param name key
         * @param value value
         */
        UrlEncodeNameValuePair(String name, String value) {
            // Encoding uses the platform default charset. A space becomes '+' and separators are
            // escaped, so the key "a b" with the value "x&y" is stored as a+b and x%26y. A null
            // value is stored as an empty string, so add("a", null) is written as a=.
            try {
                mName = URLEncoder.encode(name, Charset.defaultCharset().name());
                mValue = URLEncoder.encode(value == null ? "" : value,
                        Charset.defaultCharset().name());
            } catch (UnsupportedEncodingException e) {
                // Turns the checked exception into an unchecked one, so add() needs no throws
                // clause.
                throw new IllegalArgumentException("name  = " + name + ", value = " + value);
            }
        }

        /** 获取Key */
        String getName() {
            return mName;
        }

        /** 获取value*/
        String getValue() {
            return mValue;
        }
    }

    /**
     * Builder器
     */
    public static final class Builder {

        // 内部持有一个集合,存放Key/Value封装后的实例
        private final List<UrlEncodeNameValuePair> mPairs = new ArrayList<>();
        // 内部持有一个字段mContentType
        private String mContentType = "application/x-www-form-urlencoded";

        /**
         * 一组key/value键值对
         * @param map 提交的数据内容，进行objectkey-value封装
         * @return HiFromBody的Builder
         */
        public Builder add(Map<String, String> map) {
            // Pairs follow the map's own iteration order, so a HashMap gives no fixed field order.
            // Keys repeated across add calls are all kept and all written.
            for (Map.Entry<String, String> entry : map.entrySet()) {
                mPairs.add(new UrlEncodeNameValuePair(entry.getKey(), entry.getValue()));
            }
            return this;
        }

        /**
         * 一组Key/Value键值对
         * @param key key
         * @param value value
         * @return HiFromBody的Builder
         */
        public Builder add(String key, String value) {
            mPairs.add(new UrlEncodeNameValuePair(key, value));
            return this;
        }

        /**
         * 内容类型contenttype
         * @param contentType  ContentType
         * @return builder
         */
        public Builder contentType(String contentType) {
            // A null argument leaves the current type in place (the urlencoded default at first)
            // instead of clearing it.
            if (contentType != null) {
                mContentType = contentType;
            }
            return this;
        }

        /**
         * 生成
         * @return HiFormBody实例
         */
        public HiFormBody build() {
            return new HiFormBody(this);
        }
    }

    private HiFormBody(Builder builder) {
        // The list is copied, so pairs added to the Builder after build() do not change this body.
        mPairs = new ArrayList<>(builder.mPairs);
        mContentType = builder.mContentType;
    }

    @Override
    public String contentType() {
        return mContentType;
    }

    /**
     * 将表单内容写到输出流OutputStream中
     * @param os 输出流实例
     * @throws IOException IO异常
     */
    @Override
    public void writeTo(OutputStream os) throws IOException {
        // 获取要提交的键值对数量
        int size = mPairs.size();
        // 循环写入
        for (int i = 0; i < size; i++) {
            // '&' goes before every pair except the first, so two pairs give a=1&b=2 with no
            // trailing separator, and an empty body writes nothing. URLEncoder output is plain
            // ASCII, so getBytes() yields the same bytes in any default charset.
            if (i > 0) {
                // 分隔符
                os.write('&');
            }
            // 取i位置处的键值对
            UrlEncodeNameValuePair pair = mPairs.get(i);
            // 将键写入到输出流
            os.write(pair.getName().getBytes());
            // = 写入到输出流
            os.write('=');
            // 值写入到输出流
            os.write(pair.getValue().getBytes());
        }
    }
}
