/*
 * Integer codes naming pixel layouts. VideoFormat turns each code into a bytes-per-pixel count,
 * and NV21 has no case there, so it counts as 0.
 */
package com.dc3.media.format;

/**
 * Simple list of pixel format
 */
public class PixelFormat {
	
	public static final int PIXEL_FORMAT_GRAY8 = 0;
	
	public static final int PIXEL_FORMAT_RGB565 = 0x01;
	public static final int PIXEL_FORMAT_RGB24 = 0x02;
	public static final int PIXEL_FORMAT_BGR24 = 0x03;
	public static final int PIXEL_FORMAT_ARGB32 = 0x04;
	public static final int PIXEL_FORMAT_RGBA32 = 0x05;
	public static final int PIXEL_FORMAT_BGRA32 = 0x06;

	public static final int PIXEL_FORMAT_JPEG = 0x0a;
	
	public static final int PIXEL_FORMAT_NV21 = 0x14;
}
