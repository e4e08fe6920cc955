/*
 * A PING message carrying only the common SIPMessage header, built from endpoint fields or decoded
 * from a buffer.
 */
package com.dc3.net.sip;

import java.nio.ByteBuffer;

public class SIPPingMessage extends SIPMessage {

    public SIPPingMessage(byte[] origtermid, String origuser,
			     byte[] recvtermid, String recvuser) {
	super(SIPMessage.PING, origtermid, origuser, recvtermid, recvuser);
    }
    
    public SIPPingMessage(ByteBuffer in) {
	super(in);
    }

}
