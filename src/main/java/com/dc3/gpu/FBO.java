/*
 * Wraps a GLES 2.0 framebuffer that has a color and a depth renderbuffer, plus a texture sized
 * from a VideoFormat, and exposes it as a MediaSampleIf. create() runs init() under the lock.
 * init() first deletes any earlier GL names, then generates new ones, attaches storage, allocates
 * an empty texture and records in m_bInitialized whether the framebuffer is complete.
 * setVideoFormat changes the size or pixel format and clears that flag, so a caller checking
 * isBufferInitialized knows to call create again. bind() makes the framebuffer current and, when
 * render-to-texture is enabled, attaches the texture as color attachment 0 in place of the
 * renderbuffer.
 */
package com.dc3.gpu;

import android.opengl.GLES20;
import android.util.Log;

import com.dc3.media.filtergraph.MediaSampleIf;
import com.dc3.media.format.MediaFormat;
import com.dc3.media.format.PixelFormat;
import com.dc3.media.format.VideoFormat;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL;

public class FBO implements MediaSampleIf {

	/**
	 * Lock shared by bind, unbind, destroy, setVideoFormat, create and isBufferInitialized, so
	 * that GL names and the initialized flag change together.
	 */
	private Object m_cSync = new Object();
	/**
	 * Zero-length until init() runs, so destroy() before create() deletes nothing; the same holds
	 * for the two buffers below.
	 */
	private IntBuffer m_cFrameBufferIDs = IntBuffer.allocate( 0 );
	private IntBuffer m_cRenderBufferIDs = IntBuffer.allocate( 0 );
	private IntBuffer m_cTextureIDs = IntBuffer.allocate( 0 );
	private VideoFormat m_cVideoFormat;
	/**
	 * Stays 0 until create(), and binding 0 selects the context's default framebuffer.
	 */
	private int m_iFBO;
	private int m_iTexID;

	private int m_iDepth;
	private int m_iColor;
	/**
	 * Read on every bind(), so a change takes effect at the next bind().
	 */
	private boolean m_bTextureEnabled;
	private boolean m_bInitialized;

	/**
	 * Makes no GL calls, so it can run without a current context; create() must follow before use.
	 */
	public FBO( int w, int h ) {
		this.m_cVideoFormat = new VideoFormat( w, h, PixelFormat.PIXEL_FORMAT_RGB565, 29.97f );
	}

	/**
	 * pix_fmt should be one of the cases in init()'s switch, otherwise the GL format arguments
	 * stay -1.
	 */
	public FBO( int w, int h, int pix_fmt ) {
		this.m_cVideoFormat = new VideoFormat( w, h, pix_fmt, 29.97f );
	}

	protected void finalize() {
		this.destroy();
	}

