/*
 * Status for a lost database connection; SQLClientMessageHandler passes it to listeners through
 * disconnectedFromDB.
 */
package com.dc3.db.msg;

public class SQLDisconnected extends SQLStatus{

	private static final long serialVersionUID = 6230459107347660195L;

	
	public SQLDisconnected(String db, String msg){
		addStringField("SQL_DBNAME", db);
		addStringField("SQL_MSG", msg);
	}
	
	
	public String getDBName(){
		return getStringField("SQL_DBNAME").getValue();
	}
	
	public String getMessage(){
		return getStringField("SQL_MSG").getValue();
	}
	
	
	@Override 
	public String toString(){
		return getMessage();
	}
	
	
}
