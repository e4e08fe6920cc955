/*
 * An OK message carrying only the common SIPMessage header, built from endpoint fields or decoded
 * from a buffer.
 */
package com.dc3.net.sip;

import java.nio.ByteBuffer;

public class SIPOkMessage extends SIPMessage {

    public SIPOkMessage(byte[] origtermid, String origuser,
			 byte[] recvtermid, String recvuser) {
	super(SIPMessage.OK, origtermid, origuser, recvtermid, recvuser);
    }
    
    public SIPOkMessage(ByteBuffer in) {
	super(in);
    }

}
