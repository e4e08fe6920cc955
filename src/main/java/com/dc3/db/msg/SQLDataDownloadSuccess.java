/*
 * Status type with no fields; SQLTransaction counts it as a successful outcome.
 */
package com.dc3.db.msg;

public class SQLDataDownloadSuccess extends SQLStatus{
	private static final long serialVersionUID = -4970390483357998715L;
}
