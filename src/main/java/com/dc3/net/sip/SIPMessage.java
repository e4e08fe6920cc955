/*
 * Defines the binary header shared by all message types and the factory that turns a received
 * buffer into the matching subclass. Fields are added in the same order as the layout below, with
 * each variable part preceded by its integer byte length, and subclasses append their own fields
 * after the header in the same way. createMessage reads the type byte to pick a subclass, whose
 * constructor passes the buffer up here. The header is decoded first, and the subclass then reads
 * its trailing fields from the position left behind. Accessors return fallback values when a field
 * is missing.
 */
package com.dc3.net.sip;

import com.dc3.io.msg.BasicMessage;
import com.dc3.io.msg.ByteArrayField;
import com.dc3.io.msg.ByteField;
import com.dc3.io.msg.LongField;
import com.dc3.io.msg.StringField;

import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SIPMessage extends BasicMessage {
    /*
      +-----------------+
      | type   (1)      |
      +-----------------+
      | timestamp (8)   |
      +-----------------+
      | seqnum (8)      |
      +-----------------+
      | sendtermidlen(4)|
      +-----------------+
      | sendtermid (x)  |
      +-----------------+
      | senduser_len (4)|
      +-----------------+
      | senduser  (y)   |
      +-----------------+
      |recvtermidlen (4)|
      +-----------------+
      | recvtermid (z)  |
      +-----------------+
      |  recvuser_len(4)|
      +-----------------+
      | recvuser   (w)  |
      +-----------------+

      -------------------

      x,y,z,w - variable
      33 - fixed size

      total message length is 33 + x + y + z + w
    */

    // ranged from 1 - 15
    public static final int RESERVED = 0;
    public static final int REGISTER = 1;
    public static final int INVITE = 2;
    public static final int ACCEPT = 3;
    public static final int REJECT = 4;
    public static final int OK = 5;
    public static final int ERROR= 6;
    public static final int RINGING = 7;
    public static final int PORTCHANGE = 8;
    public static final int QUERYUSER = 9;
    public static final int USERRECORD = 10;
    public static final int KICKUSER = 11;
    public static final int BYE = 12;
    public static final int HANGUP = 13;
    public static final int PING = 14;
    public static final int PORTCHANGE_CONFIRM = 15;
    /**
     * One past the last valid type; getType returns it when no type field exists, and isValid
     * accepts only values strictly between RESERVED and this.
     */
    public static final int UNKNOWN_TYPE = 16;
    /**
     * Fixed header bytes: 1 type + 8 timestamp + 8 seqnum + four 4-byte length fields = 33,
     * matching the layout above.
     */
    protected static final int MINIMUM_SIZE = 33;

    /**
     * Builds an outgoing header with timestamp -1 and seqnum 0. User names are measured with
     * getBytes() in the platform default charset, so a multibyte name counts more bytes than
     * characters. A null argument fails with NullPointerException.
     */
    public SIPMessage(int type,
		      byte[] origtermid, String origuser,
		      byte[] recvtermid, String recvuser) {
	addByteField("type", (byte)type);
	addLongField("timestamp", -1L);
	addLongField("seqnum", 0L);	
	addIntegerField("sendtermid_len", origtermid.length);
	addByteArrayField("sendtermid", origtermid);
	addIntegerField("senduser_len", origuser.getBytes().length);
	addStringField("senduser", origuser);
	addIntegerField("recvtermid_len", recvtermid.length);
	addByteArrayField("recvtermid", recvtermid);
	addIntegerField("recvuser_len", recvuser.getBytes().length);
	addStringField("recvuser", recvuser);
    }

    /**
     * Rewinds to position 0 before decoding, so the type byte already consumed by createMessage is
     * read again here; the buffer must hold the message starting at index 0.
     */
    public SIPMessage(ByteBuffer buf) {
	((Buffer) buf).rewind();
	createFromByteBuffer(buf);
    }
	
    /**
     * Picks the subclass from the first byte and lets its constructor decode the whole buffer. The
     * byte is signed, so a value above 127 reads as negative and, like 0 or 16 and up, reaches the
     * default branch, which logs and returns null; callers must handle null. Malformed content
     * surfaces as BufferUnderflowException from the constructors.
     */
    public static SIPMessage createMessage(ByteBuffer buf) {
	SIPMessage cRet = null;
	((Buffer) buf).rewind();
	int type = buf.get();
	switch (type) {
	case REGISTER:
	    cRet = new SIPRegisterMessage(buf);
	    break;
	case INVITE:
	    cRet = new SIPInviteMessage(buf);
	    break;
	case ACCEPT:
	    cRet = new SIPAcceptMessage(buf);
	    break;
	case REJECT:
	    cRet = new SIPRejectMessage(buf);
	    break;
	case OK:
	    cRet = new SIPOkMessage(buf);
	    break;
	case ERROR:
	    cRet = new SIPErrorMessage(buf);
	    break;
	case RINGING:
	    cRet = new SIPRingingMessage(buf);
	    break;
	case PORTCHANGE:
	    cRet = new SIPPortChangeMessage(buf);
	    break;
	case QUERYUSER:
	    cRet = new SIPQueryUserMessage(buf);
	    break;
	case USERRECORD:
	    cRet = new SIPUserRecordMessage(buf);
	    break;
	case KICKUSER:
	    cRet = new SIPKickUserMessage(buf);
	    break;
	case BYE:
	    cRet = new SIPByeMessage(buf);
	    break;
	case HANGUP:
	    cRet = new SIPHangUpMessage(buf);
	    break;
	case PING:
	    cRet = new SIPPingMessage(buf);
	    break;
	case PORTCHANGE_CONFIRM:
	    cRet = new SIPPortChangeConfirmMessage(buf);
	    break;
	default:
	    System.out.println("DatagramChannel: UNKNOWN Message " + type);
	    break;
	}

	return cRet;
    }

    public int getMinimumSize() {
	return MINIMUM_SIZE;
    }

    /**
     * Returns UNKNOWN_TYPE only when the type field is absent; a stored byte is returned as it is,
     * even if out of range.
     */
    public int getType() { 
	int iRet = UNKNOWN_TYPE;
	ByteField f = getByteField("type");
	if (f != null)
	    iRet = f.getValue();
	return iRet;
    }
	
    /**
     * -1 is both the stamp set at construction and the fallback when the field is absent.
     */
    public long getTimeStamp() {
	long iRet = -1;
	LongField f = getLongField("timestamp");
	if (f != null)
	    iRet = f.getValue();
	return iRet;
    }
    
    public void setTimeStamp(long ts) {
	setLongField("timestamp", ts);
    }
    
    public long getSeqNum() { 
	long iRet = -1;
	LongField f = getLongField("seqnum");
	if (f != null)
	    iRet = f.getValue();
	return iRet;
    }

    /**
     * Writes only if the seqnum field already exists; otherwise the call does nothing.
     */
    public void setSeqNum(long n) {
	LongField f = getLongField("seqnum");
	if (f != null)
	    setLongField("seqnum", n);
    }
	
    /**
     * Adds one to the stored value in place and does nothing when the field is absent;
     * Long.MAX_VALUE wraps to Long.MIN_VALUE.
     */
    public void increaseSeqNum() {
	LongField f = getLongField("seqnum");
	if (f != null) {
	    long s = f.getValue();
	    s++;
	    setLongField("seqnum", s);
	}
    }
	
    /**
     * Falls back to an empty array rather than null when the field is missing.
     */
    public byte[] getSenderTermID() {
	byte[] baRet = new byte[0];
	ByteArrayField f = getByteArrayField("sendtermid");
	if (f != null)
	    baRet = f.getValue();
	return baRet;
    }

    public byte[] getReceiverTermID() {
	byte[] baRet = new byte[0];
	ByteArrayField f = getByteArrayField("recvtermid");
	if (f != null)
	    baRet = f.getValue();
	return baRet;
    }

    /**
     * UNKNOWN_USER is the fallback when the field is missing.
     */
    public String getSendUser() {
	String strRet = new String ("UNKNOWN_USER");
	StringField f = getStringField("senduser");
	if (f != null)
	    strRet = f.getValue();
	return strRet;
    }

    public String getReceiveUser() {
	String strRet = new String ("UNKNOWN_USER");
	StringField f = getStringField("recvuser");
	if (f != null)
	    strRet = f.getValue();
	return strRet;
    }

    /**
     * True only for types 1 through 15.
     */
    public boolean isValid() {
	boolean bRet = false;
	int type = getType();
	if (type > RESERVED && type < UNKNOWN_TYPE) {
	    bRet = true;
	}
	return bRet;
    }

    /**
     * Joins user and terminal ID; for example, user "u" with ID {10, -1} gives "u@10 255 ",
     * keeping the trailing space from terminalIDToString.
     */
    public String getSenderFQN() {
	return getSendUser() + "@" + terminalIDToString(getSenderTermID());
    }
    
    public String getReceiverFQN() {
	return getReceiveUser() + "@" + terminalIDToString(getReceiverTermID());
    }

    /**
     * Reads the header fields in layout order from the buffer's current position, leaving the
     * position at the first byte after recvuser for subclass fields. Running out of bytes in any
     * get raises BufferUnderflowException.
     */
    protected void createFromByteBuffer(ByteBuffer buf) {
	
	addByteField("type", buf.get());
	addLongField("timestamp", buf.getLong());
	addLongField("seqnum", buf.getLong());
	
	int sendtermid_len = buf.getInt();

	// Lengths of 255 or more are clamped to 255 before allocation; the same rule applies to all
	// four length fields below.
	if (sendtermid_len >= 255) {
	    // BUG : hack
	    sendtermid_len = 255;
	}
	// A negative length is rejected before allocation; a length larger than the bytes left makes
	// buf.get throw BufferUnderflowException instead.
	if (sendtermid_len < 0)
	    throw new BufferUnderflowException();

	addIntegerField("sendtermid_len", sendtermid_len);
	byte[] dst = new byte[sendtermid_len];
	buf.get(dst);
	addByteArrayField("sendtermid", dst);

	int senduser_len = buf.getInt();

	if (senduser_len >= 255) {
	    // BUG : hack
	    senduser_len = 255;
	}
	if (senduser_len < 0)
	    throw new BufferUnderflowException();

	addIntegerField("senduser_len", senduser_len);
	dst = new byte[senduser_len];
	buf.get(dst);
	// Decoded with the platform default charset, the same charset the outgoing constructor used to
	// measure the length.
	String senduser = new String(dst);
	addStringField("senduser", senduser);
	
	int recvtermid_len = buf.getInt();

	if (recvtermid_len >= 255) {
	    // BUG : hack
	    recvtermid_len = 255;
	}
	if (recvtermid_len < 0)
	    throw new BufferUnderflowException();

	addIntegerField("recvtermid_len", recvtermid_len);
	dst = new byte[recvtermid_len];
	buf.get(dst);
	addByteArrayField("recvtermid", dst);

	int recvuser_len = buf.getInt();

	if (recvuser_len >= 255) {
	    // BUG : hack
	    recvuser_len = 255;
	}
	if (recvuser_len < 0)
	    throw new BufferUnderflowException();

	addIntegerField("recvuser_len", recvuser_len);
	dst = new byte[recvuser_len];
	buf.get(dst);
	String recvuser = new String(dst);
	addStringField("recvuser", recvuser);
    }

    /**
     * Dumps the header as one tab-separated line per field between dashed separators; subclasses
     * append their own lines after this.
     */
    public String toString() {
	String strRet = "----------------------\n";
	strRet += "TYPE\t\t: " + typeToString() + "\n";
	strRet += "TIMESTAMP\t: " + getTimeStamp() + "\n";
	strRet += "SEQ_NUM\t\t: " + getSeqNum() + "\n";
	strRet += "STERMID_LEN\t: " + getSenderTermID().length +"\n";
	strRet += "SEND_TERMID\t: " + terminalIDToString(getSenderTermID()) + "\n";
	strRet += "SEND_USER\t: " + getSendUser() + "\n";
	strRet += "RTERMID_LEN\t: " + getReceiverTermID().length +"\n";
	strRet += "RECV_TERMID\t: " + terminalIDToString(getReceiverTermID()) + "\n";
	strRet += "RECV_USER\t: " + getReceiveUser() + "\n";
	strRet += "----------------------\n";
	return strRet;
    }

    /**
     * Renders each byte as its unsigned decimal value followed by a space; {10, -1} becomes "10
     * 255 " and an empty array gives "".
     */
    private String terminalIDToString(byte[] in) {
	String strRet = new String("");
	for ( int i = 0; i < in.length; i++) {
	    String s = Integer.toString(in[i] & 0x00ff) + " ";
	    strRet += s;
	}
	return strRet;
    }

    /**
     * Maps the type code to its constant name, or UNKNOWN_TYPE for any code outside 1 to 15.
     */
    private String typeToString() {
	String strRet = "UNKNOWN_TYPE";
	switch( getType() ) { 
	case REGISTER:
	    strRet = "REGISTER";
	    break;
	case INVITE:
	    strRet = "INVITE";
	    break;
	case ACCEPT:
	    strRet = "ACCEPT";
	    break;
	case REJECT:
	    strRet = "REJECT";
	    break;
	case OK:
	    strRet = "OK";
	    break;
	case ERROR:
	    strRet = "ERROR";
	    break;
	case RINGING:
	    strRet = "RINGING";
	    break;
	case PORTCHANGE:
	    strRet = "PORTCHANGE";
	    break;
	case QUERYUSER:
	    strRet = "QUERYUSER";
	    break;
	case USERRECORD:
	    strRet = "USERRECORD";
	    break;
	case KICKUSER:
	    strRet = "KICKUSER";
	    break;
	case BYE:
	    strRet = "BYE";
	    break;
	case HANGUP:
	    strRet = "HANGUP";
	    break;
	case PING:
	    strRet = "PING";
	    break;
	case PORTCHANGE_CONFIRM:
	    strRet = "PORTCHANGE_CONFIRM";
	    break;
	default:
	    break;
	}
	return strRet;
    }

}
