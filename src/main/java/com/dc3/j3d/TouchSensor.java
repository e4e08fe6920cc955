/*
 * A group whose children form a tap target. Scene3D draws those children in this sensor's flat
 * color and compares the pixel under a tap with the RGB565 code computed here; on a match, fire
 * posts the registered runnable to its handler.
 */
package com.dc3.j3d;

import android.os.Handler;

public class TouchSensor extends Group
{
	private float[]					m_faRGB;
	private short					m_sPickColor;
	private Runnable				m_cActionRunnable;
	private Handler					m_cActionHandler;
	
	public TouchSensor( String id, float r, float g, float b )
	{
		super( id );
		m_faRGB = new float[ 3 ];
		m_faRGB[ 0 ] = r;
		m_faRGB[ 1 ] = g;
		m_faRGB[ 2 ] = b;
		
		// Channels are expected in 0..1, rounded to 0..255, and then reduced to their top 5, 6 and
		// 5 bits. For example, 1, 0.5, 0 gives 255, 128, 0, which packs to 0xFC00.
		short sr = (short) (r * 255.0f + 0.5f);
		short sg = (short) (g * 255.0f + 0.5f);
		short sb = (short) (b * 255.0f + 0.5f);
		m_sPickColor = (short) ((( sr << 8) & 0xF800) | (( sg << 3 ) & 0x07E0) | (( sb >> 3 ) & 0x001F));
	}
	
	/**
	 * Returns the stored array itself, so changes through it alter the drawn color but not the
	 * packed match code.
	 */
	public float[] getPickColorRGB888()
	{
		return m_faRGB;
	}
	
	public short getPickColorRGB565()
	{
		return m_sPickColor;
	}
	
	@Override
	public boolean addChild( SFNode n )
	{
		boolean bRet = super.addChild( n );
		
		return bRet;
	}
	
	// calls the object's custom on touch handler
	public void fire()
	{
		lock();
		
		if( m_cActionHandler != null && m_cActionRunnable != null )
		{
			m_cActionHandler.post( m_cActionRunnable );
		}
		
		unlock();
	}
	
	public void setOnTouchHandler( Handler hd, Runnable r )
	{
		lock();
		
		m_cActionHandler =  hd;
		m_cActionRunnable = r;
		
		unlock();
	}
}
