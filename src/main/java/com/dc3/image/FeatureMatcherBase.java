package com.dc3.image;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used to match descriptors of all kinds of features.
 * To provide feature based image matching, use an object of this
 * class to determine if and which feature descriptor matches with
 * an input feature descriptor out of a stored reference database.
 */
public abstract class FeatureMatcherBase implements Runnable {
	protected ArrayList<FeatureDescriptor> m_lstDescriptors = new ArrayList<FeatureDescriptor>();
	private List<FeatureMatchListener> m_lstListeners;
	private String m_strDescDir;
	private Object m_cSync = new Object();
	private Thread m_cMe;
	private FeatureDescriptor m_cInput;
	private FeatureDescriptor m_cResult;
	
	public FeatureMatcherBase() {
		m_lstListeners = new ArrayList<FeatureMatchListener>();
	}
	
	/**
	 * Add a new FeatureMatchListener to the list of objects with callbacks for progress info.
	 * @param l the new listener
	 * @return true, if the listener has been added to the list, 
	 * or false, if the listener is a duplicate and could 
	 * not be added
	 */
	public boolean addFeatureMatchListener(FeatureMatchListener l) {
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
	 * Returns the live list itself; loadDB() clears and refills it.
	 */
	public ArrayList<FeatureDescriptor> getDescriptors() {
		return m_lstDescriptors;
	}

	public void match(FeatureDescriptor d) {
		if (null == d) {
			return;
		}
		// A null descriptor is ignored and no callbacks fire.
		synchronized(m_cSync) {
			m_cInput = d;
			m_cResult = null;
			m_cMe = new Thread(this);
			m_cMe.start();
		}
	}
	
	@Override
	public void run() {
		synchronized(m_cSync) {
			for (int i = 0; i < m_lstListeners.size(); i++) {
				FeatureMatchListener l = m_lstListeners.get(i);
				l.matchingStarted(this);
			}
			m_cResult = null;
			// -1 means no acceptable match, and listeners then receive null.
			int idx = findBestMatchIndex(m_cInput);
			if (idx >= 0) {
				m_cResult = m_lstDescriptors.get(idx);
			}
			for (int i = 0; i < m_lstListeners.size(); i++) {
				FeatureMatchListener l = m_lstListeners.get(i);
				l.matchingFinished(this, m_cResult);
			}
			m_cMe = null;
 		}
	}
	
	/**
	 * predicate returning the number of matching index points between a FeatureDescriptor and
	 * a stored descriptor referenced by an index in the search table.
	 * @param in the descriptor to find best matching point set
	 * @param idx the index of the registered descriptor
	 * @return the number of matching points >0 or an undefined value<0, if
	 * the parameters are not valid
	 */
	protected abstract float getMatches(FeatureDescriptor in, int idx);
	
	
	private int findBestMatchIndex(FeatureDescriptor in) {
		int iRet = -1;
		int nb = m_lstDescriptors.size();
		//create matcher threads for all descriptors in the registration list
		MatcherThread[] caThreads = new MatcherThread[nb];
		for (int i = 0; i < nb; i++) {
			caThreads[i] = new MatcherThread(in, i);
		}
		// determine the index of the best matching descriptor(s) from the results of the threads
		int most_matches = 1; // must have one minumum match
		int most_matches2nd = 1; // minimum for 2nd match=1
		int iBestIndex = -1;
		for (int i = 0; i < nb; i++) {
			caThreads[i].join();
			// lets find highest number of matches
			if (this instanceof SURFMatcher) {
				float fRes = caThreads[i].getResult();
				// A tie with the current best only updates the second best. The ratio is then 1,
				// so the match is rejected.
				if (fRes > most_matches) {
					most_matches2nd = most_matches; // 2nd match memorized
					most_matches = (int)fRes;
					iBestIndex = i;
				} else if (fRes > most_matches2nd) {
					most_matches2nd = (int)fRes; // a later 2nd best
				}
			}
		}
		//now check different criteria
		if (this instanceof SURFMatcher) {
			final float THS_RATIO = 3.33f;
			final int THS_NUM = 5;
			// For example, best 20 and second 5 give a ratio of 4.0, which is accepted. Best 20
			// and second 7 give 2.86, which is rejected. A best below 5 is always rejected.
			if ((most_matches >= THS_NUM) && (((float)most_matches/most_matches2nd) > THS_RATIO)) {
				iRet = iBestIndex;
			} else {
				iRet = -1;
			}
		}
		
		return iRet;
	}
	
	/**
	 * Load the FeatureDescriptors in all VSD-files in the given directory and add them
	 * to our list of active descriptors.
	 * @param dir the directory holding the descriptor files
	 * @throws IOException if the descriptor dir could not be found; files which
	 * cannot be read are skipped.
	 */
	public void loadDB(String dir) throws IOException {
		// remove old descriptors
		m_lstDescriptors.clear();
		File cDir = new File(dir);
		if (!cDir.exists()) {
			throw new FileNotFoundException("Invalid descriptor directory!");
		}
		File[] caFiles = cDir.listFiles(new VSDFilenameFilter());
		
		for (int i = 0; i < caFiles.length; i++) {
			FeatureDescriptor desc = new FeatureDescriptor();
			try (FileInputStream is = new FileInputStream(caFiles[i])) {
				desc.read(is);
				m_lstDescriptors.add(desc);
			} catch (IOException e) {
				// Unreadable or malformed files are skipped, and their partly read descriptor is
				// discarded.
				continue;
			}
		} // for all files
	}
	
	
	/**
	 * Filename filter to filter for *.VSD files to ignore all other files.
	 */
	class VSDFilenameFilter implements FilenameFilter {
		@Override
		public boolean accept(File arg0, String arg1) {
			boolean bRet = false;
			
			// The extension match ignores case, so ".VSD" is accepted too.
			if (arg1.toLowerCase().endsWith(".vsd")) {
				bRet = true;
			}
			
			return bRet;
		}
	}
	
	/**
	 * Class with a thread which can try to detemine a number of matching index
	 * points between to FeatureDescriptors.
	 */
	class MatcherThread implements Runnable {
		private Thread m_cThread;
		private FeatureDescriptor m_cIn;
		private int m_iRegIdx;
		private float m_fResult = -1.0f;
		
		public MatcherThread(FeatureDescriptor in, int idx) {
			m_cIn = in;
			m_iRegIdx = idx;
			m_cThread = new Thread(this);
			m_cThread.start();
		}
		
		/**
		 * return the result of he matching operation when join returned.
		 * @return the number of matchs higher than zero which means ok, or an
		 * undefined value lower than zero in case of an invalid result
		 * */
		public float getResult() {
			return m_fResult;
		}
		
		/**
		 * Wrapper for Thread.join()
		 */
		public void join() {
			// An interrupt ends the wait early and is dropped. The interrupt status is not
			// restored.
			try {
				m_cThread.join();
			} catch (InterruptedException e) {
			}
		}
		
		@Override
		public void run() {
			// Zero becomes 1 so it equals the minimum and cannot win. Negative results stay
			// negative.
			m_fResult = getMatches(m_cIn, m_iRegIdx);
			if (m_fResult == 0)
				m_fResult = 1; // 0 matches is treated as 1 to eliminate the
								// no match case
		}
	}
}
