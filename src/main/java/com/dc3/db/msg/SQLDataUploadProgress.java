/*
 * Status reporting an upload's data length in one int field.
 */
package com.dc3.db.msg;

public class SQLDataUploadProgress extends SQLStatus{

	private static final long serialVersionUID = -6635686316733217185L;

	public SQLDataUploadProgress(int read){
		addIntegerField("DTA_LEN", read);
	}
	
	
	public int getDataLength(){
		return getIntegerField("DTA_LEN").getValue();
	}
	

}
