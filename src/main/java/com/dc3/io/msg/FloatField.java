package com.dc3.io.msg;

/**
 * 
 * A FloatField is only concerned with the 32 bit aligned float that is being stored.
 * It does NOT provide error checking making sure the extraction of the data doesn't
 * extend beyond the data it is storing.
 *
 */
public class FloatField extends FieldDescription {
	private static final long serialVersionUID = 8360509363304152202L;

	public FloatField(String name, float value) {
		super(32, name);
		// Stores the IEEE 754 bit pattern most significant byte first: 1.0f is 0x3F800000, written
		// as 3F 80 00 00. All NaNs collapse to one pattern.
		int iVal = Float.floatToIntBits(value);
		m_baData[0] = (byte)((iVal >> 24) & 0xFF);
		m_baData[1] = (byte)((iVal >> 16) & 0xFF);
		m_baData[2] = (byte)((iVal >> 8) & 0xFF);
		m_baData[3] = (byte)(iVal & 0xFF);
	}
	
	public float getValue() {
		// Masking with 0xFF removes sign extension before the bytes are reassembled in the order
		// the setters write them.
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
		
		return Float.intBitsToFloat(iVal);
	}
	
	public void setValue(float value) {
		int iVal = Float.floatToIntBits(value);
		m_baData[0] = (byte)((iVal >> 24) & 0xFF);
		m_baData[1] = (byte)((iVal >> 16) & 0xFF);
		m_baData[2] = (byte)((iVal >> 8) & 0xFF);
		m_baData[3] = (byte)(iVal & 0xFF);
	}	
	
	public void setValue(String val) {
		try {
			float fVal = Float.parseFloat(val);
			setValue(fVal);
		}
		catch (NumberFormatException e) {
			
		}
	}

}
