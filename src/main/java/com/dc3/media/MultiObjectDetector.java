package com.dc3.media;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.concurrent.Semaphore;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Rect;
import org.opencv.objdetect.CascadeClassifier;

/**
 * Detects multiple cascade models in parallel and returns region (bounding box)
 * for each one in each frame. Each detector's first result is smoothed by a
 * temporal filter.
 */
public class MultiObjectDetector
{
	// application context related to this class
	private Context							m_cCtx;
	// stores N cascades
	private Hashtable<Integer, CascadeClassifier> m_htDetectors;
	// stores the result associated with each cascade
	private Hashtable<Integer, Rect[]>		m_htResults;
	// stores temporal filters for each cascade (objects)
	private Hashtable<Integer, TemporalFilterIf>  m_htFilters;
	// used internally for synchronization purposes
	private final Object					m_cWaitLock;
	/**
	 * Guards the results, the delivered count and the generation check shared by detect and its
	 * worker threads.
	 */
	private final Semaphore					m_cSync;
	private int								m_iCount;
	/**
	 * Volatile so a worker sees a newer call without the semaphore and can drop a stale result
	 * early.
	 */
	private volatile int					m_iGeneration;	// counts the detect() calls
	// temporal filter settings
	private int								mFltLen;
	
	/**
	 * Constructor (receives an application context).
	 */
	public MultiObjectDetector(Context ctx)
	{
		m_cCtx 			= ctx;
		m_htDetectors 	= new Hashtable<Integer, CascadeClassifier>();
		m_htResults 	= new Hashtable<Integer, Rect[]>();
		m_htFilters     = new Hashtable<Integer, TemporalFilterIf>();
		m_cWaitLock 	= new Object();
		m_cSync 	  	= new Semaphore(1);
		mFltLen			= 2;
	}
	
	/**
	 * Return number of detectors.
	 * @return int
	 */
	public int getNumDetectors()
	{
		return m_htDetectors.size();
	}
	
	/**
	 * Get result for detector d.
	 * @param obj_id
	 * @return Rect[]
	 */
	public Rect[] getResult(int obj_id)
	{
		// Null for an id that has not delivered in the current call, because every detect clears
		// the results.
		return m_htResults.get(obj_id);
	}
	
	/**
	 * Get filtered result for detector d.
	 * @param obj_id
	 * @return Rect[]
	 */
	public Rect[] getFilteredResult(int obj_id)
	{
		// An empty array is turned into null, so callers test one case only.
		Rect[] result = m_htResults.get(obj_id);
		
		if(result != null && result.length>0) {
			return result;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Get probability for detector obj_id.
	 * @param obj_id
	 * @return float
	 */
	public float probability(int obj_id)
	{
		// Throws NullPointerException for an id that was never added.
		return m_htFilters.get(obj_id).probability();
	}
	
	/**
	 * Add a new detector (a rew resource of an .xml file is used for defining the detector).
	 * @param res_id
	 * @return boolean
	 */
	public boolean addDetector(int res_id, int obj_id)
	{
		boolean bRet = false;
		
		try 
    	{
			// read model from resources
			InputStream is = m_cCtx.getResources().openRawResource(res_id);
	        // write model to internal storage
			File cascadeDir = m_cCtx.getDir("cascade", Context.MODE_PRIVATE);
			// The model is copied to a file because CascadeClassifier is built from a file path;
			// every overload uses the same name.
			File mCascadeFile = new File(cascadeDir, "cascade.xml");
			FileOutputStream os = new FileOutputStream(mCascadeFile);
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			is.close();
			os.close();

			String strCascadeFilename = mCascadeFile.getAbsolutePath();
			CascadeClassifier cJavaDetector = new CascadeClassifier(strCascadeFilename);
			
			// try to insert the new detector
			if(!m_htDetectors.keySet().contains(obj_id)) {
				m_htDetectors.put(obj_id, cJavaDetector);
				addTempFilter(obj_id);
				bRet = true;
			}

			// The file is needed only while the classifier loads.
			mCascadeFile.delete();
    	}
    	catch (IOException e) 
    	{

    	}
    	
    	// False when the copy throws IOException or the id is already taken.
    	return bRet;
	}
	
	private void addTempFilter(int obj_id)
	{
		// add standard averaging filter
		m_htFilters.put(obj_id, new AverageFilter());
	}
	
	/**
	 * Add a new detector (a new resource as specified in assets is used for defining the model).
	 * @return boolean
	 */
	public boolean addDetector(AssetManager amgr, String apath, int obj_id)
	{
		boolean bRet = false;
		
		try 
    	{
			// read model from assets
			InputStream is = amgr.open(apath);
	        // write model to internal storage
			File cascadeDir = m_cCtx.getDir("cascade", Context.MODE_PRIVATE);
			File mCascadeFile = new File(cascadeDir, "cascade.xml");
			FileOutputStream os = new FileOutputStream(mCascadeFile);
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = is.read(buffer)) != -1) {
				os.write(buffer, 0, bytesRead);
			}
			is.close();
			os.close();

			String strCascadeFilename = mCascadeFile.getAbsolutePath();
			CascadeClassifier cJavaDetector = new CascadeClassifier(strCascadeFilename);
			
			// try to insert the new detector
			if(!m_htDetectors.keySet().contains(obj_id)) {
				m_htDetectors.put(obj_id, cJavaDetector);
				addTempFilter(obj_id);
				bRet = true;
			}

			mCascadeFile.delete();
    	}
    	catch (IOException e) 
    	{

    	}
    	
    	return bRet;
	}
	
