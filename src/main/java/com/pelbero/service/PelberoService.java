/*
 * Sends SMS messages and one-time PINs through an HTTP gateway, verifies PINs, and records each
 * request, response and delivery status through PelberoInterface. Each outbound call is built from
 * getCommonParam, which adds per-company credentials, then URL-encoded fields, and is logged with
 * the secret masked. Send paths first check the recipient against the allow list from PropBean.
 * They then reserve an id from getOtpId, insert the request row, call the gateway, parse the JSON
 * reply with Gson, and write the reply back to the same row. Every public method wraps any failure
 * in a plain Exception that carries only the original message.
 */
package com.pelbero.service;

import com.google.gson.Gson;
import com.pelbero.bean.PelberoMessageBean;
import com.pelbero.bean.PelberoResponseBean;
import com.pelbero.bean.PropBean;
import com.pelbero.bean.RequestOtpSendBean;
import com.pelbero.bean.RequestSmsSendBean;
import com.pelbero.bean.RequestVerifyOtpBean;
import com.pelbero.constant.CommonConstant;
import com.pelbero.dao.KeyCoswayDao;
import com.pelbero.dao.KeyECoswayDao;
import com.pelbero.dao.PelberoInterface;
import com.pelbero.util.CommonUtil;
import com.pelbero.util.HttpManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

public class PelberoService {

	/**
	 * Table names passed to the key DAOs so that each company draws its key sequence from its own
	 * table; several companies share the default table.
	 */
	private static final String TABLE_OTP_INTERFACE = "PELBERO_INTERFACE";
	private static final String TABLE_OTP_INTERFACE_SG = "PELBERO_INTERFACE_SG";
	private static final String TABLE_OTP_INTERFACE_BV = "PELBERO_INTERFACE_BV";
	private static final String TABLE_OTP_INTERFACE_HK = "PELBERO_INTERFACE_HK";

	public PelberoService() {

	}

