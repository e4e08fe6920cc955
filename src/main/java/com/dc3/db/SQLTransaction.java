/*
 * Runs one database request on its own thread: run() locks the shared SQLAdapter, logs in, calls
 * the subclass's transaction() to issue the request, waits for the reply and reports the outcome
 * to registered SQLTransactionListeners. The SQLClientListener callbacks arrive from another
 * thread and hand their results to run() through m_cStatus, m_cResult and two WaitState objects.
 * Authentication replies set m_AuthWait, and query results or command completion set m_ResultWait.
 * Each return path of run() removes this listener and releases the adapter, and the paths after a
 * successful login also disconnect.
 */
package com.dc3.db;

import com.dc3.db.msg.SQLAuthenticationReply;
import com.dc3.db.msg.SQLDataDownloadSuccess;
import com.dc3.db.msg.SQLDisconnected;
import com.dc3.db.msg.SQLQueryReply;
import com.dc3.db.msg.SQLResult;
import com.dc3.db.msg.SQLStatus;
import com.dc3.db.msg.SQLTransactionError;
import com.dc3.db.msg.SQLTransactionSuccess;
import com.dc3.db.msg.SQLTransactionTimeOut;
import com.dc3.io.msg.BasicMessage;
import com.dc3.utils.WaitState;

import java.util.Vector;

public abstract class SQLTransaction extends Thread implements SQLClientListener{

	/**
	 * Guards the connecting and connected flags where connect() and the callbacks test and change
	 * them together.
	 */
	private final Object		m_cSync = new Object();
	private boolean 			m_bCancel;
	/**
	 * Payload of the last query reply; authentication callbacks and command timeouts reset it to
	 * null.
	 */
	private SQLResult 			m_cResult;
	/**
	 * Latest status from a callback or timeout handler; run() and connect() pick the outcome by
	 * its runtime type.
	 */
	protected SQLStatus			m_cStatus;
	/**
	 * Listeners are kept without duplicates by the contains check in addSQLTransactionListener.
	 */
	private Vector<SQLTransactionListener> m_vecListeners = new Vector<SQLTransactionListener>();
	
	
	protected SQLAdapter 	m_cSQLAdap;
	private boolean 		m_bIsConnecting;	// sql connecting
	private boolean 		m_bIsConnected;		// sql connected
	private boolean 		m_bIsDenied;		// sql authentication denied
	/**
	 * Text put into the SQLTransactionSuccess that is built when a query reply arrives.
	 */
	private String 			m_strSuccessMsg;
	/**
	 * Used for every single wait, both for each login attempt and for the final result.
	 */
	protected long			m_lTimeout;
	private WaitState 		m_AuthWait;
	protected WaitState 	m_ResultWait;
	
	
	
	/**
	 * Registers with the adapter at construction, so replies can reach this object before run()
	 * starts.
	 */
	public SQLTransaction(SQLAdapter adap, String success_msg, long timeout){
		m_cSQLAdap = adap;
		m_bIsConnecting = false;
		m_bIsConnected = false;
		m_strSuccessMsg = success_msg; 
		m_lTimeout = timeout; 
		m_cSQLAdap.addSQLClientListener(this);
		m_AuthWait = new WaitState();
		m_AuthWait.reset();
		m_ResultWait = new WaitState();
		m_ResultWait.reset();
	}
	
	public void cancel(){
		m_bCancel = true;
	}
	
	public SQLStatus getStatus(){
		return m_cStatus;
	}
	
	
	public SQLResult getResult(){
		return m_cResult;
	}
	
	
	public void addSQLTransactionListener(SQLTransactionListener l){
		if(!m_vecListeners.contains(l)) 
			m_vecListeners.add(l);
	}
	
