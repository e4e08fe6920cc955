/*
 * Command-typed reply giving the server address, TCP port and allowed data size for an upload, and
 * whether to use SSL. SQLClientMessageHandler hands it to listeners through customMessage.
 */
package com.dc3.db.msg;

public class SQLDataUploadReply extends SQLCommand{

	
	private static final long serialVersionUID = 4937094257749941527L;

	
	public SQLDataUploadReply(String ip, int connection_port, int allowed_dta_size, boolean bSSL){
		addIntegerField("TCP_PORT", connection_port);
		addIntegerField("DTA_SIZE", allowed_dta_size);
		addStringField("SERVER_IP", ip);
		// The flag is stored as 1 or 0, and useSSL reads any value above 0 as true.
		addIntegerField("SSL", bSSL ? 1 : 0);
	}

	
	public int getAllowedDataSize(){
		return getIntegerField("DTA_SIZE").getValue();
	}
	
	public int getTCPPort(){
		return getIntegerField("TCP_PORT").getValue();
	}
	
	
	public String getServerIP(){
		return getStringField("SERVER_IP").getValue();
	}
	
	public boolean useSSL(){
		return getIntegerField("SSL").getValue() > 0;
	}
	
	
}
