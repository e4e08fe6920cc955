/*
 * Status for a finished upload, holding a message, the server-side local path and a URL as named
 * string fields. toString returns only the message.
 */
package com.dc3.db.msg;

public class SQLDataUploadSuccess extends SQLStatus{

	private static final long serialVersionUID = -8833973478909448388L;

	public SQLDataUploadSuccess(String url, String localpath, String msg){
		addStringField("SQL_MSG", msg);
		addStringField("SERVER_LOCAL_PATH", localpath);
		addStringField("URL", url);
	}
	
	
	public String getMessage(){
		return getStringField("SQL_MSG").getValue();
	}
	
	public String getServerLocalPath(){
		return getStringField("SERVER_LOCAL_PATH").getValue();
	}
	
	public String getURL(){
		return getStringField("URL").getValue();
	}
	
	@Override
	public String toString(){
		return getMessage();
	}
	
	
}
