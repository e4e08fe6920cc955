package com.dc3.j3d.geom;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Customized rectangle primitve (1 face: <br>-y: 0 1 2 0 2 3)
 *
 */
public class Rectangle2D extends Geometry3D
{
	private FloatBuffer  m_fVtxBuffer;
	private FloatBuffer  m_fTexCoordBuffer;
	private ShortBuffer  m_sIndexBuffer;
	
	/**
	 * Create a new geometry object
	 */
	public Rectangle2D() {
		super(GL10.GL_TRIANGLES);
	}

	@Override
	public FloatBuffer getCoords() {
		// Rewinds on every call so a caller always reads from the first coordinate, even after an
		// earlier read moved the position.
		m_fVtxBuffer.position(0);
		return m_fVtxBuffer;
	}

	@Override
	public int getNumVertices() {
		// Six is the index count of the two triangles, not the four stored vertices.
		return 6;
	}

	@Override
	public ShortBuffer getCoordIndex() {
		// Rewound for the same reason as the vertex buffer.
		m_sIndexBuffer.position(0);
		return m_sIndexBuffer;
	}

	@Override
	public FloatBuffer getTexCoords() {
		m_fTexCoordBuffer.position(0);
		return m_fTexCoordBuffer;
	}

	@Override
	protected FloatBuffer createVertexBuffer(float[] faVtx)
	{
		// float has 4 bytes
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(faVtx.length * 4);
		
		// use the device hardware's native byte order
		byteBuf.order(ByteOrder.nativeOrder());

		// create a floating point buffer from the ByteBuffer
		FloatBuffer cRet = byteBuf.asFloatBuffer();
		// add the coordinates to the FloatBuffer
		cRet.put(faVtx);
		// set the buffer to read the first coordinate
		cRet.position(0);

		return cRet;
	}


	@Override
	protected ShortBuffer createCoordIndexBuffer(short[] indices) {
		// short is 2 bytes, therefore we multiply the number if 
		// vertices with 2.
		ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
		dlb.order(ByteOrder.nativeOrder());
		ShortBuffer sRet = dlb.asShortBuffer();
		sRet.put(indices);
		sRet.position(0);
		return sRet;
	}

	@Override
	protected FloatBuffer createTexCoordBuffer(float[] faTexCoords) {
		// float has 4 bytes
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(faTexCoords.length * 4);
		
		// use the device hardware's native byte order
		byteBuf.order(ByteOrder.nativeOrder());

		// create a floating point buffer from the ByteBuffer
		FloatBuffer cRet = byteBuf.asFloatBuffer();
		// add the coordinates to the FloatBuffer
		cRet.put(faTexCoords);
		// set the buffer to read the first coordinate
		cRet.position(0);

		return cRet;
	}

	private void initGeometry()
	{
		// Four vertices of x,y,z give 12 floats, and four u,v pairs give 8.
		float[] faVtx = new float[12];
		float[] faTexCoords = new float[8];
		
		// A half extent of 1 makes a square from -1 to 1 in x and y at z = 0.
		float half = 1;
		
		// vertex 0
		faVtx[0] = -half;
		faVtx[1] = half;
		faVtx[2] = 0;
		// vertex 1
		faVtx[3] = -half;
		faVtx[4] = -half;
		faVtx[5] = 0;
		// vertex 2
		faVtx[6] = half;
		faVtx[7] = -half;
		faVtx[8] = 0;
		// vertex 3
		faVtx[9] = half;
		faVtx[10] = half;
		faVtx[11] = 0;
		
		// The pairs follow vertex order, so v grows with y: vertex 0 (-1,1) gets (0,1) and vertex
		// 2 (1,-1) gets (1,0).
		faTexCoords[0] = 0;
		faTexCoords[1] = 1;
		faTexCoords[2] = 0;
		faTexCoords[3] = 0;
		faTexCoords[4] = 1;
		faTexCoords[5] = 0;
		faTexCoords[6] = 1;
		faTexCoords[7] = 1;
		
		// create index buffer
		short[] index = new short[] { 
			 0, 1, 2, // first triangle
			 0, 2, 3  // second triangle
		};
		m_sIndexBuffer = createCoordIndexBuffer(index);
		
		// create vertex buffer
		m_fVtxBuffer = createVertexBuffer(faVtx);
		// create texture buffer
		m_fTexCoordBuffer = createTexCoordBuffer(faTexCoords);
	}

	/**
	 * Create buffer and other
	 */
	@Override
	public void create(GL ctx)
	{
		// The buffers exist only after this call; the getters throw NullPointerException before
		// it.
		initGeometry();
	}

}
