package com.dc3.db.msg;

/**
 * 
 * This is the base class for all messages passed to the client indicating
 * a status update.
 * 
 *
 */

public abstract class SQLStatus extends SQLCommand{

	
	/**
	 * Only the success, error and timeout subclasses are ever created.
	 */
	private static final long serialVersionUID = -4786267330844291701L;

	
}
