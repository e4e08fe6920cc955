/*
 * Runs a query transaction for the current user's sensor-data rows whose timestamp falls on one
 * given day. transaction() derives the table name from the adapter's user ID and turns the date
 * into a WHERE clause. It then sends an SQLQueryRequest that expects EkoSensorDataEntry rows, and
 * the boolean from sendCommand becomes the transaction's result.
 */
package com.dc3.farmi;

import com.dc3.db.SQLAdapter;
import com.dc3.db.SQLTransaction;
import com.dc3.db.msg.SQLQueryRequest;
import com.dc3.db.msg.SQLTransactionError;
import com.dc3.io.msg.BasicMessage;

public class DownloadSensorDataByDay extends SQLTransaction{
	
	private String m_strDate;
	
	public DownloadSensorDataByDay(String date, SQLAdapter adap, String successMsg, long timeout){
		super(adap, successMsg, timeout);
		m_strDate=date;
	}

	@Override
	protected boolean transaction() {
		
		String strTableName = m_cSQLAdap.getUserID() + "_sensordata";
		
		Class expected_objectclazz = EkoSensorDataEntry.class;
		
		// escape the date so it stays inside the string literal
		String strDate = String.valueOf(m_strDate).replace("\\", "\\\\").replace("'", "''");
		
		// DATE(timestamp) drops the time of day, so every row from that day matches; the
		// comparison is textual, so the date string must use the database's date format.
		String condition = "WHERE (DATE(timestamp)='"+strDate+"') ";
		
		
		SQLQueryRequest cmd = new SQLQueryRequest(m_cSQLAdap.getDBName(), 
				strTableName, condition, expected_objectclazz);
		return m_cSQLAdap.sendCommand(cmd);
	}

	@Override
	public void customMessage(BasicMessage msg) {
		
	}

	@Override
	public void commandError(SQLTransactionError msg) {
		
		
	}

}
