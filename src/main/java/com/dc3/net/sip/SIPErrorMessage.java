/*
 * An ERROR message whose body is a 4-byte byte count followed by a description string. Both the
 * count and the text use the platform default charset, so sender and receiver must share it for
 * non-ASCII text to round-trip.
 */
package com.dc3.net.sip;

import com.dc3.io.msg.StringField;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SIPErrorMessage extends SIPMessage {

    public SIPErrorMessage(byte[] origtermid, String origuser,
			     byte[] recvtermid, String recvuser,
			     String description) {
	super(SIPMessage.ERROR, origtermid, origuser, recvtermid, recvuser);
	addIntegerField("description_len", description.getBytes().length);
	addStringField("description", description);
    }
    
    public SIPErrorMessage(ByteBuffer in) {
	super(in);
	int stringlen = in.getInt();
	// Rejects negative counts and counts beyond the remaining bytes.
	if (stringlen < 0 || stringlen > in.remaining())
	    throw new BufferUnderflowException();
	byte[] buf = new byte[stringlen];
	in.get(buf);
	String s = new String(buf);
	addIntegerField("description_len", stringlen);
	addStringField("description", s);
    }

    /**
     * Returns null if the description field is absent.
     */
    public String getDescription() {
	String ret = null;
	StringField f = getStringField("description");
	if (f != null)
	    ret = f.getValue();
	return ret;
    }

    public String toString() {
	String strRet = super.toString();
	strRet += "ERROR\t: " + getDescription() + "\n";
	strRet += "----------------------\n";
	return strRet;
    }

}