	/**
	 * Sends one SMS and returns the first message bean from the gateway reply, enriched with the
	 * part count, the other parts' ids and the local OTP id. If the recipient is not allowed,
	 * nothing is sent or stored.
	 */
	public PelberoMessageBean sendSms(Connection conn,
			RequestSmsSendBean bean) throws Exception {

		PelberoMessageBean responseBean = null;
		StringBuilder sb = null;
		PelberoInterface dao = null;

		String responseStr = null;

		Gson gson = new Gson();
		PelberoResponseBean pelberoResponseBean = null;

		try {

			System.out.println("Pelbero SmsSendRequestBean["
					+ gson.toJson(bean) + "]");

			System.out.println("AllowList[" + (PropBean.getAllowList()) + "]");
			if (PropBean.getAllowList() != null) {
				System.out.println("AllowList contain["
						+ PropBean.getAllowList().contains(bean.getMobileTo())
						+ "]");
			}

			// A null allow list lets every recipient through; otherwise only numbers it contains
			// are sent, and the rest get a not-in-allowed-list status.
			if (PropBean.getAllowList() == null
					|| PropBean.getAllowList().contains(bean.getMobileTo())) {

				dao = new PelberoInterface();

				// The id must be set on the bean before InsertPelbero so that the inserted row and
				// the later response update share the same key.
				bean.setOtpId(getOtpId(conn, bean.getCompanyName()));
				dao.InsertPelbero(conn, bean);

				sb = getCommonParam(bean.getCompanyName());
				sb.append("&pelbero-from=").append(encodeParam(bean.getMobileFrom()));
				sb.append("&pelbero-to=").append(encodeParam(bean.getMobileTo()));
				sb.append("&pelbero-text=").append(encodeParam(bean.getContent()));
				// The delivery-report mask and callback URL are added only when the configured
				// indicator matches the yes constant, ignoring case; a null indicator throws here.
				if (PropBean.getDeliveryReportInd().equalsIgnoreCase(CommonConstant.DELIVERY_REPORT_YES)) {
					sb.append("&pelbero-dlr-mask=").append(
							PropBean.getDeliveryReportInd());
					sb.append("&pelbero-dlr-url=").append(
							encodeParam(bean.getResponseUrl()));
				}
				sb.append("&pelbero-charset=").append(encodeParam(bean.getCharset()));

				System.out
						.println("URL["
								+ (PropBean.getDomainURL() + PropBean
										.getSmsURL()) + "]");
				System.out.println("Param[" + maskSecret(sb.toString()) + "]");

				// The gateway host and the SMS path come from separate properties and are joined
				// with no separator.
				responseStr = new HttpManager().httpPost(
						PropBean.getDomainURL() + PropBean.getSmsURL(),
						sb.toString());
				System.out.println("responseStr[" + responseStr + "]");

				pelberoResponseBean = gson.fromJson(responseStr,
						PelberoResponseBean.class);

				// A long text may be split into several parts; the first part becomes the result
				// and totalSms holds the part count. This throws if the list is empty or null.
				responseBean = pelberoResponseBean.getMessageBeanList().get(0);
				responseBean.setTotalSms(pelberoResponseBean
						.getMessageBeanList().size());
				// Ids that differ from the first part's id are appended, each followed by a comma.
				// For example, parts with ids A, B and C give a messageIdExtra of "B,C," once
				// getTrimStr turns the initial value into a prefix.
				if (pelberoResponseBean.getMessageBeanList().size() > 1) {
					for (PelberoMessageBean subMessageBean : pelberoResponseBean
							.getMessageBeanList()) {
						if (!responseBean.getMessageId().equalsIgnoreCase(
								subMessageBean.getMessageId())) {
							responseBean.setMessageIdExtra(CommonUtil.getTrimStr(responseBean
									.getMessageIdExtra())
									+ subMessageBean.getMessageId() + ",");
						}
					}
				}

				// The gateway reply carries no local id, so it is copied over before the row is
				// updated.
				responseBean.setOtpId(bean.getOtpId());

				dao.updatePelberoRequestResponse(conn, responseBean);

			} else {
				responseBean = new PelberoMessageBean();
				responseBean.setStatusCode(String.valueOf(CommonConstant.STATUS_CODE_NOT_IN_ALLOWED_LIST));
				responseBean.setStatucDescription("No SMS will be send");
			}

		} catch (Exception e) {
			// Only the message text is kept, so a NullPointerException surfaces as "Error :
			// sendSms - null".
			throw new Exception("Error : sendSms - " + e.getMessage());
		}

		System.out.println("messageBean[" + gson.toJson(responseBean) + "]");
		return responseBean;

	}

	/**
	 * Handles the gateway's delivery-report callback. It reads fields from request parameters, or
	 * from a raw body when there are none, and stores the status against the message id.
	 */
	public PelberoMessageBean deliveryReport(Connection conn, HttpServletRequest request)
			throws Exception {

		PelberoMessageBean bean = null;
		String queryString = null;
		String[] params = null;
		String[] paramValues = null;
		Map<String,Object> paramMap = new HashMap<>();
		try {
			System.out.println("IN Delivery Report !!! ");
			Map<String,String[]> resultMap = request.getParameterMap();
			// Only the first value of each parameter is kept; values from the parameter map are
			// used as the container already decoded them.
			resultMap.forEach((k,v)->{System.out.println("k["+k+"]. v["+v+"]"); paramMap.put(k,v[0]);});

			// Once the container has parsed a form body into parameters, the body is left unread.
			queryString = paramMap.isEmpty() ? request.getReader().lines().collect(Collectors.joining()) : "";

			System.out.println("QueryString[" + queryString + "]");

			params = queryString.split("&");

			// Each pair must split into exactly two parts. For example, "a=1&b&c=x=y" yields only
			// a→1, because "b" and "c=x=y" are skipped. Values are URL-decoded as UTF-8; keys are
			// not.
			for(String param : params){
				paramValues = param.split("=");
				if(paramValues.length==2){
					paramMap.put(paramValues[0],URLDecoder.decode(paramValues[1], "UTF-8"));
				}
			}

			bean = new PelberoMessageBean();
			// All four keys are required. A missing key makes toString throw, and a non-integer
			// status makes parseInt throw; both end up in the wrapped Exception.
			bean.setStatusCode(paramMap.get("pelbero-error-code").toString());
			bean.setDeliveryStatus(Integer
					.parseInt(paramMap.get("pelbero-dlr-status").toString()));
			bean.setReceiver(paramMap.get("pelbero-from").toString());
			bean.setMessageId(paramMap.get("pelbero-msgid").toString());
			(new PelberoInterface()).updatePelberoDeliveryReport(conn, bean);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error : deliveryReport - " + e.getMessage());
		}
		
		System.out.println("bean[" + (new Gson()).toJson(bean) + "]");
		return bean;

	}

