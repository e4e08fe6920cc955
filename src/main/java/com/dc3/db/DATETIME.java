/*
 * A DBField whose date-time value is stored and returned as a string in a string-backed field.
 */
package com.dc3.db;

public class DATETIME extends DBField {

	public DATETIME (String name) {
		super(name, "DATETIME");
	}
	
	public void setValue (String val) {
		super.setStringValue(val);
	}
	
	public String getValue() {
		return super.getStringValue();
	}
}
