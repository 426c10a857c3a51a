/*
 * Static helper that trims strings while tolerating null input.
 */
package com.pelbero.util;

public class CommonUtil {

	public static String getTrimStr(String str) {
		// Null yields an empty string, so callers never receive null.
		return (null != str) ? str.trim() : "";
	}
}
