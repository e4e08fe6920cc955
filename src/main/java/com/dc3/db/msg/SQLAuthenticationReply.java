/*
 * Status answering a login, holding the database name, user and a permission code.
 * SQLClientMessageHandler and SQLTransaction compare that code with the two constants to tell a
 * grant from a denial.
 */
package com.dc3.db.msg;

public class SQLAuthenticationReply extends SQLStatus{
	
	private static final long serialVersionUID = 1543553999986494185L;
	public static final int	SQL_PERMISSION_DENIED = 0;
	public static final int	SQL_PERMISSION_GRANTED = 1;
	
	
	public SQLAuthenticationReply(String dbname, String user, int permission){
		addStringField("SQL_DBNAME", dbname);
		addStringField("SQL_USER", user);
		addIntegerField("SQL_PERMISSION", permission);		
	}

	
	public String getDBName(){
		return getStringField("SQL_DBNAME").getValue();
	}
	
	public String getUser(){
		return getStringField("SQL_USER").getValue();
	}
	
	
	public int getPermission(){
		return getIntegerField("SQL_PERMISSION").getValue();
	}
	
	@Override
	public String toString(){
		// Any code other than GRANTED, not only DENIED, is printed as a denial.
		if(SQL_PERMISSION_GRANTED == getPermission())
			return "Access Granted on " + getDBName() + " for user " + getUser();
		else
			return "Access Denied on " + getDBName() + " for user " + getUser();
	}
	
	
}
