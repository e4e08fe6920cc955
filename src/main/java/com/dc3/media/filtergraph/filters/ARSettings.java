/*
 * Holds the log tag and the default frame size used by the AR filters.
 */
package com.dc3.media.filtergraph.filters;

public class ARSettings {

	public static final String TAG = "ARCamera";
	
	
	public static int WIDTH = 960;
	public static int HEIGHT = 720;
	
}