	/**
	 * Asks the gateway for one message's current status by id and writes the reply to the stored
	 * row through the same update used for delivery reports.
	 */
	public PelberoMessageBean querySmsStatus(Connection conn, String msgId,
			String company) throws Exception {

		PelberoMessageBean responseBean = null;
		StringBuilder sb = null;

		String responseStr = null;

		Gson gson = new Gson();

		try {
			sb = getCommonParam(company);
			sb.append("&pelbero-msgid=").append(encodeParam(msgId));

			System.out.println("URL["
					+ (PropBean.getDomainURL() + PropBean.getQueryURL()) + "]");
			System.out.println("Param[" + maskSecret(sb.toString()) + "]");

			// Unlike the send paths, this query uses HTTP GET, and the reply is parsed as a single
			// message bean rather than a list.
			responseStr = (new HttpManager()).httpGet(PropBean.getDomainURL()
					+ PropBean.getQueryURL(), sb.toString());
			responseBean = gson.fromJson(responseStr, PelberoMessageBean.class);

			System.out.println("querySmsStatus responseBean["
					+ gson.toJson(responseBean) + "]");

			(new PelberoInterface()).updatePelberoDeliveryReport(conn,
					responseBean);
		} catch (Exception e) {
			throw new Exception("Error : querySmsStatus - " + e.getMessage());
		}

		System.out.println("responseBean[" + gson.toJson(responseBean) + "]");
		return responseBean;

	}

	/**
	 * Uses the normal OTP endpoint with no next-event wait.
	 */
	public PelberoMessageBean sendOTPNormal(Connection conn,
			RequestOtpSendBean bean) throws Exception {
		return sendOTP(conn, bean, true);
	}

	/**
	 * Uses the advance OTP endpoint, which also sends a next-event wait.
	 */
	public PelberoMessageBean sendOTPAdvance(Connection conn,
			RequestOtpSendBean bean) throws Exception {
		return sendOTP(conn, bean, false);
	}

