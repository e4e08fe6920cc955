/*
 * Login command holding the database name, user and password as named string fields, which the
 * getters read back by the same keys.
 */
package com.dc3.db.msg;

public class SQLAuthentication extends SQLCommand{

	private static final long serialVersionUID = -7763267720341743595L;
	
	
	public SQLAuthentication(String dbname, String user, String password){
		addStringField("SQL_DBNAME", dbname);	
		addStringField("SQL_USER", user);
		addStringField("SQL_PASSWORD", password);		
	}

	
	
	
	public String getDBName(){
		return getStringField("SQL_DBNAME").getValue();
	}
	
	public String getUser(){
		return getStringField("SQL_USER").getValue();
	}
	
	
	public String getPassword(){
		return getStringField("SQL_PASSWORD").getValue();
	}
	

}
