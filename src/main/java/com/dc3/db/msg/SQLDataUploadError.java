/*
 * Status carrying an upload error text, which toString returns unchanged.
 */
package com.dc3.db.msg;

public class SQLDataUploadError extends SQLStatus{

	private static final long serialVersionUID = 50835285523949888L;

	public SQLDataUploadError(String msg){
		addStringField("SQL_MSG", msg);
	}
	
	
	public String getMessage(){
		return getStringField("SQL_MSG").getValue();
	}
	
	
	@Override
	public String toString(){
		return getMessage();
	}
	
	
}
