/*
 * Result of a query, with database, table, query text and a class name held as named string fields
 * and the returned entries held as a plain array. SQLTransaction stores it as its result and uses
 * getDBName when it builds the success status. getEntries returns the array itself, so a caller's
 * changes show in the message.
 */
package com.dc3.db.msg;

import com.dc3.db.DataBaseEntry;

public class SQLQueryReply extends SQLResult{

	
	private static final long serialVersionUID = 654407891261316991L;
	
	private DataBaseEntry[] m_caEntries;
	
	
	public SQLQueryReply(String db, String table, String sqlquery, String clz, DataBaseEntry[] caEntries){
		addStringField("SQL_DBNAME", db);
		addStringField("SQL_TABLE", table);
		addStringField("SQL_QUERY", sqlquery);
		addStringField("SQL_CLASS", clz);
		m_caEntries = caEntries;
	}

	
	public String getDBName(){
		return getStringField("SQL_DBNAME").getValue();
	}
	
	public String getTable(){
		return getStringField("SQL_TABLE").getValue();
	}
	
	public DataBaseEntry[] getEntries(){
		return m_caEntries;
	}
	
	
	public String getSQLClass(){
		return getStringField("SQL_CLASS").getValue();
	}
	
	
}
