/*
 * Builds a query command that stores the database name, table, condition text and the expected row
 * type's canonical class name as named string fields. Each getter reads its value back under the
 * same key.
 */
package com.dc3.db.msg;

/**
 * A SQLCommand sent to the SQL server to query data from the DB.
 * 
 *
 */
public class SQLQueryRequest extends SQLCommand{
	
	private static final long serialVersionUID = 8749031000629043374L;

	public SQLQueryRequest(String db, String table, String condition, Class objtype){
		this.addStringField("SQL_DBNAME", db);
		this.addStringField("SQL_TABLE", table);
		this.addStringField("SQL_CONDITION", condition);
		// Only the class name travels, so a receiver must resolve the type by name; a local or
		// anonymous class has no canonical name and stores null.
		this.addStringField("SQL_CLASS", objtype.getCanonicalName());
	}
	
	public String getDBName(){
		return this.getStringField("SQL_DBNAME").getValue();
	}
	public String getTable(){
		return this.getStringField("SQL_TABLE").getValue();
	}
	public String getSQLCondition(){
		return this.getStringField("SQL_CONDITION").getValue();
	}
	public String getSQLClass(){
		return this.getStringField("SQL_CLASS").getValue();
	}
	
}
