/*
 * Reserves a block of key numbers for one table by adding totalKey to KEYS.KEYMAXID for the
 * KEYTABLE row. It then reads the counter back and returns the value it had before the increment,
 * using the caller's connection.
 */
package com.pelbero.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class KeyECoswayDao {

	private static final String PROGRAM_NAME = "KeyDao";
	
	/**
	 * Example: KEYMAXID 40 and totalKey 3 make the row 43, the select reads 43, and 40 is
	 * returned.
	 */
	public int getKeyNoByTableName(Connection conn, int totalKey, String tableName) throws Exception {
		
		PreparedStatement psUpdate = null;
		PreparedStatement psSelect = null; 
		ResultSet		  rs	 	= null;
		// Stays 1 if the select returns no row.
		int maxCounter			= 1;
		int rowUpdated			= 0;
		
		try {
			psUpdate = conn.prepareStatement("UPDATE KEYS SET KEYMAXID = (KEYMAXID + ?) WHERE KEYTABLE = ?");
			psUpdate.setInt(1, totalKey);
			psUpdate.setString(2, tableName);
			
			rowUpdated = psUpdate.executeUpdate();			
			// Zero rows means no KEYTABLE row matches the name; the catch below rewraps this with
			// the program prefix.
			if (rowUpdated ==0) {
				throw new Exception("Error updating KEYS table!");
			}
			
			psSelect = conn.prepareStatement("SELECT KEYMAXID FROM KEYS WHERE KEYTABLE = ?");
			psSelect.setString(1, tableName);
			rs = psSelect.executeQuery();		

			if (rs.next()) {				
				maxCounter = rs.getInt("KEYMAXID");
				maxCounter = maxCounter - totalKey;
			}
			
		} catch (Exception e) {
			// The stack trace goes to stderr here, because the rethrown exception keeps only the
			// message text.
			e.printStackTrace();
			throw new Exception(PROGRAM_NAME + " - getKeyNoByTableName() - Error : " + e.getMessage());	
		} finally {			
			if (rs		 !=null) { rs.close(); 		}
			if (psUpdate !=null) { psUpdate.close(); }
			if (psSelect !=null) { psSelect.close(); }
		}

		return maxCounter;
		
	}
	
}
