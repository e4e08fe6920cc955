/*
 * Common base type for command messages; it adds nothing to BasicMessage.
 */
package com.dc3.db.msg;

import com.dc3.io.msg.BasicMessage;

public class SQLCommand extends BasicMessage{

	private static final long serialVersionUID = 7312190867595874640L;

}
