/*
 * A BYE message carrying only the common SIPMessage header, built from endpoint fields or decoded
 * from a buffer.
 */
package com.dc3.net.sip;

import java.nio.ByteBuffer;

public class SIPByeMessage extends SIPMessage {

    public SIPByeMessage(byte[] origtermid, String origuser,
			 byte[] recvtermid, String recvuser) {
	super(SIPMessage.BYE, origtermid, origuser, recvtermid, recvuser);
    }
    
    public SIPByeMessage(ByteBuffer in) {
	super(in);
    }

}
