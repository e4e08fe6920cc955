/*
 * Carries an SDP 'e=' line as one string: read copies the text after 'e=' into the email, and
 * write copies it back just before the base class outputs it.
 */
package com.dc3.net.sdp;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;

public class SDPEmailField extends SDPField {

	private String m_strEmail;

	public String getEmail() { return m_strEmail; }
	public void setEmail(String v) { m_strEmail = v; }

	public SDPEmailField() {
		super('e', false);
		m_strEmail = "";
	}

	@Override
	public void read(LineNumberReader in) throws IOException, SDPFormatException {
		super.read(in);
		m_strEmail = this.m_strValue;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		this.m_strValue = m_strEmail;
		super.write(out);
	}

}
