package com.dc3.image;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Base class to provide image feature extraction, e.g. SURF.<br>
 */
public abstract class FeatureExtractorBase implements Runnable {
	/**
	 * The listener list and extraction state are guarded by m_cSync. Callbacks run on the worker
	 * thread while it holds that lock.
	 */
	private List<FeatureExtractionListener> m_lstListeners = new ArrayList<FeatureExtractionListener>();
	private Bitmap m_cInputBitmap = null;
	private Thread m_cMe;
	private Object m_cSync = new Object();
	private int m_iNumLevels;
	private int m_iType;
	
	public FeatureExtractorBase(int type) {
		m_iType = type;
	}
	
	/**
	 * Add a new FeatureExtractionListener to the list of objects with callbacks for progress info.
	 * @param l the new listener
	 * @return true, if the listener has been added to the list, 
	 * or false, if the listener is a duplicate and could 
	 * not be added
	 */
	public boolean addFeatureExtractionListener(FeatureExtractionListener l) {
		boolean bRet = false;
		
		synchronized(m_cSync) {
			if (!m_lstListeners.contains(l)) {
				m_lstListeners.add(l);
				bRet = true;
			}
		}
		
		return bRet;
	}
	
	public void removeAllFeatureExtractionListeners() {
		synchronized(m_cSync) {
			m_lstListeners.clear();
		}
	}
	
	/**
	 * Start the feature extraction. 
	 * @param bm a Bitmap to be analysed.
	 * @param levels the number of levels on which features to be extracted
	 */
	public void extractFeatures(final Bitmap bm, final int levels) {
		// A null bitmap is ignored and no callbacks fire.
		if (null == bm) {
			return;
		}
		synchronized(m_cSync) {
			// each worker takes its own bitmap once it holds the lock
			m_cMe = new Thread(new Runnable() {
				public void run() {
					synchronized (m_cSync) {
						m_cInputBitmap = bm;
						m_iNumLevels = levels;
						FeatureExtractorBase.this.run();
					}
				}
			});
			m_cMe.start();
		}
	}

	@Override
	public void run() {
		synchronized (m_cSync) {
			for (int i = 0; i < m_lstListeners.size(); i++) {
				FeatureExtractionListener l = m_lstListeners.get(i);
				l.extractionStarted(this);
			}
			long t0 = System.currentTimeMillis();
			FeatureDescriptor cDescr = extractFeatursImpl(m_cInputBitmap, m_iNumLevels);
			t0 = System.currentTimeMillis() - t0;
			Log.i("libImg", "Feature extraction took " + t0 + " ms");
			for (int i = 0; i < m_lstListeners.size(); i++) {
				FeatureExtractionListener l = m_lstListeners.get(i);
				l.extractionFinished(this, cDescr);
			}
			m_cMe = null;
			// The input bitmap is recycled after the callbacks, so listeners must finish with it
			// inside extractionFinished.
			m_cInputBitmap.recycle(); // free the Bitmap to avoid OutOfMemory exceptions
		}
	}
	
	protected abstract FeatureDescriptor extractFeatursImpl(Bitmap bm, int levels);
}
