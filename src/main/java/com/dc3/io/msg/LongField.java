package com.dc3.io.msg;

/**
 * 
 * A LongField is only concerned with the 64 bit aligned long that is being stored.
 * It does NOT provide error checking making sure the extraction of the data doesn't
 * extend beyond the data it is storing.
 *
 */
public class LongField extends FieldDescription {
	private static final long serialVersionUID = 7374406938542820351L;

	public LongField(String name, long val) {
		super(64, name);
		// Eight bytes, most significant first: 1L is stored as seven zero bytes followed by 01.
		m_baData[0] = (byte)((val >> 56) & 0xFF);
		m_baData[1] = (byte)((val >> 48) & 0xFF);
		m_baData[2] = (byte)((val >> 40) & 0xFF);
		m_baData[3] = (byte)((val >> 32) & 0xFF);
		m_baData[4] = (byte)((val >> 24) & 0xFF);
		m_baData[5] = (byte)((val >> 16) & 0xFF);
		m_baData[6] = (byte)((val >> 8) & 0xFF);
		m_baData[7] = (byte)(val & 0xFF);
	}
	
	public void setValue(long val) {
		m_baData[0] = (byte)((val >> 56) & 0xFF);
		m_baData[1] = (byte)((val >> 48) & 0xFF);
		m_baData[2] = (byte)((val >> 40) & 0xFF);
		m_baData[3] = (byte)((val >> 32) & 0xFF);
		m_baData[4] = (byte)((val >> 24) & 0xFF);
		m_baData[5] = (byte)((val >> 16) & 0xFF);
		m_baData[6] = (byte)((val >> 8) & 0xFF);
		m_baData[7] = (byte)(val & 0xFF);
	}
	
	public void setValue(String val) {
		try {
			// Unparsable or out-of-range text leaves the value unchanged.
			long lVal = Long.parseLong(val);
			setValue(lVal);
		}
		catch (NumberFormatException e) {
			
		}
	}
	
	public long getValue() {
		// Must be long to prevent sign bit from extending through
		long  b0,b1,b2,b3,b4,b5,b6,b7, iVal;
		// Convert to unsigned bytes
		b0 = (m_baData[7] & 0xFF);
		b1 = (m_baData[6] & 0xFF);
		b2 = (m_baData[5] & 0xFF);
		b3 = (m_baData[4] & 0xFF);
		b4 = (m_baData[3] & 0xFF);
		b5 = (m_baData[2] & 0xFF);
		b6 = (m_baData[1] & 0xFF);
		b7 = (m_baData[0] & 0xFF);
		
		// Shifts of 32 or more need long operands; on an int, b7 << 56 would shift by only 56 mod
		// 32 = 24.
		iVal = ( b7 << 56); 
		iVal |= ( b6  << 48); 
		iVal |= ( b5 << 40);
		iVal |= ( b4 << 32);
		iVal |= ( b3 << 24);
		iVal |= ( b2  << 16);
		iVal |= ( b1 << 8);
		iVal |= b0;
		
		return iVal;
	}
}
