package com.dc3.net.tcp;

import com.dc3.io.msg.BasicMessage;

public interface TCPMessageConnectionListener {
	// msg - incoming message
	public void messageReceived (TCPMessageConnection cConn, BasicMessage msg);

	// Notifies when client connects successfully
	public boolean clientConnected (TCPMessageConnection cConn);

	public boolean clientDisconnected (TCPMessageConnection cConn);
}
