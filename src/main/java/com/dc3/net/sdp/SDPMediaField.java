/*
 * Reads and writes an SDP 'm=' line: media type, a port with an optional '/count', transport and
 * one payload type number. Reading checks media type and transport against fixed lists and parses
 * the numbers through checkPort and checkPayload. Those two store into the fields as they go, so a
 * read that throws can leave some fields already updated. Writing rebuilds the line from the
 * fields, adding '/count' only when the count exceeds one.
 */
package com.dc3.net.sdp;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * SDP media field, like this:
 * 
	m=<media> <port> <transport> <payload type>
	m=<media> <port>/<number of ports> <transport> <payload type> 
 *
 */
public class SDPMediaField extends SDPField {

	private String m_strMediaType;
	private String m_strTransport;
	private int m_iPort;
	private int m_iPayload;         ///< payload type
	private int m_iNbPorts;         ///< number of ports

	public String getMediaType() { return m_strMediaType; }
	public void setMediaType(String type) { m_strMediaType = type; }

	public String getTransport() { return m_strTransport; }
	public void setTransport(String type) { m_strTransport = type; }

	public int getBasePort() { return m_iPort; }
	public void setBasePort(int p) { m_iPort = p; }

	public int getNumPorts() { return m_iNbPorts; }
	public void setNumPorts(int i) { m_iNbPorts = i; }
	
	public int getPayload() { return m_iPayload; }
	public void setPayload(int p) { m_iPayload = p; }

	public static final String MEDIA_TYPE_VIDEO = "video";
	public static final String MEDIA_TYPE_AUDIO = "audio";
	public static final String MEDIA_TYPE_CONTROL = "control";
	public static final String MEDIA_TYPE_APPLI = "application";
	public static final String MEDIA_TYPE_DATA = "data";

	/**
	 * Matching is exact and case-sensitive, so 'Video' or 'RTP/SAVP' is rejected.
	 */
	private static String[] MEDIATYPES = {MEDIA_TYPE_AUDIO, MEDIA_TYPE_VIDEO, MEDIA_TYPE_APPLI, MEDIA_TYPE_DATA, MEDIA_TYPE_CONTROL};
	private static String[] TRANSPORTS = {"RTP/AVP", "udp"};

	public SDPMediaField() {
		super('m', true);
		m_strMediaType = "";
		m_strTransport = "";
		m_iPort = 0;
		m_iPayload = -1;
		// A payload of -1 marks that none has been parsed; one port is the default.
		m_iNbPorts = 1;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
	 * static type is SDPMediaField. Ports and payload are not compared.
	 */
	public boolean equals(SDPMediaField in) {
		boolean bRet = true;
		// only media type and transport are checked
		if (!m_strMediaType.equals(in.m_strMediaType)) {
			bRet = false;

		} 
		if (!m_strTransport.equals(in.m_strTransport)) {
			bRet = false;
		}
		return bRet;
	}

	@Override
	public void read(LineNumberReader in) throws IOException, SDPFormatException {
		super.read(in);
		StringTokenizer tokenizer = new StringTokenizer(m_strValue);
		String s;
		s = nextToken(tokenizer);
		// no null values allowed, except mentioned
		if ((s == null) || (!checkMediaType(s))) {
			throw new SDPFormatException(getClass() + ": wrong media type " + s); 
		} else {
			m_strMediaType = s;
		}
		s = nextToken(tokenizer);
		// checkPort stores the port and the count itself, so no assignment follows here.
		if ((s == null) || (-1 == checkPort(s))) { 
			throw new SDPFormatException(getClass() + ": wrong port specification " + s);
		}
		s = nextToken(tokenizer);
		if ((s == null ) || (!checkTransportType(s))) { 
			throw new SDPFormatException(getClass() + ": wrong transport type " + s);
		} else {
			m_strTransport = s;
		}
		s = nextToken(tokenizer);
		// Only the first payload type is kept: 'm=video 49170 RTP/AVP 96 97' stores 96 and ignores
		// 97.
		if ((s == null ) || (!checkPayload(s))) { 
			throw new SDPFormatException(getClass() + ": wrong transport type " + s);
		}
	}

	@Override
	public void write(OutputStream out) throws IOException {
		m_strValue = "";
		m_strValue += m_strMediaType;
		m_strValue += " ";
		m_strValue += m_iPort;
		// Port 49170 with count 2 writes '49170/2'; count 1 writes just '49170'.
		if (m_iNbPorts > 1) {
			m_strValue += "/" + m_iNbPorts;
		}
		m_strValue += " ";
		m_strValue += m_strTransport;
		m_strValue += " ";
		m_strValue += m_iPayload;
		super.write(out);
	}

	private boolean checkMediaType(String s) {
		boolean bRet = false;
		for (int i=0;i<MEDIATYPES.length;i++) {
			if (MEDIATYPES[i].equals(s)) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	private boolean checkTransportType(String s) {
		boolean bRet = false;
		for (int i=0;i<TRANSPORTS.length;i++) {
			if (TRANSPORTS[i].equals(s)) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}
	
	/**
	 * Parse port field and check for correctness
	 * 
	 * @param s
	 * 			the port field
	 * @return
	 * 			how many ports or -1
	 */
	public int checkPort(String s) {
		int index;
		// '49170/2' gives port 49170 and count 2, while '49170' gives count 1. A non-number in
		// either part returns -1, though the port is already stored when only the count fails.
		index = s.indexOf("/");
		if (index != -1) {
			String s1 = s.substring(0, index);
			String s2 = s.substring(index+1);
			try {
				m_iPort = Integer.parseInt(s1);
				m_iNbPorts = Integer.parseInt(s2);
			} catch(NumberFormatException e) {
				return -1;
			}
		} else {
			try {
				m_iPort = Integer.parseInt(s);
				m_iNbPorts = 1;
			} catch(NumberFormatException e) {
				return -1;
			}
		}
		return m_iNbPorts;
	}

	public boolean checkPayload(String s) {
		boolean bRet = true;
		try {
			m_iPayload = Integer.parseInt(s);
		} catch(NumberFormatException e) {
			bRet = false;
		}
		return bRet;
	}
}
