package com.dc3.io.msg;

/**
 * 
 * A ByteArrayField is only concerned with the 8 bit aligned data that is being stored.
 * It does NOT provide error checking making sure the extraction of the data doesn't
 * extend beyond the data it is storing.
 *
 */
public class ByteArrayField extends FieldDescription {
	private static final long serialVersionUID = -8241459063236239801L;

	public ByteArrayField(String name, byte[] value) {
		// The field is value.length bytes long, and the bytes are copied in. A zero-length array
		// gives a zero-byte field.
		super(value.length*8, name);
		System.arraycopy(value, 0, m_baData, 0, m_baData.length);
	}
	
	public byte[] getValue() {
		return m_baData;
	}
	
	public void setValue(byte[] value) {
		// Replaces the array, so the byte length can change; BasicMessage adjusts its total around
		// this call.
		super.m_iNumBytes = value.length;
		super.m_iNumBits  = m_iNumBytes * 8;
		super.m_baData = new byte[m_iNumBytes];
		System.arraycopy(value, 0, m_baData, 0, m_baData.length);
	}
}
