/*
 * Base for meshes. Subclasses fill coordinate, index and texture arrays in create() and expose
 * them as NIO buffers, and the stored value records which GL primitive the indices describe.
 */
package com.dc3.j3d.geom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL;

public abstract class Geometry3D
{
	/**
	 * GL_POINTS, GL_LINES, GL_LINE_STRIP, GL_LINE_LOOP, GL_TRIANGLES, GL_TRIANGLE_STRIP, GL_TRIANGLE_FAN
	 */
	protected int m_iType;
	
	public Geometry3D( int prim_type )
	{
		m_iType = prim_type;
	}

	public final int getType()
	{
		return m_iType;
	}
	
	public abstract FloatBuffer getCoords();
	public abstract ShortBuffer getCoordIndex();
	public abstract FloatBuffer getTexCoords();
	public abstract int getNumVertices();
	
	public abstract void create( GL ctx );
	
	protected FloatBuffer createVertexBuffer( float[] faVtx )
	{
		FloatBuffer cRet;
		// The buffer is direct and in native byte order because GL ES reads client arrays from
		// native memory. At 4 bytes per float, 24 floats take 96 bytes.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(faVtx.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		cRet = byteBuf.asFloatBuffer();
		cRet.put(faVtx);
		// Rewinds after put() so a reader starts at the first value rather than past the end.
		cRet.position(0);
		return cRet;
	}
	
	
	protected ShortBuffer createCoordIndexBuffer( short[] indices )
	{
		ShortBuffer sRet;
		// Index data takes 2 bytes per short, with the same direct, native-order layout as the
		// float buffers.
		ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		sRet = dlb.asShortBuffer();
		sRet.put(indices);
		sRet.position(0);
		return sRet;
	}


	
	protected FloatBuffer createTexCoordBuffer( float[] faTexCoords )
	{
		FloatBuffer cRet;
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(faTexCoords.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		cRet = byteBuf.asFloatBuffer();
		cRet.put(faTexCoords);
		cRet.position(0);
		return cRet;
	}
	
	
}
