/*
 * Builds a translucent, untitled, fullscreen OK/Cancel dialog from the ok_cancel_dlg layout, with
 * its title and buttons inside a LinearPanel. The constructors set up the window before any
 * content is attached. They then keep the panel, title and buttons in fields that the later
 * setters use. Both buttons dismiss by default until the caller replaces their listeners, and the
 * panel can be rotated without turning the window.
 */
package com.dc3.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.dc3.widget.layout.LinearPanel;
import com.dc3.widgets.R;

public class SimpleDialog extends Dialog
{
    private LinearPanel     m_cPanel;
    private TextView        m_tvTitle;
    private Button          m_btnCancel;
    private Button          m_btnOk;
    
    public SimpleDialog(Context ctx, int resid_title)
    {
        super(ctx, R.style.transparent_dlg_style);
        
        // Window format and features are set before setContentView because Android rejects
        // requestWindowFeature once content has been added.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The fullscreen flag hides the status bar while this dialog's window is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ok_cancel_dlg);
        
        m_cPanel         = (LinearPanel)findViewById(R.id.dlg_panel);
        m_tvTitle        = (TextView)findViewById(R.id.tv_title);
        m_tvTitle.setText(resid_title);
        
        m_btnCancel = (Button)findViewById(R.id.btn_cancel);
        m_btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        m_btnOk = (Button)findViewById(R.id.btn_ok);
        m_btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        setCancelable(true);
    }

    /**
     * Identical to the resource-id constructor except that the title text is passed as a string.
     */
    public SimpleDialog(Context ctx, String strTitle)
    {
        super(ctx, R.style.transparent_dlg_style);
        
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.ok_cancel_dlg);
        
        m_cPanel         = (LinearPanel)findViewById(R.id.dlg_panel);
        m_tvTitle        = (TextView)findViewById(R.id.tv_title);
        m_tvTitle.setText(strTitle);
        
        m_btnCancel = (Button)findViewById(R.id.btn_cancel);
        m_btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        m_btnOk = (Button)findViewById(R.id.btn_ok);
        m_btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            {
                dismiss();
            }
        });

        setCancelable(true);
    }
    
    /**
     * Rotates only the panel view about its pivot, which is its centre by default. The dialog
     * window itself stays unrotated.
     */
    public void setRotation(float degree)
    {
        m_cPanel.setRotation(degree);
    }

    /**
     * Replaces the default dismiss listener, so a handler that should close the dialog has to
     * dismiss it itself.
     */
    public void setOnOK(View.OnClickListener handler)
    {
        m_btnOk.setOnClickListener(handler);
    }

    public void setOnCancel(View.OnClickListener handler)
    {
        m_btnCancel.setOnClickListener(handler);
    }

    public void show()
    {
        super.show();
    }

    /**
     * Reuses the title view for the message, so this overwrites the title set in the constructor.
     */
    public void setMessage(String t)
    {
        m_tvTitle.setText(t);
    }
}
