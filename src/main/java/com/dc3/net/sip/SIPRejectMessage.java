/*
 * A REJECT message carrying only the common SIPMessage header, built from endpoint fields or
 * decoded from a buffer.
 */
package com.dc3.net.sip;

import java.nio.ByteBuffer;

public class SIPRejectMessage extends SIPMessage {

    public SIPRejectMessage(byte[] origtermid, String origuser,
			 byte[] recvtermid, String recvuser) {
	super(SIPMessage.REJECT, origtermid, origuser, recvtermid, recvuser);
    }
    
    public SIPRejectMessage(ByteBuffer in) {
	super(in);
    }

}
