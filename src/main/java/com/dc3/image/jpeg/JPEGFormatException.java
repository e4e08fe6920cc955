/*
 * Defines an IOException subtype with an empty and a message constructor, so any handler that
 * catches IOException also catches it.
 */
package com.dc3.image.jpeg;

import java.io.IOException;

public class JPEGFormatException extends IOException {
	private static final long serialVersionUID = -8934152407358501906L;
	
	public JPEGFormatException() { super(); }
	public JPEGFormatException(String msg) { super(msg); }
}
