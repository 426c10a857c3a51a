/*
 * Each test opens a fresh H2 database in DB2 mode and calls PelberoService with a bean built by
 * the sendSms, sendOtp or verify helper. It then checks the returned PelberoMessageBean against
 * the PELBERO_INTERFACE row, read back through the same connection. The gateway is started once
 * for the class from a copied settings file and runs in this JVM, so its prints pass through the
 * System.out that open replaces. Tests recover message ids and PINs from the captured log. The
 * helpers expire and execute change rows directly to set up expiry or a missing counter.
 */
package com.pelbero.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelbero.bean.PelberoMessageBean;
import com.pelbero.bean.PropBean;
import com.pelbero.bean.RequestOtpSendBean;
import com.pelbero.bean.RequestSmsSendBean;
import com.pelbero.bean.RequestVerifyOtpBean;
import com.pelbero.constant.CommonConstant;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

import stubs.PelberoGateway;

/**
 * Runs each job through PelberoService on the two stand-ins: the gateway, started here, and H2
 * with the DB2 functions, a new database for each test.
 */
class PelberoServiceTest {

	/**
	 * The gateway reads its port and paths from this copy, so the directory must be writable when
	 * the tests run.
	 */
	private static final String SETTINGS = "/data/pelbero/pelbero.properties";
	private static final String COMPANY = CommonConstant.COMPANY_NAME_COSWAY;
	/**
	 * The tests expect status 0 for this number, while sendSmsOffAllowList uses another number and
	 * expects it to be refused.
	 */
	private static final String MOBILE = "60123456789";

	/**
	 * One server is shared by every test, so the message ids and PINs it holds in memory carry
	 * over between tests, unlike the databases.
	 */
	private static HttpServer gateway;

	private final PelberoService service = new PelberoService();
	private final ByteArrayOutputStream log = new ByteArrayOutputStream();
	private PrintStream console;
	private Connection conn;

	@BeforeAll
	static void startGateway() throws Exception {
		// The directory is created first because Files.copy fails when the parent is missing;
		// REPLACE_EXISTING overwrites a copy left by an earlier run.
		Files.createDirectories(Paths.get(SETTINGS).getParent());
		Files.copy(Paths.get("conf/pelbero.properties"), Paths.get(SETTINGS),
				StandardCopyOption.REPLACE_EXISTING);
		gateway = PelberoGateway.start(SETTINGS);
	}

	@AfterAll
	static void stopGateway() {
		// A delay of zero stops the server without waiting for exchanges still in progress.
		gateway.stop(0);
	}

	// Opens a new database, and keeps what is printed, the gateway's deliveries among it.
	@BeforeEach
	void open() throws Exception {
		// A random database name gives each test empty tables and fresh KEYS counters, which is
		// why the first SMS in a test can be expected to get OTP1.
		conn = DriverManager.getConnection("jdbc:h2:mem:" + UUID.randomUUID()
				+ ";MODE=DB2;BUILTIN_ALIAS_OVERRIDE=TRUE;"
				+ "INIT=RUNSCRIPT FROM 'stubs/db2.sql'\\;RUNSCRIPT FROM 'sql/pelbero.sql'");
		console = System.out;
		// FilterOutputStream routes its array writes through write(int), so overriding write(int)
		// alone sends every byte both to log and to the real console; autoflush is on.
		System.setOut(new PrintStream(new FilterOutputStream(console) {
			@Override
			public void write(int b) throws IOException {
				log.write(b);
				super.write(b);
			}
		}, true));
	}

	@AfterEach
	void close() throws Exception {
		// The original stream is restored before the next test wraps it again, and closing the
		// connection drops that test's database.
		System.setOut(console);
		conn.close();
	}

