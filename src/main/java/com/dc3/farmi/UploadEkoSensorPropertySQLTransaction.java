/*
 * Inserts one EkoSensorPropertyEntry into the current user's sensor-properties table by wrapping
 * it in an SQLInsert for the adapter's database and sending it. The boolean from sendCommand is
 * the transaction result, and the error and custom-message callbacks do nothing.
 */
package com.dc3.farmi;

import com.dc3.db.SQLAdapter;
import com.dc3.db.SQLTransaction;
import com.dc3.db.msg.SQLInsert;
import com.dc3.db.msg.SQLTransactionError;
import com.dc3.io.msg.BasicMessage;

public class UploadEkoSensorPropertySQLTransaction extends SQLTransaction{

	private EkoSensorPropertyEntry m_cData;
	
	public UploadEkoSensorPropertySQLTransaction(SQLAdapter adap, String success_msg, long timeout, EkoSensorPropertyEntry data){
		super(adap, success_msg, timeout);
		m_cData=data;
	}
	
	@Override
	protected boolean transaction() {
		// This is the same user-prefixed table name that DownloadSensorPropertiesSQLTransaction
		// queries, so uploaded rows are what it reads back.
		String strTableName = m_cSQLAdap.getUserID() + "_sensorprops";
		SQLInsert cInsertCmd = new SQLInsert(m_cSQLAdap.getDBName(), strTableName, m_cData);
	
		return m_cSQLAdap.sendCommand(cInsertCmd);
	}

	@Override
	public void customMessage(BasicMessage msg) {
		
	}

	@Override
	public void commandError(SQLTransactionError msg) {
		
	}

}
