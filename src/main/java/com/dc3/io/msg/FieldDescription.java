package com.dc3.io.msg;

import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/** 
 * This class represents a generic field to be placed into a on-the-wire
 * or file serialized binary format.  The description contains an arbitrarily
 * set of bits and a friendly name.  Further, it is the responsibility of
 * this class to not only recognize but convert the stored bits into 
 * recognizable ordered values.
 * 
 *
 */
public class FieldDescription implements Serializable {
	private static final long serialVersionUID = 3563991420399840444L;
	
	protected String 	m_strName;
	/**
	 * The sizes are transient; readObject rebuilds them from the serialized bit count.
	 */
	protected transient int 	m_iNumBits;
	protected transient int		m_iNumBytes;
	protected byte[] 	m_baData;
	
	/**
	 * Constructs an empty, invalid field description, applications should never create
	 * these as they are meant to be used as temporary storage during conversion of 
	 * received network or file data.
	 */
	public FieldDescription() {
		// No data array is allocated, so data() returns null until readObject runs.
		m_strName = "NOT_SET";
	} // FieldDescription
	
	/**
	 * Instantiates a field description with the provided number of bits and assings
	 * the user friendly name.
	 * 
	 * @param numbits number of bits to reserve for this field
	 * @param name user friendly name of the field
	 */
	public FieldDescription(int numbits, String name) {
		m_strName = name;
		allocateBits(numbits);
	}// FieldDescription
	
	/**
	 * Returns the number of bits this field occupies
	 * 
	 * @return the number of bits this field occupies.
	 */
	public int bitLength() {
		return m_iNumBits;
	}
	
	/**
	 * Returns the number of bytes this field occupies
	 * 
	 * @return the number of bytes this field occupies.
	 */
	public int byteLength() {
		return m_iNumBytes;
	}
	
	/**
	 * Returns the friendly name of this field
	 * 
	 * @return the friendly name of this filed
	 */
	public String name() {
		return m_strName;	
	}
	
	/**
	 * Gets the data array for this field.
	 *
	 * @return the byte array for this data field
	 */
	public byte[] data() {
		return m_baData;
	}
	
	/**
	 * Copies the passed bytes into this field's data array.
	 * @param val the source bytes
	 */
	public void data(byte[] val) {
		// Copies exactly m_baData.length bytes. A shorter val throws, and extra bytes in a longer
		// val are ignored.
		System.arraycopy(val, 0, m_baData, 0, m_baData.length);
	}
	
	/*********************************************************
	 * 
	 * Private Helper Functions
	 * 
	 ********************************************************/
	private void allocateBits(int numbits) {
		m_iNumBits = numbits;
		// Rounds up to whole bytes: 12 bits gives 1 byte with remainder 4, so 2 bytes.
		m_iNumBytes = numbits/8;
		int remainder = numbits % 8;
		if (remainder > 0) {
			m_iNumBytes++;
		}
		m_baData = new byte[m_iNumBytes];
	}
	
	
	/**
	 * Writes this message to external, serialized format.
	 * 
	 * @param out the output sink in external format
	 * @throws IOException
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		if (this instanceof ByteArrayField) {
			Log.i("log", "writing ByteArrayField");
		}
		// Format is a UTF name, an int bit count, then the raw bytes with no length prefix;
		// readObject derives the byte count from the bit count.
		out.writeUTF(m_strName);
		out.writeInt(m_iNumBits);
		out.write(m_baData);
	}
	
	/**
	 * Sets this class's state from a previously serialized format
	 * 
	 * @param in the input to restore from
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		if (this instanceof ByteArrayField) {
			Log.i("log", "reading ByteArrayField");
		}
		m_strName = in.readUTF();
		m_iNumBits = in.readInt();
		// Rebuild the transient sizes and data array from the bit count
		allocateBits(m_iNumBits);
		// Blocks until the whole field is read, and throws EOFException on short input.
		in.readFully(m_baData, 0, m_baData.length);
	}
	
}
