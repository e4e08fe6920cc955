/*
 * Message thread that tracks connection flags and passes each incoming message to registered
 * SQLClientListeners according to its type. Authentication replies update the flags and call
 * authenticationFailed or authenticationSucceeded. Query replies, disconnects and transaction
 * successes each have their own callback, while upload and download replies, upload progress and
 * any other message go to customMessage. All dispatch loops run while holding m_cSync, the same
 * lock that guards the listener list and the flags.
 */
package com.dc3.db.msg;

import com.dc3.db.SQLClientListener;
import com.dc3.io.msg.BasicMessage;
import com.dc3.io.msg.MessageThread;

import java.io.IOException;
import java.util.Vector;

public class SQLClientMessageHandler extends MessageThread{

	private boolean	m_bIsConnected;
	private boolean	m_bIsConnecting;
	private Vector<SQLClientListener> m_vecListeners = new Vector<SQLClientListener>();
	private final Object m_cSync = new Object();
	
	
	
	public boolean isConnected(){ 
		synchronized(m_cSync){
			return m_bIsConnected; 
		}
	}
	
	public boolean isConnecting(){ 
		synchronized(m_cSync){
			return m_bIsConnecting; 
		}
	}
	
	/**
	 * Lets outside code set the flags, which are otherwise changed only by authentication replies.
	 */
	public void setConnected(boolean b){
		synchronized(m_cSync) {  
			m_bIsConnected = b; 
		}
	}
	
	public void setConnecting(boolean b){
		synchronized(m_cSync){
			m_bIsConnecting = b; 
		}
	}
	
	public void addSQLClientListener(SQLClientListener l){
		synchronized(m_cSync){
			if(!m_vecListeners.contains(l)) 
				m_vecListeners.addElement(l);
		}
	}
	
	public void removeSQLClientListener(SQLClientListener l){
		synchronized(m_cSync){
			if(m_vecListeners.contains(l)) 
				m_vecListeners.remove(l);
		}
	}
	
	public void removeAllSQLClientListeners(){
		synchronized(m_cSync){
			m_vecListeners.removeAllElements();
		}
	}
	
	
	/**
	 * The checks use instanceof and are tested top to bottom, so the first matching type decides
	 * the callback.
	 */
	@Override
	protected void nextMessage(final BasicMessage msg){
		if(msg instanceof SQLAuthenticationReply){
			try {
				handleAuthenticationReply((SQLAuthenticationReply)msg);
			} catch (IOException e) {
				System.err.println("handleAuthenticationReply() failed");
			}
		}
		else if(msg instanceof SQLQueryReply){ 
			handleQueryReply((SQLQueryReply)msg);
		}
		else if(msg instanceof SQLDisconnected){ 
			handleDisconnect((SQLDisconnected)msg);
		}
		else if(msg instanceof SQLTransactionSuccess){
			handleTransactionSuccess((SQLTransactionSuccess)msg);
		}
		else if(msg instanceof SQLDataUploadReply){
			handleDataUploadReply((SQLDataUploadReply)msg);
		}
		else if(msg instanceof SQLDataDownloadReply){
			handleDataDownloadReply((SQLDataDownloadReply)msg);
		}
		else if(msg instanceof SQLDataUploadProgress){
			handleDataUploadProgress((SQLDataUploadProgress)msg);
		}
		else{
			synchronized(m_cSync){
				for(int i=0; i<m_vecListeners.size(); i++){
					SQLClientListener l = m_vecListeners.elementAt(i);
					l.customMessage(msg);
				}	
			}
		}
		
	}

	

	/**
	 * Progress has no callback of its own, so listeners must check the message type inside
	 * customMessage.
	 */
	private void handleDataUploadProgress(SQLDataUploadProgress msg) {
		synchronized(m_cSync){
			for(int i=0; i<m_vecListeners.size(); i++){
				SQLClientListener l = m_vecListeners.elementAt(i);
				l.customMessage(msg);
			}	
		}	
	}




	private void handleDataUploadReply(SQLDataUploadReply msg) {
		synchronized(m_cSync){
			for(int i=0; i<m_vecListeners.size(); i++){
				SQLClientListener l = m_vecListeners.elementAt(i);
				l.customMessage(msg);
			}	
		}
	}
	
	

	private void handleDataDownloadReply(SQLDataDownloadReply msg) {
		synchronized(m_cSync){
			for(int i=0; i<m_vecListeners.size(); i++){
				SQLClientListener l = m_vecListeners.elementAt(i);
				l.customMessage(msg);
			}
		}	
	}


	private void handleTransactionSuccess(SQLTransactionSuccess msg) {
		synchronized(m_cSync){
			for(int i=0; i<m_vecListeners.size(); i++){
				SQLClientListener l = m_vecListeners.elementAt(i);
				l.commandComplete(msg);
			}	
		}	
		
	}


	private void handleDisconnect(SQLDisconnected msg) {
		synchronized(m_cSync){
			for(int i=0; i<m_vecListeners.size(); i++){
				SQLClientListener l = m_vecListeners.elementAt(i);
				l.disconnectedFromDB(msg);
			}	
		}	
	}
	
	
	
	private void handleQueryReply(SQLQueryReply msg) {
		synchronized(m_cSync){
			for(int i=0; i<m_vecListeners.size(); i++){
				SQLClientListener l = m_vecListeners.elementAt(i);
				l.receivedSQLQueryResult(msg);
			}	
		}	
		
	}


	
	/**
	 * Flags are updated before listeners are notified, so isConnected already matches the reply
	 * inside their callbacks. A permission code that is neither DENIED nor GRANTED changes nothing
	 * and notifies no one.
	 */
	private void handleAuthenticationReply(SQLAuthenticationReply msg) throws IOException {
		synchronized(m_cSync){
			int result = msg.getPermission();
			if(result == SQLAuthenticationReply.SQL_PERMISSION_DENIED){
				m_bIsConnected = false;
				m_bIsConnecting = false;
				for(int i=0; i<m_vecListeners.size(); i++){
					SQLClientListener l = m_vecListeners.elementAt(i);
					l.authenticationFailed(msg);
				}
			}
			else if(result == SQLAuthenticationReply.SQL_PERMISSION_GRANTED){
				m_bIsConnected = true;
				m_bIsConnecting = false;
				for(int i=0; i<m_vecListeners.size(); i++){
					SQLClientListener l = m_vecListeners.elementAt(i);
					l.authenticationSucceeded(msg);
				}
			}
		}
	}
	
	
	
}
