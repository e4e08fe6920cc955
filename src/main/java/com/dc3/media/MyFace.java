package com.dc3.media;

import android.graphics.PointF;
import android.media.FaceDetector;

/**
 * Simplification layer for exchanging face detection results between the AR system / cameras
 * and the 3D engine. 
 *
 */
public class MyFace
{

	// distance between eyes
	private float m_fEyeDistance;
	// face items ID
	private int m_iItemID;
	// face midpoint position
	private PointF m_cPosition;
	
	/**
	 * Construct face data object
	 */
	public MyFace()
	{
		// The item ID stays -1 until setItemID is called.
		m_fEyeDistance = 1.f;
		m_iItemID      = -1;
		m_cPosition    = new PointF();
	}
	
	/**
	 * Construct face data object from a detected face.
	 * @param face
	 * @param basew
	 * @param baseh
	 */
	public MyFace(FaceDetector.Face face, int basew, int baseh)
	{
		// Allocated before set because getMidPoint from the detector fills an existing PointF.
		m_cPosition    = new PointF();
		set(face, basew, baseh);
	}
	
	/**
	 * Read properties from a detected face
	 * @param face
	 * @param basew
	 * @param baseh
	 */
	public void set(FaceDetector.Face face, int basew, int baseh) {
		// scale detected value to range [0 1]
		m_fEyeDistance = face.eyesDistance() / basew;
		face.getMidPoint(m_cPosition);
		// scale detected value to range [0 1]
		m_cPosition.x /= basew;
		// A midpoint of (160,120) in a 320x240 image gives (0.5,0.5).
		m_cPosition.y /= baseh;
	}
	
	/**
	 * Assign item ID to storable object
	 * @param id
	 */
	public void setItemID(int  id)
	{
		m_iItemID = id;
	}
	
	/**
	 * @return item ID
	 */
	public int getItemID()
	{
		return m_iItemID;
	}
	
	/**
	 * Get face mid position in normalized coordinates
	 * @param point
	 */
	public void getMidPoint(PointF point)
	{
		// Copies into the caller's point, so the stored position is never shared.
		point.x = m_cPosition.x;
		point.y = m_cPosition.y;
	}
	
	/**
	 * Return eye distance relative to the detector width
	 */
	public float eyesDistance()
	{
		return m_fEyeDistance;
	}
}
