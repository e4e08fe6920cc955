/*
 * DBField for a VARCHAR column whose value is read and written through the base string accessors.
 */
package com.dc3.db;

public class VARCHAR extends DBField {

	
	public VARCHAR(String name){
		super(name, "VARCHAR");
	}
	
	
	public void setValue(String val){
		super.setStringValue(val);
	}
	
	public String getValue(){
		return super.getStringValue();
	}
	
	
}
