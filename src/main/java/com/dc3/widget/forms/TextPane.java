/*
 * Shows a toast-like text pane after a delay and then fades it out. showToast schedules a task on
 * a background Timer. When the task fires, it switches to the activity's UI thread to show the
 * dialog and start the fade_out animation on the root panel. The listener that initAnimation
 * builds once shows the pane when the fade begins and hides it when the fade ends, so the dialog
 * object stays usable for the next showToast call. The activity is kept because both the timer
 * task and the listener post their work through its runOnUiThread.
 */
package com.dc3.widget.forms;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.PixelFormat;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.dc3.widget.layout.LinearPanel;
import com.dc3.widgets.R;

import java.util.Timer;
import java.util.TimerTask;

public class TextPane extends Dialog
{
    /**
     * Needed for runOnUiThread, since Timer tasks run on the Timer's own thread rather than the UI
     * thread.
     */
    private Activity        m_ctx;
    private TextView        m_tvTitle;
    private LinearPanel     m_cRoot;
    private Timer           m_cTimer;
    private Animation       m_cFadeOut;
    
    public TextPane(Activity ctx, int resid_title)
    {
        super(ctx, R.style.transparent_dlg_style);
        
        m_ctx = ctx;
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.text_pane);
        
        m_tvTitle        = (TextView)findViewById(R.id.tv_title);
        m_tvTitle.setText(resid_title);

        m_cRoot = (LinearPanel)findViewById(R.id.toast);
        // One Timer per pane; its single thread runs every delayed show scheduled on this pane.
        m_cTimer = new Timer();        
        m_cFadeOut = initAnimation();
    }

    public TextPane(Activity ctx, String strTitle)
    {
        super(ctx, R.style.transparent_dlg_style);

        m_ctx = ctx;
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        super.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.text_pane);
        
        m_tvTitle = (TextView)findViewById(R.id.tv_title);
        m_tvTitle.setText(strTitle);
        
        m_cRoot = (LinearPanel)findViewById(R.id.toast);
        m_cTimer = new Timer();
        m_cFadeOut = initAnimation();
    }

    /**
     * The delay is in milliseconds before the pane appears. For example, 500 shows it half a
     * second later, and the fade then runs for the animation's own length.
     */
    public void showToast(long millis)
    {
        restartTimer(millis);
    }
    
    public void setMessage(String t)
    {
        m_tvTitle.setText(t);
    }
    
    private void restartTimer(long millis)
    {
        // purge removes cancelled tasks from the timer queue before the new task is added.
        m_cTimer.purge();
        // Captured so that the nested anonymous classes call show on the dialog rather than on
        // themselves.
        final TextPane pane = this;
        m_cTimer.schedule(new TimerTask(){
            public void run()
            {
                // Views may only be touched on the UI thread, so show and startAnimation are
                // posted there.
                m_ctx.runOnUiThread(new Runnable(){
                    public void run()
                    {
                        pane.show();
                        m_cRoot.startAnimation(m_cFadeOut);
                    }
                });
            }
        }, millis);
    }
    
    private Animation initAnimation()
    {
        Animation ret = AnimationUtils.loadAnimation(m_ctx, R.anim.fade_out);
        final TextPane pane = this;
        ret.setAnimationListener(new AnimationListener(){
            public void onAnimationEnd(Animation arg0)
            {
                m_ctx.runOnUiThread(new Runnable(){
                   public void run()
                   {
                       // Uses hide rather than dismiss, which keeps the dialog reusable for the
                       // next showToast.
                       pane.hide();
                   }
                });
            }
            public void onAnimationRepeat(Animation arg0){}
            // Makes sure the pane is visible while the fade runs.
            public void onAnimationStart(Animation arg0)
            {
                m_ctx.runOnUiThread(new Runnable(){
                    public void run()
                    {
                        pane.show();
                    }
                 });
            }
        });
        
        return ret;
    }
}
