package com.pelbero.bean;

/**
 * Inherits the sender, company and receiver fields, and adds the SMS text and its delivery settings.
 */
public class RequestSmsSendBean extends RequestSendCommonBen{
	private String content;
	private String responseUrl;
	private String charset;
	
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public String getResponseUrl() {
		return responseUrl;
	}
	public void setResponseUrl(String responseUrl) {
		this.responseUrl = responseUrl;
	}
	public String getCharset() {
		return charset;
	}
	public void setCharset(String charset) {
		this.charset = charset;
	}
	
}
