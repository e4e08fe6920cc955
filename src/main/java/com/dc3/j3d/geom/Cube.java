/*
 * Builds a cube centred on the origin from eight shared corners at ±a, an index list of triangles,
 * and one texture coordinate per corner; create() packs these into native buffers. The getters
 * return those buffers, so create() must run first: before it they return null, and
 * getNumVertices() throws.
 */
package com.dc3.j3d.geom;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class Cube extends Geometry3D
{
	private FloatBuffer m_fVtxBuffer;
	private ShortBuffer m_sIndexBuffer;
	private FloatBuffer m_fTexCoordBuffer;
	
    private int m_iNumVertices;

    private short[] m_saCoordIndex;
    private float[] m_faCoords;
    private float[] m_faTexCoords;
    private float m_fA;
    
    public Cube( float side_len )
    {
        super(GL10.GL_TRIANGLES);
        m_fA = side_len;
    }

    @Override public FloatBuffer getCoords()
    {
        return m_fVtxBuffer;
    }
    
    @Override public int getNumVertices()
    {
        // Counts indices, not corners: the eight triangles give 24 entries, while only 8 corners
        // exist.
        return m_saCoordIndex.length;
    }
    
    @Override public ShortBuffer getCoordIndex()
    {
        return m_sIndexBuffer;
    }
    
    @Override public FloatBuffer getTexCoords()
    {
        return m_fTexCoordBuffer;
    }

    @Override public void create(GL ctx)
    {        
    	m_faCoords = createCoords();
    	m_faTexCoords = createTexCoords();
    	m_saCoordIndex = createCoordIndex();
    	m_fVtxBuffer = createVertexBuffer( m_faCoords );
    	m_fTexCoordBuffer = createTexCoordBuffer( m_faTexCoords );
    	m_sIndexBuffer = createCoordIndexBuffer( m_saCoordIndex );
    }
    
    private short[] createCoordIndex()
    {
    	// Two counter-clockwise triangles per face cover the four faces around the Y axis: z=+a
    	// (0,1,2,3), x=+a (3,2,4,5), z=-a (5,4,6,7) and x=-a (7,6,1,0).
    	return new short[] { 	 0,1,2,   2,3,0,
    							 3,2,4,   4,5,3,
    							 5,4,6,   6,7,5,
    							 7,6,1,   1,0,7 };
    }

    private float[] createCoords()
    {
        float faRet[];
        // Each corner coordinate is ±a, so an edge spans 2a; Cube(1) gives corners from -1 to 1 on
        // every axis.
        final float a = m_fA;
        
        m_iNumVertices = 8;
        final int NUM_CELLS = 3;
        faRet = new float[m_iNumVertices*NUM_CELLS];
        
        faRet[0] = -a; faRet[1] = a; faRet[2] = a;
	
        faRet[3] = -a; faRet[4] = -a; faRet[5] = a;
	
        faRet[6] = a; faRet[7] = -a; faRet[8] = a;
	
        faRet[9] = a; faRet[10] = a; faRet[11] = a;
	
        faRet[12] = a; faRet[13] = -a; faRet[14] = -a;
        
        faRet[15] = a; faRet[16] = a; faRet[17] = -a;
	
        faRet[18] = -a; faRet[19] = -a; faRet[20] = -a;
	
        faRet[21] = -a; faRet[22] = a; faRet[23] = -a;
	
        return faRet;
    }

    private float[] createTexCoords()
    {
    	float faRet[];

        m_iNumVertices = 8;
        
        final int NUM_CELLS = 2;
        
        faRet = new float[m_iNumVertices*NUM_CELLS];

        // One (s,t) pair per corner, in the same order as createCoords(), so a corner shared by
        // two faces has a single texture coordinate.
        faRet[0] = 0.375f; faRet[1] = 0.875f;
	
        faRet[2] = 0.375f; faRet[3] = 0.375f;
	
        faRet[4] = 0.625f; faRet[5] = 0.375f;

        faRet[6] = 0.625f; faRet[7] = 0.875f;

        faRet[8] = 0.625f; faRet[9] = 0.375f;
	
        faRet[10] = 0.875f; faRet[11] = 0.625f;
	
        faRet[12] = 0.125f; faRet[13] = 0.325f;
	
        faRet[14] = 0.125f; faRet[15] = 0.625f;
        return faRet;
    }
}
