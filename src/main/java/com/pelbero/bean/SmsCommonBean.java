package com.pelbero.bean;

import com.google.gson.annotations.SerializedName;

public class SmsCommonBean {
	private String otpId;
	
	/**
	 * Uses the same "receiver" key as PelberoMessageBean, so a subclass serialized by Gson writes
	 * the number under that name.
	 */
	@SerializedName("receiver")
	private String mobileTo;

	public String getOtpId() {
		return otpId;
	}

	public void setOtpId(String otpId) {
		this.otpId = otpId;
	}

	public String getMobileTo() {
		return mobileTo;
	}

	public void setMobileTo(String mobileTo) {
		this.mobileTo = mobileTo;
	}
	
	
}