	@Test
	void sendSms() throws Exception {
		PelberoMessageBean sent = sendSms(COMPANY, MOBILE, "Hello");

		assertEquals("0", sent.getStatusCode());
		assertEquals("OTP1", sent.getOtpId());
		assertEquals(1, sent.getTotalSms());
		assertEquals(MOBILE, column("OTP1", "MOBILE"));
		assertEquals(sent.getMessageId(), column("OTP1", "REQUEST_ID"));
		assertEquals("0", column("OTP1", "STATUS_CODE"));
		assertEquals("1", column("OTP1", "TOTAL_SMS"));
		// The expected log line shows the API secret masked, and the next assertion checks that
		// the real value from PropBean is never printed.
		assertTrue(log.toString().contains("pelbero-api-secret=****"));
		assertFalse(log.toString().contains(PropBean.getApiSecret("")));
	}

	@Test
	void sendSmsOfTwoParts() throws Exception {
		// 200 characters exceed the gateway's 160-character part length, so it delivers two parts:
		// characters 0 to 159 and 160 to 199.
		PelberoMessageBean sent = sendSms(COMPANY, MOBILE, "x".repeat(200));

		Matcher delivered = Pattern.compile("Delivered to \\[" + MOBILE + "\\] msgid\\[(\\w+)\\]")
				.matcher(log.toString());
		// Calling find twice leaves the matcher on the second delivery, so group(1) is the second
		// part's id; the test expects messageIdExtra to hold it followed by a comma.
		assertTrue(delivered.find() && delivered.find());
		assertEquals(2, sent.getTotalSms());
		assertEquals(delivered.group(1) + ",", sent.getMessageIdExtra());
		assertEquals("2", column(sent.getOtpId(), "TOTAL_SMS"));
	}

	@Test
	void sendSmsOffAllowList() throws Exception {
		PelberoMessageBean sent = sendSms(COMPANY, "60100000000", "Hello");

		assertEquals(String.valueOf(CommonConstant.STATUS_CODE_NOT_IN_ALLOWED_LIST), sent.getStatusCode());
		// The refusal is expected before any row is written.
		assertEquals(0, rows());
	}

	@Test
	void deliveryReport() throws Exception {
		PelberoMessageBean sent = sendSms(COMPANY, MOBILE, "Hello");
		MockHttpServletRequest request = new MockHttpServletRequest("POST", "/dlr");
		// Only the raw form body is set and no parameters, so the service has to read the body
		// itself; dlr-status 2 is expected to be mapped to FAILED and stored as "2".
		request.setContent(("pelbero-from=" + MOBILE + "&pelbero-msgid=" + sent.getMessageId()
				+ "&pelbero-dlr-status=2&pelbero-error-code=0").getBytes(StandardCharsets.UTF_8));

		PelberoMessageBean report = service.deliveryReport(conn, request);

		assertEquals(CommonConstant.SMS_DELIVERY_STATUS_FAILED, report.getDeliveryStatus());
		assertEquals("2", column(sent.getOtpId(), "DELIVERY_STATUS"));

		// A container that has parsed the form body hands its values as parameters, the body read.
		MockHttpServletRequest form = new MockHttpServletRequest("POST", "/dlr");
		form.addParameter("pelbero-from", MOBILE);
		form.addParameter("pelbero-msgid", sent.getMessageId());
		form.addParameter("pelbero-dlr-status", "1");
		form.addParameter("pelbero-error-code", "0");

		assertEquals(CommonConstant.SMS_DELIVERY_STATUS_SUCCESS, service.deliveryReport(conn, form).getDeliveryStatus());
		assertEquals("1", column(sent.getOtpId(), "DELIVERY_STATUS"));
	}

	@Test
	void querySmsStatus() throws Exception {
		PelberoMessageBean sent = sendSms(COMPANY, MOBILE, "Hello");

		PelberoMessageBean status = service.querySmsStatus(conn, sent.getMessageId(), COMPANY);

		// For any message id it knows, the gateway answers message_status 1, so SUCCESS is
		// expected and "1" is stored.
		assertEquals(CommonConstant.SMS_DELIVERY_STATUS_SUCCESS, status.getDeliveryStatus());
		assertEquals("1", column(sent.getOtpId(), "DELIVERY_STATUS"));
	}

