/*
 * Plain holder for one payment's values, all kept as strings, with a getter and a setter for each
 * field. Nothing is checked or converted: amounts and the exchange rate stay exactly the text that
 * was set, and every field is null until someone sets it. The only method that is not a plain
 * accessor is getPayTypes, which hands out a copy of Qihoo.PAY_TYPE_VAL.
 */
package com.daldavel.module.qihoo;

/**
 * One Qihoo payment as Qihoo.getGarvoTorInfo fills it in: the game's order and the app's keys.
 */
public class GarvoTorInfo {
	private String accessToken;
	private String qihooUserId;
	private String moneyAmount;
	/**
	 * moneyAmount and exchangeRate are text. Any parsing of them is left to the code that reads
	 * them.
	 */
	private String exchangeRate;
	private String productName;
	private String productId;
	private String notifyUri;
	private String appName;
	private String appUserName;
	private String appUserId;
	private String appExt1;
	private String appExt2;
	private String appOrderId;
	private String privateKey;
	private String appKey;

	public String getAccessToken() {	return accessToken;	}
	public void setAccessToken(String value) {	accessToken = value;	}
	public String getQihooUserId() {	return qihooUserId;	}
	public void setQihooUserId(String value) {	qihooUserId = value;	}
	public String getMoneyAmount() {	return moneyAmount;	}
	public void setMoneyAmount(String value) {	moneyAmount = value;	}
	public String getExchangeRate() {	return exchangeRate;	}
	public void setExchangeRate(String value) {	exchangeRate = value;	}
	public String getProductName() {	return productName;	}
	public void setProductName(String value) {	productName = value;	}
	public String getProductId() {	return productId;	}
	public void setProductId(String value) {	productId = value;	}
	public String getNotifyUri() {	return notifyUri;	}
	public void setNotifyUri(String value) {	notifyUri = value;	}
	public String getAppName() {	return appName;	}
	public void setAppName(String value) {	appName = value;	}
	public String getAppUserName() {	return appUserName;	}
	public void setAppUserName(String value) {	appUserName = value;	}
	public String getAppUserId() {	return appUserId;	}
	public void setAppUserId(String value) {	appUserId = value;	}
	public String getAppExt1() {	return appExt1;	}
	public void setAppExt1(String value) {	appExt1 = value;	}
	public String getAppExt2() {	return appExt2;	}
	public void setAppExt2(String value) {	appExt2 = value;	}
	public String getAppOrderId() {	return appOrderId;	}
	public void setAppOrderId(String value) {	appOrderId = value;	}
	public String getPrivateKey() {	return privateKey;	}
	public void setPrivateKey(String value) {	privateKey = value;	}
	public String getAppKey() {	return appKey;	}
	public void setAppKey(String value) {	appKey = value;	}

	/** The pay types the game takes: Qihoo.PAY_TYPE_VAL. */
	public String[] getPayTypes() {
		// clone gives a new array on each call, so a caller that changes it leaves
		// Qihoo.PAY_TYPE_VAL unchanged.
		return Qihoo.PAY_TYPE_VAL.clone();
	}
}
