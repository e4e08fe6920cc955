package com.dc3.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Helper class for additional functions working with Bitmaps.<br>
 * <br>
 * The native library 'libImg' is loaded statically, but class won't throw RuntimeException if loading fails.<br>
 * The function <i>loadLibrary()</i> does not provide any status information, but errors will be logged.
 */
public class BitmapHelper {
	static {
		try {
			System.loadLibrary("Img");
		} catch (RuntimeException | UnsatisfiedLinkError e) {
			Log.e("log", "BitmapHelper: failed loading libImg");
		}
	}
	public static void copyPixelsFromBuffer(ByteBuffer src, int w, int h, Bitmap dst) {
		// array() hands over the whole backing array and ignores position, so the reset only
		// affects the buffer's state. It throws for direct or read-only buffers.
		src.position(0);
		byte[] dst_data = src.array();
		
		jniCopyPixelsFromBufferRGB565(dst_data, w, h, dst);
	}
	
	private static native void jniCopyPixelsFromBufferRGB565(byte[] src, int w, int h, Bitmap dst);
}
