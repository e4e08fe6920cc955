package com.dc3.net.tcp;

/**
 * TCPDataConnection calls these. Receive and disconnect callbacks run on the reader thread;
 * dataSendComplete runs on the sending thread.
 */
public interface TCPDataConnectionListener {
	// bytesWritten - number of bytes written so far
	public void dataSendComplete (TCPDataConnection cConn, int bytesWritten);

	// msg - incoming message
	// cConn - corresponding connection object
	public void dataReceiveComplete (TCPDataConnection cConn, byte[] msg);

	// bytesRead - number of bytes read so far
	public void receiveProgress (TCPDataConnection cConn, int bytesRead);


	// Notifies when client connects successfully
	public boolean clientConnected (TCPDataConnection cConn);

	/**
	 * The returned value is not used by TCPDataConnection.
	 */
	public boolean clientDisconnected (TCPDataConnection cConn);
}
