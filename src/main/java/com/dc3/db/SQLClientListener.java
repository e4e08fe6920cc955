/*
 * Callbacks for the events of an SQL client session: transaction success, error or timeout, query
 * results, each stage of authentication, and disconnection from the database. customMessage
 * receives any other message. Implementations are registered through SQLAdapter.
 */
package com.dc3.db;

import com.dc3.db.msg.SQLDisconnected;
import com.dc3.db.msg.SQLQueryReply;
import com.dc3.db.msg.SQLStatus;
import com.dc3.db.msg.SQLTransactionError;
import com.dc3.db.msg.SQLTransactionSuccess;
import com.dc3.db.msg.SQLTransactionTimeOut;
import com.dc3.io.msg.BasicMessage;

public interface SQLClientListener {

	public void commandComplete(SQLTransactionSuccess cmd);

	public void commandError(SQLTransactionError cmd);

	public void commandTimeout(SQLTransactionTimeOut cmd);

	public void receivedSQLQueryResult(SQLQueryReply qry);

	public void authenticationInProgress();

	public void authenticationFailed(SQLStatus status);

	public void authenticationSucceeded(SQLStatus status);

	public void disconnectedFromDB(SQLDisconnected cmd);

	public void customMessage(BasicMessage msg);
}
