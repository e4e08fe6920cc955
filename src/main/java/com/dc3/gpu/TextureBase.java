package com.dc3.gpu;

import android.opengl.GLES20;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL;

/** OpenGL Texture base class */
public abstract class TextureBase {

	/**
	 * 0 before create(); GL never generates 0 as a texture name.
	 */
	protected int m_iGlId;
	protected int m_iRenderTarget;
	protected IntBuffer m_iaTextureIDs;

	protected void finalize() {

	}

	/** Default constructor */
	public TextureBase() {

		this.m_iaTextureIDs = IntBuffer.allocate( 1 );

	}

	/**
	 * Binds texture to active context of openGL.
	 */
	public abstract void bind();

	/**
	 * Creates texture in currently active context (see TextureBase.bind()).
	 * @param ctx
	 * @return <code>true</code> - if texture was created successfully
	 * <br><code>false</code> - o/w
	 */
	public boolean create( GL ctx ) {

		boolean bRet = false;
		// glGenTextures writes from the buffer position, so it is reset to put the name at index
		// 0, which is read below.
		this.m_iaTextureIDs.position( 0 );
		GLES20.glGenTextures( 1, this.m_iaTextureIDs );

		if( GLES20.glGetError() == GLES20.GL_NO_ERROR )
			bRet = true;

		// Read even when an error was reported.
		this.m_iGlId = this.m_iaTextureIDs.get( 0 );

		return bRet;

	}

	/**
	 * unbinds texture of currently active context.
	 */
	public void unbind() {

		if( this.m_iGlId != 0 )
			GLES20.glBindTexture( m_iRenderTarget, 0 );

	}

	/**
	 * @return id of underlying texture.
	 */
	public int getID() {

		return this.m_iGlId;

	}

	/**
	 * Destroys all texture buffers.
	 */
	public void destroy() {

		// delete texture
		GLES20.glDeleteTextures( this.m_iaTextureIDs.array().length, this.m_iaTextureIDs );
		// clear() only resets position and limit; the name remains in the array and in m_iGlId.
		this.m_iaTextureIDs.clear();

	}

}
