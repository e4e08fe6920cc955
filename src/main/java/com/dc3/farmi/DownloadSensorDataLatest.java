/*
 * Queries the current user's sensor-data table for its single newest row, expecting an
 * EkoSensorDataEntry. It sends one SQLQueryRequest through the adapter and returns its success
 * flag.
 */
package com.dc3.farmi;

import com.dc3.db.SQLAdapter;
import com.dc3.db.SQLTransaction;
import com.dc3.db.msg.SQLQueryRequest;
import com.dc3.db.msg.SQLTransactionError;
import com.dc3.io.msg.BasicMessage;

public class DownloadSensorDataLatest extends SQLTransaction{
	
	public DownloadSensorDataLatest(SQLAdapter adap, String successMsg, long timeout){
		super(adap, successMsg, timeout);
	
	}

	@Override
	protected boolean transaction() {
		
		String strTableName = m_cSQLAdap.getUserID() + "_sensordata";
		
		Class expected_objectclazz = EkoSensorDataEntry.class;
		
		// There is no WHERE clause, only an ordering by timestamp, newest first, cut to one row;
		// an empty table yields no row at all.
		String condition = " ORDER BY timestamp DESC LIMIT 1";
		
		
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
