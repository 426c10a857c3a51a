/*
 * Wraps the reply's "messages" array; Gson fills the list, which stays null when that key is
 * missing.
 */
package com.pelbero.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class PelberoResponseBean {
	@SerializedName("messages")
	private List<PelberoMessageBean> messageBeanList;

	public List<PelberoMessageBean> getMessageBeanList() {
		return messageBeanList;
	}

	public void setMessageBeanList(List<PelberoMessageBean> messageBeanList) {
		this.messageBeanList = messageBeanList;
	}
}
