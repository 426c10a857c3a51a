/*
 * Runs one pass through PelberoService on a single connection: sends an SMS, queries its status by
 * the message id that came back, sends an OTP, reads a PIN from standard input and verifies it
 * against the OTP id that came back. Each later call depends on an id returned by an earlier one,
 * so the order cannot change.
 */
package com.pelbero;

import com.pelbero.bean.PelberoMessageBean;
import com.pelbero.bean.RequestOtpSendBean;
import com.pelbero.bean.RequestSmsSendBean;
import com.pelbero.bean.RequestVerifyOtpBean;
import com.pelbero.constant.CommonConstant;
import com.pelbero.service.PelberoService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.DriverManager;

/**
 * Sends an SMS to the number given, shows its status, sends an OTP and verifies the PIN typed in,
 * on the H2 stand-in for DB2 and with the gateway stand-in running.
 */
public class Example {

	public static void main(String[] args) throws Exception {

		// The receiver's number is the first argument; with no argument this throws before any
		// connection is opened.
		String mobile = args[0];
		String company = CommonConstant.COMPANY_NAME_COSWAY;
		PelberoService service = new PelberoService();
		// The backslash-escaped semicolon separates the two RUNSCRIPT commands inside INIT, so the
		// DB2 function script runs before the application's schema script.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:example;MODE=DB2;BUILTIN_ALIAS_OVERRIDE=TRUE;"
				+ "INIT=RUNSCRIPT FROM 'stubs/db2.sql'\\;RUNSCRIPT FROM 'sql/pelbero.sql'");

		try {
			RequestSmsSendBean sms = new RequestSmsSendBean();
			sms.setCompanyName(company);
			sms.setMobileFrom("PELBERO");
			sms.setMobileTo(mobile);
			sms.setContent("Hello from the example");
			sms.setCharset(CommonConstant.CHARSET_UTF8);
			sms.setResponseUrl("http://localhost:8080/pelbero/dlr");
			PelberoMessageBean sent = service.sendSms(conn, sms);
			System.out.println("==> SMS status[" + sent.getStatusCode() + "] msgid[" + sent.getMessageId() + "]");

			// The status lookup uses the message id from the send above together with the same
			// company.
			PelberoMessageBean status = service.querySmsStatus(conn, sent.getMessageId(), company);
			System.out.println("==> SMS delivery status[" + status.getDeliveryStatus() + "]");

			RequestOtpSendBean otp = new RequestOtpSendBean();
			otp.setCompanyName(company);
			otp.setMobileFrom("PELBERO");
			otp.setMobileTo(mobile);
			otp.setProjectName("Example");
			otp.setOtpLenght(6);
			otp.setValidInSecond(300);
			PelberoMessageBean otpSent = service.sendOTPNormal(conn, otp);
			System.out.println("==> OTP status[" + otpSent.getStatusCode() + "] otpId[" + otpSent.getOtpId() + "]");

			System.out.print("==> PIN: ");
			RequestVerifyOtpBean verify = new RequestVerifyOtpBean();
			verify.setCompanyName(company);
			// Verification is keyed by the OTP id from the OTP send, not by a message id.
			verify.setOtpId(otpSent.getOtpId());
			verify.setOrderId("EXAMPLE1");
			// readLine blocks until a line is typed; at end of input it returns null, and that
			// null is passed on as the PIN.
			verify.setPin(new BufferedReader(new InputStreamReader(System.in)).readLine());
			PelberoMessageBean verified = service.verifyPin(conn, verify);
			System.out.println("==> PIN status[" + verified.getStatusCode() + "] ["
					+ verified.getStatucDescription() + "]");
		} finally {
			// Closing the only connection to this in-memory database discards it and every row
			// written above.
			conn.close();
		}
	}
}
