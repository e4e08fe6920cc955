package com.dc3.gpu;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;

import com.dc3.media.format.PixelFormat;
import com.dc3.media.format.VideoFormat;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL;

import org.opencv.core.CvType;
import org.opencv.core.MatOfByte;

/** Texture containing raw bitmap/pixel data. */
public class ImageTexture extends TextureBase {

	private static final String TAG = ImageTexture.class.toString();

	private VideoFormat m_cFormat;
	private Bitmap m_cBitmap;
	private ByteBuffer m_cBuffer;
	private boolean m_bUpdate;
	private boolean mReady;
	/**
	 * Guards m_cBuffer, m_cFormat, mReady and m_bUpdate between the GL thread and threads that set
	 * pixels.
	 */
	private Object m_cSync;

	/**
	 * Constructor.
	 * @param fmt - VideoFormat containing texture data format. 
	 */
	public ImageTexture( VideoFormat fmt ) {

		m_iRenderTarget = GLES20.GL_TEXTURE_2D;
		m_cSync = new Object();
		// Only the CPU buffer is allocated here; the GL texture is made in create().
		reallocateBuffer( fmt );

	}

	protected void finalize() {

	}

	/** Destroys texture (removes it from underlying openGL context). */
	public void destroy() {

		synchronized( m_cSync ) {

			// Cleared first so bind() does nothing and a later create() uploads again.
			mReady = false;
			super.destroy();

			if( m_cBuffer != null )
				m_cBuffer = null;

		}
		System.gc();

	}

	/** reshapes texture
	 * @param f - VideoFormat containg new desired texture format parameters.
	 */
	public void reshape( VideoFormat f ) {

		if( f != null ) {
			synchronized( m_cSync ) {
				// Only the CPU buffer is resized. The GL texture takes the new size at the next
				// upload, which needs m_bUpdate set by setPixels, setBitmap or invalidate.
				reallocateBuffer( f );
			}
		}
	}

	/** Sets raw pixels to underlying texture buffer.
	 * @param src
	 */
	public void setPixels( byte[] src ) {

		synchronized( m_cSync ) {

			if( m_cBuffer != null ) {

				// Writes from the start: a shorter src leaves the old tail bytes; a longer one
				// throws before any byte is copied, so neither the buffer nor m_bUpdate changes.
				m_cBuffer.position( 0 );

				Log.i( "ARCamera",
						"ImageTexture::setPixels(): m_cBuffer.size=" + m_cBuffer.array().length +
						" bytes , in.length=" + src.length );

				try {
					m_cBuffer.put( src );
					m_bUpdate = true;
				} catch( BufferOverflowException e ) {
					Log.e( "ARCamera", "ImageTexture::setPixels(): buffer overflow!" );
				}
			}

		}

	}

	/** Sets texture pixel data from given bitmap.
	 * @param bm
	 */
	public void setBitmap( Bitmap bm ) {

		// Size and format follow the bitmap; e.g. a 640×480 bitmap at 4 bytes per pixel needs
		// 640*480*4 = 1,228,800 bytes.
		int pixfmt = PixelFormat.PIXEL_FORMAT_RGB565;

		synchronized( m_cSync ) {

			// Does nothing while no buffer exists, e.g. after a failed allocation.
			if( m_cBuffer != null ) {

				int w = bm.getWidth();
				int h = bm.getHeight();

				if( bm.getConfig() == Bitmap.Config.ARGB_8888 )
					pixfmt = PixelFormat.PIXEL_FORMAT_ARGB32;
				else if( bm.getConfig() == Bitmap.Config.RGB_565 )
					pixfmt = PixelFormat.PIXEL_FORMAT_RGB565;
				else
					pixfmt = -1;

				if( pixfmt < 0 ) {
					Log.e( TAG, "setBitmap: Pixel format not supported! " );
				} else {
					// The previous frame rate is kept.
					m_cFormat = new VideoFormat( w, h, pixfmt, m_cFormat.framerate() );
					reallocateBuffer( m_cFormat );
					m_cBuffer.position( 0 );
					bm.copyPixelsToBuffer( m_cBuffer );
					m_bUpdate = true;
				}
			}

		}

	}

