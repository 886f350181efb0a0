package com.ju.lib.datacommunication.network.http.core.signature;

/**
 * 验签接口：校验服务端返回的数据，成功返回去掉签名后的数据，失败抛出SignatureException
 */
public interface ISignature {
    /**
     * 签名包含在src中
     *
     * @param src 服务端返回的数据
     * @return 验签通过的数据
     * @throws SignatureException 验签失败
     */
    String verifySigner(String src) throws SignatureException;

    /**
     * 签名单独给出
     *
     * @param src  服务端返回的数据
     * @param sign 签名
     * @return 验签通过的数据
     * @throws SignatureException 验签失败
     */
    String verifySigner(String src, String sign) throws SignatureException;
}
