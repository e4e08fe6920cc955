/*
 * A DataBaseEntry whose constructor lets the base class build one DBField per name and type by
 * reflection. Its overrides return null from getFields, getFieldDecriptors and getData, and
 * setField does nothing. getField, setData and the timestamp methods are inherited unchanged, so
 * they still work on the fields built by the base constructor.
 */
package com.dc3.db;

import java.lang.reflect.InvocationTargetException;

public class DigitalItem extends DataBaseEntry {
	private static final long serialVersionUID = 6993996928837934037L;

	public DigitalItem(String[] fields, String[] types)
			throws ClassNotFoundException, NoSuchMethodException,
			InstantiationException, IllegalAccessException,
			IllegalArgumentException, InvocationTargetException {
		super(fields, types);
	}
	/* (non-Javadoc)
	 * @see com.dc3.db.DataBaseEntry#getFields()
	 */
	@Override
	public String[] getFields() {
		return null;
	}
	/* (non-Javadoc)
	 * @see com.dc3.db.DataBaseEntry#getFieldDecriptors()
	 */
	@Override
	public String[] getFieldDecriptors() {
		return null;
	}
	/* (non-Javadoc)
	 * @see com.dc3.db.DataBaseEntry#setField(java.lang.String, java.lang.String)
	 */
	@Override
	public void setField(String fieldname, String value) {
	}
	/* (non-Javadoc)
	 * @see com.dc3.db.DataBaseEntry#getData()
	 */
	@Override
	public String[] getData() {
		return null;
	}
}
