/*
 * A QUERYUSER message whose body is a 4-byte byte count followed by a partial user name. The count
 * comes from getBytes() in the platform default charset, and decoding uses the same default, so
 * both ends must agree on it for non-ASCII names.
 */
package com.dc3.net.sip;

import com.dc3.io.msg.StringField;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SIPQueryUserMessage extends SIPMessage {
    
    public SIPQueryUserMessage(byte[] origtermid, String origuser,
			     byte[] recvtermid, String recvuser,
			     String partOfUsername) {
	super(SIPMessage.QUERYUSER, origtermid, origuser, recvtermid, recvuser);
	addIntegerField("username_len", partOfUsername.getBytes().length);
	addStringField("username", partOfUsername);
    }
    
    public SIPQueryUserMessage(ByteBuffer in) {
	super(in);
	int stringlen = in.getInt();
	// Rejects negative counts and counts beyond the remaining bytes.
	if (stringlen < 0 || stringlen > in.remaining())
	    throw new BufferUnderflowException();
	byte[] buf = new byte[stringlen];
	in.get(buf);
	String s = new String(buf);
	addIntegerField("username_len", stringlen);
	addStringField("username", s);
    }

    /**
     * Returns null if the username field is absent.
     */
    public String getUserName() {
	String ret = null;
	StringField f = getStringField("username");
	if (f != null)
	    ret = f.getValue();
	return ret;
    }

    public String toString() {
	String strRet = super.toString();
	strRet += "QUERYUSER\t: " + getUserName() + "\n";
	strRet += "----------------------\n";
	return strRet;
    }

}
