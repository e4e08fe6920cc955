/*
 * A HANGUP message carrying only the common SIPMessage header, built from endpoint fields or
 * decoded from a buffer.
 */
package com.dc3.net.sip;

import java.nio.ByteBuffer;

public class SIPHangUpMessage extends SIPMessage {

    public SIPHangUpMessage(byte[] origtermid, String origuser,
			     byte[] recvtermid, String recvuser) {
	super(SIPMessage.HANGUP, origtermid, origuser, recvtermid, recvuser);
    }
    
    public SIPHangUpMessage(ByteBuffer in) {
	super(in);
    }

}
