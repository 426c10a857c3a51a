/*
 * Common send-request data: company, sender number, transaction code and shopper reference. It
 * inherits otpId and mobileTo from SmsCommonBean, and Gson writes mobileTo under the key
 * "receiver".
 */
package com.pelbero.bean;

public class RequestSendCommonBen extends SmsCommonBean{
	private String companyName;
	private String mobileFrom;
	private String transactionCode;
	/**
	 * As a primitive int, this reads 0 when never set, and it cannot keep leading zeros or values
	 * above Integer.MAX_VALUE.
	 */
	private int shopperRefNo;
	
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getMobileFrom() {
		return mobileFrom;
	}
	public void setMobileFrom(String mobileFrom) {
		this.mobileFrom = mobileFrom;
	}
	public String getTransactionCode() {
		return transactionCode;
	}
	public void setTransactionCode(String transactionCode) {
		this.transactionCode = transactionCode;
	}
	public int getShopperRefNo() {
		return shopperRefNo;
	}
	public void setShopperRefNo(int shopperRefNo) {
		this.shopperRefNo = shopperRefNo;
	}
	
}
