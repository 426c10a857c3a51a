/*
 * Shared constants: status codes, delivery-report flags, response formats, charset names, delivery
 * states, lookup flags, OTP id prefixes and company names. The class holds values only and no
 * logic.
 */
package com.pelbero.constant;

public class CommonConstant {
	/**
	 * The status codes are ints, while PelberoMessageBean.statusCode is a String, so a comparison
	 * needs a parse first, for example Integer.parseInt("0") == STATUS_CODE_SUCCESS.
	 */
	public static final int STATUS_CODE_SUCCESS = 0;
	public static final int STATUS_CODE_INSUFFICIENT_BALANCE = 2;
	public static final int STATUS_CODE_NUMBER_NOT_WHITELISTED = 4;
	public static final int STATUS_CODE_NUMBER_BLACK_LISTED = 5;
	public static final int STATUS_CODE_PIN_EXPIRED_OR_INVALID = 17;
	public static final int STATUS_CODE_UNKNOWN_ERROR = 24;
	public static final int STATUS_CODE_MAX_RECEIVERS_LIMIT = 27;
	/**
	 * These two codes are negative, outside the range 0 to 27 that the other codes use, so neither
	 * can equal any of those.
	 */
	public static final int STATUS_CODE_NOT_IN_ALLOWED_LIST = -1;
	public static final int STATUS_CODE_OTP_EXIST = -2;
	
	
	
	/**
	 * These flags are strings "0" and "1", not ints, so they compare with equals against text
	 * values.
	 */
	public static final String DELIVERY_REPORT_NO = "0";
	public static final String DELIVERY_REPORT_YES = "1";
	
	public static final String RESPONSE_FORMAT_XML = "XML";
	public static final String RESPONSE_FORMAT_JSON = "JSON";
	
	/**
	 * These are standard charset names that java.nio.charset.Charset.forName accepts.
	 */
	public static final String CHARSET_UTF8 = "UTF-8";
	public static final String CHARSET_ISO_8859_1 = "ISO-8859-1";
	public static final String CHARSET_ISO_8859_7 = "ISO-8859-7";
	public static final String CHARSET_WINDOWS_1252 = "Windows-1252";
	
	/**
	 * These are compared with PelberoMessageBean.deliveryStatus. 0 there means no status was read.
	 */
	public static final int SMS_DELIVERY_STATUS_SUCCESS = 1;
	public static final int SMS_DELIVERY_STATUS_FAILED = 2;
	public static final int SMS_DELIVERY_STATUS_EXPIRED = 3;
	
	/**
	 * LOOKUP_YES is 1 and LOOKUP_NO is 0, so an int field that was never set already reads as
	 * LOOKUP_NO.
	 */
	public static final int LOOKUP_YES = 1;
	public static final int LOOKUP_NO = 0;
	
	/**
	 * The prefixes are two or three characters long, so any code that splits an id must use the
	 * matching prefix's length instead of a fixed width.
	 */
	public static final String OTP_ID_COSWAY_MY_PREFIX = "OTP";
	public static final String OTP_ID_COSWAY_SG_PREFIX = "CSG";
	public static final String OTP_ID_ECOSWAY_PREFIX = "EC";
	public static final String OTP_ID_ECOSWAY_SG_PREFIX = "ESG";
	public static final String OTP_ID_ECOSWAY_BV_PREFIX = "AC";
	public static final String OTP_ID_ECOSWAY_HK_PREFIX = "EHK";
	
	/**
	 * If one of these names is passed to PropBean.getApiKey, it is appended as-is, so name "X"
	 * reads property "api.keyX".
	 */
	public static final String COMPANY_NAME_COSWAY="COSWAY";
	public static final String COMPANY_NAME_ECOSWAY="ECOSWAY";
	public static final String COMPANY_NAME_ECOSWAY_HK="ECOSWAY_HK";
	public static final String COMPANY_NAME_ECOSWAY_USA_HK="ECOSWAY_USA_HK";
	public static final String COMPANY_NAME_COSWAY_SINGAPORE = "COSWAY_SG";
	public static final String COMPANY_NAME_ECOSWAY_SINGAPORE = "ECOSWAY_SG";
	public static final String COMPANY_NAME_ECOSWAY_USA_BV = "ECOSWAY_USA_BV";
	public static final String COMPANY_NAME_ECOSWAY_BV = "ECOSWAY_BV";
	public static final String COMPANY_NAME_COSWAY_BULK = "COSWAY_BULK";
}
