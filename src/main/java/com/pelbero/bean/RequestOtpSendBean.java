/*
 * Request data for sending an OTP. It adds a project name, an OTP length and a validity in seconds
 * to the send fields inherited from RequestSendCommonBen and SmsCommonBean. If unset, both ints
 * stay 0.
 */
package com.pelbero.bean;

public class RequestOtpSendBean extends RequestSendCommonBen{
	private String projectName;
	private int otpLenght;
	private int validInSecond;
	
	public String getProjectName() {
		return projectName;
	}
	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}
	public int getOtpLenght() {
		return otpLenght;
	}
	public void setOtpLenght(int otpLenght) {
		this.otpLenght = otpLenght;
	}
	public int getValidInSecond() {
		return validInSecond;
	}
	public void setValidInSecond(int validInSecond) {
		this.validInSecond = validInSecond;
	}
	
}
