/*
 * A DBField holding a byte array. The one-argument constructor is the one DataBaseEntry.create
 * finds by reflection.
 */
package com.dc3.db;

public class MEDIUMBLOB extends DBField {

	public MEDIUMBLOB (String name) {
		super(name, "MEDIUMBLOB", 0);
	}
	
	public MEDIUMBLOB (String name, int numbytes) {
		super(name, "MEDIUMBLOB", numbytes);
	}
	
	public void setValue (byte[] val) {
		super.setByteArrayValue(val);
	}
	
	public byte[] getValue() {
		return super.getByteArrayValue();
	}
}
