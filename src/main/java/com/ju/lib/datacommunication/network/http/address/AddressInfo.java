/*
 * Holds one group of host addresses under a type string, and renders both as a brace-wrapped text
 * line for the log.
 */
package com.ju.lib.datacommunication.network.http.address;

import java.util.List;

/**
 * <p>
 * Title: AddressInfo
 * </p>
 */
public class AddressInfo {

	public String addresstype;
	public List<String> addressList;
	
	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("{");
		buffer.append("addresstype:");
		buffer.append(addresstype);
		buffer.append("addressList:");
		// Each address is followed by ";", so ["a","b"] prints as "a;b;".
		for(String address:addressList){
			buffer.append(address);
			buffer.append(";");
		}
		buffer.append("}");
		return buffer.toString();
	}
}
