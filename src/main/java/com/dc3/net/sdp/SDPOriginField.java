/*
 * Reads and writes an SDP 'o=' line of user name, session id, session version, network type,
 * address type and address. A new field takes the current time in milliseconds as both session id
 * and version, with user name '-', 'IN IP4' and an empty address. Reading checks the six tokens in
 * order and throws SDPFormatException at the first missing or bad one. Equality looks only at user
 * name, address and network type.
 */
package com.dc3.net.sdp;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * Session origin field, specified as:
 * 
  o=<username> <sess id> <sess version> <nettype> <addrtype> <unicast-address>
 */
public class SDPOriginField extends SDPField {

	private long m_lSessionID;
	private String m_strUserName;
	private long m_lVersion;
	private String m_strNetworkType;
	private String m_strAddressType;
	private String m_strIPAddress;
	
	private static final String IN = "IN";
	private static final String IP4 = "IP4";
	private static final String IP6 = "IP6";

	public String getUserName() { return m_strUserName; }
	public void setUserName(String name) { m_strUserName = name; }

	public long getVersion() { return m_lVersion; }
	public void setVersion(long v) { m_lVersion = v; }

	public long getSessionID() { return m_lSessionID; }
	public void setSessionID(long v) { m_lSessionID = v; }

	public String getNetworkType() { return m_strNetworkType; }
	public void setNetworkType(String type) { m_strNetworkType = type; }

	public String getAddressType() { return m_strAddressType; }
	public void setAddressType(String type) { m_strAddressType = type; }

	public String getAddress() { return m_strIPAddress; }
	public void setAddress(String ip) { m_strIPAddress = ip; }

	public SDPOriginField() {
		super('o', true);
		// Both values come from the clock, so fields built in the same millisecond share them;
		// neither value takes part in equals.
		m_lSessionID = System.currentTimeMillis();
		m_strUserName = "-";
		m_lVersion = System.currentTimeMillis();
		m_strNetworkType = IN;
		m_strAddressType = IP4;
		m_strIPAddress = "";  
	}
	
	@Override
	public boolean equals(Object inobj) {
		boolean bRet = false;
		if ((inobj == null) || (!(inobj instanceof SDPOriginField))) {
			return false;
		}
		bRet = true;
		SDPOriginField in = (SDPOriginField)inobj;
		// The else-if chain stops at the first differing field; session id, version and address
		// type never affect the result.
		if (!m_strUserName.equals(in.m_strUserName)) {
			bRet = false;
			
		} else if (!m_strIPAddress.equals(in.m_strIPAddress)) {
			bRet = false;
			
		} else if (!m_strNetworkType.equals(in.m_strNetworkType)) {
			bRet = false;
			
		}
		return bRet;
	}

	@Override
	public void read(LineNumberReader in) throws IOException, SDPFormatException {
		super.read(in);
		StringTokenizer tokenizer = new StringTokenizer(m_strValue);
		// Any non-blank token is accepted as the user name, including '-'.
		m_strUserName = nextToken(tokenizer);
		if (m_strUserName == null) {
			throw new SDPFormatException(getClass() + ": user name expected"); 
		}
		String s;
		s = nextToken(tokenizer);
		if (s == null) { 
			throw new SDPFormatException(getClass() + ": session id expected");
		}
		try {
			// Parsing as long allows ids beyond int range; a non-numeric id such as 'abc' surfaces
			// as SDPFormatException, not NumberFormatException.
			m_lSessionID = Long.parseLong(s);
		} catch(NumberFormatException e) {
			throw new SDPFormatException(getClass() + ": session id number expected");
		}
		s = nextToken(tokenizer);
		if (s == null) { 
			throw new SDPFormatException(getClass() + ": version expected");
		}
		try {
			m_lVersion = Long.parseLong(s);
		} catch(NumberFormatException e) {
			throw new SDPFormatException(getClass() + ": version number expected");
		}
		s = nextToken(tokenizer);
		if ((s == null ) || (!s.equals(IN))) {
			throw new SDPFormatException(getClass() + ": network type expected"); 
		} else {
			m_strNetworkType = s;
		}
		s = nextToken(tokenizer);
		// Accepts both IP4 and IP6, whereas the connection field takes only IP4; the address is
		// not checked against the chosen type.
		if ((s == null) || (!s.equals(IP4) && (!s.equals(IP6)))) { 
			throw new SDPFormatException(getClass() + ": address type expected");
		} else {
			m_strAddressType = s;
		}
		s = nextToken(tokenizer);
		if ((s == null ) || (!isValidIPAddress(s))) { 
			throw new SDPFormatException(getClass() + ": ip address expected");
		} else {
			m_strIPAddress = s;
		}
	}

	@Override
	public void write(OutputStream out) throws IOException {
		m_strValue = "";
		m_strValue += m_strUserName;
		m_strValue += " ";
		m_strValue += String.valueOf(m_lSessionID);
		m_strValue += " ";
		m_strValue += String.valueOf(m_lVersion);
		m_strValue += " ";
		m_strValue += m_strNetworkType;
		m_strValue += " ";
		m_strValue += m_strAddressType;
		m_strValue += " ";
		m_strValue += m_strIPAddress;
		super.write(out);
	}
	
	private boolean isValidIPAddress(String s) {
		boolean bRet = true;
		// check that the address resolves
		try {
			// Only whether the lookup succeeds matters. The resolved address is discarded and the
			// token is stored as written, so a host name stays a name.
			InetAddress.getByName(s);
		} catch(UnknownHostException e) {
			bRet = false;
		}
		return bRet;
	}
}
