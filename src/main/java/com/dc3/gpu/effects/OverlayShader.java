/*
 * Builds a GPU program that draws a video texture and can alpha-blend an overlay texture on top of
 * it. The constructor caches the uniform handles and starts both texture-coordinate matrices as
 * identity. Callers store new matrices and the overlay flag through the setters, which only change
 * Java-side state. Each load() call then activates the program and pushes the flag and both
 * matrices to the GPU, so changes take effect only on the next load().
 */
package com.dc3.gpu.effects;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.dc3.gpu.GPUProgram;

import javax.microedition.khronos.opengles.GL;

public class OverlayShader {
	
	/**
	 * Linked from the two shader strings below; every handle lookup and load or unload goes
	 * through it.
	 */
	private GPUProgram m_cGPUProgram;

	//vertex shader handles
	private int m_iMixTexTransformMatVideoHandle;
	private int m_iMixTexTransformMatOvlHandle;
	
	/**
	 * Uniform location of u_Overlay, looked up once in the constructor so load() does no name
	 * lookups.
	 */
	private int m_iEnableOverlayHandle;
	/**
	 * Kept as a float because the shader tests v_overlay > 0.0; 0.0 (the starting value) draws the
	 * video alone.
	 */
	private float m_fEnableOverlay;
	
	/**
	 * Private 4x4 column-major copies of the caller's matrices. Identity until set, which leaves
	 * texture coordinates unchanged.
	 */
	private float[] mfaVidTexTransform;
	private float[] mfaOvlTexTransform;
	
	public OverlayShader( GL ctx) {
		m_cGPUProgram = new GPUProgram( strVertexShader, strFragmentShader);
		
		//vertex shader handles
		m_iMixTexTransformMatVideoHandle = getTexTransformHandle(0);
		m_iMixTexTransformMatOvlHandle = getTexTransformHandle(1);
		m_iEnableOverlayHandle = getEnableOverlayHandle();
		m_fEnableOverlay = 0.0f;
		
		mfaVidTexTransform = new float[16];
		mfaOvlTexTransform = new float[16];
		Matrix.setIdentityM( mfaVidTexTransform, 0);
		Matrix.setIdentityM( mfaOvlTexTransform, 0);

	}
	
	/**
	 * Copies exactly 16 floats, so a shorter array throws an IndexOutOfBoundsException, and later
	 * edits to the caller's array have no effect.
	 */
	public void setVidTexTransform( float[] vidt ) {
		System.arraycopy( vidt, 0, mfaVidTexTransform, 0, 16);
	}
	public void setOvlTexTransform( float[] ovlt ) {
		System.arraycopy( ovlt, 0, mfaOvlTexTransform, 0, 16);
	}
	
	public void setTextureTransforms( float[] videot, float[] ovlt ) {
		System.arraycopy( videot, 0, mfaVidTexTransform, 0, 16);
		System.arraycopy( ovlt, 0, mfaOvlTexTransform, 0, 16);
	}
	
	public int getPositionHandle() { return m_cGPUProgram.getAttributeLocation( "a_Position"); }
	public int getEnableOverlayHandle() { return m_cGPUProgram.getUniformLocation( "u_Overlay"); }
	/**
	 * Stored only; the shader sees the change at the next load().
	 */
	public void enableOverlay( boolean b) { m_fEnableOverlay = b?1.0f:0.0f; }
	/**
	 * Index 0 is the video sampler and 1 the overlay sampler; any other index returns -1.
	 */
	public int getSampler(int idx) {
		int iSamplerHandle = -1;
		switch( idx) {
		case 0: iSamplerHandle =  m_cGPUProgram.getUniformLocation( "s_video"); break;
		case 1: iSamplerHandle =  m_cGPUProgram.getUniformLocation( "s_texture"); break;
		}
		return iSamplerHandle;
		
	}
	public int getTexCoordHandle() { return m_cGPUProgram.getAttributeLocation( "a_texCoord"); }
	public int getTexTransformHandle(int idx) {
		int iTexTransformHandle = -1;
		switch( idx) {
		case 0: iTexTransformHandle =  m_cGPUProgram.getUniformLocation( "u_texTransformVideo"); break;
		case 1: iTexTransformHandle =  m_cGPUProgram.getUniformLocation( "u_texTransformOvl"); break;
		}		
		return iTexTransformHandle;
	}
	
	/**
	 * The glUniform calls act on the program currently in use, so they must follow
	 * m_cGPUProgram.load().
	 */
	public void load() {
		m_cGPUProgram.load();
		GLES20.glUniform1f( m_iEnableOverlayHandle, m_fEnableOverlay);
		GLES20.glUniformMatrix4fv( m_iMixTexTransformMatVideoHandle, 1, false, mfaVidTexTransform, 0);
		GLES20.glUniformMatrix4fv( m_iMixTexTransformMatOvlHandle, 1, false, mfaOvlTexTransform, 0);
	}
	public void unload() {
		m_cGPUProgram.unload();
	}
	protected static String strVertexShader = 
			"uniform   \tmat4 u_texTransformVideo; \n" + 
			"uniform   \tmat4 u_texTransformOvl; \n" +
			"uniform   \tmat4 u_projMatrix; \n" +
			"uniform   \tmat4 u_modMatrix; \n" +			
			"attribute \tvec4 a_Position;   \n" +
			"uniform \t\tfloat  u_Overlay;   \n" +
			"attribute \tvec2 a_texCoord;  \t\n" +
			"varying   \tvec4 v_texCoordH; \n" + 
			"varying   \tvec2 v_texCoordVideo;   \t\n" +
			"varying   \tvec2 v_texCoordOvl;   \t\n" +
			"varying   \tfloat  v_overlay;   \t\n" +
			"void main() {\t\t\t\t\t\t\t\t\n" +
			"v_overlay  = u_Overlay;\t\n" +
			"  gl_Position \t\t= vec4(a_Position);  \n" +
			"  v_texCoordH    = vec4(a_texCoord, 0.0, 1.0); \n" +
			"  v_texCoordVideo  = vec2(u_texTransformVideo * v_texCoordH); \n" + 
			"  v_texCoordOvl  \t= vec2(u_texTransformOvl * v_texCoordH); \n" + 
			"}\n";
	
	protected static String strFragmentShader =	
			"precision mediump float;    \n" +
			"varying vec2 v_texCoordVideo;    \n" +
			"varying vec2 v_texCoordOvl;    \n" +
			"varying float v_overlay;   \n" + 
			"uniform sampler2D s_texture;\n" +
			"uniform sampler2D s_video;\n" +
			"void main() {\n" + 
			"  \tvec4 color;\n" +
			"  \tvec4 video;\n" +
			"  \tcolor = texture2D( s_texture, v_texCoordOvl);\n" +  
			"  \tvideo = texture2D( s_video, v_texCoordVideo);\n" +
			" if( v_overlay > 0.0) { \n" +
			"   \tcolor = (1.0-color.a) * video + (color.a * color); \n" +
			"\t} else {\n" +
			"   \tcolor = video; \n" +
			"\t\t} \n" + 
			"\t\tgl_FragColor = color; \n" + 
			"}\n";
	
}
