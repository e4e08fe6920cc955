/*
 * Parses and writes an SDP 'a=' line as a name and an optional value, split at the first colon.
 * For example, 'a=rtpmap:96 H264/90000' gives the name 'rtpmap' and the value '96 H264/90000'.
 */
package com.dc3.net.sdp;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;

/**
 * SDP Attribute field, like a string
 */
public class SDPAttributeField extends SDPField {

	private String m_strName;
	private String m_strAttributeValue;

	public String getName() { return m_strName; }
	public void setName(String n) { m_strName = n; }

	@Override
	public String getValue() { return m_strAttributeValue; }
	public void setValue(String v) { m_strAttributeValue = v; }

	public SDPAttributeField() {
		super('a', false);
		m_strName = "";
		m_strAttributeValue = "";
	}

	@Override
	public void read(LineNumberReader in) throws IOException, SDPFormatException {
		super.read(in);
		int index;
		// Only the first colon splits, so any later colons stay inside the value.
		index = this.m_strValue.indexOf(":");
		if (index != -1) {
			m_strName = this.m_strValue.substring(0, index);
			m_strAttributeValue = this.m_strValue.substring(index+1);
		} else {
			// A flag attribute such as 'a=recvonly' has no colon, so the value keeps whatever it
			// held before (empty for a new field).
			m_strName = this.m_strValue;
		}
	}

	@Override
	public void write(OutputStream out) throws IOException {
		// The raw value is rebuilt from name and value before the base class writes it; an empty
		// value writes the name alone, with no trailing colon.
		m_strValue = "";
		m_strValue += m_strName;
		if (!m_strAttributeValue.equals("")) {
			m_strValue += ":";
			m_strValue += m_strAttributeValue;
		}
		super.write(out);
	}

}
