/*
 * An INVITE message whose body after the common header is a 4-byte SDP length followed by that
 * many SDP bytes. Outgoing messages start with an empty body until setSessionDescription fills it.
 * Incoming ones are decoded from a buffer, and getSessionDescription parses the stored bytes into
 * an SDPSessionDescription on demand.
 */
package com.dc3.net.sip;

import com.dc3.io.msg.ByteArrayField;
import com.dc3.net.sdp.SDPSessionDescription;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SIPInviteMessage extends SIPMessage {

    public SIPInviteMessage(byte[] origtermid, String origuser,
			   byte[] recvtermid, String recvuser) {
	super(SIPMessage.INVITE, origtermid, origuser, recvtermid, recvuser);
	addIntegerField("sdp_len", 0);
	addByteArrayField("sdp", new byte[0]);
    }
    
    public SIPInviteMessage(ByteBuffer in) {
	super(in);

	int sdp_len = in.getInt();
	// Rejects a negative length, or one larger than the bytes left, before allocating the array.
	if (sdp_len < 0 || sdp_len > in.remaining())
	    throw new BufferUnderflowException();
	byte[] sdp = new byte[sdp_len];
	in.get(sdp);
	
	addIntegerField("sdp_len", sdp_len);
	addByteArrayField("sdp", sdp);
    }

    /**
     * Parses the stored bytes as UTF-8 lines; any exception during parsing yields null instead of
     * a partial description.
     */
    public SDPSessionDescription getSessionDescription() {
	SDPSessionDescription cRet = null;
	ByteArrayField sdp = getByteArrayField("sdp");
	if (sdp != null) {
	    byte[] sdp_array = sdp.getValue();
	    cRet = new SDPSessionDescription();
	    try {
		ByteArrayInputStream in = new ByteArrayInputStream(sdp_array, 
								   0, 
								   sdp_array.length);
		InputStreamReader ir = new InputStreamReader(in, "UTF-8");
		LineNumberReader lnr = new LineNumberReader(ir);
		cRet.read(lnr);
	    } catch (Exception e) {
		cRet = null;
	    }
	}
	
	return cRet;
    }

    /**
     * Sets the length and the bytes together so the length field matches the array.
     */
    public void setSessionDescription(SDPSessionDescription sdp) {
	byte[] sdp_array = sdp.toByteArray();
	int len = sdp_array.length;
	setIntegerField("sdp_len", len);
	setByteArrayField("sdp", sdp_array);
    }

    public String toString() {
	String strRet = super.toString();
	strRet += getSessionDescription() + "\n";
	strRet += "----------------------\n";
	return strRet;
    }
}
