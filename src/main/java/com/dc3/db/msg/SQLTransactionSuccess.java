package com.dc3.db.msg;

/**
 * This message is sent to the client after a transaction was performed
 * successfully.  A success message can either be sent when a sequence of INSERT,
 * UPDATE, or DELETE query have been executed (within the transaction), or
 * while just a SELECT was issued without any other action.
 * 
 *
 */
public class SQLTransactionSuccess extends SQLStatus{

	private static final long serialVersionUID = 3174868879337637557L;

	/**
	 * These are the same field keys the error and timeout messages use, so the database name and
	 * message read alike across all statuses.
	 */
	public SQLTransactionSuccess(String db, String msg){
		this.addStringField("SQL_DBNAME", db);
		this.addStringField("SQL_MSG", msg);
	}
	
	public String getDBName(){
		return this.getStringField("SQL_DBNAME").getValue();
	}
	
	public String getMessage(){
		return this.getStringField("SQL_MSG").getValue();
	}
	
}
