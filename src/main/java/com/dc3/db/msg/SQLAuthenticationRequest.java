/*
 * Command message type that adds no fields of its own.
 */
package com.dc3.db.msg;

public class SQLAuthenticationRequest extends SQLCommand{

	private static final long serialVersionUID = -2180757696809925999L;
}
