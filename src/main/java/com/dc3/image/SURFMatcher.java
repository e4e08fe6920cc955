/*
 * Scores an input descriptor against one loaded reference by passing both data arrays to the
 * native matcher.
 */
package com.dc3.image;

import android.util.Log;

public class SURFMatcher extends FeatureMatcherBase {
	static {
		try {
			System.loadLibrary("Img");
		} catch (Throwable e) {
			Log.e("SURFExtractor", "Loading 'libImg' library failed!");
		}
	}
	
	@Override
	protected float getMatches(FeatureDescriptor in, int idx) {
		float iRet = -1;
		
		// Indexes outside 0..size-1 return -1; with three loaded descriptors, idx 3 is rejected.
		if ((idx < 0) || (idx > (m_lstDescriptors.size() - 1))) {
			return iRet;
		}
		
		FeatureDescriptor reg_sample = m_lstDescriptors.get(idx);
		
		byte[] baIn = in.data();
		byte[] baRegSamp = reg_sample.data();
		iRet = jniGetNumMatches(baIn, baRegSamp);
		
		return iRet;
	}

	private native int jniGetNumMatches(byte[] inputData, byte[] registeredData);
}
