/*
 * Holds one message entry from the gateway's JSON reply, mapped by Gson. The annotated fields take
 * the gateway's key names. The fields without annotations (orderId, otpId, companyName, totalSms
 * and the two dates) map under their own Java names. Because of that, the same class can carry
 * both the gateway's reply and values the rest of the program attaches to it. statusCode is kept
 * as text, so comparing it with the int codes in CommonConstant needs a parse first.
 */
package com.pelbero.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class PelberoMessageBean {
	@SerializedName("status")
	private String statusCode;
	
	@SerializedName("receiver")
	private String receiver;
	
	/**
	 * On read, Gson accepts either "msgid" or "reqid" for this field; on write it always emits
	 * "msgid".
	 */
	@SerializedName(value="msgid", alternate={"reqid"})
	private String messageId;
	
	/**
	 * With no annotation, this field maps under the key "messageIdExtra", which the gateway keys
	 * above do not use.
	 */
	private String messageIdExtra;
	
	@SerializedName("err_msg")
	private String statucDescription;
	
	/**
	 * Being a primitive, this stays 0 when "message_status" is absent; the SMS_DELIVERY_STATUS
	 * constants start at 1, so 0 matches none of them.
	 */
	@SerializedName("message_status")
	private int deliveryStatus;
	
	/**
	 * Kept as the raw string from the reply, so no numeric parsing happens here.
	 */
	@SerializedName("credit_deducted")
	private String creditDeducted;
	
	private String orderId;
	
	private String otpId;
	
	private String companyName;
	
	private int totalSms;
	
	private Date createDatetime;
	
	private Date currentDatetime;
	
	public String getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(String statusCode) {
		this.statusCode = statusCode;
	}
	public String getReceiver() {
		return receiver;
	}
	public void setReceiver(String receiver) {
		this.receiver = receiver;
	}
	public String getMessageId() {
		return messageId;
	}
	public void setMessageId(String messageId) {
		this.messageId = messageId;
	}
	public String getMessageIdExtra() {
		return messageIdExtra;
	}
	public void setMessageIdExtra(String messageIdExtra) {
		this.messageIdExtra = messageIdExtra;
	}
	public String getStatucDescription() {
		return statucDescription;
	}
	public void setStatucDescription(String statucDescription) {
		this.statucDescription = statucDescription;
	}
	public int getDeliveryStatus() {
		return deliveryStatus;
	}
	public void setDeliveryStatus(int deliveryStatus) {
		this.deliveryStatus = deliveryStatus;
	}
	public String getCreditDeducted() {
		return creditDeducted;
	}
	public void setCreditDeducted(String creditDeducted) {
		this.creditDeducted = creditDeducted;
	}
	public String getOrderId() {
		return orderId;
	}
	public void setOrderId(String orderId) {
		this.orderId = orderId;
	}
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
	public int getTotalSms() {
		return totalSms;
	}
	public void setTotalSms(int totalSms) {
		this.totalSms = totalSms;
	}
	public Date getCreateDatetime() {
		return createDatetime;
	}
	public void setCreateDatetime(Date createDatetime) {
		this.createDatetime = createDatetime;
	}
	public Date getCurrentDatetime() {
		return currentDatetime;
	}
	public void setCurrentDatetime(Date currentDatetime) {
		this.currentDatetime = currentDatetime;
	}
	

}
