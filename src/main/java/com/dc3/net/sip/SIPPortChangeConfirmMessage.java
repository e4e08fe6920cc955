/*
 * A PORTCHANGE_CONFIRM message whose body is one 4-byte integer holding the port, stored as given
 * with no range check.
 */
package com.dc3.net.sip;

import com.dc3.io.msg.IntegerField;

import java.nio.ByteBuffer;

public class  SIPPortChangeConfirmMessage extends SIPMessage {
    
    public SIPPortChangeConfirmMessage(byte[] origtermid, String origuser,
				       byte[] recvtermid, String recvuser,
				       int newport) {
	super(SIPMessage.PORTCHANGE_CONFIRM, origtermid, origuser, 
	      recvtermid, recvuser);
	addIntegerField("newport", newport);
    }
    
    public SIPPortChangeConfirmMessage(ByteBuffer in) {
	super(in);
	
	// Read right after the header; fewer than four bytes left raises BufferUnderflowException.
	int iNewPort = in.getInt();
	addIntegerField("newport", iNewPort);
    }

    /**
     * Returns 0 when the newport field is absent.
     */
    public int getPort() {
	int ret = 0;
	IntegerField f = getIntegerField("newport");
	if (f != null)
	    ret = f.getValue();
	return ret;
    }

    public String toString() {
	String strRet = super.toString();
	strRet += "NEW PORT\t: " + getPort() + "\n";
	strRet += "----------------------\n";
	return strRet;
    }
}