	public void bind() {

		synchronized( m_cSync ) {

			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, m_iFBO );

			// Replaces the color renderbuffer that init() attached at COLOR_ATTACHMENT0, so
			// drawing then lands in m_iTexID.
			if( m_bTextureEnabled )
				GLES20.glFramebufferTexture2D( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, m_iTexID, 0 );

		}

	}

	/**
	 * Restores the default framebuffer so that later drawing goes back to the context surface.
	 */
	public void unbind() {

		synchronized( m_cSync ) {

			GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0 );

		}

	}

	public void enableRenderToTexture( boolean b ) {

		m_bTextureEnabled = b;

	}

	public void destroy() {

		synchronized( m_cSync ) {

			// array().length is the capacity: 0 before init, and 3, 1 and 1 names after it.
			GLES20.glDeleteRenderbuffers( m_cRenderBufferIDs.array().length, m_cRenderBufferIDs );
			GLES20.glDeleteFramebuffers( m_cFrameBufferIDs.array().length, m_cFrameBufferIDs );
			GLES20.glDeleteTextures( m_cTextureIDs.array().length, m_cTextureIDs );
			// forget the deleted names, so that they are not deleted again
			m_cRenderBufferIDs = IntBuffer.allocate( 0 );
			m_cFrameBufferIDs = IntBuffer.allocate( 0 );
			m_cTextureIDs = IntBuffer.allocate( 0 );

		}

	}

	/**
	 * Mutates the same VideoFormat that getMediaFormat hands out; the GL objects keep their old
	 * size until create() runs again.
	 */
	public void setVideoFormat( int w, int h, int pixfmt ) {

		synchronized( m_cSync ) {

			this.m_cVideoFormat.width( w );
			this.m_cVideoFormat.height( h );
			this.m_cVideoFormat.pixfmt( pixfmt );
			this.m_bInitialized = false;

		}

	}

	public MediaFormat getMediaFormat() {
		return this.m_cVideoFormat;
	}

	/**
	 * Binds the render texture on the active unit for sampling, with linear filtering and edge
	 * clamping; it takes no lock.
	 */
	public void bindBuffer() {

		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_iTexID );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

	}

	public void unbindBuffer() {

		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, 0 );

	}

	public byte[] lockData() {
		return null;
	}

	public void releaseData( boolean set_changed ) {
		return;
	}

	/**
	 * ctx is not used; init() issues static GLES20 calls against whatever context is current on
	 * this thread.
	 */
	public boolean create( GL ctx ) {

		boolean bRet = false;

		synchronized( m_cSync ) {

			bRet = this.init();

		}

		return bRet;

	}

	public boolean isBufferInitialized() {

		boolean b = false;

		synchronized( m_cSync ) {

			b = m_bInitialized;

		}

		return b;

	}

	private boolean init() {

		boolean bRet = false;

		// destroy current instance
		this.destroy();

		// create object
		m_cFrameBufferIDs = IntBuffer.allocate( 1 );
		// Three names: depth, color and a third that is generated but never given storage.
		m_cRenderBufferIDs = IntBuffer.allocate( 3 );
		m_cTextureIDs = IntBuffer.allocate( 1 );

		GLES20.glGenFramebuffers( 1, m_cFrameBufferIDs );
		GLES20.glGenTextures( 1, m_cTextureIDs );

		m_iFBO = m_cFrameBufferIDs.get( 0 );
		m_iTexID = m_cTextureIDs.get( 0 );

		// bind frame buffer
		GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, m_iFBO );

		GLES20.glGenRenderbuffers( 3, m_cRenderBufferIDs );

		m_iDepth = m_cRenderBufferIDs.get( 0 ); // depth
		m_iColor = m_cRenderBufferIDs.get( 1 ); // color
		// The third name is not kept in a field, but destroy() still deletes it through the
		// buffer.
		m_cRenderBufferIDs.get( 2 ); // stencil, unused

		int internal_fmt = -1;
		int buf_type = -1;
		int fmt = -1;
		int w = this.m_cVideoFormat.width();
		int h = this.m_cVideoFormat.height();

		// For example, RGB565 gives a GL_RGB565 renderbuffer and a GL_RGB texture of type 5_6_5,
		// while the three 32-bit formats give a GL_RGBA4 renderbuffer and a GL_RGBA texture of
		// unsigned bytes.
		switch( this.m_cVideoFormat.pixfmt() ) {
		case PixelFormat.PIXEL_FORMAT_RGB565:
			internal_fmt = GLES20.GL_RGB565;
			buf_type = GLES20.GL_UNSIGNED_SHORT_5_6_5;
			fmt = GLES20.GL_RGB;
			break;

		case PixelFormat.PIXEL_FORMAT_ARGB32:
		case PixelFormat.PIXEL_FORMAT_RGBA32:
		case PixelFormat.PIXEL_FORMAT_BGRA32:
			internal_fmt = GLES20.GL_RGBA4;
			buf_type = GLES20.GL_UNSIGNED_BYTE;
			fmt = GLES20.GL_RGBA;
			break;

		}

		// color buffer
		GLES20.glBindRenderbuffer( GLES20.GL_RENDERBUFFER, m_iColor );
		GLES20.glRenderbufferStorage( GLES20.GL_RENDERBUFFER, internal_fmt, w, h );
		GLES20.glFramebufferRenderbuffer( GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_RENDERBUFFER, m_iColor );

		// depth buffer
		GLES20.glBindRenderbuffer( GLES20.GL_RENDERBUFFER, m_iDepth );
		GLES20.glRenderbufferStorage( GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, w, h );
		GLES20.glFramebufferRenderbuffer( GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, m_iDepth );

		/*
		 * Set up the texture used for render-to-texture
		 */
		GLES20.glBindTexture( GLES20.GL_TEXTURE_2D, m_iTexID );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
		GLES20.glTexParameteri( GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
		// Null data allocates w×h texture storage with undefined contents; the texture is only
		// attached later, by bind().
		GLES20.glTexImage2D( GLES20.GL_TEXTURE_2D, 0, fmt, w, h, 0, fmt, buf_type, null );

		/*
		 * Check status
		 */
		int status = GLES20.glCheckFramebufferStatus( GLES20.GL_FRAMEBUFFER );
		// The status is checked while the color renderbuffer, not the texture, is at attachment 0.
		switch( status ) {

		case GLES20.GL_FRAMEBUFFER_UNSUPPORTED:
			Log.e( "log", "GL_FRAMEBUFFER_UNSUPPORTED" );
			break;

		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT:
			Log.e( "log", "GL_FRAMEBUFFER_INCOMPLETE_MISSING_ATTACHMENT" );
			break;

		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT:
			Log.e( "log", "GL_FRAMEBUFFER_INCOMPLETE_ATTACHMENT" );
			break;

		case GLES20.GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS:
			Log.e( "log", "GL_FRAMEBUFFER_INCOMPLETE_DIMENSIONS" );
			break;

		case GLES20.GL_FRAMEBUFFER_COMPLETE:
			Log.d( "log", "GL_FRAMEBUFFER_COMPLETE" );
			bRet = true;
			break;

		// Any other status returns false without logging.
		default:
			bRet = false;
			break;

		}

		this.m_bInitialized = bRet;

		return bRet;

	}

}
