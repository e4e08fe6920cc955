/*
 * A KICKUSER message whose body is a 4-byte byte count followed by a reason string. The count
 * comes from getBytes() in the platform default charset, and decoding uses the same default, so
 * both ends must agree on it for non-ASCII reasons.
 */
package com.dc3.net.sip;

import com.dc3.io.msg.StringField;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SIPKickUserMessage extends SIPMessage {
    
    public SIPKickUserMessage(byte[] origtermid, String origuser,
			     byte[] recvtermid, String recvuser,
			     String reason) {
	super(SIPMessage.KICKUSER, origtermid, origuser, recvtermid, recvuser);
	addIntegerField("reason_len", reason.getBytes().length);
	addStringField("reason", reason);
    }
    
    public SIPKickUserMessage(ByteBuffer in) {
	super(in);
	int stringlen = in.getInt();
	// Rejects negative counts and counts beyond the remaining bytes.
	if (stringlen < 0 || stringlen > in.remaining())
	    throw new BufferUnderflowException();
	byte[] buf = new byte[stringlen];
	in.get(buf);
	String s = new String(buf);
	addIntegerField("reason_len", stringlen);
	addStringField("reason", s);
    }

    /**
     * Returns null if the reason field is absent.
     */
    public String getReason() {
	String ret = null;
	StringField f = getStringField("reason");
	if (f != null)
	    ret = f.getValue();
	return ret;
    }

    public String toString() {
	String strRet = super.toString();
	strRet += "KICKUSER\t: " + getReason() + "\n";
	strRet += "----------------------\n";
	return strRet;
    }

}
