/*
 * Queries the "flowers" table through the adapter and asks for the rows as FlowerDataEntry
 * objects. transaction() reports only whether sendCommand accepted the request; no reply is
 * awaited or read here.
 */
package com.dc3.flowermap;

import com.dc3.db.SQLAdapter;
import com.dc3.db.SQLTransaction;
import com.dc3.db.msg.SQLQueryRequest;

public class DownloadFlowerDataAll extends SQLTransaction
{
	public DownloadFlowerDataAll(SQLAdapter adap, String successMsg,
			             long timeout)
	{
		super(adap, successMsg, timeout);
	}

	@Override
	protected boolean transaction()
	{
		String strTableName = "flowers"; //$NON-NLS-1$
		Class<FlowerDataEntry> expected_objectclazz = FlowerDataEntry.class;
		String condition = " ";
		SQLQueryRequest cmd = new SQLQueryRequest(m_cSQLAdap.getDBName(),
  	                                              strTableName,
  	                                              condition,
  	                                              expected_objectclazz);
        // The boolean from sendCommand is returned unchanged, so it reflects the sending and not
        // any reply.
        boolean bRet = m_cSQLAdap.sendCommand(cmd);
        return bRet;	
	}
	

}
