/*
 * Callback interface that receives a decoded SIPMessage and returns a SIPMessage.
 */
package com.dc3.net.sip;

public interface SIPMessageListener {
	public SIPMessage handleSIPMessage(SIPMessage m);
}
