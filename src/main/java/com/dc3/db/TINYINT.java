/*
 * DBField for a TINYINT column whose value is read and written through the base byte accessors.
 */
package com.dc3.db;

public class TINYINT extends DBField {

	
	public TINYINT(String name){
		super(name,"TINYINT");
	}
	
	
	public void setValue(byte val){
		super.setByteValue(val);
	}
	
	public byte getValue(){
		return super.getByteValue();
	}
	
	
}
