package com.dc3.io.msg;

/**
 * 
 * A ByteField is only concerned with the 8 bit aligned data that is being stored.
 * It does NOT provide error checking making sure the extraction of the data doesn't
 * extend beyond the data it is storing.
 *
 */
public class ByteField extends FieldDescription {
	private static final long serialVersionUID = 2556277608655591470L;

	public ByteField(String name, byte val) {
		super(8, name);
		m_baData[0] = val;
	}
	
	public void setValue(byte val) {
		m_baData[0] = val;
	}
	
	public void setValue(String val) {
		try {
			// Keeps the low 8 bits of the parsed int: "200" stores -56 and "256" stores 0.
			// Unparsable text leaves the value unchanged.
			byte bVal = (byte)Integer.parseInt(val);
			setValue(bVal);
		}
		catch (NumberFormatException e) {
			
		}
	}
	
	public byte getValue() {
		return m_baData[0];
	}
	
}