	public void removeSQLTransactionListener(SQLTransactionListener l){
		if(m_vecListeners.contains(l)) 
			m_vecListeners.removeElement(l);
	}
	
		
	public void run(){
		
		/*****************************************************************************
		 * authentication
		 ******************************************************************************/
		
		m_cSQLAdap.lock();
		// Up to 10 login attempts, each waiting up to m_lTimeout; the loop ends early on success
		// or on denial. With a timeout of 5000, failure is reported after at most about 50 seconds
		// of waiting.
		int trial_cnt = 10;
		m_bIsConnected = false;
		while(!m_bIsConnected && !m_bIsDenied && trial_cnt > 0){
			m_bIsConnected = connect();
			trial_cnt--;
		}
		
		// A denial was already reported to listeners inside connect(), so only a plain failure is
		// reported here as a connection timeout.
		if(m_bIsConnected == false){
			if(!m_bIsDenied) handleConnectionTimeOut();
			m_cSQLAdap.removeSQLClientListener(this);
			m_cSQLAdap.release();
			return;
		}
		
		// transactionStarted is sent only after a successful login.
		for(int i=0; i<m_vecListeners.size(); i++){
			SQLTransactionListener l = m_vecListeners.elementAt(i);
			l.transactionStarted(this);
		}
		
		

		/*****************************************************************************
		 * Database Transaction
		 ******************************************************************************/
		
		boolean b = transaction();
		// False means the request was not issued; listeners are told of the failure with whatever
		// status is current, usually the authentication reply.
		if(b == false){
			handleTransactionError();
			m_cSQLAdap.removeSQLClientListener(this);
			m_cSQLAdap.disconnect();
			m_cSQLAdap.release();
			return;
		}
		
		/*
		 * Wait for request to be finished or time out
		 */
		int ret = m_ResultWait.waitFor(m_lTimeout);
		// The code treats 1 as a reply having arrived, and that counts as success only for the two
		// success status types. It treats -1 as the wait timing out, and any other value as an
		// error.
		switch(ret){
		case 1:	
			if(m_cStatus instanceof SQLTransactionSuccess || m_cStatus instanceof SQLDataDownloadSuccess) handleTransactionSuccess();
			else handleTransactionError(); 
			break;
		case -1:
			handleTransactionTimeOut();
			break;
		default:
			handleTransactionError();
			break;
		}
		
		m_cSQLAdap.removeSQLClientListener(this);
		m_cSQLAdap.disconnect();
		m_cSQLAdap.release();
		
	}
	

	
	/**
	 * Subclass hook that issues the request; a false return aborts the transaction. The reply is
	 * expected through receivedSQLQueryResult or commandComplete, which set m_ResultWait.
	 */
	protected abstract boolean transaction();
	
	
	
	@Override
	public void authenticationInProgress() {
		synchronized(m_cSync){
			m_bIsConnecting = true;
		}
	}

	/**
	 * Wakes the wait in connect(), which then finds the denial in m_cStatus.
	 */
	@Override
	public void authenticationFailed(SQLStatus msg) {
		m_bIsConnected = false;
		m_bIsConnecting = false;
		m_cStatus = msg;
		m_cResult = null;
		m_AuthWait.set();
	}


	@Override
	public void authenticationSucceeded(SQLStatus msg) {
		m_bIsConnected = true;
		m_bIsConnecting = false;
		m_cStatus = msg;
		m_cResult = null;
		m_AuthWait.set();
	}

	/**
	 * Wraps the reply in a success status named after its database, then wakes run().
	 */
	@Override
	public void receivedSQLQueryResult(SQLQueryReply msg) {
		m_cResult = msg;
		m_cStatus = new SQLTransactionSuccess(msg.getDBName(), m_strSuccessMsg);
		m_ResultWait.set();
	}


	
	/**
	 * Only replaces the status; m_cResult keeps whatever it held before.
	 */
	@Override
	public void commandComplete(SQLTransactionSuccess msg) {
		m_cStatus = msg;
		m_ResultWait.set();
	}


