/*
 * Wraps a minimal GPU program that draws a single texture at untransformed positions. It exposes
 * handle lookups plus load and unload.
 */
package com.dc3.gpu.effects;

import com.dc3.gpu.GPUProgram;

public class SimpleShader {

	private GPUProgram m_cGPUProgram;

	public SimpleShader() {
		// The instance shader strings are assigned by field initializers, which run before this
		// body, so they are already set here.
		m_cGPUProgram = new GPUProgram( strVertexShader, strFragmentShader);
	}
	
	public int getPositionHandle() { return m_cGPUProgram.getAttributeLocation( "position"); }
	public int getSampler(int idx) {
		int iSamplerHandle = -1;
		switch( idx) {
		case 0: iSamplerHandle =  m_cGPUProgram.getUniformLocation( "texture"); break;
		}
		return iSamplerHandle;
		
	}
	/**
	 * Only index 0 resolves, to the texCoord attribute; any other index returns -1.
	 */
	public int getTexCoordHandle(int idx) {
		
		int iTexCoordHandle = -1;
		switch( idx) {
		case 0: iTexCoordHandle =  m_cGPUProgram.getAttributeLocation( "texCoord"); break;
		}
		return iTexCoordHandle;
	}
	
	public void load() {
		m_cGPUProgram.load();
	}
	public void unload() {
		m_cGPUProgram.unload();
	}
	protected String strVertexShader = 
			"attribute vec4 position;   \n" + 
			"attribute vec2 texCoord;  \t\n" + 
			"varying vec2 v_texCoord;   \t\n" + 
			"void main() {\t\t\t\t\t\t\t\t\n" +
			"  gl_Position = vec4(position);  \n" +
			"  v_texCoord  = vec2(texCoord);  \n" +
			"}\n";
	
		protected String strFragmentShader = 
				"precision mediump float;    \n" +
				"varying vec2 v_texCoord;    \n" + 
				"uniform sampler2D texture;\n" +
				"void main() {\n" + 
				"gl_FragColor = texture2D( texture, v_texCoord);\n" + 
				"}\n";

}
