/*
 * A DBField backed by an integer field, read and written as int.
 */
package com.dc3.db;

public class INT extends DBField {

	public INT (String name) {
		super(name, "INT");
	}
	
	public void setValue (int val) {
		super.setIntValue(val);
	}
	
	public int getValue() {
		return super.getIntValue();
	}
}
