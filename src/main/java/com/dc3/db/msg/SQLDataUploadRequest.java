/*
 * Command asking to upload data of a given MIME type; the requested size is an int, so it is
 * limited to the int range.
 */
package com.dc3.db.msg;

public class SQLDataUploadRequest extends SQLCommand{

	
	private static final long serialVersionUID = 4081753866715972395L;

	
	public SQLDataUploadRequest(String mime, int dta_size){
		addStringField("MIME_TYPE", mime);
		addIntegerField("DTA_SIZE", dta_size);
	}

	
	public int getRequestedDataSize(){
		return getIntegerField("DTA_SIZE").getValue();
	}
	
	public String getMimeType(){
		return getStringField("MIME_TYPE").getValue();
	}
	
	
	
}
