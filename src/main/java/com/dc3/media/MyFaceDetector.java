package com.dc3.media;

import android.graphics.Bitmap;
import android.media.FaceDetector;

/**
 * Wrapper class around built in FaceDetector class
 */
public class MyFaceDetector
{
	// the face detector object
	private FaceDetector m_cFD;
	// the vector of found faces
	private FaceDetector.Face[] m_caFaces;
	// max number of faces that can be detected by the face detector
	private int m_iMaxNumFaces;
	// detector width and height
	private int m_iInternW;
	private int m_iInternH;
	
	/**
	 * Create this wrapper class
	 * @param w
	 * @param h
	 * @param numFaces
	 */
	public MyFaceDetector(int w, int h, int numFaces)
	{
		m_iInternW = w;
		m_iInternH = h;
		m_iMaxNumFaces = numFaces;
		initFaceDetector();
	}
	
	/**
	 * Detect faces in an image
	 * @param in
	 */
	public MyFace[] detectFaces(Bitmap in)
	{
		MyFace[] caRet = new MyFace[0];

		if (in != null) {
			try {

				// image must be in RGB_565 format!
				Bitmap bm = Bitmap.createScaledBitmap(in, m_iInternW, m_iInternH, true);
				// Results land in the reused m_caFaces; only the first nb entries belong to this
				// call.
				int nb = m_cFD.findFaces(bm, m_caFaces);
				caRet = new MyFace[nb];
				for(int i=0; i<nb; i++) {
					caRet[i] = new MyFace(m_caFaces[i], m_iInternW, m_iInternH);
				}
				
				// createScaledBitmap may return the input itself when the size already matches.
				if (bm != in) bm.recycle();	// the scaled copy only, never the caller's bitmap
			}
			catch (OutOfMemoryError op) {
			}
		}
		
		// Empty when the input is null or scaling runs out of memory.
		return caRet;
	}
	
	/**
	 * Initialize the face detector, has to have exactly size (m_iInternW, m_iInternH)
	 */
	private void initFaceDetector() {
		// create the face detector object
		m_cFD = new FaceDetector(m_iInternW, m_iInternH, m_iMaxNumFaces);
		// The array length is the maximum face count, so findFaces reports at most that many.
		m_caFaces = new FaceDetector.Face[m_iMaxNumFaces];
	}
}
