/*
 * A DBField backed by a short field, read and written as short.
 */
package com.dc3.db;

public class SMALLINT extends DBField {

	public SMALLINT (String name) {
		super(name, "SMALLINT");
	}
	
	public void setValue (short val) {
		super.setShortValue(val);
	}
	
	public short getValue() {
		return super.getShortValue();
	}
}
