/*
 * A LinearLayout that paints its own rounded background, a mostly opaque dark grey fill with a
 * white border, beneath its children. init sets both paints and the stroke width once, and
 * dispatchDraw reuses them on every frame.
 */
package com.dc3.widget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class LinearPanel extends LinearLayout
{
    private Paint           m_cInnerPaint;
    private Paint           m_cBorderPaint;
    private int             m_iStrokeWidth;
    
    public LinearPanel(Context context)
    {
        super(context);
    
        init();
    }

    public LinearPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    
        init();
    }

    protected void dispatchDraw(Canvas canvas)
    {
        RectF drawRect = new RectF();
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        // Insets the box by half the stroke width, since a stroke is centred on its path. With
        // width 5, integer division gives 2, so a 100x50 panel draws from (2,2) to (98,48).
        drawRect.set(m_iStrokeWidth / 2, m_iStrokeWidth / 2, 
                w - m_iStrokeWidth / 2, h - m_iStrokeWidth / 2);

        // The corner radius scales with height: 1% of a 200px-tall panel is 2px.
        float rx = h * 0.01f;
        float ry = h * 0.01f;
        canvas.drawRoundRect(drawRect, rx, ry, m_cInnerPaint);
        canvas.drawRoundRect(drawRect, rx, ry, m_cBorderPaint);
        
        // Children are drawn after the background so they stay on top.
        super.dispatchDraw(canvas);
    }
    
    private void init()
    {
        m_iStrokeWidth = 5;
        m_cInnerPaint = new Paint();
        m_cInnerPaint.setARGB(225, 75, 75, 75);
        m_cInnerPaint.setAntiAlias(true);
        
        m_cBorderPaint = new Paint();
        m_cBorderPaint.setARGB(255, 255, 255, 255);
        m_cBorderPaint.setAntiAlias(true);
        m_cBorderPaint.setStyle(Paint.Style.STROKE);
        m_cBorderPaint.setStrokeWidth(m_iStrokeWidth);
    }
}
