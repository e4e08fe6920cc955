/*
 * Result naming the database and table of an insert. The entry is held in a plain field rather
 * than a named one, and getData returns that same reference.
 */
package com.dc3.db.msg;

import com.dc3.db.DataBaseEntry;

public class SQLInsert extends SQLResult {

	private static final long serialVersionUID = 8130199327344142362L;
	
	private DataBaseEntry m_cEntry;
	
	public SQLInsert(String db, String table, DataBaseEntry entry){
		addStringField("SQL_DBNAME", db);
		addStringField("SQL_TABLE", table);
		m_cEntry = entry;
	}

	public String getDBName(){
		return getStringField("SQL_DBNAME").getValue();
	}
	
	public String getTable(){
		return getStringField("SQL_TABLE").getValue();
	}
	
	public DataBaseEntry getData(){
		return m_cEntry;
	}
}
