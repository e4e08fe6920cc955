/*
 * A RINGING message carrying only the common SIPMessage header, built from endpoint fields or
 * decoded from a buffer.
 */
package com.dc3.net.sip;

import java.nio.ByteBuffer;

public class SIPRingingMessage extends SIPMessage {

    public SIPRingingMessage(byte[] origtermid, String origuser,
			 byte[] recvtermid, String recvuser) {
	super(SIPMessage.RINGING, origtermid, origuser, recvtermid, recvuser);
    }
    
    public SIPRingingMessage(ByteBuffer in) {
	super(in);
    }

}
