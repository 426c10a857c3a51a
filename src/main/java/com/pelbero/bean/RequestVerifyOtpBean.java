/*
 * Request data for checking an OTP pin. It stands alone instead of extending SmsCommonBean, so it
 * declares its own otpId. Its otpId, companyName, messageId and orderId fields match the names of
 * the unannotated fields in PelberoMessageBean.
 */
package com.pelbero.bean;

public class RequestVerifyOtpBean {
	private String otpId;
	private String companyName;
	private String messageId;
	/**
	 * Kept as a String, so a pin such as "0042" keeps its leading zeros.
	 */
	private String pin;
	private String orderId;
	
	public String getOtpId() {
		return otpId;
	}
	public void setOtpId(String otpId) {
		this.otpId = otpId;
	}
	public String getCompanyName() {
		return companyName;
	}
	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getPin() {
		return pin;
	}
	public void setPin(String pin) {
		this.pin = pin;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
	
}
