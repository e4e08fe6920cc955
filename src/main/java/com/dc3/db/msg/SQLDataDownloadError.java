/*
 * Status carrying a download error text, which toString returns unchanged.
 */
package com.dc3.db.msg;

public class SQLDataDownloadError extends SQLStatus{

	private static final long serialVersionUID = 8276977667877196946L;

	public SQLDataDownloadError(String msg){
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
