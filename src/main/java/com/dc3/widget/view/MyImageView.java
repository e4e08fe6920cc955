/*
 * Draws a stored bitmap rotated about the canvas center by an angle for the screen orientation
 * plus a caller-set angle, then optionally a white stroked border sized as a fraction of the
 * layout width. setImage, rotate and setBorder store their values under one shared lock object,
 * and onDraw reads the bitmap and angle under the same lock. The border check runs after the lock
 * is released. setImage posts an invalidate, while rotate and setBorder take effect on the next
 * redraw. getImage and releaseImage don't take the lock.
 */
package com.dc3.widget.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;

public class MyImageView extends ImageView
{
	private Display m_cDisplay;	
	private float m_fRotation;
	
	private Object m_cSync;
	private Bitmap m_cBM;	
	private Paint m_cBorderPaint;
	/**
	 * Fraction of the layout width used as the border stroke width; 0 draws no border.
	 */
	private float m_fStrokeWidthPercent;
	
	public MyImageView(Context context)
	{
		super(context);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        m_cDisplay = wm.getDefaultDisplay();
        initBorderPaint();
		m_cSync = new Object();	
	}
	public MyImageView(Context context, AttributeSet attrs)
	{
		super(context , attrs);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        m_cDisplay = wm.getDefaultDisplay();
        initBorderPaint();
		m_cSync = new Object();
	}
	public MyImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context , attrs, defStyle);
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        m_cDisplay = wm.getDefaultDisplay();
        initBorderPaint();
		m_cSync = new Object();
	}
	
	/**
	 * Negative input is clamped to 0, which turns the border off.
	 */
	public void setBorder(float strokeWidthPercent)
	{
		synchronized (m_cSync)
		{
			m_fStrokeWidthPercent = strokeWidthPercent;
			if (m_fStrokeWidthPercent < 0.0f)
				m_fStrokeWidthPercent = 0.0f;
		}
	}
	/**
	 * Stores an extra angle in degrees that onDraw adds to the orientation angle; no redraw is
	 * requested here.
	 */
	public void rotate(float degree)
	{
		synchronized (m_cSync)
		{
			m_fRotation = degree;
		}
	}
	public void setImage(Bitmap bm)
	{
		synchronized (m_cSync)
		{
			try
			{
				m_cBM = bm;				
				postInvalidate();
			}
			catch (RuntimeException e1) { }
			catch (OutOfMemoryError e2) { }
		}
    }
	public Bitmap getImage()
	{
		return m_cBM; 
    }
	/**
	 * Recycles the bitmap and clears the reference, so onDraw stops passing it to setImageBitmap.
	 */
	public void releaseImage()
	{
		if (m_cBM != null)
		{
			m_cBM.recycle();			
			m_cBM = null;
			System.gc();
		}
    }
	
	@Override
	public void onDraw(Canvas c)
	{		
		float rot = 0;
		// Portrait adds no turn and landscape turns -90 degrees; square or any other value leaves
		// rot at 0.
		int currentOrientation = getScreenOrientation();
		switch(currentOrientation)
        {
			case Configuration.ORIENTATION_PORTRAIT:
					rot = 0.0f;
				break;
			case Configuration.ORIENTATION_LANDSCAPE:			
					rot = -90.0f;
				break;				
		}		
		
		synchronized (m_cSync)
		{		
			// Pivots on the canvas center, so landscape with m_fRotation 30 gives -60 degrees.
			c.rotate(rot + m_fRotation, c.getWidth()/2, c.getHeight()/2);
			if (m_cBM != null)
			{
				// The stored bitmap is handed to ImageView on every draw, so super.onDraw paints
				// the latest image set.
				super.setImageBitmap(m_cBM);
			}
			try
			{
				super.onDraw(c);
			}
			catch(Exception e)
			{
				Log.e("log","MyImageView: " +e.toString());
			}
		}
		
		if(m_fStrokeWidthPercent > 0.0f)
		{
    		int w = getLayoutParams().width;
    		int h = getLayoutParams().height;
    		// Rounds width times fraction to whole pixels: w 200 and 0.05 give 10.5, cast to 10.
    		int border = (int)(w*m_fStrokeWidthPercent + 0.5f);
    		m_cBorderPaint.setStrokeWidth(border);    		
    		// w and h come from the layout params, not the measured size, and the rectangle stops
    		// one border width short of the right and bottom edges.
    		final Rect rc = new Rect(0, 0, w - border, h - border);    		
    		c.drawRect(rc, m_cBorderPaint);
		}		
	}
	
	private void initBorderPaint()
	{
		m_cBorderPaint = new Paint();
		m_cBorderPaint.setColor(Color.WHITE);
		m_cBorderPaint.setStrokeWidth(0);
		m_cBorderPaint.setStyle(Paint.Style.STROKE);
		m_fStrokeWidthPercent = 0.0f;
	}

	private int getScreenOrientation()
	{		
	    // the display's rotation (Surface.ROTATION_*) is no orientation: the configuration holds it
	    Configuration config = getResources().getConfiguration();	        
	    int orientation = config.orientation;
	    if (orientation == Configuration.ORIENTATION_UNDEFINED)
	    {
	        // Fall back to comparing the display dimensions
	        if ( m_cDisplay.getWidth() == m_cDisplay.getHeight())
	            orientation = Configuration.ORIENTATION_SQUARE;	            
	        else
	        {
	            if( m_cDisplay.getWidth() < m_cDisplay.getHeight())
	                orientation = Configuration.ORIENTATION_PORTRAIT;	                
	            else 
	                orientation = Configuration.ORIENTATION_LANDSCAPE;
	        }
	    }
	    return orientation;
	}
}
