package com.dc3.farmi;

import com.dc3.db.SQLAdapter;
import com.dc3.db.SQLTransaction;
import com.dc3.db.msg.SQLInsert;
import com.dc3.db.msg.SQLTransactionError;
import com.dc3.io.msg.BasicMessage;

public class UploadEkoSensorDataSQLTransaction extends SQLTransaction{
	
	/**
	 * The entry is held by reference, so any changes made to it before transaction() runs end up
	 * in the insert.
	 */
	private EkoSensorDataEntry m_cData;
	
	/**
	 * 
	 * 
	 * @param adap SQL adapter to interface with SQL backend server
	 * @param success_msg message to display on success
	 * @param timeout time to wait (in ms) for timeout
	 * @param data payload of data
	 */
	public UploadEkoSensorDataSQLTransaction(SQLAdapter adap, String success_msg, long timeout, EkoSensorDataEntry data) {
		super(adap, success_msg, timeout);
		m_cData=data;
	}

	
	@Override
	protected boolean transaction() {
		// This is the same per-user table that the download transactions read from.
		String strTableName = m_cSQLAdap.getUserID() + "_sensordata";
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
