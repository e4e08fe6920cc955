package com.dc3.media;

import com.dc3.image.KalmanFilter2D;

import org.opencv.core.Rect;

/**
 * Smooths a box with two 2D Kalman filters, one for position and one for size.
 */
public class KalmanFilter implements TemporalFilterIf
{
	// count how often the bounding box repeats
	// within a specific span of time
	private int mUpdateCount;
	// 2D Kalman filters for (x,y) and (w,h)
	KalmanFilter2D mKF[];
	// <x,y,w,h>
	private double[] mVals;
	// num values (x,y,w,h)
	private int mNumVals;
	// update count for (x,y,w,h)
	private int[] mCount;
	// return obeject
	private Rect	mOut;
	// initialized flag
	private boolean[] bInitialized;
	
	public KalmanFilter()
	{
		mKF 		= new KalmanFilter2D[2];
		mKF[0]		= new KalmanFilter2D();
		mKF[1]		= new KalmanFilter2D();
		bInitialized  = new boolean[2];
		mNumVals	= 4;
		mVals		= new double[mNumVals];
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
			
			// initialize Kalman filters
			if(!bInitialized[0]) {
				// Starting from the first measurement avoids a jump from the filter's initial
				// state.
				mKF[0].init((float)mVals[0], (float)mVals[1]);
				bInitialized[0] = true;
			}
			if(!bInitialized[1]) {
				mKF[1].init((float)mVals[2], (float)mVals[3]);
				bInitialized[1] = true;
			}
			
			float[] xy = mKF[0].predict((float)mVals[0], (float)mVals[1]);
			float[] wh = mKF[1].predict((float)mVals[2], (float)mVals[3]);
			
			// update x,y,w,h
			mCount[0]++;
			// x
			mVals[0] = xy[0];
			// y
			mVals[1] = xy[1];
			// w
			mVals[2] = wh[0];
			// h
			mVals[3] = wh[1];
			
			mOut.set(mVals);
		}

		mUpdateCount++;
		
		// decay the current probability
		if(mUpdateCount > 10) {
			// On the 11th update both counts restart at 1, so the probability reads 1.0 whatever
			// the earlier hits were.
			resetProbabilityCounter();
		}
	}
	
	@Override
	public float probability() {
		// Only the first count is ever incremented.
		return (float)mCount[0] / mUpdateCount;
	}
	
	private void resetProbabilityCounter()
	{
		// reset counters
		mUpdateCount 	= 1;
		mCount[0] 		= 1;
	}

	@Override
	public void reset(Rect bbox)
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
			
			// reset Kalman filters
			mKF[0].init((float)mVals[0], (float)mVals[1]);
			mKF[1].init((float)mVals[2], (float)mVals[3]);
			bInitialized[0] = true;
			bInitialized[1] = true;
			
			// reset counters
			resetProbabilityCounter();
		}
		else {
			// A null reset makes the next box re-initialize both filters, and the probability
			// stays 0 until the first hit.
			bInitialized[0] = false;
			bInitialized[1] = false;
			// reset counters
			mUpdateCount 	= 0;
			mCount[0] 		= 0;
		}
	}

	@Override
	public Rect response()
	{
		return mOut;
	}
}
