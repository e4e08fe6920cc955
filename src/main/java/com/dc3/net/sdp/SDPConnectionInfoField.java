/*
 * Reads and writes an SDP 'c=' line made of network type, address type and address. Reading
 * accepts only 'IN' and 'IP4', and the address token must resolve through InetAddress. An optional
 * '/ttl' suffix is parsed into the TTL, and the multicast flag is set from the resolved address.
 * The stored address keeps the suffix, so getIP strips it while write emits it as read.
 */
package com.dc3.net.sdp;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

/**
 * SDP connection information field
 */
public class SDPConnectionInfoField extends SDPField {

	private String m_strNetworkType;
	private String m_strAddressType;
	private String m_strIPAddress;
	private boolean m_bIsMulticastAddress;
	private int m_iTTL;
	
	private static final String IN = "IN";
	private static final String IP4 = "IP4";
	
	public String getNetworkType() { return m_strNetworkType; }
	public void setNetworkType(String type) { m_strNetworkType = type; }

	public String getAddressType() { return m_strAddressType; }
	public void setAddressType(String type) { m_strAddressType = type; }

	// note: the address can also have /ttl appended
	public String getIP() { 
		String strRet = m_strIPAddress;
		int index = strRet.indexOf("/");
		if (index != -1) {
			strRet = strRet.substring(0, index);
		}
		return strRet; 
	}
	public void setIP(String ip) { m_strIPAddress = ip; }

	public boolean isMulticastIP() { return m_bIsMulticastAddress; }

	public int getTTL() { return m_iTTL; }

	public SDPConnectionInfoField() {
		super('c', true);
		m_strNetworkType = IN;
		m_strAddressType = IP4;
		m_strIPAddress = "";
		m_bIsMulticastAddress = false;
		// A TTL of -1 means none has been read.
		m_iTTL = -1;
	}

	@Override
	public void read(LineNumberReader in) throws IOException, SDPFormatException, EOFException {
		super.read(in);
		// Tokens split on whitespace; any tokens after the address are ignored.
		StringTokenizer tokenizer = new StringTokenizer(m_strValue);
		String s;
		s = nextToken(tokenizer);
		// no null values allowed, except mentioned
		if ((s == null ) || (!s.equals(IN))) {
			throw new SDPFormatException(getClass() + ": network type expected"); 
		} else {
			m_strNetworkType = s;
		}
		s = nextToken(tokenizer);
		if ((s == null) || (!s.equals(IP4))) { 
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
		m_strValue += m_strNetworkType;
		m_strValue += " ";
		m_strValue += m_strAddressType;
		m_strValue += " ";
		m_strValue += m_strIPAddress;
		super.write(out);
	}

	private boolean isValidIPAddress(String s) {
		boolean bRet = true;
		// check first /ttl
		int index = s.indexOf("/");
		if (index != -1) {
			try {
				m_iTTL = Integer.parseInt(s.substring(index+1));
			} catch (NumberFormatException e) { 
				bRet = false; 
			}
			s = s.substring(0, index);
		}
		// resolve the address and check for multicast
		try {
			// getByName accepts host names as well as literals, so a name can cause a DNS lookup
			// during parsing.
			InetAddress addr = InetAddress.getByName(s);
		    // The flag and the TTL are set here as side effects of checking, before read stores
		    // the address.
		    m_bIsMulticastAddress = addr.isMulticastAddress();
		} catch(UnknownHostException e) {
			bRet = false;
		}
		return bRet;
	}
}
