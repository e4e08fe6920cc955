/*
 * Command requesting the file named in its FILE_NAME string field.
 */
package com.dc3.db.msg;

public class SQLDataDownloadRequest extends SQLCommand{

	
	private static final long serialVersionUID = -4969346283521861774L;

	
	public SQLDataDownloadRequest(String filename){
		addStringField("FILE_NAME", filename);
	}
	
	public String getFileName(){
		return getStringField("FILE_NAME").getValue();
	}
	
}
