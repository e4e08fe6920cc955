/*
 * Callbacks from an SQLTransaction: start after login, completion with status and result, or
 * failure with status.
 */
package com.dc3.db;

import com.dc3.db.msg.SQLResult;
import com.dc3.db.msg.SQLStatus;

public interface SQLTransactionListener {

	public void transactionStarted(SQLTransaction transaction);
	public void transactionComplete(SQLTransaction transaction, SQLStatus status, SQLResult result);
	public void transactionFailed(SQLTransaction transaction, SQLStatus status);
	
}
