package com.zalmevik.hitvgame.sdk.service;

/**
 * The pay status reply's JSON, read by Gson.
 */
public class PayStatusResponse {
	
	public PayStatusBean response;
}
