package com.dc3.io;

import android.graphics.Bitmap;

/**
 * This interface is meant to make it easier to deal with asynchrounous
 * download or decoding of bitmap images.  The listener interface is meant
 * to pass back the bitmaps as the are requested and provide information
 * with regard to the status of the download.
 * 
 *
 */
public interface BitmapListener {
	/**
	 * Called when a requested bitmap is complete
	 * @param loader The bitmap loader object that was used to create the request
	 * @param bm The decoded bitmap image that was received
	 */
	public void bitmapComplete(BitmapLoader loader, Bitmap bm);
	/**
	 * Called if a bitmap request failed for any reason
	 * @param loader The bitmap loader object that was  used to create the request
	 * @param cause a text description of the failure
	 */
	public void bitmapError(BitmapLoader loader, String cause);
	/**
	 * This callback it meant to notify that bitmap was saved to the specified path.
	 * 
	 * @param path the absolute path to the file that was saved.
	 */
	public void bitmapSaved(String path);
}
