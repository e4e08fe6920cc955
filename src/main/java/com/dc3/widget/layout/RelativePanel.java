/*
 * A RelativeLayout that draws a rounded, translucent dark grey box with a thin white outline
 * behind its children. The paints are created once in init and reused by dispatchDraw on every
 * frame.
 */
package com.dc3.widget.layout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class RelativePanel extends RelativeLayout
{
    private Paint           m_cInnerPaint;
    private Paint           m_cBorderPaint;
    
    public RelativePanel(Context context)
    {
        super(context);
    
        init();
    }

    public RelativePanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    
        init();
    }

    public RelativePanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    
        init();
    }

    protected void dispatchDraw(Canvas canvas)
    {
        RectF drawRect = new RectF();
        // Covers the full measured size with a fixed 15px corner radius, whatever the panel's
        // height.
        drawRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());

        canvas.drawRoundRect(drawRect, 15, 15, m_cInnerPaint);
        canvas.drawRoundRect(drawRect, 15, 15, m_cBorderPaint);
        // Drawing the children last keeps them above the box.
        super.dispatchDraw(canvas);
    }
    
    private void init()
    {
        m_cInnerPaint = new Paint();
        // An alpha of 225 out of 255 leaves the fill about 88% opaque.
        m_cInnerPaint.setARGB(225, 75, 75, 75);
        m_cInnerPaint.setAntiAlias(true);
        
        m_cBorderPaint = new Paint();
        m_cBorderPaint.setARGB(255, 255, 255, 255);
        m_cBorderPaint.setAntiAlias(true);
        m_cBorderPaint.setStyle(Paint.Style.STROKE);
        m_cBorderPaint.setStrokeWidth(2);
    }
}
