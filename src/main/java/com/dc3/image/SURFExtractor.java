package com.dc3.image;

import android.graphics.Bitmap;
import android.util.Log;

/**
 * Feature extraction class for SURF features.<br>
 * 
 */
public class SURFExtractor extends FeatureExtractorBase {
	static {
		try {
			System.loadLibrary("Img");
		} catch (Throwable e) {
			Log.e("SURFExtractor", "Loading 'libImg' library failed!");
		}
	}
	
	public SURFExtractor() {
		super(FeatureDescriptor.SURF);
	}
	
	@Override
	protected FeatureDescriptor extractFeatursImpl(Bitmap bm, int numlevels) {
		// The first 4 bytes hold the little-endian keypoint count. FeatureDescriptor.read()
		// decodes the same header, so both layouts must agree. For example, 10 00 00 00 gives 16.
		byte[] data = jniExtractSURFFeatures(bm);
		// number of keypoints, little-endian in the first 4 bytes
		int byte0 = data[0];
		int byte1 = data[1];
		int byte2 = data[2];
		int byte3 = data[3];
		int nb_keypoints = byte3 << 24 & 0xff000000 | byte2 << 16 & 0x00ff0000
				| byte1 << 8 & 0x0000ff00 | byte0 & 0x000000ff;
		
		// The thumbnail is taken from bm here, before the base class recycles it.
		FeatureDescriptor cRet = new FeatureDescriptor (nb_keypoints, data, bm, FeatureDescriptor.SURF);
		
		return cRet;
	}
	
	/**
	 * Extract a set of SURF feature points from the given input.
	 * 
	 * @param bitmap
	 *            the input image
	 * @return an array with SURF descriptors
	 */
	private native byte[] jniExtractSURFFeatures(Bitmap bitmap);
}
