/*
 * A DBField backed by a float field, read and written as float.
 */
package com.dc3.db;

public class FLOAT extends DBField {

	public FLOAT (String name) {
		super(name, "FLOAT");
	}
	
	public void setValue (float val) {
		super.setFloatValue(val);
	}
	
	public float getValue() {
		return super.getFloatValue();
	}
}
