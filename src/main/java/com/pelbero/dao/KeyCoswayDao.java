/*
 * Reserves a block of key numbers for one table by adding totalKey to its KEYS.KEY_COUNT. It then
 * reads the counter back and returns the value it had before the increment. Both statements run on
 * the caller's connection.
 */
package com.pelbero.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class KeyCoswayDao {

	private static final String PROGRAM_NAME = "KeyDao";
	
	/**
	 * Example: KEY_COUNT 100 and totalKey 5 make the row 105, the select reads 105, and 100 is
	 * returned.
	 */
	public int getKeyNoByTableName(Connection conn, int totalKey, String tableName) throws Exception {
		
		PreparedStatement psUpdate = null;
		PreparedStatement psSelect = null; 
		ResultSet		  rs	 	= null;
		// Returned unchanged, as 1, when the select finds no row after a successful update.
		int maxCounter			= 1;
		int rowUpdated			= 0;
		
		try {
			psUpdate = conn.prepareStatement("UPDATE KEYS SET KEY_COUNT = (KEY_COUNT + ?) WHERE TABLE_NAME = ?");
			psUpdate.setInt(1, totalKey);
			psUpdate.setString(2, tableName);
			
			rowUpdated = psUpdate.executeUpdate();			
			// An unknown TABLE_NAME updates nothing and is raised here, then rewrapped by the
			// catch with the program prefix.
			if (rowUpdated ==0) {
				throw new Exception("Error updating KEYS table!");
			}
			psSelect = conn.prepareStatement("SELECT KEY_COUNT FROM KEYS WHERE TABLE_NAME = ?");
			psSelect.setString(1, tableName);
			rs = psSelect.executeQuery();		

			if (rs.next()) {				
				maxCounter = rs.getInt("KEY_COUNT");
				maxCounter = maxCounter - totalKey;
			}
			
		} catch (Exception e) {
			throw new Exception(PROGRAM_NAME + " - getKeyNoByTableName() - Error : " + e.getMessage());	
		} finally {			
			if (rs		 !=null) { rs.close(); 		}
			if (psUpdate !=null) { psUpdate.close(); }
			if (psSelect !=null) { psSelect.close(); }
		}

		return maxCounter;		
	}
	
}
