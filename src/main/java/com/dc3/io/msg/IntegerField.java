package com.dc3.io.msg;

/**
 * 
 * A IntegerField is only concerned with the 32 bit aligned int that is being stored.
 * It does NOT provide error checking making sure the extraction of the data doesn't
 * extend beyond the data it is storing.
 *
 */
public class IntegerField extends FieldDescription {
	private static final long serialVersionUID = -5311919704022005101L;

	public IntegerField(String name, int val) {
		super(32, name);
		// Most significant byte first: 0x12345678 is stored as 12 34 56 78, and -1 as FF FF FF FF.
		m_baData[0] = (byte)((val >> 24) & 0xFF);
		m_baData[1] = (byte)((val >> 16) & 0xFF);
		m_baData[2] = (byte)((val >> 8) & 0xFF);
		m_baData[3] = (byte)(val & 0xFF);
	}
	
	public void setValue(int val) {
		m_baData[0] = (byte)((val >> 24) & 0xFF);
		m_baData[1] = (byte)((val >> 16) & 0xFF);
		m_baData[2] = (byte)((val >> 8) & 0xFF);
		m_baData[3] = (byte)(val & 0xFF);
	}
	
	public void setValue(String val) {
		try {
			// Unparsable or out-of-range text leaves the value unchanged.
			int iVal = Integer.parseInt(val);
			setValue(iVal);
		}
		catch (NumberFormatException e) {
			
		}
	}
	
	public int getValue() {
		int b0,b1,b2,b3, iVal;
		// Convert to unsigned bytes
		b0 = (m_baData[3] & 0xFF);
		b1 = (m_baData[2] & 0xFF);
		b2 = (m_baData[1] & 0xFF);
		b3 = (m_baData[0] & 0xFF);
		
		iVal = ( b3 << 24); 
		iVal |= ( b2  << 16); 
		iVal |= ( b1 << 8);
		iVal |= b0;
		
		return iVal;
	}
}
