/*
 * A REGISTER message carrying only the common SIPMessage header, built from endpoint fields or
 * decoded from a buffer.
 */
package com.dc3.net.sip;

import java.nio.ByteBuffer;

public class SIPRegisterMessage extends SIPMessage {
	
    public SIPRegisterMessage(byte[] origtermid, String origuser,
			      byte[] recvtermid, String recvuser) {
	super(SIPMessage.REGISTER, origtermid, origuser, recvtermid, recvuser);
    }
    
    public SIPRegisterMessage(ByteBuffer in) {
	super(in);
    }

}
