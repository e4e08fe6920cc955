/*
 * A DBField for DOUBLE columns. Its value is stored as a float: setValue narrows to float, and
 * getValue widens it back.
 */
package com.dc3.db;

public class DOUBLE extends DBField {

	public DOUBLE (String name) {
		super(name, "DOUBLE");
	}
	
	public void setValue (double val) {
		super.setFloatValue((float)val);
	}
	
	public double getValue() {
		return super.getFloatValue();
	}	
}
