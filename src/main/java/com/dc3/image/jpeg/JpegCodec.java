package com.dc3.image.jpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.nio.ByteBuffer;

/**
 * Java access to the native JPEG codec library.
 */
public class JpegCodec {
	
	/**
	 * Load the native library libJPEG.so through System.loadLibrary.
	 */
	static {
		// If loading fails the error is only logged, and every native method below then throws
		// UnsatisfiedLinkError when it is called.
		try {
			System.loadLibrary("JPEG");
		}
		catch (RuntimeException | UnsatisfiedLinkError e) {
			Log.e("log","JpegCodec: failed loading libJPEG");
		}
	}
	
	
	/**
	 * Decode the passed compressed JPEG image, send the resulting decompressed
	 * RGB565 image to caller through pre-allocated java data buffer "out".
	 * 
	 * @param jpg_dta The input compressed JPEG data to operate upon.
	 * @param out An application sized java data buffer to hold the 
	 * 			  resulting decoded RGB image.
	 * @return true on success, otherwise false.  
	 */
	public static boolean decodeBufferToBufferRGB565(byte[] jpg_dta, ByteBuffer out) {
		byte[] array;
		boolean ret;
		
		// Convert the ByteBuffer into a byte array which we can more easily access.
		// This array contains the same information as that referenced by out.
		array = out.array();
		// out must be a heap buffer with an accessible backing array, or array() throws. The
		// native side writes from index 0 of that array, ignoring the buffer's position, and the
		// trailing 0 is the resize argument.
		ret = JpegCodec.jniDecodeBufferToBufferRGB565(jpg_dta, array, 0);
		return ret;
	}
	/**
	 * Encodes the passed RGB565 image into a JPEG.
	 * 
	 * @param rgb565_dta The RGB565 image data
	 * @param quality the 0-100 quality of the resulting JPEG
	 * @param w the width of the input image
	 * @param h the height of the input image
	 * @param bTranspose if set to true will transpose the input before encoding.
	 * @return the compressed JPEG.
	 */
	public static byte[] encodeBufferRGB565ToBufferJpeg(byte[] rgb565_dta, int quality, int w, int h, boolean bTranspose) {
		// Quality and size swap places here: the native call takes width and height before
		// quality.
		return JpegCodec.jniEncodeBufferRGB565ToBufferJpeg(rgb565_dta, w, h, quality, bTranspose);
	}
	
	/**
	 * Decode and compressed JPEG from a file into a RGB565 output image
	 * 
	 * @param fname the name of the file to decode
	 * @param out the output buffer.
	 * @return true on success, otherwise false.
	 */
	public static boolean decodeFileToBufferRGB565(String fname, ByteBuffer out) {
		boolean ret;
		byte[] bytbuff = out.array();
		// Same buffer rule as decodeBufferToBufferRGB565: out needs an accessible backing array,
		// filled from index 0.
		ret = JpegCodec.jniDecodeFileToBufferRGB565(fname, bytbuff, 0);
		return ret;
	}
	/**
	 * Decode and compressed JPEG from a file into a RGB565 output image
	 * 
	 * @param fname the name of the file to decode
	 * @param bmout the output bitmap.
	 * @return true on success, otherwise false.
	 */
	public static boolean decodeFileToBitmapRGB565(String fname, Bitmap bmout) {
		return JpegCodec.jniDecodeFileToBitmapRGB565(fname, bmout, 0);
	}
	
	/**
	 * Extracts the header information from the input JPEG file, without 
	 * having to decompress the entire image.
	 * 
	 * @param fname the name of the file to operate upon.
	 * @return a BitmapFactory.Options which is populated with the extracted
	 * 		   header information of the input JPEG file.
	 */
	public static BitmapFactory.Options decodeHeader(String fname) {
		// The native boolean result is dropped, so on failure the options come back with their
		// default values.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		JpegCodec.jniDecodeHeaderFromFile(fname, opts);
		return opts;
	}
	
	/**
	 * Extracts the header information from the input JPEG file, without 
	 * having to decompress the entire image.
	 * 
	 * @param jpg_data A pointer to the JPEG data to decode.
	 * @return a BitmapFactory.Options which is populated with the extracted
	 * 		   header information of the input JPEG file.
	 */
	public static BitmapFactory.Options decodeHeader(byte[] jpg_data) {
		// As with the file variant, a failed parse returns options left at their defaults.
		BitmapFactory.Options opts = new BitmapFactory.Options();
		JpegCodec.jniDecodeHeaderFromBuffer(jpg_data, opts);
		return opts;
	}
	
	/**********************************************************
	 * The following declarations are mapped to the one and only
	 * native library meant to provide access to the JPEG codec 
	 * from JAVA/C.
	 **********************************************************/
	private static native boolean jniDecodeBufferToBufferRGB565(byte[] in, byte[] out, int resize);
	private static native byte[]  jniEncodeBufferRGB565ToBufferJpeg(byte[] rgbBuffer, int width, int height, int quality, boolean bTranspose);
	private static native boolean jniDecodeFileToBufferRGB565(String fname, byte[] out, int resize);
	private static native boolean jniDecodeFileToBitmapRGB565(String fname, Bitmap bmout, int resize);
	private static native boolean jniDecodeHeaderFromFile(String fname, BitmapFactory.Options opts);
	private static native boolean jniDecodeHeaderFromBuffer(byte[] jpg_data, BitmapFactory.Options opts);
}
