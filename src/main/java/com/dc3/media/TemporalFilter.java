package com.dc3.media;

import org.opencv.core.Rect;

/**
 * Temporal filter that filters out object positions over time.
 *
 */
public class TemporalFilter implements TemporalFilterIf
{
	// filter length in number of observations
	private int m_iLen;
	// a vector with observations (1) or misses (0) of objects
	private float[] m_baExist;
	// object positions in occurrences of 1's
	private Rect[] m_aObjects;
	// the filtered position result
	private Rect m_cOut;
	// filter probability
	private float m_fProb;
	// filter set to initialized
	private boolean m_bInitialized;
	
	/**
	 * The length must be at least 1; update does nothing and response is null until the first
	 * reset.
	 */
	public TemporalFilter(int len) {
		m_iLen = len;
		m_baExist = new float[m_iLen];
		m_aObjects = new Rect[m_iLen];
	}
	
	public void reset(Rect bbox)
	{
		// clear distances and existence vector
		for(int i=0; i<m_iLen; i++) {
			m_baExist[i] = 0;
			// Every slot gets a copy of the box, so the first mean equals it; only the latest slot
			// counts as seen.
			m_aObjects[i] = new Rect(bbox.x, bbox.y, bbox.width, bbox.height);
		}
		// create first detection in latest time slot
		m_baExist[m_iLen - 1] = 1;
		// create result object
		m_cOut = new Rect(bbox.x, bbox.y, bbox.width, bbox.height);
		// filter is now initialized
		m_bInitialized = true;
	}
	
	public void update(Rect bbox)
	{
		if(!m_bInitialized) {
			return;
		}
		
		// filter length == 1, merely copy input to output
		if(m_iLen < 2) {
			if(bbox != null) {
				m_cOut.x = bbox.x;
				m_cOut.y = bbox.y;
				m_cOut.width = bbox.width;
				m_cOut.height = bbox.height;
				m_fProb = 1.0f;
			}
			else {
				m_fProb = 0.0f;
			}
		}
		// filter length > 1, apply real filter function
		else
		{
			// shift observations
			for(int i=1; i<m_iLen; i++) {
				// Fields are copied instead of references, so each slot keeps its own Rect.
				m_aObjects[i-1].x = m_aObjects[i].x;
				m_aObjects[i-1].y = m_aObjects[i].y;
				m_aObjects[i-1].width = m_aObjects[i].width;
				m_aObjects[i-1].height = m_aObjects[i].height;
				m_baExist[i-1] = m_baExist[i];
			}
			// set latest observation in place
			if(bbox != null) {
				// new observation
				m_aObjects[m_iLen - 1].x = bbox.x;
				m_aObjects[m_iLen - 1].y = bbox.y;
				m_aObjects[m_iLen - 1].width = bbox.width;
				m_aObjects[m_iLen - 1].height = bbox.height;
				m_baExist[m_iLen - 1] = 1;
			}
			else {
				// On a miss the latest slot keeps the previous box, so the last position stays in
				// the mean.
				m_baExist[m_iLen - 1] = 0;
			}
			
			// process new data
			m_cOut = new Rect();
			m_fProb = 0.0f;
			
			for(int i=0; i<m_iLen; i++) {
				m_cOut.x += m_aObjects[i].x;
				m_cOut.y += m_aObjects[i].y;
				m_cOut.width += m_aObjects[i].width;
				m_cOut.height += m_aObjects[i].height;
				
				m_fProb += m_baExist[i];
			}
			
			// mean value
			m_cOut.x = (int)(((float)m_cOut.x / m_iLen) + 0.5f);
			m_cOut.y = (int)(((float)m_cOut.y / m_iLen) + 0.5f);
			m_cOut.width = (int)(((float)m_cOut.width / m_iLen) + 0.5f);
			m_cOut.height = (int)(((float)m_cOut.height / m_iLen) + 0.5f);
			// probability
			m_fProb /= m_iLen;
			
			// store the filtered result as the latest observation
			m_aObjects[m_iLen - 1].x = m_cOut.x;
			m_aObjects[m_iLen - 1].y = m_cOut.y;
			m_aObjects[m_iLen - 1].width = m_cOut.width;
			m_aObjects[m_iLen - 1].height = m_cOut.height;
			// Feeding the mean and the probability back makes older frames keep pulling on later
			// results.
			m_baExist[m_iLen - 1] = m_fProb;
		}
	}
	
	public float probability()
	{
		return m_fProb;
	}
	
	public Rect response()
	{
		return m_cOut;
	}
}
