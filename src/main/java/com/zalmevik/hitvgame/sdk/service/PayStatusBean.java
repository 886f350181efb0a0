/*
 * Holds one trade-status query reply in public fields. The poll executor classifies it through the
 * package-private checks on resultCode and orderStatus.
 */
package com.zalmevik.hitvgame.sdk.service;

public class PayStatusBean {
	
	public int resultCode; // result code| 0:success
	public int orderStatus; //订单状态：1未支付 2已支付3支付失败4等待扫描 5支付成功但未回调支付成功
	public String tradeStatusDesc;	//订单描述
	public String errorCode;//error code
	public String errordesc;//错误信息
	
	boolean isSuccess(){
		if(0==resultCode)
			return true;
		else
			return false;
	}
	
	/**
	 * A payment counts as paid when resultCode is anything but 1 and orderStatus is 2 or 5. For
	 * example, resultCode 0 with orderStatus 5 is paid, while resultCode 1 with orderStatus 2 is
	 * not.
	 */
	boolean isPaySuccess(){
		if(1!=resultCode){
			if(2==orderStatus||5==orderStatus)
				return true;
			else
				return false;
		}
		else
			return false;
	}
	
	/**
	 * These status checks ignore resultCode and look only at orderStatus.
	 */
	boolean isWait(){
		if(1==orderStatus){
			return true;
		}else{
		    return false;
		}
	}
	boolean isQrScan(){
		if(4==orderStatus){
			return true;
		}else{
		    return false;
		}
	}
	
	boolean isFail(){return false;}
	
	public String toString()
	{
		String string = "{ resultCode:"+this.resultCode;
		string += ",orderStatus:"+this.orderStatus;
		string += ",tradeStatusDesc:"+this.tradeStatusDesc;
		string += ",errorCode:"+this.errorCode;
		string += "errordesc:"+this.errordesc;
		string += "}";
		
		return string;
	}
}
