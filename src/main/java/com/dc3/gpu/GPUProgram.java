package com.dc3.gpu;

import android.opengl.GLES20;
import android.util.Log;

import java.nio.IntBuffer;

/**
 * Represents a OpenGLES 2.0 Program Providing only the relevant methods
 */
public class GPUProgram {

	/**
	 * 0 or -1 when building the program failed (see createProgram).
	 */
	private int m_iGLProgram;

	/**
	 * Public Constructor
	 * @param vShader vertex shader source
	 * @param fShader fragment shader source
	 */
	public GPUProgram( String vShader, String fShader ) {

		// Needs a current GL context on this thread; build errors are logged, never thrown.
		this.m_iGLProgram = this.createProgram( vShader, fShader );

	}

	/**
	 * Makes this program the one used for the next draw call
	 */
	public void load() {

		GLES20.glUseProgram( this.m_iGLProgram );

	}

	/**
	 * Removes current program
	 */
	public void unload() {

		GLES20.glUseProgram( 0 );

	}

	/**
	 * Returns the location of this attribute
	 * @param name
	 * @return int
	 */
	public int getAttributeLocation( String name ) {

		// -1 when name is not an active attribute of the linked program.
		return GLES20.glGetAttribLocation( this.m_iGLProgram, name );

	}

	/**
	 * Returns the location of this uniform
	 * @param name
	 * @return int
	 */
	public int getUniformLocation( String name ) {

		// -1 when name is not an active uniform of the linked program.
		return GLES20.glGetUniformLocation( this.m_iGLProgram, name );

	}

	/**
	 * Helper function for compiling and linking a program.
	 *
	 * @param pVertexSource shader program for a vertex shader
	 * @param pFragmentSource shader program for a fragment shader
	 * @return the handle of the program, 0 if a shader failed to compile
	 * or the program could not be created, -1 if linking failed
	 */
	int createProgram( String pVertexSource, String pFragmentSource ) { 

		int program = 0;

		int vertexShader = this.loadShader( GLES20.GL_VERTEX_SHADER, pVertexSource );

		// Each step runs only if the previous one gave a nonzero handle, so a failure stops the
		// chain and 0 is returned.
		if( vertexShader != 0 ) { 

			int pixelShader = this.loadShader( GLES20.GL_FRAGMENT_SHADER, pFragmentSource );

			if( pixelShader != 0 ) {

				program = GLES20.glCreateProgram();

				if( program != 0 ) {

					GLES20.glAttachShader( program, vertexShader );
					GLES20.glAttachShader( program, pixelShader );
					GLES20.glLinkProgram( program );

					int[] linkStatus = new int[1];
					GLES20.glGetProgramiv( program, GLES20.GL_LINK_STATUS, linkStatus, 0 );

					if( linkStatus[0] != GLES20.GL_TRUE ) {

						String strError = GLES20.glGetProgramInfoLog( program );
						Log.e( "GPUProgram", strError );
						GLES20.glDeleteProgram( program );
						// -1 tells a link failure apart from a compile or creation failure, which
						// return 0.
						program = -1;

					}

				}

			}

		}

		return program;

	}

	/**
	 * Helper function to compile a shader.
	 *
	 * @param shaderType The shader type.
	 * @param strSource The shader source code.
	 * @return An OpenGL handle to the shader, or 0 on failure.
	 */
	int loadShader( int shaderType, String strSource ) {

		int shader = GLES20.glCreateShader( shaderType );

		if( shader != 0 ) {

			GLES20.glShaderSource( shader, strSource );

			GLES20.glCompileShader( shader );

			IntBuffer status = IntBuffer.allocate( 1 );
			GLES20.glGetShaderiv( shader, GLES20.GL_COMPILE_STATUS, status );

			// 0 is GL_FALSE. The failed shader is deleted and 0 returned, which createProgram
			// treats as failure.
			if( status.get( 0 ) == 0 ) {

				String strError = GLES20.glGetShaderInfoLog( shader );
				Log.e( "GPUProgram", "Failed to compile shader : " + strError );
				GLES20.glDeleteShader( shader );
				shader = 0;

			}
		}

		return shader;

	}

}
