package com.dc3.db;

import com.dc3.io.msg.ByteArrayField;
import com.dc3.io.msg.ByteField;
import com.dc3.io.msg.FieldDescription;
import com.dc3.io.msg.FloatField;
import com.dc3.io.msg.IntegerField;
import com.dc3.io.msg.LongField;
import com.dc3.io.msg.ShortField;
import com.dc3.io.msg.StringField;

import java.io.IOException;

/**
 * Generic database entry field data type.
 */
public class DBField implements java.io.Serializable {
	/** Object data type (SQL). */
	private String m_strDataType;
	/** Data stored in a field class adapter. */
	private FieldDescription m_cField;
	/**
	 * Construct a DBField instance with the given name and field data type 
	 * (TYPE). TYPE can be the name of any SQL type. Field data is allocated 
	 * based on the passed in type information.
	 * @param name Field name.
	 * @param TYPE SQL field type.
	 * @throws IllegalArgumentException
	 * Is thrown when the passed in field data type is not a type recognized
	 * for allocating field data.
	 */
	public DBField (String name, String TYPE) throws IllegalArgumentException {
		// The type is kept as given, so dataType() returns the caller's casing while allocation
		// matches it case-insensitively.
		m_strDataType = TYPE;
		m_cField = allocateData(name, TYPE, -1);
		// A null adapter means allocateData did not recognise the type. Failing here lets every
		// other method rely on m_cField being set.
		if (m_cField == null)
			throw new IllegalArgumentException("Unknow SQL type: " + TYPE + " in field description");
	}
	/**
	 * Construct a DBField instance with the given name, field data type and 
	 * max data size. 
	 * @param name Field name.
	 * @param TYPE SQL field type.
	 * @param maxSize Max data size of the field.
	 * @throws IllegalArgumentException
	 * Is thrown when the passed in field data type is not a type recognized
	 * for allocating field data.
	 */
	public DBField (String name, String TYPE, int maxSize) throws IllegalArgumentException {
		// maxSize goes to allocateData, which does not read it, so both constructors build the
		// same adapter for a given type.
		m_strDataType = TYPE;
		m_cField = allocateData(name, TYPE, maxSize);
		if (m_cField == null)
			throw new IllegalArgumentException("Unknow SQL type: " + TYPE + " in field description");
	}
	/**
	 * Returns the datatype description as a string (e.g. MEDIUMBLOB).
	 * @return Datatype description as a string.
	 */
	public String dataType() {
		return m_strDataType;
	}
	/**
	 * Returns the name of the field as a string.
	 * @return Name of the field as a string.
	 */
	public String name() {
		return m_cField.name();
	}
	/**
	 * Returns the stored value as a string. Values such as byte arrays are 
	 * converted to strings as well. If the field is not setup correctly, 
	 * this method will return null. 
	 * @return Stored value as a string.
	 */
	public String valueToString() {
		String strRet = null;
		// This chain must cover every adapter class allocateData can create. An adapter not listed
		// here leaves the result null.
		if (m_cField instanceof ByteField) {
			strRet = "" + ((ByteField)m_cField).getValue();
		} else if (m_cField instanceof ShortField) {
			strRet = "" + ((ShortField)m_cField).getValue();
		} else if (m_cField instanceof IntegerField) {
			strRet = "" + ((IntegerField)m_cField).getValue();
		} else if (m_cField instanceof LongField) {
			strRet = "" + ((LongField)m_cField).getValue();
		} else if (m_cField instanceof FloatField) {
			strRet = "" + ((FloatField)m_cField).getValue();
		} else if (m_cField instanceof StringField) {
			strRet = ((StringField)m_cField).getValue();
		} else if (m_cField instanceof ByteArrayField) {
			byte[] data = ((ByteArrayField)m_cField).getValue();
			// Bytes are decoded with the platform default charset, so binary blob content may not
			// survive the conversion to text.
			strRet = new String(data);
		}
		return strRet;
	}
	/**
	 * Set the FieldDescription datafield from a String value. The passed in 
	 * string must have the correct formatting. Byte array fields are not 
	 * set by this method.
	 * @param s The string formatted PRIMITIVE value.
	 */
	public void setValueFromString(String s) {
		// Byte array fields are skipped without error, so a MEDIUMBLOB keeps its old value when
		// set from text.
		if (m_cField instanceof ByteField) {
			((ByteField)m_cField).setValue(s);
		} else if (m_cField instanceof ShortField) {
			((ShortField)m_cField).setValue(s);
		} else if (m_cField instanceof IntegerField) {
			((IntegerField)m_cField).setValue(s);
		} else if (m_cField instanceof LongField) {
			((LongField)m_cField).setValue(s);
		} else if (m_cField instanceof FloatField) {
			((FloatField)m_cField).setValue(s);
		} else if (m_cField instanceof StringField) {
			((StringField)m_cField).setValue(s);
		}
	}
	/**
	 * Sets the stored value of the field. Specialize for different data types.
	 * @param val Value to be saved in the field.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public void setByteValue (byte val) throws IllegalArgumentException {
		// Each typed accessor works only on the adapter allocateData chose, and never converts.
		// For example, a FLOAT field rejects setIntValue with IllegalArgumentException.
		if (m_cField instanceof ByteField) {
			((ByteField)m_cField).setValue(val);
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Returns the stored vaule. Specialize for different data types.
	 * @return Stored value.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public byte getByteValue() throws IllegalArgumentException {
		if (m_cField instanceof ByteField) {
			return ((ByteField)m_cField).getValue();
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Sets the stored value of the field. Specialize for different data types.
	 * @param val Value to be saved in the field.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public void setShortValue (short val) throws IllegalArgumentException {
		if (m_cField instanceof ShortField) {
			((ShortField)m_cField).setValue(val);
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Returns the stored vaule. Specialize for different data types.
	 * @return Stored value.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public short getShortValue() throws IllegalArgumentException {
		if (m_cField instanceof ShortField) {
			return ((ShortField)m_cField).getValue();
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Sets the stored value of the field. Specialize for different data types.
	 * @param val Value to be saved in the field.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public void setIntValue (int val) throws IllegalArgumentException {
		if (m_cField instanceof IntegerField) {
			((IntegerField)m_cField).setValue(val);
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Returns the stored vaule. Specialize for different data types.
	 * @return Stored value.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public int getIntValue() throws IllegalArgumentException {
		if (m_cField instanceof IntegerField) {
			return ((IntegerField)m_cField).getValue();
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Sets the stored value of the field. Specialize for different data types.
	 * @param val Value to be saved in the field.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public void setLongValue (long val) throws IllegalArgumentException {
		if (m_cField instanceof LongField) {
			((LongField)m_cField).setValue(val);
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Returns the stored vaule. Specialize for different data types.
	 * @return Stored value.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public long getLongValue() throws IllegalArgumentException {
		if (m_cField instanceof LongField) {
			return ((LongField)m_cField).getValue();
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Sets the stored value of the field. Specialize for different data types.
	 * @param val Value to be saved in the field.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public void setFloatValue (float val) throws IllegalArgumentException {
		if (m_cField instanceof FloatField) {
			((FloatField)m_cField).setValue(val);
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Returns the stored vaule. Specialize for different data types.
	 * @return Stored value.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public float getFloatValue() throws IllegalArgumentException {
		if (m_cField instanceof FloatField) {
			return ((FloatField)m_cField).getValue();
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Sets the stored value of the field. Specialize for different data types.
	 * @param val Value to be saved in the field.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public void setStringValue (String val) throws IllegalArgumentException {
		if (m_cField instanceof StringField) {
			((StringField)m_cField).setValue(val);
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Returns the stored vaule. Specialize for different data types.
	 * @return Stored value.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public String getStringValue() throws IllegalArgumentException {
		if (m_cField instanceof StringField) {
			return ((StringField)m_cField).getValue();
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Sets the stored value of the field. Specialize for different data types.
	 * @param val Value to be saved in the field.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public void setByteArrayValue (byte[] val) throws IllegalArgumentException {
		if (m_cField instanceof ByteArrayField) {
			((ByteArrayField)m_cField).setValue(val);
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Returns the stored vaule. Specialize for different data types.
	 * @return Stored value.
	 * @throws IllegalArgumentException
	 * Is thrown when the SQL type of the field does not match the data type.
	 */
	public byte[] getByteArrayValue() throws IllegalArgumentException {
		if (m_cField instanceof ByteArrayField) {
			return ((ByteArrayField)m_cField).getValue();
		} else {
			throw new IllegalArgumentException("SQL type does not match provided data type");
		}
	}
	/**
	 * Create and initialize the field data based on name and data type.
	 * @param name Name of the field.
	 * @param TYPE SQL field type.
	 * @param maxSize Max data size, currently unused.
	 * @return The initialized field data, or null for an unknown type.
	 */
	private FieldDescription allocateData (String name, String TYPE, int maxSize) {
		FieldDescription cRet = null;
		// Matching is case-insensitive but exact: 'int' matches, 'INT(11)' does not. Callers must
		// strip any size suffix first, as DataBaseEntry.parseType does. A null TYPE throws
		// NullPointerException here.
		if (TYPE.toUpperCase().equals("TINYINT")) {
			cRet = new ByteField(name, (byte)0x00);
		} else if (TYPE.toUpperCase().equals("SMALLINT")) {
			cRet = new ShortField(name, (short)0);
		} else if (TYPE.toUpperCase().equals("INT")) {
			cRet = new IntegerField(name, 0);
		} else if (TYPE.toUpperCase().equals("BIGINT")) {
			cRet = new LongField(name, 0L);
		} else if (TYPE.toUpperCase().equals("FLOAT")) {
			cRet = new FloatField(name, 0.0f);
		} else if (TYPE.toUpperCase().equals("DOUBLE")) {
			// DOUBLE shares the FloatField adapter with FLOAT, so its values are held at float
			// precision.
			cRet = new FloatField(name, 0.0f);
		} else if (TYPE.toUpperCase().equals("VARCHAR")) {
			// String-backed fields start with the text NOT SET rather than an empty value.
			cRet = new StringField(name, "NOT SET");
		} else if (TYPE.toUpperCase().equals("MEDIUMBLOB")) {
			cRet = new ByteArrayField(name, new byte[0]);
		} else if (TYPE.toUpperCase().equals("DATETIME")) {
			// DATETIME uses the same string adapter as VARCHAR, so a timestamp is stored and read
			// as text.
			cRet = new StringField(name, "NOT SET");
		}
		// Null for any type not listed above. Both constructors turn that into
		// IllegalArgumentException.
		return cRet;	
	}
	
	/**
	 * Default serialization only; m_strDataType and m_cField are written as they are.
	 */
	private void writeObject (java.io.ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
	private void readObject (java.io.ObjectInputStream in)
	 throws IOException, ClassNotFoundException {		
		in.defaultReadObject();
	}
}
