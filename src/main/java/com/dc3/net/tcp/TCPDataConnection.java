/*
 * Wraps one TCP or TLS socket for bulk binary transfer and reports to a TCPDataConnectionListener.
 * Either open method creates the streams, starts a reader thread on run and returns the listener's
 * clientConnected answer. The thread gathers what the peer sends in 1024-byte reads, reporting the
 * running total through receiveProgress, and hands the whole array to dataReceiveComplete once the
 * stream ends. It then calls clientDisconnected and closes the streams and socket. sendByteArray
 * writes and flushes on the caller's thread and reports the size through dataSendComplete.
 */
package com.dc3.net.tcp;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TCPDataConnection implements Runnable {
	private Socket m_cSocket;	// Connect with a host

	// SSL support
	private boolean m_bUseSSL;

	private DataInputStream m_cIn;		// Input stream for this connection
	private DataOutputStream m_cOut;	// Output stream for this connection
	private Thread m_cThread;			// Thread to receive server data
	private boolean m_bExit;			// Exit variable
	private TCPDataConnectionListener m_cParent;	// SAP variable

	private boolean m_bEOS;	// End-of-stream flag

	// Return codes
	public final static int LOGIN_TIMEOUT			= -1;
	public final static int LOGIN_ACCESS_DENIED	= -2;
	public final static int CONNECTION_ERROR		= -3;
	public final static int UNKNOWN_ERROR			= -4;
	public final static int LOGIN_ACCESS_GRANTED	= 0;

	public final static String CLIENT_DISAPPEARED = "CLIENT_DISAPPEARED";


	public TCPDataConnection (TCPDataConnectionListener parent) {
		m_cParent = parent;
	}


	public boolean open (String ip, int port, boolean bSSL) {
		m_bUseSSL = bSSL;

		boolean bRet = false;
		if (m_bUseSSL == false) {
			try {
				InetAddress iaddr = InetAddress.getByName(ip);
				m_cSocket = new Socket (iaddr, port);

				m_cIn = new DataInputStream (m_cSocket.getInputStream());
				m_cOut = new DataOutputStream (m_cSocket.getOutputStream());

				m_cThread = new Thread (this);
				m_cThread.start();
				bRet = m_cParent.clientConnected(this);
			} catch (IOException e) {
				System.err.println("TCPDataConnection failed for " + (m_cSocket != null ? m_cSocket.getRemoteSocketAddress() : ip + ":" + port));
			}
		}
		else {
			try {
				InetAddress iaddr = InetAddress.getByName(ip);
				Socket s = new Socket(iaddr, port);
				// The default JSSE factory layers TLS over the already connected socket; autoClose
				// true means closing the TLS socket also closes the plain one.
				m_cSocket = ((SSLSocketFactory)SSLSocketFactory.getDefault()).createSocket(s, ip, port, true);

				SSLSocket sslsock = (SSLSocket)m_cSocket;
				// check the server's certificate against the host name before the handshake
				SSLParameters params = sslsock.getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				sslsock.setSSLParameters(params);
				// Handshaking here makes certificate or host-name failures throw inside this try,
				// so open returns false rather than the first read failing in the reader thread.
				sslsock.startHandshake();

				m_cIn = new DataInputStream(sslsock.getInputStream());
				m_cOut = new DataOutputStream (sslsock.getOutputStream());

				m_cThread = new Thread(this);
				m_cThread.start();
				bRet = m_cParent.clientConnected(this);
			}
			catch (Exception e) {
			}
		}

		return bRet;
	}


	public boolean open (Socket s, boolean bUseSSL) {
		boolean bRet;

		m_bUseSSL = bUseSSL;

		if (m_bUseSSL == false) {
			m_cSocket = s;
			try {
				m_cIn = new DataInputStream (s.getInputStream());
				m_cOut = new DataOutputStream (s.getOutputStream());

				m_cThread = new Thread (this);
				m_cThread.start();
				bRet = m_cParent.clientConnected(this);
			} catch (IOException e) {
				System.err.println("TCPDataConnection failed for " + s.getRemoteSocketAddress());
				bRet = false;
			}
		}
		else {
			// if bUseSSL is true, then the provided 'Socket' must be an SSLSocket, otherwise there would
			// be no way to handshake communication with the other end.  If it isn't an SSLSocket, forget
			// about it.  In this case, I'm throwing an exeception.
			if (!(s instanceof SSLSocket)) {
				throw new SecurityException ("Provided socket must be SSLSocket when 'useSSL' is enabled!");
			}
			m_cSocket = s;
			try {
				m_cIn = new DataInputStream(s.getInputStream());
				m_cOut = new DataOutputStream (s.getOutputStream());

				// No explicit handshake here: an SSLSocket starts it on its first I/O, which will
				// be the reader thread's first read.
				m_cThread = new Thread (this);
				m_cThread.start();
				bRet = m_cParent.clientConnected(this);
			} catch (IOException e) {
				System.err.println("TCPDataConnection failed for " + s.getRemoteSocketAddress());
				bRet = false;
			}
		}

		return bRet;
    }


	public String getName () {
		// Throws NullPointerException until an open call has stored a socket.
		return m_cSocket.getRemoteSocketAddress().toString();
	}

	public InetAddress getClientIP () {
		InetSocketAddress saddr = (InetSocketAddress)m_cSocket.getRemoteSocketAddress();
		return saddr.getAddress();
	}

	public DataOutputStream getDataOutputStream () {
		return m_cOut;
	}

	public DataInputStream getDataInputStream () {
		return m_cIn;
	}

	public void close () {
		try {
			if (m_cOut != null)
				m_cOut.flush();		// So that if there are data in the stream, they are written before closing.

			// The exit flag is only checked between reads, and the reader usually waits in
			// receiveByteArray until the stream ends, so the join is capped at 2000 ms and the
			// socket close below ends a blocked read.
			m_bExit = true;
			if (m_cThread != null)
				m_cThread.join(2000);

			if (m_cOut != null) m_cOut.close();
			if (m_cIn  != null) m_cIn.close();
			if (m_cSocket != null) m_cSocket.close();
		}
		catch (IOException e) {
		}
		catch (InterruptedException e) {
			System.out.println("TCPConnection.close(): timeout for join()");
		}
    }


	public void flush () throws IOException {
		m_cOut.flush();
	}


	public void sendByteArray (byte[] msg) throws IOException {
		m_cOut.write(msg);
		m_cOut.flush();
		// Called on the sender's thread after the flush, with the full array length as the count.
		m_cParent.dataSendComplete(this, msg.length);
	}

	private byte[] receiveByteArray() throws IOException {
		byte[] tmp = new byte[1024];
		int readBytes = 0;
		ByteArrayOutputStream cBuf = new ByteArrayOutputStream();

		int readCount;

		// read blocks until data arrives and returns -1 only at end of stream, so this loop
		// normally runs until the peer closes; chunks of 1024 and 500 bytes report 1024 and then
		// 1524.
		while ((readCount = m_cIn.read(tmp)) > 0) {
			cBuf.write(tmp, 0, readCount);
			readBytes += readCount;
			m_cParent.receiveProgress(this, readBytes);
		}

		// A negative count means end of stream; the flag makes run stop after delivering these
		// bytes.
		if (readCount < 0) {
			m_bEOS = true;
		}

		return cBuf.toByteArray();
	}


	public void run () {
		try {
			while (!m_bExit) {
				try {
					byte[] arr = receiveByteArray();
					// Delivered even when empty, as when the stream ends before any byte arrives.
					m_cParent.dataReceiveComplete(this, arr);
					if (m_bEOS) {
						m_bExit = true;
					}
				}
				catch (Exception e) {
					// On an exception nothing reaches dataReceiveComplete; the loop ends and
					// clientDisconnected still follows.
					m_bExit = true;
				}
			}

			// Called on every way out of the loop, before the streams and socket are closed.
			m_cParent.clientDisconnected(this);

			m_cOut.flush();
			m_cOut.close();
			m_cIn.close();
			m_cSocket.close();
		}
		catch (IOException e) {
		}
    }


	public String toString () {
		return getName();
	}

}
