package com.dc3.j3d.geom;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class Cylinder extends Geometry3D 
{
	private float[] m_faSideCoords; 
	private float[] m_faCoords;
	
	private FloatBuffer m_fVtxBuffer;
	private ShortBuffer m_sIndexBuffer;
	private FloatBuffer m_fTexCoordBuffer;
	private float[] m_faNormals;
	private float[] m_faTexCoords;
	private int m_iVtxCount;
	private short[] m_saCoordIndex;
	private boolean m_bUseSide = true;
	private boolean m_bUseTop = true;
	private boolean m_bUseBottom = true;
	private short m_sFacetCount;
	private float m_fRadius;
	private float m_fHeight;

	/**
	 * Generates a 2.0m high cylinder with a radius of one meter. The bottom is located at -1m and the top at +1m
	 */
	public Cylinder()
	{
		this(1.0f, 2.0f, 32);
	}


	/**
	 * The center of the cylider is always in the center its axis, so if you create a cylinder with a 2.0 height, the bottom will be at -1.0 and the top at 1.0 
	 * @param radius
	 * @param height
	 * @param facetCount The number of polygons that you want used to create this
	 */
	public Cylinder(float radius, float height, int facetCount)
	{
		super(GL10.GL_TRIANGLE_STRIP);
		m_sFacetCount = (facetCount < 1) ? 1 : ((facetCount > Short.MAX_VALUE) ? Short.MAX_VALUE : (short) facetCount);
		m_fRadius = radius;
		m_fHeight = height;
	}
	
	@Override
	public void create(GL ctx)
	{
		// Coordinates go first because they set m_iVtxCount and m_faSideCoords, which the normals
		// and texture coordinates read.
		m_faCoords = generateIndexedCoordinates();
		m_faNormals = generateIndexedNormals();
		m_faTexCoords = recalc2DTexture();
		m_saCoordIndex = calcCoordIndexTriangleStrip();
		
		m_sIndexBuffer = createCoordIndexBuffer( m_saCoordIndex );
		m_fVtxBuffer = createVertexBuffer( m_faCoords );
		m_fTexCoordBuffer = createTexCoordBuffer( m_faTexCoords );
	}
	


	@Override
	public FloatBuffer getCoords()
	{
		// Rewinds to 0 so the caller always gets the buffer from its first element, whatever moved
		// the position before.
		m_fVtxBuffer.position(0);
		return m_fVtxBuffer;
	}


	@Override
	public int getNumVertices()
	{
		// Index count, not vertex count. With 32 facets and all three parts it is 3 * 66 + 2 * 2 =
		// 202.
		return m_saCoordIndex.length;
	}


	@Override
	public ShortBuffer getCoordIndex()
	{
		m_sIndexBuffer.position(0);
		return m_sIndexBuffer;
	}


	@Override
	public FloatBuffer getTexCoords()
	{
		m_fTexCoordBuffer.position(0);
		return m_fTexCoordBuffer;
	}
	
	
    /**
     * Joins the side, top and bottom into one triangle strip. Each part takes (n+1)*2 indices, and
     * each joint takes two more that repeat the previous last index and the next part's first,
     * giving zero-area triangles that GL does not draw.
     */
    private short[] calcCoordIndexTriangleStrip()
    {
    	short[] saRet;
    	int index_size = 0;
    	int num_strips = 0;
        
        if(m_bUseSide) {index_size = (m_sFacetCount+1)*2; num_strips = 1;}
        if(m_bUseTop) {index_size += (m_sFacetCount+1)*2; num_strips++;}
        if(m_bUseBottom) {index_size += (m_sFacetCount+1)*2; num_strips++;}
        if(num_strips > 1) index_size += (num_strips-1)*2; // the degenerate joints of the strips

        int idx = 0; // index pointer
        int s_idx = 0; // associated strip index pointer
        short vtx = 0; // the next vertex to use
        
        saRet = new short[index_size];
        int[] stripCounts = new int[num_strips];

        if(m_bUseSide) 
        {
            // Side vertices come in top/bottom pairs from 0 to 2n-1; ending with 0,1 again closes
            // the seam.
            stripCounts[s_idx++] = (m_sFacetCount+1)*2;
        	for(int i=m_sFacetCount-1; i>=0; --i)
        	{
        		saRet[idx++] = vtx++;
        		saRet[idx++] = vtx++;
        	}
    		saRet[idx++] = 0;
    		saRet[idx++] = 1;
        }

        if(m_bUseTop) 
        {
            stripCounts[s_idx++] = (m_sFacetCount+1)*2;
        	// Index 2n is the top centre. The strip alternates centre and rim, and the final pair
        	// (first rim, centre) closes the fan.
        	short middle = vtx++;
        	if(idx > 0) {saRet[idx] = saRet[idx-1]; idx++; saRet[idx++] = middle;} // degenerate joint to the strip before
        	for(int i=m_sFacetCount-1; i>=0; --i)
        	{
        		saRet[idx++] = middle;
        		saRet[idx++] = vtx++;
        	}
    		saRet[idx++] = ++middle;
    		saRet[idx++] = --middle;
        }
        
        if(m_bUseBottom) 
        {
            stripCounts[s_idx++] = (m_sFacetCount+1)*2;
        	// Rim comes before centre here, the reverse of the top, so the bottom cap winds the
        	// opposite way to the top cap.
        	short middle = vtx++;
        	// vtx is now the first bottom rim index, matching the first entry of this strip.
        	if(idx > 0) {saRet[idx] = saRet[idx-1]; idx++; saRet[idx++] = vtx;} // degenerate joint to the strip before
        	for(int i=m_sFacetCount-1; i>=0; --i)
        	{
        		saRet[idx++] = vtx++;
        		saRet[idx++] = middle;
        	}
    		saRet[idx++] = ++middle;
    		saRet[idx++] = --middle;
        }

        return saRet;
    }

    /**
     * Two floats per vertex, in the same order as generateIndexedCoordinates(). Side vertices get
     * s = i/n, with t = 1 on top and 0 on the bottom; each cap gets its centre at (0.5, 0.5) and
     * then its rim.
     */
    private float[] recalc2DTexture()
    {
    	int vtx_count = m_iVtxCount; // one coordinate for each vertex of generateIndexedCoordinates()

        float texCoordinates2D[] = new float[vtx_count*2];
        // segment_angle is the texture step 1/n; angle is the same step in radians, 2π/n.
        float segment_angle = 1.0f / m_sFacetCount;
        float angle = (float) ((Math.PI * 2.0) / m_sFacetCount);
        int count = 0;

        float[] bottom_s = new float[m_sFacetCount+1];
        float[] bottom_t = new float[m_sFacetCount+1];

        float s; // should translate to i * segment_angle
        
        if(m_bUseSide)
        {
        	for(int i=0; i < m_sFacetCount; ++i)
        	{
        		s = i * segment_angle;
        		texCoordinates2D[count++] = s;
        		texCoordinates2D[count++] = 1.0f;
        		texCoordinates2D[count++] = s;
        		texCoordinates2D[count++] = 0.0f;
        		
        		float a = i*angle;
        		// Example: radius 1 at a = 0 gives (0, 0.5). A radius above 1 maps outside 0..1.
        		bottom_s[i] = (float)(0.5 - m_fRadius * Math.cos(a) / 2.0);
        		bottom_t[i] = (float)(0.5 - m_fRadius * Math.sin(a) / 2.0);
        	}
        }

        if(m_bUseTop) 
        {
    		bottom_s[m_sFacetCount] = bottom_s[0];
    		bottom_t[m_sFacetCount] = bottom_t[0];

			texCoordinates2D[count++] = 0.5f;
			texCoordinates2D[count++] = 0.5f;
    		for(int i=m_sFacetCount-1; i>=0; --i)
    		{
    			texCoordinates2D[count++] = bottom_s[i];
    			texCoordinates2D[count++] = bottom_t[i];
    		}
        }

        if(m_bUseBottom) 
        {
			texCoordinates2D[count++] = 0.5f;
			texCoordinates2D[count++] = 0.5f;
    		for(int i=m_sFacetCount-1; i>=0; --i)
    		{
    			texCoordinates2D[count++] = bottom_s[i];
    			texCoordinates2D[count++] = bottom_t[i];
    		}
        }
        return texCoordinates2D;
    }
    

    /**
     * Three floats per vertex, in coordinate order. Both vertices of a side pair share their rim
     * point's radial normal; the caps use +Y and -Y.
     */
    private float[] generateIndexedNormals()
    {
        int vtx_cnt = m_iVtxCount*3;
        float normals[] = new float[vtx_cnt];

        int vtx = 0;
        int count = 0;

        if(m_bUseSide) 
        {
        	for(int i=m_sFacetCount-1; i>=0; --i)
        	{
        		float[] normal = createRadialFlatNormal( vtx++ );
        		normals[count++] = normal[0];
        		normals[count++] = normal[1];
        		normals[count++] = normal[2];
        		normals[count++] = normal[0];
        		normals[count++] = normal[1];
        		normals[count++] = normal[2];
        	}
        }
        
        if(m_bUseTop) 
        { 
        	// Runs n+1 times, once for the centre and once for each of the n rim vertices.
        	for(int i=m_sFacetCount+1; --i>=0; ) 
        	{
        		normals[count++] = 0.0f;
        		normals[count++] = 1.0f;
        		normals[count++] = 0.0f;
        	}
        }

        if(m_bUseBottom) 
        {
        	for(int i=m_sFacetCount+1; --i>=0; ) 
        	{
        		normals[count++] = 0.0f;
        		normals[count++] = -1.0f;
        		normals[count++] = 0.0f;
        	}
        }
        
        return normals;
    }

    
    /**
     * Unit vector in the XZ plane from the axis to side point index. A point on the axis (radius
     * 0) gets a zero vector instead of a division by zero.
     */
    private float[] createRadialFlatNormal(int index)
    {
    	float[] faNormal = new float[3];
    	
    	float x = m_faSideCoords[index*2];
    	float z = m_faSideCoords[index*2 + 1];
    	float mag = (x * x) + (z * z);
    	
    	if(mag != 0.0)
    	{
    		mag = 1.0f / (float)Math.sqrt(mag);
    		faNormal[0] = x * mag;
    		faNormal[1] = 0.0f;
    		faNormal[2] = z * mag;
    	}
    	else
    	{
    		faNormal[0] = 0.0f;
    		faNormal[1] = 0.0f;
    		faNormal[2] = 0.0f;
    	}
    	
    	return faNormal;
    }


    private float[] generateIndexedCoordinates()
    {
        m_iVtxCount = 0;
        
        // For n facets the side has 2n vertices and each cap n+1. With n=32 that is 64+33+33 = 130
        // vertices, or 390 floats.
        if(m_bUseSide) m_iVtxCount = m_sFacetCount*2; // since we have a face for every facet
        if(m_bUseTop) m_iVtxCount += m_sFacetCount+1;
        if(m_bUseBottom) m_iVtxCount += m_sFacetCount+1;
        float coords[] = new float[m_iVtxCount*3]; // * 3 because every vertex is 3 coordinates
        this.m_faSideCoords = this.createSide(m_fRadius, m_sFacetCount);

        int base_count = 0;
        int count = 0;
        float half_height = m_fHeight / 2.0f;
        int i;
        if(m_bUseSide) 
        {
	        // Vertex 2k is the top and 2k+1 the bottom of side point k.
	        for(i=m_sFacetCount; --i >= 0;)
        	{
	        	// first 3 coordinates create the top of an edge...
	        	coords[count++] = m_faSideCoords[base_count++];
        		coords[count++] = half_height;
        		coords[count++] = m_faSideCoords[base_count++];

	        	// then next 3 coordinates complete that edge going from top to bottom
	        	coords[count++] = m_faSideCoords[base_count-2];
        		coords[count++] = -half_height;
        		coords[count++] = m_faSideCoords[base_count-1];
        	}
        }

        if(m_bUseTop) 
        { 
        	// Top cap is the centre first, then the n rim points at +half_height; the index strip
        	// relies on this order.
        	coords[count++] = 0.0f; coords[count++] = half_height; coords[count++] = 0.0f;
        	base_count = 0;
	        for(i=m_sFacetCount; --i >= 0;)
        	{
	        	// first 3 coordinates create the top of an edge...
	        	coords[count++] = m_faSideCoords[base_count++];
        		coords[count++] = half_height;
        		coords[count++] = m_faSideCoords[base_count++];
        	}
        }
        
        if(m_bUseBottom) 
        {
        	base_count = 0;
        	coords[count++] = 0.0f; coords[count++] = -half_height; coords[count++] = 0.0f;
        	for(i=m_sFacetCount; --i >= 0;)
        	{
	        	// 3 coordinates for a point on the bottom rim
	        	coords[count++] = m_faSideCoords[base_count++];
        		coords[count++] = -half_height;
        		coords[count++] = m_faSideCoords[base_count++];
        	}
        }
        return coords;
    }

    
    /**
     * Returns n (x, z) points on a circle of radius r, taken at descending angle steps of 2π/n.
     */
    private float[] createSide(float r, int facetCount)
    {
    	float faSideCoords[] = new float[facetCount*2]; // 2 values for one point
    	
        double angle;
        double segment_angle = (Math.PI * 2.0) / facetCount;
        
        // rotate everything so that we always produce the same coordinates for the sides (always start at Z axis)
        double halfCount = (Math.PI/2.0) - (Math.PI / (double)(facetCount/2)); // ugh.. the center of a facet rather than a face
        
        float x, z;
        
        for(int i=facetCount,count=0; --i>=0;)
        {
        	angle = segment_angle * i;
        	x = (float) (r * Math.cos(angle - halfCount));
        	z = (float) (r * Math.sin(angle - halfCount));
        	faSideCoords[count++] = x;
        	faSideCoords[count++] = z;
        }
        
        return faSideCoords;
    }

}
