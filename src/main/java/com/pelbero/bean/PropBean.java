/*
 * Reads settings from one properties file at a fixed path and loads it lazily into a shared static
 * Properties on the first lookup. Each getter reads one key. Most of them throw a checked
 * Exception when the key is missing, so callers learn about a bad configuration at the moment they
 * use it. The integer getters parse the value with Integer.parseInt. getAllowList is the only
 * getter that returns null instead of throwing.
 */
package com.pelbero.bean;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public class PropBean {
	private static final String FILE_PATH = "/data/pelbero/";
	private final static String PROPERTIES_FILE = FILE_PATH+"pelbero.properties";
	/**
	 * Shared by every getter; it starts empty and is filled by getProp on the first call.
	 */
	private static Properties prop = new Properties();
	
	private static Properties getProp(){
		// Emptiness doubles as the "not yet loaded" flag. If the file is missing or unreadable,
		// the error is only printed and the map stays empty, so the next call tries the load
		// again. A file with no entries is also re-read on every call.
		if(prop.isEmpty()){
			 try (FileInputStream fis = new FileInputStream(PROPERTIES_FILE)) {
				prop.load(fis);
	        } catch (FileNotFoundException e) {
	        	System.err.println(e);
	        } catch (IOException e) {
	        	System.err.println(e);
	        }
	       
		}
		return prop;
	}
	
	public static String getDomainURL() throws Exception{
		String domainUrl = getProp().getProperty("url.domain");
		// A null or zero-length value counts as missing; a value made only of spaces passes this
		// check.
		if(domainUrl == null || domainUrl.equalsIgnoreCase("")){
			throw new Exception("Domain URL cannot be empty!");
		}
		return domainUrl;
	}
	
	public static String getSmsURL() throws Exception{
		String smsUrl = getProp().getProperty("url.sms");
		if(smsUrl == null || smsUrl.equalsIgnoreCase("")){
			throw new Exception("SMS URL cannot be empty!");
		}
		return smsUrl;
	}
	
	public static String getOtpNormalURL() throws Exception{
		String otpUrl = getProp().getProperty("url.otp.ppa");
		if(otpUrl == null || otpUrl.equalsIgnoreCase("")){
			throw new Exception("OTP URL PPA cannot be empty!");
		}
		return otpUrl;
	}
	
	public static String getOtpAdvanceURL() throws Exception{
		String otpUrl = getProp().getProperty("url.otp.ppc");
		if(otpUrl == null || otpUrl.equalsIgnoreCase("")){
			throw new Exception("OTP URL PPC cannot be empty!");
		}
		return otpUrl;
	}
	
	public static String getVerifyURL() throws Exception{
		String verifyUrl = getProp().getProperty("url.verify");
		if(verifyUrl == null || verifyUrl.equalsIgnoreCase("")){
			throw new Exception("Verify URL cannot be empty!");
		}
		return verifyUrl;
	}
	
	public static String getQueryURL() throws Exception{
		String queryUrl = getProp().getProperty("url.query");
		if(queryUrl == null || queryUrl.equalsIgnoreCase("")){
			throw new Exception("Query URL cannot be empty!");
		}
		return queryUrl;
	}
	
	
	/**
	 * The company is appended straight onto "api.key" with no separator: company "X" reads key
	 * "api.keyX", and a null company reads "api.keynull". The name is also printed to standard
	 * output on every call.
	 */
	public static String getApiKey(String company) throws Exception{
		System.out.println("company["+company+"]");
		String apiKey = getProp().getProperty("api.key"+company);
		if(apiKey == null || apiKey.equalsIgnoreCase("")){
			throw new Exception("API Key"+company+" cannot be empty!");
		}
		return apiKey;
	}
	
	/**
	 * Same key rule as getApiKey: company "X" reads "api.secretX".
	 */
	public static String getApiSecret(String company) throws Exception{
		String apiSecret = getProp().getProperty("api.secret"+company);
		if(apiSecret == null || apiSecret.equalsIgnoreCase("")){
			throw new Exception("API Secret"+company+" cannot be empty!");
		}
		return apiSecret;
	}
	
	public static String getDeliveryReportInd() throws Exception{
		String dlrInd = getProp().getProperty("dlr.mask");
		if(dlrInd == null || dlrInd.equalsIgnoreCase("")){
			throw new Exception("Dlr Mask cannot be empty!");
		}
		return 	dlrInd;
	}
	
	public static String getResponseFormat() throws Exception{
		String responseFormat = getProp().getProperty("response.format");
		if(responseFormat == null || responseFormat.equalsIgnoreCase("")){
			throw new Exception("Response Format cannot be empty!");
		}
		return responseFormat;
	}
	
	public static int getLocalValidPeriod() throws Exception{
		String localValidPeriod = getProp().getProperty("local.valid.period.in.second");
		// Only null is rejected here; an empty or non-numeric value reaches parseInt and throws
		// NumberFormatException. For example, "" fails and " 30" fails because of the leading
		// space.
		if(localValidPeriod == null){
			throw new Exception("Local Valid Period cannot be empty!");
		}
		return Integer.parseInt(localValidPeriod);
	}
	
	public static int getOtpValidity() throws Exception{
		String otpValidity = getProp().getProperty("otp.validity.in.second");
		if(otpValidity == null){
			throw new Exception("OTP Validity cannot be empty!");
		}
		return Integer.parseInt(otpValidity);
	}
	
	
	public static int getConnectionTimeout() throws Exception{
		String connectionTimeout = getProp().getProperty("connection.timeout");
		if(connectionTimeout == null){
			throw new Exception("connection timeout cannot be empty!");
		}
		return Integer.parseInt(connectionTimeout);
	}
	
	public static int getReadTimeout() throws Exception{
		String readTimeout = getProp().getProperty("connection.read.timeout");
		if(readTimeout == null){
			throw new Exception("connection read timeout cannot be empty!");
		}
		return Integer.parseInt(readTimeout);
	}
	
	/**
	 * No check here: an absent key returns null to the caller.
	 */
	public static String getAllowList() throws Exception{
		return getProp().getProperty("allow.list");
	}
	
	
	
}
