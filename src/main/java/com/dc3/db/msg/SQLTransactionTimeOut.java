package com.dc3.db.msg;

/**
 * This message is sent to the client after a transaction has timed out.
 * 
 *
 */
public class SQLTransactionTimeOut extends SQLStatus{


	private static final long serialVersionUID = 399237409375671483L;

	public SQLTransactionTimeOut(String db, String msg){
		this.addStringField("SQL_DBNAME", db);
		this.addStringField("SQL_MSG", msg);
	}
	
	public String getDBName(){
		return this.getStringField("SQL_DBNAME").getValue();
	}
	
	public String getMessage(){
		return this.getStringField("SQL_MSG").getValue();
	}
	
	/**
	 * Printing a timeout shows only its message text, the same as SQLTransactionError.
	 */
	public String toString(){
		return this.getMessage();
	}

}
