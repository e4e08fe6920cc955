/*
 * Contract for filters that smooth one object's bounding box across frames; MultiObjectDetector
 * calls update with null on frames without a detection.
 */
package com.dc3.media;

import org.opencv.core.Rect;

public interface TemporalFilterIf
{
	public void update(Rect bbox);
	public float probability();
	public Rect response();
	public void reset(Rect bbox);
}
