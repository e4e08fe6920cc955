/*
 * Checked exception the SDP field readers throw when a line's signature, its '=' or its tokens do
 * not match what that field expects.
 */
package com.dc3.net.sdp;

/**
 * SDP format exception
 *
 */
public class SDPFormatException extends Exception {
	private static final long serialVersionUID = 2642094733330175680L;

	public SDPFormatException() { super(); }
	
	public SDPFormatException(String desc) { super(desc); }
}
