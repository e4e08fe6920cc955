package com.dc3.net.sdp;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

/**
 * Session description field
 * 
 */
public class SDPField {

	/**
	 * The field letter as one byte. It is compared with the first char of every line read.
	 */
	protected byte m_bSignature; 
	protected boolean m_bIsMandatory; 
	protected String m_strValue;

	public boolean isMandatory() { return m_bIsMandatory; }
	public String getValue() { return m_strValue; }

	// ordered list of valid signatures
	protected static char[] SIGNATURES = {'v', 'o', 's', 'i', 'u', 'e', 'p', 'c', 'b', 't', 'r', 'z', 'k', 'a', 'm'};  

	public SDPField(char signature, boolean isMandatory) throws IllegalArgumentException {
		if (!validate(signature)) {
			throw new IllegalArgumentException("Illegal SDP field signature");
		}
		
		// convert signature from char to byte
		String s = String.valueOf(signature);
		try {
			s = new String(s.getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			new IllegalArgumentException("UTF-8 encoding not supported");
		}
		// Signatures are ASCII letters, so byte 0 of the UTF-8 form is the letter itself.
		m_bSignature = s.getBytes()[0];
		
		m_bIsMandatory = isMandatory;
		m_strValue = "";
	}

	/**
	 * Parse one field, callers will instantiate sub-fields
	 * 
	 * @param in
	 * 			the input stream
	 * @throws IOException
	 * 			if the stream is closed
	 * @throws SDPFormatException
	 * 			if the format is wrong
	 */
	public void read(InputStream in) throws IOException, SDPFormatException {
		// we parse by line, read into string here: byte by byte, so that the stream keeps the next lines
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		// Reads one byte at a time so nothing past the newline is consumed, and the stream stays
		// at the start of the next field.
		while ((c = in.read()) != -1 && c != '\n') {
			buf.write(c);
		}
		// EOF is thrown only when no bytes were read, so a last line without a newline is still
		// parsed.
		if (c == -1 && buf.size() == 0) {
			throw new EOFException();
		}
		String line = buf.toString("UTF-8");
		// Drops the CR of a CRLF ending. readLine() in the reader overload does this itself.
		if (line.endsWith("\r")) {
			line = line.substring(0, line.length() - 1);
		}
		// empty lines not allowed
		if (line.length() < 2) {
			throw new SDPFormatException(getClass() + ": line too short");
		}
		// Only the char's low byte is compared. For ASCII input that byte is the letter.
		if ((byte)line.charAt(0) != m_bSignature) {
			throw new SDPFormatException(getClass() + ": wrong signature " + line.charAt(0));
		}
		if ((byte)line.charAt(1) != '=') {
			throw new SDPFormatException(getClass() + ": '=' expected");
		}
		m_strValue = line.substring(2);
	}

	/**
	 * Subclasses override only this overload, so read(InputStream) on a subclass fills m_strValue
	 * and nothing else.
	 */
	public void read(LineNumberReader lnreader) throws IOException, SDPFormatException, EOFException {
		// we parse by line, read into string here
		String line = lnreader.readLine();
		if (line == null) {
			throw new EOFException();
		}
		// empty lines not allowed
		if (line.length() < 2) {
			throw new SDPFormatException(getClass() + ": line too short");
		}
		if ((byte)line.charAt(0) != m_bSignature) {
			throw new SDPFormatException(getClass() + ": wrong signature " + line.charAt(0));
		}
		if ((byte)line.charAt(1) != '=') {
			throw new SDPFormatException(getClass() + ": '=' expected");
		}
		m_strValue = line.substring(2);
	}

	// the next token of a field's value, or null where the value has no more
	protected static String nextToken(StringTokenizer tokenizer) {
		return tokenizer.hasMoreTokens() ? tokenizer.nextToken() : null;
	}

	/**
	 * println ends the line with the platform line separator, not always CRLF. The writer is
	 * flushed but not closed, so out stays usable for later fields.
	 */
	public void write(OutputStream out) throws IOException {
		OutputStreamWriter outwriter = new OutputStreamWriter(out,"UTF-8");
		PrintWriter p = new PrintWriter(outwriter);
		p.write(m_bSignature);
		p.println("=" + m_strValue);
		p.flush();
	}
	
	public void print() {
		byte[] chSig = new byte[1];
		chSig[0] = m_bSignature;
		System.out.print(new String(chSig));
		System.out.println("=" + m_strValue);
	}

	private boolean validate(char sig) {
		boolean bRet = false;
		// we keep an ordered list
		for (int i=0;i<SIGNATURES.length;i++) {
			if (sig == SIGNATURES[i]) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}
}