	@Test
	void sendOTPNormal() throws Exception {
		PelberoMessageBean sent = sendOtp(null, true);

		assertEquals("0", sent.getStatusCode());
		// The PIN length follows the otpLenght of 6 set in sendOtp.
		assertEquals(6, deliveredPin().length());
		assertEquals(sent.getMessageId(), column(sent.getOtpId(), "REQUEST_ID"));
		assertEquals("0", column(sent.getOtpId(), "STATUS_CODE"));
	}

	@Test
	void sendOTPAdvanceRefusesWhileEarlierPinIsValid() throws Exception {
		PelberoMessageBean first = sendOtp(null, false);
		assertEquals("0", first.getStatusCode());
		assertEquals(first.getMessageId(), column(first.getOtpId(), "REQUEST_ID"));

		// Reusing the first OTP id while its PIN is still valid is expected to be refused, with no
		// second row written.
		PelberoMessageBean again = sendOtp(first.getOtpId(), false);
		assertEquals(String.valueOf(CommonConstant.STATUS_CODE_OTP_EXIST), again.getStatusCode());
		assertEquals(1, rows());

		// Once the first row is past its validity, the same OTP id is expected to yield a new OTP
		// id and a second row.
		expire(first.getOtpId());
		PelberoMessageBean later = sendOtp(first.getOtpId(), false);
		assertEquals("0", later.getStatusCode());
		assertNotEquals(first.getOtpId(), later.getOtpId());
		assertEquals(2, rows());
	}

	@Test
	void verifyPin() throws Exception {
		PelberoMessageBean sent = sendOtp(null, true);

		// The PIN comes from the gateway's printed delivery, the same value the gateway will
		// check.
		PelberoMessageBean verified = verify(sent.getOtpId(), deliveredPin());

		assertEquals("0", verified.getStatusCode());
		assertEquals("0", column(sent.getOtpId(), "STATUS_CODE"));
		assertEquals("ORDER1", column(sent.getOtpId(), "ORDER_ID"));
		assertEquals(sent.getMessageId(), column(sent.getOtpId(), "REQUEST_ID"));
	}

	@Test
	void verifyPinRefusesWrongPinAndExpiredRequest() throws Exception {
		String invalid = String.valueOf(CommonConstant.STATUS_CODE_PIN_EXPIRED_OR_INVALID);
		PelberoMessageBean wrong = sendOtp(null, true);
		String pin = deliveredPin();
		// The wrong PIN has the same length but is guaranteed to differ from the delivered one:
		// "111111" if the delivered PIN is "000000", otherwise "000000".
		assertEquals(invalid, verify(wrong.getOtpId(), pin.equals("000000") ? "111111" : "000000").getStatusCode());
		assertEquals(invalid, column(wrong.getOtpId(), "STATUS_CODE"));

		PelberoMessageBean expired = sendOtp(null, true);
		// Only the row's time is moved back; the gateway's own PIN is untouched, yet the test
		// expects a refusal with the row's status left at 0 and no order id stored.
		expire(expired.getOtpId());
		assertEquals(invalid, verify(expired.getOtpId(), deliveredPin()).getStatusCode());
		assertEquals("0", column(expired.getOtpId(), "STATUS_CODE"));
		assertNull(column(expired.getOtpId(), "ORDER_ID"));
	}

	@Test
	void ecoswayTakesItsIdFromKeyECoswayDao() throws Exception {
		PelberoMessageBean ecosway = sendSms(CommonConstant.COMPANY_NAME_ECOSWAY, MOBILE, "Hello");
		PelberoMessageBean cosway = sendSms(COMPANY, MOBILE, "Hello");

		// Each company draws its id from its own counter, so both start at 1 with their own prefix
		// in a fresh database.
		assertEquals("EC1", ecosway.getOtpId());
		assertEquals("OTP1", cosway.getOtpId());
		assertEquals(ecosway.getMessageId(), column("EC1", "REQUEST_ID"));
	}

