/*
 * Callbacks for TCPConnection: a verdict on each opened connection, then every received string.
 */
package com.dc3.net.tcp;

public interface TCPConnectionListener
{
  public void messageReceived (TCPConnection cConn, String cMessage, int iResult);
  public boolean clientConnected (TCPConnection cConn);
}
