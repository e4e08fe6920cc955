package com.dc3.image;

/**
 * Callbacks arrive on the matcher's worker thread while it holds its lock. result is null when no
 * descriptor passes the thresholds.
 */
public interface FeatureMatchListener {
	/**
	 * Called by the executing object when the feature matching has been started.<br>
	 * This might be a delayed call on programs with asynchronous calls.
	 * @param matcher the calling object.
	 */
	public void matchingStarted(FeatureMatcherBase matcher);
	/**
	 * Called by the executing object when the feature matching has been finished.<br>
	 * This might be a delayed call on programs with asynchronous calls.<br>
	 * @param matcher the calling object.
	 * @param result the result which might be <i>null</i> if it could not be determined.
	 */
	public void matchingFinished(FeatureMatcherBase matcher, FeatureDescriptor result);
}