	/**
	 * Issues a new PIN unless the caller supplies an OTP id that still has a request row within
	 * the configured validity, in which case it returns an OTP-exist status without sending.
	 */
	public PelberoMessageBean sendOTP(Connection conn, RequestOtpSendBean bean,
			boolean normal) throws Exception {

		PelberoMessageBean messageBean = null;
		PelberoMessageBean messageBeanRequest = null;
		StringBuilder sb = null;
		PelberoInterface dao = null;

		String responseStr = null;

		Gson gson = new Gson();

		boolean otpExist = true;
		String uri = null;
		try {

			if (PropBean.getAllowList() != null) {
				System.out.println("AllowList contain["
						+ PropBean.getAllowList().contains(bean.getMobileTo())
						+ "]");
			}

			if (PropBean.getAllowList() == null
					|| PropBean.getAllowList().contains(bean.getMobileTo())) {

				dao = new PelberoInterface();

				// A null or empty id always means a new PIN; a supplied id counts as existing only
				// if the DAO finds it within PropBean's validity window.
				if (bean.getOtpId() == null
						|| bean.getOtpId().equalsIgnoreCase("")) {
					otpExist = false;
				} else {
					messageBeanRequest = dao.getRequestIdByOrderId(conn,
							bean.getOtpId(), PropBean.getOtpValidity());
					otpExist = messageBeanRequest != null;
				}
				if (otpExist) {

					messageBean = new PelberoMessageBean();
					messageBean.setStatusCode(String.valueOf(CommonConstant.STATUS_CODE_OTP_EXIST));
					messageBean.setStatucDescription("OTP EXIST!!!");

				} else {

					// The caller's stale or empty id is replaced with a freshly reserved one
					// before the row is inserted.
					bean.setOtpId(getOtpId(conn, bean.getCompanyName()));
					dao.InsertPelbero(conn, bean);

					sb = getCommonParam(bean.getCompanyName());
					sb.append("&pelbero-to=").append(encodeParam(bean.getMobileTo()));
					sb.append("&pelbero-brand=").append(encodeParam(bean.getProjectName()));
					sb.append("&pelbero-from=").append(encodeParam(bean.getMobileFrom()));
					sb.append("&pelbero-code-length=").append(
							encodeParam(bean.getOtpLenght()));
					sb.append("&pelbero-pin-validity=").append(
							encodeParam(bean.getValidInSecond()));

					if (normal) {
						uri = PropBean.getOtpNormalURL();
					} else {
						// The advance call reuses validInSecond as the wait before the next event,
						// so the wait always equals the PIN validity.
						sb.append("&pelbero-next-event-wait=").append(
								encodeParam(bean.getValidInSecond()));
						uri = PropBean.getOtpAdvanceURL();
					}

					System.out.println("URL["
							+ (PropBean.getDomainURL() + uri) + "]");
					System.out.println("Param[" + maskSecret(sb.toString()) + "]");

					responseStr = (new HttpManager()).httpPost(
							PropBean.getDomainURL() + uri, sb.toString());
					messageBean = gson.fromJson(responseStr,
							PelberoMessageBean.class);

					messageBean.setOtpId(bean.getOtpId());
					messageBean.setCompanyName(bean.getCompanyName());

					// The just-inserted row is read back only to copy its timestamps. If the
					// lookup returns null, for example when the validity window is already
					// exceeded, the next line throws.
					messageBeanRequest = dao.getRequestIdByOrderId(conn,
							bean.getOtpId(), PropBean.getOtpValidity());
					messageBean.setCurrentDatetime(messageBeanRequest
							.getCurrentDatetime());
					messageBean.setCreateDatetime(messageBeanRequest
							.getCreateDatetime());

					dao.updatePelberoRequestResponse(conn, messageBean);
				}
			} else {
				messageBean = new PelberoMessageBean();
				messageBean.setStatusCode(String.valueOf(CommonConstant.STATUS_CODE_NOT_IN_ALLOWED_LIST));
				messageBean.setStatucDescription("No SMS will be send");
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error : sendOTP - " + e.getMessage());
		}

		System.out.println("messageBean[" + gson.toJson(messageBean) + "]");
		return messageBean;

	}

	/**
	 * Checks a user's PIN against the gateway. The stored row for the OTP id supplies the gateway
	 * request id, and the row must still be within the validity window.
	 */
	public PelberoMessageBean verifyPin(Connection conn,
			RequestVerifyOtpBean bean) throws Exception {

		PelberoMessageBean messageBean = null;
		PelberoMessageBean messageBeanRequest = null;
		StringBuilder sb = null;

		String responseStr = null;

		Gson gson = new Gson();

		PelberoInterface dao = new PelberoInterface();

		try {
			messageBeanRequest = dao.getRequestIdByOrderId(conn,
					bean.getOtpId(), PropBean.getOtpValidity());
			if (messageBeanRequest != null) {

				// The gateway verifies by its own request id, not by the local OTP id, so the
				// stored message id is used as the request id.
				bean.setMessageId(messageBeanRequest.getMessageId());

				sb = getCommonParam(bean.getCompanyName());
				sb.append("&pelbero-reqid=").append(encodeParam(bean.getMessageId()));
				sb.append("&pelbero-code=").append(encodeParam(bean.getPin()));

				System.out.println("URL["
						+ (PropBean.getDomainURL() + PropBean.getVerifyURL())
						+ "]");
				System.out.println("Param[" + maskSecret(sb.toString()) + "]");

				responseStr = (new HttpManager()).httpPost(
						PropBean.getDomainURL() + PropBean.getVerifyURL(),
						sb.toString());
				messageBean = gson.fromJson(responseStr,
						PelberoMessageBean.class);

				messageBean.setOrderId(bean.getOrderId());
				messageBean.setOtpId(bean.getOtpId());

				messageBean.setCurrentDatetime(messageBeanRequest
						.getCurrentDatetime());
				messageBean.setCreateDatetime(messageBeanRequest
						.getCreateDatetime());

				System.out
						.println("messageBean[" + gson.toJson(messageBean) + "]");
				System.out.println("messageBeanRequest["
						+ gson.toJson(messageBeanRequest) + "]");

				dao.updatePelberoRequestResponse(conn, messageBean);
			} else {
				// A missing or expired row returns a fixed status and makes no gateway call.
				messageBean = new PelberoMessageBean();
				messageBean.setStatusCode(String.valueOf(CommonConstant.STATUS_CODE_PIN_EXPIRED_OR_INVALID));
				messageBean.setStatucDescription("Verify request has already expired or invalid.");
			}
				
			System.out.println("Pelbero verifyPin StatusCode["
					+ messageBean.getStatusCode() + "]. ["
					+ messageBean.getStatucDescription() + "]");

		} catch (Exception e) {
			throw new Exception("Error : verifyPin - " + e.getMessage());
		}

		System.out.println("messageBean[" + gson.toJson(messageBean) + "]");
		return messageBean;

	}

	/**
	 * Builds the shared leading parameters. The API key and secret are looked up by the company's
	 * property suffix, and the reply format is fixed to JSON. Callers append further fields that
	 * start with "&".
	 */
	private StringBuilder getCommonParam(String company) throws Exception {

		StringBuilder sb = new StringBuilder();

		sb.append("pelbero-api-key=").append(
				PropBean.getApiKey(getExtByCompanyName(company)));
		sb.append("&pelbero-api-secret=").append(
				PropBean.getApiSecret(getExtByCompanyName(company)));
		sb.append("&pelbero-resp-format=").append("JSON");

		return sb;

	}

	/**
	 * String.valueOf turns null into the text "null", which is then sent as is. Spaces become "+"
	 * and "&" becomes "%26", so "a b&c" is sent as "a+b%26c".
	 */
	private String encodeParam(Object value)
			throws UnsupportedEncodingException {
		return URLEncoder.encode(String.valueOf(value), "UTF-8");
	}

	// Hides the API secret so request parameters can be logged safely
	private String maskSecret(String param) {
		// Everything after the secret's "=" up to the next "&" is replaced, so
		// "k=1&pelbero-api-secret=xyz&f=J" logs as "k=1&pelbero-api-secret=****&f=J".
		return param.replaceAll("pelbero-api-secret=[^&]*",
				"pelbero-api-secret=****");
	}

	/**
	 * Maps a company name, ignoring case, to the letters that start its OTP id; null uses the
	 * first branch, and names that match no branch leave the prefix null.
	 */
	private String getOtpPrefix(Connection conn, String companyName)
			throws Exception {

		String prefix = null;

		try {

			if (companyName == null || companyName.equalsIgnoreCase("COSWAY")) {
				prefix = "OTP";
			} else if (companyName.equalsIgnoreCase("ECOSWAY_USA_HK")
					|| companyName.equalsIgnoreCase("ECOSWAY")) {
				prefix = "EC";
			} else if (companyName.equalsIgnoreCase("ECOSWAY_HK")) {
				prefix = "EHK";
			} else if (companyName.equalsIgnoreCase("COSWAY_SG")
					|| companyName.equalsIgnoreCase("ECOSWAY_SG")) {
				prefix = "ESG";
			} else if (companyName.equalsIgnoreCase("ECOSWAY_USA_BV")
					|| companyName.equalsIgnoreCase("ECOSWAY_BV")) {
				prefix = "AC";
			}

		} catch (Exception e) {
			throw new Exception("Invalid companyName[" + companyName + "]. "
					+ e);
		}

		return prefix;

	}

	/**
	 * Picks the key DAO and table for a company and returns its next key number, with totalKey
	 * passed through. Null uses the first branch, and names that match no branch return 0.
	 */
	private int getOtpKey(Connection conn, String companyName, int totalKey)
			throws Exception {

		int key = 0;

		try {

			if (companyName == null || companyName.equalsIgnoreCase("COSWAY")
					|| companyName.equalsIgnoreCase("ECOSWAY_USA_HK")) {
				key = (new KeyCoswayDao()).getKeyNoByTableName(conn, totalKey,
						TABLE_OTP_INTERFACE);
			} else if (companyName.equalsIgnoreCase("ECOSWAY")) {
				key = (new KeyECoswayDao()).getKeyNoByTableName(conn, totalKey,
						TABLE_OTP_INTERFACE);
			} else if (companyName.equalsIgnoreCase("ECOSWAY_HK")) {
				key = (new KeyECoswayDao()).getKeyNoByTableName(conn, totalKey,
						TABLE_OTP_INTERFACE_HK);
			} else if (companyName.equalsIgnoreCase("COSWAY_SG")) {
				key = (new KeyCoswayDao()).getKeyNoByTableName(conn, totalKey,
						TABLE_OTP_INTERFACE_SG);
			} else if (companyName.equalsIgnoreCase("ECOSWAY_SG")) {
				key = (new KeyECoswayDao()).getKeyNoByTableName(conn, totalKey,
						TABLE_OTP_INTERFACE_SG);
			} else if (companyName.equalsIgnoreCase("ECOSWAY_USA_BV")) {
				key = (new KeyCoswayDao()).getKeyNoByTableName(conn, totalKey,
						TABLE_OTP_INTERFACE_BV);
			} else if (companyName.equalsIgnoreCase("ECOSWAY_BV")) {
				key = (new KeyECoswayDao()).getKeyNoByTableName(conn, totalKey,
						TABLE_OTP_INTERFACE_BV);
			}
		} catch (Exception e) {
			throw new Exception("getOtpKey : Invalid companyName["
					+ companyName + "]. " + e);
		}
		return key;

	}

	/**
	 * Joins the prefix and one reserved key; for example, a prefix of "EC" and a key of 57 give
	 * "EC57".
	 */
	private String getOtpId(Connection conn, String companyName)
			throws Exception {
		return getOtpPrefix(conn, companyName)
				+ getOtpKey(conn, companyName, 1);
	}

	/**
	 * Returns the property-name suffix for a company's credentials. Null or an unmatched name
	 * gives an empty suffix, which selects the default key and secret.
	 */
	private String getExtByCompanyName(String companyName) {

		String ext = "";

		if (companyName != null) {

			if (companyName.equalsIgnoreCase("ECOSWAY_USA_HK")
					|| companyName.equalsIgnoreCase("ECOSWAY_HK")) {
				ext = ".usa.hk";
			} else if (companyName.equalsIgnoreCase("COSWAY_SG")
					|| companyName.equalsIgnoreCase("ECOSWAY_SG")) {
				ext = ".cosway.sg";
			} else if (companyName.equalsIgnoreCase("ECOSWAY_USA_BV")
					|| companyName.equalsIgnoreCase("ECOSWAY_BV")) {
				ext = ".usa.bv";
			} else if (companyName.equalsIgnoreCase("COSWAY_SG")
					|| companyName.equalsIgnoreCase("ECOSWAY_SG")) {
				ext = ".cosway.sg";
			}

		}

		return ext;
	}
}