	/**
	 * Add a new detector (the cascade_path specifies the path to the detector .xml file).
	 * @param cascade_path
	 * @return boolean
	 */
	public boolean addDetector(String cascade_path, int obj_id)
	{
		boolean bRet = false;
		boolean bOk = false;
		
        // model cascade
		File mCascadeFile = new File(cascade_path);
		if(mCascadeFile.exists()) {
			String strCascadeFilename = mCascadeFile.getAbsolutePath();
			CascadeClassifier cJavaDetector = new CascadeClassifier();
			// An unreadable model makes load return false, and then nothing is added.
			bOk = cJavaDetector.load(strCascadeFilename);
			// try to insert the new detector
			if(bOk) {
				if(!m_htDetectors.keySet().contains(obj_id)) {
					m_htDetectors.put(obj_id, cJavaDetector);
					addTempFilter(obj_id);
					bRet = true;
				}
			}
		}

    	return bRet;
	}
	
	/**
	 * Run detection on an image.
	 * @param mGray
	 * @param sx
	 * @param sy
	 */
	public synchronized void detect(final Mat mGray, final float sx, final float sy)
	{
		// clear output vector; the threads of an earlier call deliver nothing from now on
		m_cSync.acquireUninterruptibly();
		m_htResults.clear();
		m_iCount = 0;
		// Stamps this call; workers compare it before and after filtering.
		final int generation = ++m_iGeneration;
		m_cSync.release();
		
		// One thread per detector; all of them read the same mGray concurrently.
		for(final Integer key : m_htDetectors.keySet()) {
			final CascadeClassifier cascade = m_htDetectors.get(key);
			
			// create new thread
			Thread th = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						Rect[] result = detectObjects(mGray, sx, sy, cascade);
						// Leaving here also keeps a stale frame from moving the filter.
						if(generation != m_iGeneration) return;	// outlived the wait of its call
						// add temporal filter
						TemporalFilterIf flt = m_htFilters.get(key);
						if(result.length > 0) {
							// set
							if(flt.probability() < 0.8f) {
								flt.reset(result[0]);
							}
							// update filter
							flt.update(result[0]);
							// filter response
							result[0] = flt.response();
						}
						else {
							flt.update(null);
						}
						m_cSync.acquire();
						// Checked again under the semaphore because a new detect may have cleared
						// the results since the first check.
						if(generation == m_iGeneration) {
							m_htResults.put(key, result);
							m_iCount++;
						}
						// check whether all detectors have delivered their results
						if(m_iCount == m_htDetectors.size()) {
							// trigger signal that the job has been done (release lock for waiting threads)
							synchronized (m_cWaitLock) {
								// The worker takes the monitor to notify, so this cannot fall
								// between detect's count check and its wait.
								m_cWaitLock.notify();
							}
						}
						m_cSync.release();
					} catch (InterruptedException e) {
						// release sync lock for waiting threads
						m_cSync.release();
					}
				}
			});
			th.start();
		}
		
		// wait on lock until all threads have delivered their results
		try {
			synchronized (m_cWaitLock) {
				// The check and the wait share the monitor, so a notification is not missed; the
				// 500 ms bound lets detect return when a worker is slow.
				if(m_iCount < m_htDetectors.size()) m_cWaitLock.wait(500);
			}
		} catch (InterruptedException e) {
			
		}
	}
	
	private Rect[] detectObjects(Mat mGray, float sx, float sy, CascadeClassifier cascade)
	{
		MatOfRect objects = new MatOfRect();
		// <---- Detect objects
		cascade.detectMultiScale(mGray, objects);
		// copy detection results to returnable list
		Rect[] objArray = objects.toArray();
		// scale the objects to compensate for resized image
		if(objArray.length > 0) {
			scaleObjects(objArray, sx, sy);
		}
		
		return objArray;
	}
	
	private void scaleObjects(Rect[] objects, float scalex, float scaley)
	{
		for(int i=0; i<objects.length; i++) {
			float fx = objects[i].x;
			float fy = objects[i].y;
			
			// For example, x = 40 with sx = 2.5 becomes 100.
			fx = fx * scalex;	// to the coordinates of the full image
			fy = fy * scaley;
			
			// Position rounds to the nearest pixel, but the compound width and height assignments
			// truncate: 33 * 1.5 = 49.5 gives 49.
			objects[i].x = (int) ((fx + 0.5f));
			objects[i].y = (int) ((fy + 0.5f));
			
			// width
			objects[i].width *= scalex;
			// height
			objects[i].height *= scaley;
		}
	}
}
