package com.dc3.media;

import org.opencv.core.Rect;

/**
 * Smooths a box with a running mean per component and restarts at a new box that lies more than
 * one deviation away.
 */
public class AverageFilter implements TemporalFilterIf
{
	// object detector update count
	private int mUpdateCount;
	// number of temporal filters
	private int mNumVals;
	// <x,y,w,h>
	private double[] mVals;
	// standard deviation for <x,y,w,h>
	private double[] mStdev;
	// mean value for <x,y,w,h>
	private double[] mMean;
	// running sum of squared differences from the mean
	private double[] mM2;
	// update counter used to calculate mean
	private int[] mCount;
	// reutrn obeject
	private Rect	mOut;
	// initialized flag
	private boolean[] bInitialized;
	
	public AverageFilter()
	{
		mNumVals	= 4;
		mVals		= new double[mNumVals];
		mStdev		= new double[mNumVals];
		mMean 		= new double[mNumVals];
		mM2			= new double[mNumVals];
		mCount 		= new int[mNumVals];
		mOut		= new Rect();
	}
	
	@Override
	public void update(Rect bbox)
	{
		if(bbox != null) {
			// x-pos
			mVals[0] = bbox.x;
			// y-pos
			mVals[1] = bbox.y;
			// width
			mVals[2] = bbox.width;
			// height
			mVals[3] = bbox.height;
			
			// check if we have a new target candidate to track
			if(shouldReset(mVals)) {
				// After the restart the same box is counted a second time, which leaves the mean
				// unchanged.
				reset(bbox);
			}
			
			// update mean and variance
			online_update_mean_stdev(mVals);
			
			// track the new mean
			mVals[0] = mMean[0];
			mVals[1] = mMean[1];
			mVals[2] = mMean[2];
			mVals[3] = mMean[3];
			
			mOut.set(mVals);
		}

		mUpdateCount++;
		
		// decay the current probability: halve the counts, so that the probability keeps its value
		if(mUpdateCount > 10) {
			// Integer halving keeps the ratio only roughly: 11 updates with 8 hits become 5 and 4,
			// so 0.73 turns into 0.8.
			mUpdateCount /= 2;
			for(int i=0; i<mNumVals; i++) {
				mCount[i] /= 2;
			}
		}

	}
	
	
	
	/**
	 * Decide if the bounding box defines a new object
	 */
	private boolean shouldReset(double[] values)
	{
		boolean bRet = false;
		
		for(int i=0; i<mNumVals; i++) {
			// no deviation is measured yet right after a reset
			if(mStdev[i] > 0 && Math.abs(values[i] - mMean[i]) > 1 * mStdev[i]) {
				bRet = true;
				break;
			}
		}
		
		return bRet;
	}

	/**
	 * Reset the probability counters
	 */
	private void resetProbabilityCounter()
	{
		// reset counters
		mUpdateCount 	= 1;
		mCount[0] 		= 1;
		mCount[1] 		= 1;
		mCount[2] 		= 1;
		mCount[3] 		= 1;
	}

	@Override
	public float probability() {
		// All four counts move together, so component 0 is enough; before any update or reset this
		// is 0/0, which gives NaN.
		return (float)mCount[0] / mUpdateCount;
	}

	@Override
	public void reset(Rect bbox) {
		if(bbox != null) {
			// x-pos
			mVals[0] = bbox.x;
			// y-pos
			mVals[1] = bbox.y;
			// width
			mVals[2] = bbox.width;
			// height
			mVals[3] = bbox.height;
			
			// reset all counters for mean/stdev
			resetProbabilityCounter();
			// restart the mean at the new box
			mMean = mVals.clone();
			// The squared differences restart with the mean, so the variance measures only boxes
			// since this reset.
			mM2 = new double[mNumVals];
		}
	}

	@Override
	public Rect response() {
		return mOut;
	}

	private void online_update_mean_stdev(double[] values)
	{
	   double delta;
	   
	   for(int i=0; i<mNumVals; i++) {
		   mCount[i]++;
		   delta 	 = values[i] - mMean[i];
		   // Welford update: for a mean of 10 with a new value 14 at count 2, delta is 4 and the
		   // mean becomes 12.
		   mMean[i] += delta / mCount[i]; // new mean
		   mM2[i]   += (values[i] - mMean[i]) * delta;
		   
		   // Sample deviation divides by count minus one, so it needs at least two values.
		   if(mCount[i] > 1) {
			   mStdev[i] = Math.sqrt(mM2[i] / (mCount[i] - 1)); // new stdev
		   }
	   }
	}

}
