/*
 * Client side of a SQL service reached through a TCPMessageConnection, with this adapter as the
 * connection's listener. Database name, credentials, address, port and SSL flag are set under
 * m_cSync before connect opens the connection and starts the client message handler. An incoming
 * authentication request is answered with the stored credentials. Every other message is posted to
 * the handler, where SQLClientListeners register. Sends and disconnects take the same lock, so
 * they never overlap a connect or teardown.
 */
package com.dc3.db;

import com.dc3.db.msg.SQLAuthentication;
import com.dc3.db.msg.SQLAuthenticationRequest;
import com.dc3.db.msg.SQLClientMessageHandler;
import com.dc3.db.msg.SQLCommand;
import com.dc3.db.msg.SQLDisconnected;
import com.dc3.io.msg.BasicMessage;
import com.dc3.net.tcp.TCPMessageConnection;
import com.dc3.net.tcp.TCPMessageConnectionListener;

import java.io.IOException;
import java.security.KeyStore;
import java.util.concurrent.Semaphore;

public class SQLAdapter implements TCPMessageConnectionListener {
	private boolean m_bUseSSL;
	
	private TCPMessageConnection m_cConnection;
	/**
	 * Guards the connection reference and the settings; connect, both disconnects, both send
	 * methods and the setters hold it.
	 */
	private final Object m_cSync;
	/**
	 * A single-permit semaphore handed out through lock, release and getLock. No method here
	 * acquires it, so it excludes only callers that use it.
	 */
	private Semaphore m_cLock;
	private KeyStore m_cKeyStore;
	private String m_strDBName;
	private String m_strSQLUserID;
	private String m_strSQLPassword;
	private int m_iDBPort;
	private String m_strDBIp;
	private boolean m_bIsConnected;
	
	private SQLClientMessageHandler m_cSQLClientMsgHandler;

	public SQLAdapter(KeyStore ks) {
		m_cSync = new Object();
		m_cLock = new Semaphore(1);
		m_cKeyStore = ks;
		m_strDBIp = "127.0.0.1";
		m_iDBPort = 8080;
		m_cSQLClientMsgHandler = new SQLClientMessageHandler();
		m_bIsConnected = false;
	}

	public void lock() {
		// Blocks until the permit is free and ignores interrupts. Each lock needs exactly one
		// release, because Semaphore.release adds a permit even when none was taken, which would
		// let two holders in.
		m_cLock.acquireUninterruptibly();
	}
	
	public void release() {
		m_cLock.release();
	}
	
	public Semaphore getLock() {
		return m_cLock;
	}
	/**
	 * @return the dB user name.
	 */
	public String getUserID() {
		return m_strSQLUserID;
	}
	
	public String getDBName() {
		return m_strDBName;
	}

	public void setUserInfo(String db_name, String user_id, String pass) {
		synchronized (m_cSync) {
			m_strDBName = db_name;
			m_strSQLUserID = user_id;
			m_strSQLPassword = pass;
		}
	}
	
	/**
	 * Sets the server address; a null ip keeps the current one.
	 */
	public void setServerInfo(String ip, int port, boolean bSSL) {
		synchronized (m_cSync) {
			m_strDBIp = ip==null ? this.m_strDBIp : ip;
			m_iDBPort = port;
			m_bUseSSL = bSSL;
		}		
	}
	
	public void addSQLClientListener(SQLClientListener l) {
		m_cSQLClientMsgHandler.addSQLClientListener(l);
	}
	
	public void removeSQLClientListener(SQLClientListener l) {
		m_cSQLClientMsgHandler.removeSQLClientListener(l);
	}

	public void removeAllSQLClientListeners() {
		m_cSQLClientMsgHandler.removeAllSQLClientListeners();
	}
	/**
	 * @return true if connected, false if opening the connection failed.
	 */
	public synchronized boolean connect() {
		synchronized (m_cSync) {
			// Already connected.
			if (m_bIsConnected && m_cConnection!=null)
				return true;
			// Reset the client connection.
			m_cConnection = new TCPMessageConnection(this, m_cKeyStore);	
			m_cSQLClientMsgHandler.start();
			// On failure the reference is dropped, so later sends and disconnects find no
			// connection and do nothing.
			m_bIsConnected = m_cConnection.open(m_strDBIp, m_iDBPort, m_bUseSSL);
			if (!m_bIsConnected) {
				m_cConnection = null;
				return false;
			}
		}
		return true;
	}

	public void disconnect() {
		synchronized (m_cSync) {
			if (m_cConnection!=null) {
				SQLDisconnected cSQLMsg = new SQLDisconnected(m_strDBName, 
						"REASON UNKNOWN");
				// The same SQLDisconnected is posted to local listeners and sent to the server. A
				// failed send is ignored so close still runs.
				m_cSQLClientMsgHandler.postMessage(cSQLMsg);
				try {
					m_cConnection.sendMessage(cSQLMsg);
					m_cConnection.flush();
				} catch (IOException e) {
				}
				m_cConnection.close();
				m_cConnection = null;
			}
		}
	}

	public void disconnect(String msg) {
		synchronized (m_cSync) {
			if (m_cConnection!=null) {
				SQLDisconnected cSQLMsg = new SQLDisconnected(m_strDBName, msg);
				m_cSQLClientMsgHandler.postMessage(cSQLMsg);
				try {
					m_cConnection.sendMessage(cSQLMsg);
					m_cConnection.flush();
				} catch (IOException e) {
				}
				m_cConnection.close();
				m_cConnection = null;
			}
		}
	}
	@Override
	public void messageReceived(TCPMessageConnection source, BasicMessage msg) {
		// Authentication requests are answered here and never posted, so listeners do not see
		// them.
		if (msg instanceof SQLAuthenticationRequest) {
			handleAuthenticationRequest(source);
		} else {
			m_cSQLClientMsgHandler.postMessage(msg);
		}
	}
	@Override
	public boolean clientConnected(TCPMessageConnection client) {
		return true;
	}
	@Override
	public boolean clientDisconnected(TCPMessageConnection client) {
		return true;
	}
	/**
	 * @return false if sending failed, else true.
	 */
	public boolean sendCommand(SQLCommand cmd) {
		boolean bRet = true;
		synchronized (m_cSync) {
			// With no open connection nothing is sent and the method still returns true.
			if (m_cConnection!=null) {
				try {
					m_cConnection.sendMessage(cmd);
					m_cConnection.flush();
				} catch (IOException e) {
					bRet = false;
				}
			}
		}
		return bRet;
	}
	/**
	 * @return false if sending failed, else true.
	 */
	public boolean sendRawData(byte[] data) {
		boolean bRet = true;
		synchronized (m_cSync) {
			if (m_cConnection!=null) {
				try {
					m_cConnection.sendByteArray(data);
					m_cConnection.flush();
				} catch (IOException e) {
					bRet = false;
				}
			}
		}
		return bRet;

	}
	/**
	 * Answers the server's authentication request with the stored user info.
	 */
	private void handleAuthenticationRequest(TCPMessageConnection con) {
		try {
			SQLAuthentication sql_auth = new SQLAuthentication(m_strDBName, 
					m_strSQLUserID, m_strSQLPassword);
			m_cConnection.sendMessage(sql_auth);
			m_cConnection.flush();
		} catch (Exception e) {
			// Any exception, including one raised when there is no connection, ends in disconnect
			// with this reason.
			disconnect("Sending SQLAuthentication failed");
		}
	}
}
