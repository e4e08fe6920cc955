package com.dc3.image;

import android.util.Log;

/**
 * Color conversion class which wraps the native color conversion from accelerated library 'Img'.
 */
public class ColorConverter {
	/**
	 * Native handle from createPeer(). Zero means released. Every native call checks for zero
	 * under mSync, so a released peer is never used.
	 */
	private long m_lPeer;
	private Object mSync = new Object();
	static {
		try {
			System.loadLibrary("Img");
		} catch (Throwable e) {
			Log.e("log", "ColorConverter: failed loading libImg");
		}
	}

    public ColorConverter() {
    	m_lPeer = createPeer();
    }

	@Override
	protected void finalize() {
		// Runs on the finalizer thread. Taking mSync waits for any running conversion to finish,
		// and zeroing the handle makes the release happen once.
		synchronized(mSync) {
			if (m_lPeer != 0L) {
				releasePeer(m_lPeer);
				m_lPeer = 0L;
			}
		}
	}

	/**
	 * Convert a YUV Buffer to RGB.
	 * 
	 * The color conversion might also perform subsampling.
	 * 
	 * @param in
	 *            the YUV input buffer to be converted.<br>
	 * @param w
	 *            the width in pixels.<br>
	 * @param h
	 *            the height in pixels.<br>
	 * @param rgba_out
	 *            the output buffer with RGB data of 24 bit per pixel and one
	 *            padding byte, so it is RGB32 with zero every fourth byte.
	 * @param subsample
	 *            causes subsampling: downscaling input of width*2 into output
	 *            of width.
	 * @param flip
	 *            if true, y420sp2rgbjni will flip vertically.
	 */
	public void decodeYUV420SP(byte[] in, int w, int h, int[] rgba_out,
			boolean subsample, boolean flip) {
		// No size checks here. The arrays reach the native code exactly as the caller passes them.
		synchronized(mSync) {
			if (m_lPeer != 0L) {
				y420sp2rgbjni(m_lPeer, in, w, h, rgba_out, subsample,
						flip);
			}
		}
	}

	/**
	 * Convert a YUV Buffer to RGB565.
	 * 
	 * To reduce the image size to RGB565 this method will reduce each R and B
	 * to 5 bit and G to 6 bit.
	 * 
	 * @param in
	 *            the YUV input buffer to be converted.<br>
	 * @param w
	 *            the width in pixels.<br>
	 * @param h
	 *            the height in pixels.<br>
	 * @param rgba_out
	 *            the output buffer with RGB data of 16 bit per pixel,
	 *            representing RGB565.
	 */
	public void decodeYUV420SPToRGB565(byte[] in, int w, int h,
			byte[] rgba_out, boolean flipHorz, boolean flipVert) {
		synchronized(mSync) {
			if (m_lPeer != 0L) {
				y420sp2rgb565jni(m_lPeer, in, w, h, rgba_out, flipHorz, flipVert);
			}
		}
	}

	/**
	 * Convert a packed YUV422 UYVY pixel format of 2 bytes/pixel to RGB.
	 * 
	 * @param in
	 *            the UYVY input buffer to be converted.
	 * @param w
	 *            the width in pixels.<br>
	 * @param h
	 *            the height in pixels.<br>
	 * @param rgbout
	 *            the output buffer with one int per pixel.
	 */
	public void decodeUYVY422(byte[] in, int w, int h, int[] rgbout) {
		// Sizes must match exactly, or nothing happens. For example, 640x480 needs 614400 input
		// bytes and 307200 output ints. A null array or a size mismatch returns silently.
		int nb_bytes_out = w * h;
		int nb_byte_in = nb_bytes_out * 2;
		if ((null != in) && (null != rgbout)
				&& (nb_byte_in == in.length)
				&& (nb_bytes_out == rgbout.length)) {
			synchronized (mSync) {
				if (m_lPeer != 0L) {
					y422ToRGBjni(m_lPeer, in, w, h, rgbout);
				}
			}
		}

		return;
	}

	/**
	 * Convert a RGB565 image to RGB888.
	 * @param in the RGB565 input
	 * @param w the width of in pixels
	 * @param h the height of in pixels
	 * @param rgbout the output buffer with the RGB565 input pixels showing
	 * as RGB888 image with 3 bytes per pixel.
	 */
	public void convertRGB565ToRGB24(byte[] in, int w, int h, byte[] rgbout) {
		// For example, 320x240 needs 153600 input bytes (2 per pixel) and 230400 output bytes (3
		// per pixel). Otherwise the call does nothing.
		int nb_bytes_out = w * h * 3;
		int nb_byte_in = w * h * 2;
		if ((null != in) && (null != rgbout)
				&& (nb_byte_in == in.length)
				&& (nb_bytes_out == rgbout.length)) {
			synchronized (mSync) {
				if (m_lPeer != 0L) {
					rgb5652rgb24jni(m_lPeer, in, w, h, rgbout);
				}
			}
		}
		return;
	}

	/**
	 * Convert a RGB565 image to BGR888.
	 * @param in the RGB565 input
	 * @param w the width of in pixels
	 * @param h the height of in pixels
	 * @param bgrout the output buffer with the RGB565 input pixels showing
	 * as BGR888 image with 3 bytes per pixel.
	 */
	public void convertRGB565ToBGR24(byte[] in, int w, int h, byte[] bgrout) {
		// Same size rules as convertRGB565ToRGB24; only the channel order of the output differs.
		int nb_bytes_out = w * h * 3;
		int nb_byte_in = w * h * 2;
		if ((null != in) && (null != bgrout)
				&& (nb_byte_in == in.length)
				&& (nb_bytes_out == bgrout.length)) {
			synchronized (mSync) {
				if (m_lPeer != 0L) {
					rgb5652bgr24jni(m_lPeer, in, w, h, bgrout);
				}
			}
		}

		return;
	}

    
	private native long createPeer();
	private native void releasePeer(long peer);
	private native void rgb5652rgb24jni(long peer, byte[] in, int w, int h, byte[] rgbout);
    private native void rgb5652bgr24jni(long peer, byte[] in, int w, int h, byte[] bgrout);
    private native void y420sp2rgbjni(long peer, byte[] in, int w, int h, int[] rgb,
            boolean subsample, boolean flip);
    private native void y420sp2rgb565jni(long peer, byte[] in, int w, int h, byte[] rgb,
            boolean flipHorz, boolean flipVert);
    private native void y422ToRGBjni(long peer, byte[] in, int w, int h, int[] rgbout);
}
