package com.ju.lib.datacommunication.network.http.address;

import java.util.List;

/**
 * 动态域名：key为原域名，返回可替换它的地址
 */
public interface DynamicAddressUseCase {
	/**
	 * 开始读取本地及服务端的地址列表
	 */
	void start();

	/**
	 * @return the addresses saved for key, or a list holding key alone
	 */
	List<String> getHost(String key);

	/**
	 * @return one of getHost(key), picked at random
	 */
	String getRandomHost(String key);

	void destroy();
}
