package com.dc3.db.msg;

/**
 * This is the base class for all messages coming from the server (result of
 * DB query).
 * 
 *
 */
public class SQLResult extends SQLCommand {

	/**
	 * Fixed so that serialized results stay readable after the class is recompiled.
	 */
	private static final long serialVersionUID = 3592581367707024956L;
	
}
