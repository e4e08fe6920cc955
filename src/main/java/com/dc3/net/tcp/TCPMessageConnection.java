package com.dc3.net.tcp;

import com.dc3.io.msg.BasicMessage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * Carries serialized BasicMessages; a reader thread hands each to the listener.
 */
public class TCPMessageConnection implements Runnable {
	private Socket m_cSocket;	// Connect with a host

	// SSL support
	private KeyStore m_cKeyStore;

	private ObjectInputStream m_cIn;	// Input stream for this connection
	private ObjectOutputStream m_cOut;	// Output stream for this connection
	private Thread m_cThread;			// Thread to receive messages
	private volatile boolean m_bExit;	// Exit variable
	private TCPMessageConnectionListener m_cParent;	// SAP variable


	public TCPMessageConnection (TCPMessageConnectionListener parent, KeyStore keystore) {
		m_cParent = parent;
		m_cKeyStore = keystore;
	}


	public boolean open (String ip, int port, boolean bSSL) {
		try {
			Socket s = new Socket(ip, port);
			if (bSSL) {
				// Without a KeyStore there is no SSL communication at all.
				if (m_cKeyStore == null) {
					s.close();
					return false;
				}
				SSLSocketFactory sslsocketfactory = new SSLSocketFactory(m_cKeyStore);
				sslsocketfactory.setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
				s = sslsocketfactory.createSocket(s, ip, port, true);
			}
			return open(s, bSSL);
		} catch (Exception e) {
			System.err.println("TCPMessageConnection failed for " + ip + ":" + port);
			return false;
		}
	}


	public boolean open (Socket s, boolean bUseSSL) {
		// An SSL connection needs an SSLSocket to handshake with the other end.
		if (bUseSSL && !(s instanceof SSLSocket)) {
			throw new SecurityException ("Provided socket must be SSLSocket when 'useSSL' is enabled!");
		}
		m_cSocket = s;
		try {
			m_cOut = new ObjectOutputStream(s.getOutputStream());
			// The flush sends the stream header now; the peer's ObjectInputStream constructor
			// blocks until it has read that header.
			m_cOut.flush();
		} catch (IOException e) {
			System.err.println("TCPMessageConnection failed for " + s.getRemoteSocketAddress());
			return false;
		}
		m_cThread = new Thread(this);
		m_cThread.start();
		// The reader thread is already running, so messageReceived can be called before
		// clientConnected has returned.
		return m_cParent.clientConnected(this);
	}


	public synchronized void sendMessage (BasicMessage msg) throws IOException {
		m_cOut.writeObject(msg);
		// Forget what was written, so that a message sent again goes out with its new values.
		m_cOut.reset();
	}


	/**
	 * Raw bytes go into the object stream; a reader of this class skips them and never hands them
	 * on.
	 */
	public synchronized void sendByteArray (byte[] msg) throws IOException {
		m_cOut.write(msg);
	}


	public synchronized void flush () throws IOException {
		m_cOut.flush();
	}


	public void close () {
		// Set first so the reader loop ends; closing the socket then makes a blocked readObject
		// throw.
		m_bExit = true;
		try {
			if (m_cOut != null) m_cOut.flush();
			if (m_cSocket != null) m_cSocket.close();
			// No join from the reader thread itself, as in a listener callback, where it would
			// only wait out the 2 s.
			if (m_cThread != null && m_cThread != Thread.currentThread())
				m_cThread.join(2000);
		}
		catch (IOException e) {
		}
		catch (InterruptedException e) {
			System.out.println("TCPMessageConnection.close(): timeout for join()");
		}
	}


	public void run () {
		try {
			// Made on the reader thread rather than in open, because this constructor blocks until
			// the peer's header arrives.
			m_cIn = new ObjectInputStream(m_cSocket.getInputStream());
			while (!m_bExit) {
				try {
					Object o = m_cIn.readObject();
					// Objects that are not BasicMessages are read and dropped.
					if (o instanceof BasicMessage)
						m_cParent.messageReceived(this, (BasicMessage)o);
				}
				catch (OptionalDataException e) {
					// raw bytes between the messages
					m_cIn.skipBytes(e.length);
				}
			}
		}
		catch (Exception e) {
		}
		// Reached on every way out of the loop, so clientDisconnected is called once per reader
		// thread.
		m_bExit = true;
		m_cParent.clientDisconnected(this);
		try {
			m_cSocket.close();
		}
		catch (IOException e) {
		}
	}

}
