/*
 * Keeps one PELBERO_INTERFACE row per OTP id and fills in its status fields over later calls.
 * InsertPelbero creates the row. updatePelberoRequestResponse stores status, request id, order id
 * and SMS count. updatePelberoDeliveryReport sets delivery status by request id.
 * getRequestIdByOrderId finds a recent row that has no ORDER_ID yet. Each method uses the caller's
 * connection and closes only its own statement. A write that changes no rows is only printed,
 * while exceptions are rethrown with a method-specific prefix.
 */
package com.pelbero.dao;

import com.pelbero.bean.PelberoMessageBean;
import com.pelbero.bean.RequestSendCommonBen;
import com.pelbero.util.CommonUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class PelberoInterface {

	// interval code passed to TIMESTAMPDIFF for seconds
	private static final int TIME_UNIT_SECONDS = 2;
	
	/**
	 * Values are bound in the same order as the column list, and index++ keeps each placeholder
	 * position in step.
	 */
	public void InsertPelbero (Connection conn
			, RequestSendCommonBen bean) throws Exception {

		PreparedStatement	ps 				= null;
		StringBuilder 		sb 				= null;
		int 				index 			= 1;
		
		try {		
			sb = new StringBuilder("INSERT INTO PELBERO_INTERFACE ");
			sb.append("(OTP_ID, MOBILE, TRX_CODE, SHOPPER_REF_NO) ");
			sb.append("VALUES (?,?,?,?) ");

			ps = conn.prepareStatement(sb.toString());

			ps.setString(index++, bean.getOtpId());
			ps.setString(index++, bean.getMobileTo());
			ps.setString(index++, bean.getTransactionCode());
			ps.setInt(index++, bean.getShopperRefNo());
			
			// A zero count is printed, not thrown, so the caller carries on as if it had
			// succeeded.
			if (ps.executeUpdate() <1) {
				System.out.println("Fail Insert PELBERO_INTERFACE. otpId[" + bean.getOtpId() + "]");
			}
						
		} catch (Exception e) {
			throw new Exception("Error : InsertPelberoBean - " + e.getMessage());
		} finally {
			if (ps!=null) { ps.close(); }
		}
	}
		
	/**
	 * Rows whose DELIVERY_STATUS is already 0 or negative are never changed here.
	 */
	public void updatePelberoRequestResponse (Connection conn
			, PelberoMessageBean bean) throws Exception {
		
		PreparedStatement	ps 	= null;
		StringBuilder 		sb 	= null;
		int					index	= 1;
		
		try {
			sb = new StringBuilder("UPDATE PELBERO_INTERFACE ");
			sb.append("SET STATUS_CODE=?, STATUS_DESC=?, REQUEST_ID=?, ORDER_ID=?, TOTAL_SMS=?, ");
			sb.append("MODIFY_DATETIME = CURRENT TIMESTAMP ");
			sb.append("WHERE (DELIVERY_STATUS IS NULL OR DELIVERY_STATUS > 0) AND ");
			// With no OTP id the row is matched by REQUEST_ID, so messageId is both the value
			// written and the key. The binding branch below must choose the same way.
			if (bean.getOtpId()==null) {
				sb.append("REQUEST_ID=? ");
			} else {
				sb.append("OTP_ID=? ");
			}

			ps = conn.prepareStatement(sb.toString());
			
			// parseInt throws on a null or non-numeric status code, and the catch rewraps that
			// exception.
			ps.setInt(index++, Integer.parseInt(bean.getStatusCode()));
			ps.setString(index++, bean.getStatucDescription());
			ps.setString(index++, bean.getMessageId());
			ps.setString(index++, bean.getOrderId());
			ps.setInt(index++, bean.getTotalSms());
			// Placeholder 6 is the key chosen above, after the five SET values.
			if (bean.getOtpId()==null) {
				ps.setString(index++, bean.getMessageId());
			} else {
				ps.setString(index++, bean.getOtpId());
			}
			
			if (ps.executeUpdate() <1) {
				System.out.println("Fail Update PELBERO_INTERFACE. otpId[" + bean.getOtpId() + "]");
			}
						
		} catch (Exception e) {
			throw new Exception("Error : updatePelberoRequestResponse - " + e.getMessage());
		} finally {
			if (ps!=null) { ps.close(); }
		}
	}
	
	public void updatePelberoDeliveryReport (Connection conn
			, PelberoMessageBean bean) throws Exception {
		
		PreparedStatement	ps 	= null;
		StringBuilder 		sb 	= null;
		int					index	= 1;
		
		try {
			sb = new StringBuilder("UPDATE PELBERO_INTERFACE ");
			sb.append("SET STATUS_CODE=?, DELIVERY_STATUS=?, STATUS_DESC=?, ");
			sb.append("MODIFY_DATETIME = CURRENT TIMESTAMP ");
			// Because of the DELIVERY_STATUS filter, once a report stores 0 or less, later reports
			// for that request id match no row.
			sb.append("WHERE (DELIVERY_STATUS IS NULL OR DELIVERY_STATUS > 0) AND REQUEST_ID=? ");

			ps = conn.prepareStatement(sb.toString());
			
			ps.setInt(index++, Integer.parseInt(bean.getStatusCode()));
			ps.setInt(index++, bean.getDeliveryStatus());
			ps.setString(index++, bean.getStatucDescription());
			ps.setString(index++, bean.getMessageId());
			
			if (ps.executeUpdate() <1) {
				System.out.println("Fail Update PELBERO_INTERFACE. MessageId[" + bean.getMessageId() + "]");
			}
						
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error : updatePelberoDeliveryReport - " + e.getMessage());
		} finally {
			if (ps!=null) { ps.close(); }
		}
	}
	
	/**
	 * Returns null when no row matches, and reads only the first row if several do.
	 */
	public PelberoMessageBean getRequestIdByOrderId (Connection conn
			, String otpId
			, int validInSecond) throws Exception {

		PelberoMessageBean resultBean = null;
		StringBuilder mySQL 		= null;
		PreparedStatement psSelect 	= null;
		ResultSet rs				= null;
		
		try {
			mySQL = new StringBuilder("SELECT REQUEST_ID, CREATE_DATETIME, CURRENT TIMESTAMP AS CURRENT_DATETIME ");
			mySQL.append("FROM PELBERO_INTERFACE ");
			mySQL.append("WHERE OTP_ID = ? AND ORDER_ID IS NULL ");
			// Age of the row is measured in seconds on the database clock. Example: with
			// validInSecond 300, a row created 120 seconds ago matches and one created 400 seconds
			// ago does not.
			mySQL.append("AND TIMESTAMPDIFF( ").append(TIME_UNIT_SECONDS)
				.append(" , CHAR(CURRENT TIMESTAMP - TIMESTAMP(CREATE_DATETIME))) < ? ");

			psSelect = conn.prepareStatement(mySQL.toString());
			psSelect.setString(1, otpId);
			psSelect.setInt(2, validInSecond);
			rs = psSelect.executeQuery();
			if (rs.next()) {
				resultBean = new PelberoMessageBean();
				resultBean.setMessageId(CommonUtil.getTrimStr(rs.getString("REQUEST_ID")));
				resultBean.setCreateDatetime(rs.getTimestamp("CREATE_DATETIME"));
				// Both timestamps come from the database, so a caller can compare them without
				// depending on the JVM clock.
				resultBean.setCurrentDatetime(rs.getTimestamp("CURRENT_DATETIME"));
			}
			
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error : getRequestIdByOrderId() - " + "(OTP Id : " + otpId + ") : " + e.getMessage());
		} finally {
			if (rs!=null)		{ rs.close(); }
			if (psSelect!=null)	{ psSelect.close(); }
		}
		
		return resultBean;
	}
	
}
