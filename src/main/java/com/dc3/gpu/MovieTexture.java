/*
 * Texture bound to GL_TEXTURE_EXTERNAL_OES when that constant exists, and to GL_TEXTURE_2D
 * otherwise. create() generates a name and binds it to that target, and bind() rebinds it with
 * linear filtering and edge clamping.
 */
package com.dc3.gpu;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.lang.reflect.Field;

import javax.microedition.khronos.opengles.GL;

public class MovieTexture extends TextureBase {


	public MovieTexture() {

		try {

			Class<GLES11Ext> cls = GLES11Ext.class;
			// Reflection keeps construction working where the field is absent; getInt on a static
			// field ignores its object argument.
			Field f = cls.getField( "GL_TEXTURE_EXTERNAL_OES") ;

			if( f != null )
				m_iRenderTarget = f.getInt( f );

		} catch( Exception e ) {
			Log.w( "warning", "MovieTexture: GL_TEXTURE_EXTERNAL_OES extension not supported, defaulting to GL_TEXTURE_2D" );
			m_iRenderTarget = GLES20.GL_TEXTURE_2D;
		}

	}

	public void bind() {

		// set texture parameters
		if( this.m_iGlId != 0 ) {

			GLES20.glBindTexture( m_iRenderTarget, m_iGlId );
			GLES20.glTexParameteri( m_iRenderTarget, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR );
			GLES20.glTexParameteri( m_iRenderTarget, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR );
			GLES20.glTexParameteri( m_iRenderTarget, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE );
			GLES20.glTexParameteri( m_iRenderTarget, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE );

		}

	}

	/**
	 * Creates the movie texture
	 */
	@Override
	public boolean create( GL ctx ) {

		// create internal iGlId
		GLES20.glGenTextures( 1, this.m_iaTextureIDs );
		this.m_iGlId = this.m_iaTextureIDs.get( 0 );

		boolean bRet = false;

		// bind the new texture
		if( this.m_iGlId != 0 ) {

			GLES20.glBindTexture( m_iRenderTarget, m_iGlId );
			bRet = true;

		}

		return bRet;

	}

}
