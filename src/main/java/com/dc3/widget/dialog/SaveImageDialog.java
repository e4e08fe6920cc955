/*
 * Shows a titled modal dialog with an image and OK and Cancel buttons, built from the
 * save_image_dlg layout. Each constructor looks up the views once and keeps them in fields, so
 * every later setter works on those same widgets. Both buttons start out only dismissing the
 * dialog. Callers may swap in their own click handlers, set a bitmap, show the dialog, and then
 * read or free the bitmap through the image view.
 */
package com.dc3.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dc3.widget.layout.RelativePanel;
import com.dc3.widget.view.MyImageView;
import com.dc3.widgets.R;

public class SaveImageDialog extends Dialog
{
    private RelativePanel   m_cPanel;
    private TextView        m_tvTitle;
    private MyImageView     m_cImageView;
    private Button          m_btnCancel;
    private Button          m_btnOk;
    
    /**
     * Takes the title as a string resource id, which setText resolves through the dialog's context
     * resources.
     */
    public SaveImageDialog(Context ctx, int resid_title)
    {
        super(ctx, R.style.transparent_dlg_style);

        setContentView(R.layout.save_image_dlg);
        
        m_cPanel         = (RelativePanel)findViewById(R.id.dlg_panel);
        m_tvTitle        = (TextView)findViewById(R.id.tv_title);
        m_tvTitle.setText(resid_title);
        
        m_cImageView = (MyImageView)findViewById(R.id.image);

        m_btnCancel = (Button)findViewById(R.id.btn_cancel);
        // Default handler: until the caller installs its own, either button simply closes the
        // dialog.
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

        // Lets the back key cancel the dialog as well as the buttons.
        setCancelable(true);
    }

    /**
     * Same setup as the resource-id constructor, except that the title text is passed directly.
     */
    public SaveImageDialog(Context ctx, String strTitle)
    {
        super(ctx, R.style.transparent_dlg_style);

        setContentView(R.layout.save_image_dlg);
        
        m_cPanel         = (RelativePanel)findViewById(R.id.dlg_panel);
        m_tvTitle        = (TextView)findViewById(R.id.tv_title);
        m_tvTitle.setText(strTitle);
        
        m_cImageView = (MyImageView)findViewById(R.id.image);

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
     * A button holds one click listener, so this replaces the dismiss-only default. The handler
     * must call dismiss itself if the dialog should close.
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

    public void setMessage(String t)
    {
        m_tvTitle.setText(t);
    }
    
    /**
     * Hands the bitmap to the image view. getImage and releaseImage reach that same view, so they
     * act on whatever bitmap it holds.
     */
    public void setImage(Bitmap bm)
    {
        m_cImageView.setImage(bm);
    }
    
    public Bitmap getImage()
    {
        return m_cImageView.getImage();
    }
    
    public void releaseImage()
    {
        m_cImageView.releaseImage();
    }
}
