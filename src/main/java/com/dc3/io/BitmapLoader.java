package com.dc3.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

/**
 * This class is meant to provide a single interface for downloading, decoding
 * and eventually managing the asynchronous download of Bitmaps.
 * 
 *
 */
public class BitmapLoader implements Runnable {
	private BitmapListener 	m_cListener;
	private Thread			m_cThread;
	private String			m_strURL;
	private Context			m_cContext;
	/**
	 * Creates a new BitmapLoader meant to decouple the actual loading of data 
	 * from the use of the data.
	 * 
	 * @param url the url to load (Currently only resource references are handled)
	 * @param l a listener for tracking the progress of the download.
	 * @param appcontext the context used to access the application resources
	 */
	public BitmapLoader(String url, BitmapListener l, Context appcontext) {
		m_cListener = l;
		m_strURL = url;
		m_cContext = appcontext;
		// The thread is created once per loader, so load() may be called only once; a second
		// start() throws IllegalThreadStateException.
		m_cThread = new Thread(this);
	} // BitmapLoader
	
	/**
	 * Initiates the download of the actual bitmap in the background.
	 */
	public void load() {
		m_cThread.start();
	} // load
	
	/**
	 * This function blocks until the loading thread has finished.
	 * Note: since this will block, we should probably call it only from the onpause method.
	 */
	public void waitFinish() {
		try {
			if (m_cThread.isAlive()) {
				// An interrupt ends the wait early, and the caller gets no exception.
				m_cThread.join();
			}
		}
		catch (InterruptedException e) {
			
		}
	}
	
	/**
	 * Gets the URL reference this loader was created to load.
	 * @return the URL to load
	 */
	public String getURL() { return m_strURL; }
	
	/**
	 * Executes the thread, loading the specified bitmap.
	 */
	@Override
	public void run() {
		Bitmap bm = null;
		
		// Did user give us both a valid context and listener?
		if ((m_cContext != null) && (m_cListener != null)) {
			
			// Special handling of res:// url type
			if (m_strURL.startsWith("res://")) {
				// Attempt to load the drawable image for the given id
				bm = loadBitmapFromResource();
				if (bm != null) {
					m_cListener.bitmapComplete(this, bm);
				}
				else {
					m_cListener.bitmapError(this, "Can't load bitmap from this resource");
				}
			}
		}
	}
	
	/**
	 * Given a resource string id as a URI (res://xxxx), find the drawable reference from the application.
	 * @return the associated bitmap image
	 */
	private Bitmap loadBitmapFromResource() {
		Bitmap		cRet = null;
		BitmapFactory.Options	options = new BitmapFactory.Options();
		int			resID;
		int 		samplesize = 1;
		boolean  	bSuccess = false;
		
		resID = parseResourceURL(m_strURL);
		// Make sure we successfully parsed the resource id
		if (resID != -1) {
			options.inSampleSize = samplesize;
			options.inTargetDensity = DisplayMetrics.DENSITY_DEFAULT;
			// Tries sample sizes 1, 2, 3 and 4. Each OutOfMemoryError raises the size by one, and
			// a failure at 4 ends the loop with a null result.
			while ((samplesize < 5) && !bSuccess) {
				try {	
				    cRet = android.graphics.BitmapFactory.decodeResource(m_cContext.getResources(), resID, options);
				    bSuccess = true;
				}
				catch (OutOfMemoryError e) {
					// Retry with a larger sample size to prevent out of memory
					bSuccess = false;
					options.inSampleSize = ++samplesize;
				}
			}
			if (cRet != null) {
				cRet.setDensity(DisplayMetrics.DENSITY_DEFAULT);
			}
		}
		return cRet;
	}
	
	/**
	 * Given a res:// destignated URL, parse into a resource id integer.
	 * @param url the valid res:// url
	 * @return -1 on error, otherwise the resource id
	 */
	private int parseResourceURL(String url) {
		int 	iRet = -1;
		String	type = "res://";
		int 	iStart = url.toLowerCase().indexOf(type);
		
		if (iStart != -1) {
			iStart += type.length(); 
			String strID = url.substring(iStart);
			try {
				iRet = Integer.parseInt(strID);
			}
			catch (NumberFormatException e) {
				// Failed ot parse resource id part!
			}
		}
		
		return iRet;
	}
}
