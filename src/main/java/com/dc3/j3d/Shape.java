/*
 * A scene-graph leaf that holds an optional geometry and an optional texture; Scene3D draws it
 * only while it is active and has geometry.
 */
package com.dc3.j3d;

import com.dc3.gpu.ImageTexture;
import com.dc3.j3d.geom.Geometry3D;

public class Shape extends SFNode
{
	private Geometry3D			m_cGeometry;
	private ImageTexture		m_cTexture;
	
	public Shape( String id )
	{
		super( id );
	}
	
	// accessors
	public Geometry3D getGeometry()
	{
		return m_cGeometry;
	}
	
	public ImageTexture getTexture()
	{
		return m_cTexture;
	}
	
	public void setGeometry( Geometry3D geom )
	{
		m_cGeometry = geom;
	}
	
	public void setTexture( ImageTexture tex )
	{
		m_cTexture = tex;
	}
}
