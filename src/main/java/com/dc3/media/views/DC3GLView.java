/*
 * GLSurfaceView that asks for an OpenGL ES 2.0 context and installs a FilterGraph as its renderer,
 * reachable through getFilterGraph(). On pause it pauses the GL thread, calls destroy() on the
 * graph and requests garbage collection. Resume only resumes the GL thread, and the onRestart,
 * onDestroy and onStop hooks do nothing.
 */
package com.dc3.media.views;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import com.dc3.media.filtergraph.FilterGraph;

/**
 * Simple extension for default GLView, add a filter graph
 * 
 */
public class DC3GLView extends GLSurfaceView {

	private FilterGraph m_cRenderer;

	public final FilterGraph getFilterGraph() { return m_cRenderer; }

	public DC3GLView(Context context) {
		super(context);
		init();
	}

	public DC3GLView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		// Only the constructor used for XML inflation sets the render mode explicitly.
		this.setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	// life cycle callbacks
	public void onRestart() { 
	}
	public void onDestroy() { 
	}
	public void onStop() { 
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.i("log", "GLView:onPause called");
		// schedule graph destruction
		if (m_cRenderer != null) {
			Log.i("log", "GLView:schedule graph destruction" );
			// The graph object is kept and only its destroy() runs, so m_cRenderer stays non-null
			// after a pause.
			m_cRenderer.destroy();
			// call GC here
			System.gc();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i("log", "GLView:onResume called");
	}

	/**
	 * Initialization
	 */
	private void init() {
		// Any failure here is only logged. If it occurs before the FilterGraph is built,
		// m_cRenderer stays null and no renderer is set, which is why onPause checks for null.
		try {
			setEGLContextClientVersion(2);
			// Requests 8 bits each for red, green, blue and alpha, a 16-bit depth buffer and no
			// stencil; with the translucent holder format, the alpha channel lets the view blend
			// over what lies beneath.
			setEGLConfigChooser(8,8,8,8, 16, 0);
			getHolder().setFormat(PixelFormat.TRANSLUCENT);
			setDebugFlags(DEBUG_CHECK_GL_ERROR);
			m_cRenderer = new FilterGraph(this);
			setRenderer(m_cRenderer);
		} catch(Throwable e) {
			Log.e("log", "setEGLContext(2) failed");
		}
	}
}