	/** Returns nio.ByteBuffer with raw pixel data.
	 * @return ByteBuffer - containing raw texture data.
	 */
	public ByteBuffer getPixels() {

		// Returns the live buffer, not a copy; changes reach the GPU only after invalidate().
		ByteBuffer buf = null;

		synchronized( m_cSync ) {
			if( m_cBuffer != null )
				buf = m_cBuffer;
		}

		return buf;
	}



	/** Binds texture to active openGL context. */
	public void bind() {

		synchronized( m_cSync ) {

			// Does nothing until create() has uploaded successfully.
			if( mReady == true && m_iGlId > -1 ) {

				// set textures parameters
				GLES20.glBindTexture( m_iRenderTarget, m_iGlId );
				GLES20.glTexParameteri( m_iRenderTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
				GLES20.glTexParameteri( m_iRenderTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
				GLES20.glTexParameteri( m_iRenderTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
				GLES20.glTexParameteri( m_iRenderTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

				// Uploads happen lazily here on the GL thread, so pixel setters may run on other
				// threads.
				if( m_bUpdate )
					updateTexture();

			}

		}

	}


	/** Signals underlying texture buffer has been modified and needs to be rebinded. */
	public void invalidate() {

		synchronized( m_cSync ) {
			m_bUpdate = true;
		}

	}

	/**
	 * Creates texture in currently active openGL context.
	 * @param ctx
	 * @return <code>true</code> - if texture was created successfully
	 * <br><code>false</code> - o/w
	 */
	public boolean create( GL ctx ) {

		// create internal iGlId
		synchronized( m_cSync ) {
			// Once ready, a further create() returns true without making a new texture.
			if( !mReady && super.create( ctx ) ) {
				int iTexFmt;
				int iBufType;

				Log.i( "ARCamera", "ImageTexture::create(): reallocate buffer CALLED" );
				// Makes the buffer match m_cFormat before uploading it.
				reallocateBuffer( m_cFormat );
				Log.i( "ARCamera", "ImageTexture::create(): reallocate buffer FINISHED" );

				iTexFmt = this.getGLTexFormat( m_cFormat );
				iBufType = this.getBufferType( m_cFormat );

				// upload texture data
				if( m_iGlId > -1 ) {
					GLES20.glBindTexture( m_iRenderTarget, m_iGlId );

					try {
						m_cBuffer.position( 0 );
						Log.i( "ARCamera", "ImageTexture::create(): GLES20.glTexImage2D CALLED" );
						GLES20.glTexImage2D( m_iRenderTarget, 0,
								iTexFmt, m_cFormat.width(), m_cFormat.height(), 0,
								iTexFmt, iBufType, m_cBuffer );

						// An error left pending by earlier GL calls also counts as failure here.
						int err = GLES20.glGetError();

						if( err == GLES20.GL_NO_ERROR )
							this.mReady = true;
						else {
							this.mReady = false;
							Log.i( "ARCamera", "ImageTexture::create(): GLES20.glTexImage2D FAILED (error = " + err + ")" );
						}

						Log.i( "ARCamera", "ImageTexture::create(): GLES20.glTexImage2D FINISHED" );
					} catch( Throwable t ) {
						Log.e( TAG, t.getMessage() );
					}

				}

			}

		}

		return mReady;

	}

	// internal: returns openGL pixel data type for the given format
	private int getBufferType( VideoFormat fmt ) {

		// The default of unsigned byte covers formats with one byte per channel.
		int iRet = GLES20.GL_UNSIGNED_BYTE;

		switch ( fmt.pixfmt() ) {
		case PixelFormat.PIXEL_FORMAT_GRAY8: // gray scale
			iRet = GLES20.GL_UNSIGNED_BYTE;
			break;

		case PixelFormat.PIXEL_FORMAT_RGB565: // RGB 565 buffer
			iRet = GLES20.GL_UNSIGNED_SHORT_5_6_5;
			break;

		default:
			break;

		}

		return iRet;

	}

	// internal use: returns openGL equivalent of pixel buffer format given as parameter
	private int getGLTexFormat( VideoFormat fmt ) {
		// Any unlisted format uploads as RGBA, so the buffer must hold 4 bytes per pixel.
		int iRet = GLES20.GL_RGBA;

		switch( fmt.pixfmt() ) {
		case PixelFormat.PIXEL_FORMAT_GRAY8: // gray scale
			iRet = GLES20.GL_LUMINANCE;
			break;

		case PixelFormat.PIXEL_FORMAT_RGB565: // RGB 565 buffer
		case PixelFormat.PIXEL_FORMAT_RGB24:
		case PixelFormat.PIXEL_FORMAT_BGR24:
			iRet = GLES20.GL_RGB;
			break;

		default:
			iRet = GLES20.GL_RGBA;
			break;

		}

		return iRet;

	}

	// internal: Reallocates internal buffers to match new format (fmt)
	private void reallocateBuffer( VideoFormat fmt ) {

		if( fmt != null ) {
			int w = fmt.width();
			int h = fmt.height();
			int bpp = fmt.bpp();
			m_cFormat = fmt;

			int type;
			switch( bpp ) {

			case 1: // gray scale
				type = CvType.CV_8UC1;
				break;

			case 2: // RGB_565 - 16bpp
				type = CvType.CV_8UC2;
				break;

			case 3: // RGB
				type = CvType.CV_8UC3;
				break;

			case 4: // RGBA, ARGB, BGRA
				type = CvType.CV_8UC4;
				break;

			default:
				type = -1;
				break;

			}

			// bpp outside 1..4 throws IllegalArgumentException.
			if( type == -1 )
				throw new IllegalArgumentException( "ImageTexture: bpp=" + bpp + " not supported" );

			try {
				// The buffer is reused when the size matches, so its old contents remain. On
				// failure the previous buffer, or null, stays.
				if( m_cBuffer == null )
					m_cBuffer = ByteBuffer.allocate( w * h * bpp );
				else if( m_cBuffer.array().length != ( w * h * bpp ) )
					m_cBuffer = ByteBuffer.allocate( w * h * bpp );
			} catch( Throwable e ) {
				Log.e( "log", "ImageTexture.reallocateBuffer(): Failed to allocate " + w + "x" + h + "x" + bpp + " bytes (" + ( w * h * bpp ) + " bytes )" );
			}

		}

	}

	// internal: updates texture data if invalidated
	private void updateTexture() {
		int iTexFmt, iBufType;

		iTexFmt = this.getGLTexFormat( m_cFormat );
		iBufType = this.getBufferType( m_cFormat );

		// Raw formats upload m_cBuffer with the same format and type as create().
		switch( m_cFormat.pixfmt() ) {

		case PixelFormat.PIXEL_FORMAT_RGB565: // RGB 565 buffer
		case PixelFormat.PIXEL_FORMAT_ARGB32:
		default: // gray scale, RGB: the buffer as for create()
			m_cBuffer.position( 0 );
			GLES20.glTexImage2D( m_iRenderTarget, 0,
					iTexFmt, m_cFormat.width(), m_cFormat.height(), 0,
					iTexFmt, iBufType, m_cBuffer );
			break;

		case PixelFormat.PIXEL_FORMAT_JPEG:
		case PixelFormat.PIXEL_FORMAT_NV21:
			GLUtils.texImage2D( m_iRenderTarget, 0, m_cBitmap, 0 );
			break;

		}

		// Cleared after the upload so bind() does not upload again until the next change.
		m_bUpdate = false;


	}

	/**
	 * Copies the whole backing array into a new mat with one byte per element, without the image's
	 * width and height.
	 */
	public MatOfByte getMat() {

		MatOfByte ret = new MatOfByte();
		ret.alloc( m_cBuffer.array().length );
		ret.put( 0, 0, m_cBuffer.array() );

		return ret;

	}

}
