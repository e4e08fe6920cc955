package com.dc3.image;

/**
 * Callback methods called by the corresponding implementation of FeatureExtractorBase.
 */
public interface FeatureExtractionListener {
	/**
	 * Called by an instance of FeatureExtractorBase, when feature extraction has been started.
	 * This might be a delayed call to wake up a listening thread.
	 * @param ext the calling feature extractor
	 */
	public void extractionStarted(FeatureExtractorBase ext);
	
	/**
	 * Called by an instance of FeatureExtractorBase, when feature extraction has been finished.<br>
	 * This might be a delayed call to wake up a listening thread.
	 * @param ext the calling feature extractor
	 * @param result the extracted feature, or <i>null</i>, if failed
	 */
	public void extractionFinished(FeatureExtractorBase ext, FeatureDescriptor result);
}
