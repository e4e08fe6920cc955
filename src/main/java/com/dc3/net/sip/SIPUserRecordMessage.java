/*
 * Carries one SIPUserRecord as a SIPMessage of type USERRECORD, held in named fields: a record
 * count, a length-prefixed user name, terminal ID and raw IP bytes, and a port. The first
 * constructor seeds placeholder values that setRecord overwrites. The ByteBuffer constructor lets
 * SIPMessage read its own part first, then reads these fields in that same order, each length an
 * int followed by that many bytes. getRecord turns the fields back into a SIPUserRecord, and
 * toString builds on it.
 */
package com.dc3.net.sip;

import com.dc3.io.msg.IntegerField;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;

public class SIPUserRecordMessage extends SIPMessage
{
  public SIPUserRecordMessage(byte[] origtermid, String origuser, byte[] recvtermid, String recvuser)
  {
    super(SIPMessage.USERRECORD, origtermid, origuser, recvtermid, recvuser);
    addIntegerField("numrecords", 0);
    // The placeholder length is the byte count of the placeholder name, so the length and the
    // string agree until setRecord replaces both.
    addIntegerField("user_length", "UNKNOWN_USER".getBytes().length);
    addStringField("user", "UNKNOWN_USER");
    addIntegerField("termid_length", 0);
    addByteArrayField("termid", new byte[0]);
    addIntegerField("ip_length", 0);
    addByteArrayField("ip", new byte[0]);
    addIntegerField("port", -1);
  }

  public SIPUserRecordMessage(ByteBuffer in) {
    super(in);

    // The count is taken as a plain int with no range check, unlike the three lengths below.
    int numrecords = in.getInt();
    addIntegerField("numrecords", numrecords);

    int user_len = in.getInt();
    // Rejects a negative or oversized length before allocating: a length of 500 with 20 bytes left
    // throws BufferUnderflowException instead of allocating 500 bytes.
    if (user_len < 0 || user_len > in.remaining())
      throw new BufferUnderflowException();
    addIntegerField("user_length", user_len);
    byte[] tmp = new byte[user_len];
    in.get(tmp);
    // Decoded with the platform default charset, the same one setRecord uses through getBytes.
    String user = new String(tmp);
    addStringField("user", user);

    int termid_len = in.getInt();
    if (termid_len < 0 || termid_len > in.remaining())
      throw new BufferUnderflowException();
    addIntegerField("termid_length", termid_len);
    tmp = new byte[termid_len];
    in.get(tmp);
    addByteArrayField("termid", tmp);

    int ip_len = in.getInt();
    if (ip_len < 0 || ip_len > in.remaining())
      throw new BufferUnderflowException();
    addIntegerField("ip_length", ip_len);
    tmp = new byte[ip_len];
    in.get(tmp);
    addByteArrayField("ip", tmp);

    int port = in.getInt();
    addIntegerField("port", port);
  }

  /**
   * Returns 0 when the field is absent.
   */
  public int getNumRecords() {
    int ret = 0;
    IntegerField f = getIntegerField("numrecords");
    if (null != f) {
      ret = f.getValue();
    }
    return ret;
  }

  public void setNumRecords(int n) {
    IntegerField f = getIntegerField("numrecords");
    if (null != f) {
      setIntegerField("numrecords", n);
    }
  }

  public SIPUserRecord getRecord() {
    // Each getter assumes its field exists, which both constructors ensure.
    String user = getStringField("user").getValue();
    byte[] baTermID = getByteArrayField("termid").getValue();
    byte[] iparray = getByteArrayField("ip").getValue();
    int port = getIntegerField("port").getValue();

    SIPUserRecord cRet = null;
    try {
      // getByAddress accepts 4 or 16 bytes; any other length throws UnknownHostException, and the
      // method then returns null.
      InetAddress iaddr = InetAddress.getByAddress(iparray);
      // The host name is resolved again by the SIPUserRecord constructor, and the rebuilt record
      // gets a fresh timestamp rather than the sender's.
      String ip = iaddr.getHostName();
      cRet = new SIPUserRecord(user, baTermID, ip, port);
    } catch (UnknownHostException e) {
    }
    return cRet;
  }

  public void setRecord(SIPUserRecord rec) {
    String user = rec.getUser();
    byte[] baTermID = rec.getTerminalID();
    byte[] iaddr = rec.getIP().getAddress();
    // The length counts encoded bytes, not chars, matching how the ByteBuffer constructor reads
    // it; numrecords is left for setNumRecords.
    setIntegerField("user_length", user.getBytes().length);
    setStringField("user", user);
    setIntegerField("termid_length", baTermID.length);
    setByteArrayField("termid", baTermID);
    setIntegerField("ip_length", iaddr.length);
    setByteArrayField("ip", iaddr);
    setIntegerField("port", rec.getPort());
  }

  public String toString()
  {
    SIPUserRecord rec = getRecord();

    String strRet = super.toString();
    strRet += "NUMENTRIES\t: " + getNumRecords() + " entries\n";
    strRet += "FQN\t\t: " + rec.getFQN() + "\n";
    strRet += "IP\t\t: " + rec.getIP().getHostAddress() + ":" + rec.getPort() + "\n";
    strRet += "----------------------\n";
    return strRet;
  }
}