	/**
	 * Clearing both flags lets the next connect() attempt ask the adapter to connect again.
	 */
	@Override
	public void disconnectedFromDB(SQLDisconnected msg) {
		synchronized (m_cSync) {
			m_bIsConnected = false;
			m_bIsConnecting = false;
		}
	}

	
	@Override
	public void commandTimeout(SQLTransactionTimeOut msg) {
		synchronized (m_cSync) {
			m_cStatus = msg;
			m_cResult = null;
		}
		m_cSQLAdap.disconnect(msg.getMessage());
		for(int i=0; i<m_vecListeners.size(); i++){
			SQLTransactionListener l = m_vecListeners.elementAt(i);
			l.transactionFailed(this, m_cStatus);
		}
		m_cSQLAdap.removeSQLClientListener(this);
		
	}

	
	
	private void handleTransactionError() {
		for(int i=0;i<m_vecListeners.size(); i++){
			SQLTransactionListener l = m_vecListeners.elementAt(i);
			l.transactionFailed(this, m_cStatus);
		}
	}
	
	private void handleConnectionTimeOut() {
		SQLTransactionTimeOut msg = new SQLTransactionTimeOut(m_cSQLAdap.getDBName(), "DB connection timed out!");
		m_cStatus = msg;
		for(int i=0; i<m_vecListeners.size(); i++){
			SQLTransactionListener l = m_vecListeners.elementAt(i);
			l.transactionFailed(this, m_cStatus);
		}
	}
	
	/**
	 * Sends the timeout message through the adapter before notifying listeners.
	 */
	private void handleTransactionTimeOut() {
		SQLTransactionTimeOut msg = new SQLTransactionTimeOut(m_cSQLAdap.getDBName(), "DB transaction timed out!");
		m_cSQLAdap.sendCommand(msg);
		m_cStatus = msg;
		for(int i=0; i<m_vecListeners.size(); i++){
			SQLTransactionListener l = m_vecListeners.elementAt(i);
			l.transactionFailed(this, m_cStatus);
		}
	}

	
	private void handleTransactionSuccess() {
		for(int i=0; i<m_vecListeners.size(); i++){
			SQLTransactionListener l = m_vecListeners.elementAt(i);
			l.transactionComplete(this, m_cStatus, m_cResult);
		}
	}
	
	/**
	 * Makes one login attempt. The adapter is asked to connect only when no login is done or
	 * pending, so a retry after a timed-out wait does not start a second login. It returns true
	 * only when the connected flag is set after the wait.
	 */
	private  boolean connect(){
		/*
		 *  try to connect
		 */
		boolean bRet = false;
		try {
			synchronized(m_cSync){
				if (!m_bIsConnected && !m_bIsConnecting) {
					m_bIsConnecting = m_cSQLAdap.connect();
				}
			}
		}
		catch(Exception e){ }
		

		/*
		 * Wait for login attempt to be finished or time out
		 */
		int ret = m_AuthWait.waitFor(m_lTimeout);
		if(-1 == ret){
			bRet = m_bIsConnected;
		}
		else{

			// A denial sets m_bIsDenied, which stops the retry loop in run().
			if (m_cStatus instanceof SQLAuthenticationReply) {
				SQLAuthenticationReply autreply = (SQLAuthenticationReply) m_cStatus;
				if (autreply.getPermission() == SQLAuthenticationReply.SQL_PERMISSION_DENIED) {
					m_bIsDenied = true;
					for(int i=0; i<m_vecListeners.size(); i++){
						SQLTransactionListener l = m_vecListeners.elementAt(i);
						l.transactionFailed(this, m_cStatus);
					}
				}
			}
		
	
			synchronized(m_cSync){
				if (!m_bIsConnected) {
					m_bIsConnecting = false;
					m_bIsConnected = false; 
				} else {
					bRet = true;
				}
			}
		}
		
		return bRet;
	
	}
	
	

	/**
	 * Custom and error messages are ignored by the base transaction.
	 */
	@Override
	public void customMessage(BasicMessage msg) {}


	@Override
	public void commandError(SQLTransactionError msg) {}



}
