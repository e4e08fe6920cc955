package com.dc3.db;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Holds one DBField per column, built by reflection from parallel name and type arrays. Index i of
 * each array describes the same column.
 */
public class DataBaseEntry implements java.io.Serializable {
	private static final long serialVersionUID = 611248341743486074L;
	/** Array of catalog entry fields. */
	private DBField[] m_caFields;
	/** Array of catalog entry field names. */
	protected String[] m_caFieldNames;
	/** Array of catalog entry field types. */
	protected String[] m_caFieldTypes;
	/** Creation date. */
	protected java.sql.Date m_cCreationDate;
	/** Creation time. */
	protected java.sql.Time m_cCreationTime;
	/**
	 * Construct a generic CatalogEntry instance using the passed in field 
	 * arrays for describing individual catalog fields. This instance provides 
	 * setter and getter methods for storing and retrieving data in an entry 
	 * data structure. A call to create(...) is made within the constructor to 
	 * initialize the catalog entry fields. Upon returning from the 
	 * constructor, getFieldDecriptors() and getField(f) calls should be 
	 * successful.
	 * @param fields Array of field names.
	 * @param types Array of SQL descriptor types.
	 * @throws ClassNotFoundException 
	 */
	public DataBaseEntry (String[] fields, String[] types) 
		throws ClassNotFoundException, NoSuchMethodException, 
		InstantiationException, IllegalAccessException, IllegalArgumentException,
		InvocationTargetException {
		// The arrays are stored by reference, so later changes by the caller show up in getFields
		// and getFieldDecriptors.
		m_caFieldNames = fields;
		m_caFieldTypes = types;
		// A single timestamp feeds both date and time, so together they describe one instant.
		long millis = System.currentTimeMillis();
		m_cCreationDate = new java.sql.Date(millis);
		m_cCreationTime = new java.sql.Time(millis);
		m_caFields = create(fields, types);
	}
	/**
	 * Construct a DataBaseEntry instance that only records its creation time 
	 * stamp. No catalog entry fields are allocated.
	 * @throws ClassNotFoundException 
	 */
	public DataBaseEntry ()
		throws ClassNotFoundException, NoSuchMethodException, 
		InstantiationException, IllegalAccessException, IllegalArgumentException,
		InvocationTargetException {

		long millis = System.currentTimeMillis();
		m_cCreationDate = new java.sql.Date(millis);
		m_cCreationTime = new java.sql.Time(millis);
		// An empty field array keeps getField working; it returns null for every name.
		m_caFields = new DBField[0];
	}
	/**
	 * Returns an array of strings describing the data fields of this catalog 
	 * entry.
	 * @return An array of strings describing the data fields of this catalog 
	 * entry.
	 */
	public String[] getFields() {
		return m_caFieldNames;
	}
	/**
	 * Returns an array of strings describing the data field types for each 
	 * catalog field in this catalog entry class instance.
	 * @return An array of strings describing the data field types for each 
	 * catalog field in this catalog entry class instance.
	 */
	public String[] getFieldDecriptors() {
		return m_caFieldTypes;
	}
	/**
	 * Returns the time stamp of this catalog entry.
	 * @return Time stamp of catalog entry.
	 */
	public String getCreationDateTime() {
		// Wrapped in single quotes so it can go straight into SQL text. The format is yyyy-mm-dd
		// hh:mm:ss.
		return "'" + m_cCreationDate.toString() + " " + m_cCreationTime.toString() + "'";
	}
	/**
	 * Sets the value of the catalog entry field. A call to this method will 
	 * have no effect if the passed in fieldname does not exist in the data 
	 * fields of the catalog entry.
	 * @param fieldname Name of the field to set value.
	 * @param value Value to be set in the field specified by fieldname.
	 */
	public void setField (String fieldname, String value) {
		DBField field = getField(fieldname);
		if (field!=null)
			field.setValueFromString(value);
	}
	/**
	 * Returns the data values of this catalog entry as an array of strings. If 
	 * available the data should be formatted in string fromat to match the 
	 * data type specified in the data type description. For example the value 
	 * of field 'image' of type MEDIUMBLOB should be returned as a string 
	 * version of that blob. The resources already allocated and loaded with 
	 * data in the fields of this catalog entry instance should be used to 
	 * prepare the return string array.
	 * @return Data of this catalog entry represented as an array of strings.
	 */
	public String[] getData() {
		// Result order follows the field names. A name with no matching field leaves null at its
		// index.
		String[] caRet = new String[m_caFieldNames.length];
		for (int i=0; i<caRet.length; i++) {
			DBField f = getField(m_caFieldNames[i]);
			if (f!=null)
				caRet[i] = f.valueToString();
		}
		return caRet;
	}
	/**
	 * Sets the data of this catalog entry in string format. Each value is 
	 * set on the field with the same index in the field names, if that 
	 * field exists. No data based parsing is done in the update of the 
	 * entry fields.
	 * @param data Data values of this catalog entry as an array of strings.
	 */
	public void setData (String[] data) {
		// data must hold at least as many entries as there are field names, otherwise an
		// ArrayIndexOutOfBoundsException is thrown.
		for (int i=0; i<m_caFieldNames.length; i++) {
			DBField f = getField(m_caFieldNames[i]);
			if (f!=null)
				f.setValueFromString(data[i]);
		}
	}
	/**
	 * Returns a reference to the allocated resources based on the fieldname.
	 * @param name Name of the data field for which to return the 
	 * description and date values.
	 * @return Reference to the allocated resources based on the fieldname.
	 */
	public DBField getField (String name) {
		DBField cRet = null;
		// Linear, case-insensitive search. With duplicate names the first field wins.
		for (int i=0; i<m_caFields.length; i++) {
			if (m_caFields[i].name().equalsIgnoreCase(name)) {
				cRet = m_caFields[i];
				break;
			}
		}
		return cRet;
	}
	/**
	 * Returns a string ready to be inserted in an SQL table.<br> 
	 * Example:<br>
	 * '2007-04-24 10:11:00'
	 * @return String ready to be inserted in an SQL time stamp.
	 */
	protected final String getCurrentDateTime() {
		String strRet = "";
		long millis = System.currentTimeMillis();
		java.sql.Date date = new java.sql.Date(millis);
		java.sql.Time time = new java.sql.Time(millis);
		strRet += "'" + date.toString() + " " + time.toString() + "'";
		return strRet;	
	}
	/**
	 * Reflection is used to load and traverse class definitions to perform 
	 * complex class initialization based on string input arrays. Create(...) 
	 * attempts to load the class definition to be instanciated as a catalog 
	 * entry field. Please follow these rules when adding new data descriptors: 
	 * 1) the clear name of the data type must match the class name extended by 
	 * com.dc3.db.DBField, 2) the type description must follow an SQL 
	 * description, e.g. no more than one token must represent the base type, 
	 * and 3) the constructor of all data types must take a single string 
	 * argument. There is no verification that the passed in type 
	 * descriptors are valid descriptors. So make sure that the strings 
	 * in types[] are correct.
	 * @param names Names of the database entry fields in order of appearance in
	 * the database.
	 * @param types Data type descriptors for the database entry fields 
	 * excluding EXTRA keywords such as AUTO_INCREMENT and NOT NULL.
	 * @return An array of DBField resources stored with zero data.
	 * @throws ClassNotFoundException
	 */
	private DBField[] create (String[] names, String[] types)
	 throws ClassNotFoundException, NoSuchMethodException, 
	 InstantiationException, IllegalAccessException, IllegalArgumentException,
	 InvocationTargetException {
		/** Return reference. */
		DBField[] caRet = new DBField[names.length];
		/** Create data fields with zero data. */
		for (int i=0; i<names.length; i++) {
			// Example: type 'int(11)' becomes INT and loads com.dc3.db.INT. That class must have a
			// public constructor taking one String.
			String clean_type = parseType(types[i]);
			String clazzname = "com.dc3.db." + clean_type;
			// A type with more than one token, such as 'INT UNSIGNED', gives a class name that
			// cannot load and raises ClassNotFoundException.
			Class<?> clz = Class.forName(clazzname);
			Constructor<?> ctor = clz.getConstructor(String.class);
			// Any exception ends the loop, so the constructor fails and no partly built entry is
			// returned.
			caRet[i] = (DBField)ctor.newInstance(names[i]);
		}
		return caRet;
	}
	/**
	 * Returns true if TYPE has a VARCHAR(sz) descriptor.
	 * @param TYPE Data type descriptor of the database entry field to create.
	 * @return True if TYPE has a VARCHAR(sz) descriptor, else false.
	 */
	private boolean isVARCHAR (String TYPE) {
		return TYPE.toUpperCase().startsWith("VARCH");
	}
	private int parseVARCHARSize (String s) {
		int iRet = -1;
		String sup = s.toUpperCase();
		if (sup.startsWith("VARCHAR")) {
			int idx_0 = sup.indexOf("(")+1;
			int idx_1 = sup.indexOf(")");
			if (idx_0!=-1 && idx_1!=-1) {
				String val = sup.substring(idx_0, idx_1);
				try {
					iRet = Integer.parseInt(val);
				} catch (NumberFormatException nfe) {
				}
			}
		}
		return iRet;
	}
	/** Returns the upper case base type, without any "(size)" suffix. */
	private String parseType (String s) {
		// indexOf plus one is zero exactly when there is no '(', which selects the whole string.
		// Example: 'varchar(255)' gives VARCHAR.
		int idx_0 = s.toUpperCase().indexOf("(")+1;
		return idx_0==0 ? s.toUpperCase() : s.substring(0, idx_0-1).toUpperCase();
	}
	
	
	/**
	 * Default serialization only; the field arrays and creation stamps are written as they are.
	 */
	private void writeObject (java.io.ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
	}
	
	private void readObject (java.io.ObjectInputStream in)
	 throws IOException, ClassNotFoundException {		
		in.defaultReadObject();
	}
}
