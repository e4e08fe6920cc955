/*
 * Carries an SDP 'i=' line as free text. Read stores everything after 'i=' unsplit, and write
 * copies the stored text into the base value just before output, so setInfo takes effect on the
 * next write.
 */
package com.dc3.net.sdp;

import java.io.EOFException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.OutputStream;

public class SDPInfoField extends SDPField {

	private String m_strInfo;

	public String getInfo() { return m_strInfo; }
	public void setInfo(String v) { m_strInfo = v; }

	public SDPInfoField() {
		super('i', false);
		m_strInfo = "";
	}

	@Override
	public void read(LineNumberReader in) throws IOException, SDPFormatException, EOFException {
		super.read(in);
		m_strInfo = this.m_strValue;
	}

	@Override
	public void write(OutputStream out) throws IOException {
		this.m_strValue = m_strInfo;
		super.write(out);
	}

}
