/*
 * Holds one SIP user's registration: user name, terminal ID bytes, resolved IP address, port and
 * the time of the last refresh. The constructor resolves the address, stamps the current time and
 * builds a full name of the user, an @ and the terminal ID bytes as decimal numbers. toString, and
 * through it equals, uses only that name, the IP and the port. hasExpired compares the stamp set
 * by the constructor or refresh with a given time, and toSIPMessage packs the record into a
 * SIPUserRecordMessage.
 */
package com.dc3.net.sip;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class SIPUserRecord
{
	private String 		m_strUser;		//Local SIP user name
	private byte[] 		m_baTerminalID;	//Unique identifier of SIPTerminal object
	private InetAddress m_cIP; 			//IP Address of SIPTerminal object's host
	private long 		m_lTimeStamp; 	//Registry of this user record
	private int 		m_iPort;		//Port
	private String 		m_strFQN;		//Full-qualified name

	public SIPUserRecord(String name, byte[] terminalid, String ipaddress, int remoteport) throws UnknownHostException
	{
		m_strUser = name;
		m_baTerminalID = terminalid;
		// Resolves a host name or parses a literal address; a failure throws UnknownHostException
		// out of the constructor.
		m_cIP = InetAddress.getByName(ipaddress);
		m_lTimeStamp = System.currentTimeMillis();
		m_iPort = remoteport;
		m_strFQN = createFullName(m_strUser, m_baTerminalID);
	}

	public String getUser()
	{
		return m_strUser;
	}

	public InetAddress getIP()
	{
		return m_cIP;
	}

	public String getFQN()
	{
		return m_strFQN;
	}

	public int getPort()
	{
		return m_iPort;
	}

	public byte[] getTerminalID()
	{
		// A copy is returned so callers cannot change the stored ID; the constructor keeps the
		// caller's array as given.
		byte[] baRet = new byte[m_baTerminalID.length];
		System.arraycopy(m_baTerminalID, 0, baRet, 0, baRet.length);
		return baRet;
	}

	public void refresh(long ts)
	{
		m_lTimeStamp = ts;
	}

	public boolean hasExpired(long lCurTimeMillis)
	{
		// Records expire 60 seconds after the last refresh; the master server never expires
		boolean bExpired = (lCurTimeMillis - m_lTimeStamp) > 60000L;
		// Example: refreshed at 1000 ms, the record is still valid at 61000 (difference 60000) and
		// expired at 61001.
		return getUser().equals("MasterServer") ? false : bExpired;
	}

	public SIPUserRecordMessage toSIPMessage(byte[] origtermid, String origuser, byte recvtermid[], String recvuser)
	{
		SIPUserRecordMessage msg = new SIPUserRecordMessage(origtermid, origuser, recvtermid, recvuser);
		msg.setRecord(this);
		return msg;
	}
	public String toString()
	{
		String cRet = "";
		cRet += "FQN:\t" + m_strFQN + "\n";
		cRet += "IP:\t" + m_cIP.getHostAddress() + "\n";
		return cRet + "STUN:\t" + m_iPort + "\n";
	}

	public boolean equals(Object obj)
	{
		boolean retValue = false;
		if(!(obj instanceof SIPUserRecord))
		{
			return retValue;
		} else
		{
			SIPUserRecord in = (SIPUserRecord)obj;
			// Equality rests on the toString text, so two records match when FQN, IP address and
			// port match; timestamps are ignored.
			if(in.toString().equals(toString()))
			{
				retValue = true;
			}
			return retValue;
		}
	}

	private String createFullName(String user, byte[] destTermID)
	{
		return user + "@" + terminalIDToString(m_baTerminalID);
	}

	private String terminalIDToString(byte in[])
	{
		String strRet = new String("");
		for(int i = 0; i < in.length; i++)
		{
			// Masking gives the unsigned value, so ID bytes {10, -1} for user u give the FQN "u@10
			// 255 ", with a trailing space.
			String s = Integer.toString(in[i] & 255) + " ";
			strRet += s;
		}

		return strRet;
	}

}