	@Test
	void counterMissingFromKeys() throws Exception {
		// Removing this counter row is expected to make the send fail with the service's KEYS
		// error and to leave no row behind.
		execute("DELETE FROM KEYS WHERE KEYTABLE = ?", "PELBERO_INTERFACE_HK");

		Exception e = assertThrows(Exception.class,
				() -> sendSms(CommonConstant.COMPANY_NAME_ECOSWAY_HK, MOBILE, "Hello"));

		assertTrue(e.getMessage().contains("Error updating KEYS table!"));
		assertEquals(0, rows());
	}

	private PelberoMessageBean sendSms(String company, String mobile, String content) throws Exception {
		RequestSmsSendBean bean = new RequestSmsSendBean();
		bean.setCompanyName(company);
		bean.setMobileFrom("PELBERO");
		bean.setMobileTo(mobile);
		bean.setContent(content);
		bean.setCharset(CommonConstant.CHARSET_UTF8);
		bean.setResponseUrl("http://localhost/dlr");
		return service.sendSms(conn, bean);
	}

	private PelberoMessageBean sendOtp(String otpId, boolean normal) throws Exception {
		RequestOtpSendBean bean = new RequestOtpSendBean();
		bean.setOtpId(otpId);
		bean.setCompanyName(COMPANY);
		bean.setMobileFrom("PELBERO");
		bean.setMobileTo(MOBILE);
		bean.setProjectName("Shop");
		bean.setOtpLenght(6);
		bean.setValidInSecond(300);
		return normal ? service.sendOTPNormal(conn, bean) : service.sendOTPAdvance(conn, bean);
	}

	private PelberoMessageBean verify(String otpId, String pin) throws Exception {
		RequestVerifyOtpBean bean = new RequestVerifyOtpBean();
		bean.setOtpId(otpId);
		bean.setCompanyName(COMPANY);
		bean.setOrderId("ORDER1");
		bean.setPin(pin);
		return service.verifyPin(conn, bean);
	}

	// The PIN that the gateway stand-in delivered last
	private String deliveredPin() {
		Matcher delivered = Pattern.compile(" PIN (\\d+),").matcher(log.toString());
		// Null if nothing has been delivered; the loop keeps the last match, which matters in
		// tests that send two OTPs.
		String pin = null;
		while (delivered.find()) {
			pin = delivered.group(1);
		}
		return pin;
	}

	// Moves the request back to just past the OTP validity
	private void expire(String otpId) throws Exception {
		// The new time is the validity plus one second before now, converted to milliseconds, for
		// example 301000 ms back for a 300-second validity.
		execute("UPDATE PELBERO_INTERFACE SET CREATE_DATETIME = ? WHERE OTP_ID = ?",
				new Timestamp(System.currentTimeMillis() - (PropBean.getOtpValidity() + 1) * 1000L), otpId);
	}

	private void execute(String sql, Object... values) throws Exception {
		PreparedStatement ps = prepare(sql, values);
		try {
			ps.executeUpdate();
		} finally {
			ps.close();
		}
	}

	// The first column of the first row
	private String query(String sql, Object... values) throws Exception {
		PreparedStatement ps = prepare(sql, values);
		try {
			ResultSet rs = ps.executeQuery();
			// Asserting on next makes a missing row fail the test with the SQL text, rather than
			// an exception from getString.
			assertTrue(rs.next(), "no row for " + sql);
			return rs.getString(1);
		} finally {
			ps.close();
		}
	}

	private PreparedStatement prepare(String sql, Object... values) throws Exception {
		PreparedStatement ps = conn.prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			// JDBC parameter indexes start at 1, so value i binds to placeholder i + 1.
			ps.setObject(i + 1, values[i]);
		}
		return ps;
	}

	private String column(String otpId, String column) throws Exception {
		// The column name is joined into the SQL because identifiers cannot be bound as
		// parameters; only the tests supply it.
		return query("SELECT " + column + " FROM PELBERO_INTERFACE WHERE OTP_ID = ?", otpId);
	}

	private int rows() throws Exception {
		// The count is read back as a string by query and then parsed.
		return Integer.parseInt(query("SELECT COUNT(*) FROM PELBERO_INTERFACE"));
	}
}
