package com.dc3.media;

import com.dc3.media.format.VideoFormat;

import java.nio.ByteBuffer;

/**
 * Device dependent pixel grabber interface used to manipulate RAW pixel data.
 *
 */
public interface PixelGrabberListenerIf
{
	/**
	 * Called with raw pixel data and the format that describes its layout.
	 */
	public void grabPixels(ByteBuffer buffer, VideoFormat format);
}
