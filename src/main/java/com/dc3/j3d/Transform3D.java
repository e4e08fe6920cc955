/*
 * Holds a node's translation, Euler angles and scale, and turns them into one model matrix in
 * bind(). create() walks the children top-down: it creates each Shape's geometry and texture, and
 * recurses into nested transforms. The setters only store values, so a change reaches the matrix
 * the next time bind() runs.
 */
package com.dc3.j3d;

import android.opengl.Matrix;

import com.dc3.gpu.ImageTexture;
import com.dc3.j3d.geom.Geometry3D;

import java.util.Iterator;

import javax.microedition.khronos.opengles.GL;

public class Transform3D extends Group
{
	private float[] faCenter = new float[16];
	private float[] faTrans = new float[16];
	
	private float[] faRotY = new float[16];
	private float[] faRotX = new float[16];
	private float[] faRotZ = new float[16];

	private float[] faScale = new float[16];
	
	private float[] faRotM = new float[16];
	private float[] faTmp = new float[16];	// a product's result, apart from its operands

	private float[] m_faModelMat = new float[16];			
	private float[] m_faTransXYZ = new float[3];
	private float[] m_faScaleXYZ = new float[3];
	private float[] m_faEulerAngles = new float[3]; 
	
	
	public Transform3D( String id )
	{
		super(id);
		// Scale starts at 1 on every axis, so a node that never calls setScale keeps its size.
		// Translation and angles start at 0.
		m_faScaleXYZ[2] = 1.0f;
		m_faScaleXYZ[1] = 1.0f;
		m_faScaleXYZ[0] = 1.0f;
	}

	
	public void setTranslation( float tx, float ty, float tz )
	{
		lock();
		m_faTransXYZ[0] = tx;
		m_faTransXYZ[1] = ty;
		m_faTransXYZ[2] = tz;
		unlock();
	}
	
	
	public void setEulerAngles( float ax, float ay, float az )
	{
		lock();
		m_faEulerAngles[0] = ax;
		m_faEulerAngles[1] = ay;
		m_faEulerAngles[2] = az;
		unlock();
	}
	
	
	public void setScale( float sx, float sy, float sz )
	{
		lock();
		m_faScaleXYZ[0] = sx;
		m_faScaleXYZ[1] = sy;
		m_faScaleXYZ[2] = sz;
		unlock();
	}


	public void create(GL ctx)
	{
		//Any geometries, shapes or textures we need to create?
		//We must create TOP-DOWN
		Iterator<SFNode> i = lockChildren().iterator();
		while( i.hasNext() )
		{
			SFNode node = i.next();
			if( node instanceof Shape )
			{
				Geometry3D geo = ((Shape)node).getGeometry();
				ImageTexture tex = ((Shape)node).getTexture();
				if( geo != null )
					geo.create(ctx);
				if( tex != null )
					tex.create(ctx);
			} else if(node instanceof Transform3D)
			{
				((Transform3D)node).create(ctx);
			}
		}
		releaseChildren();
	}
	

	public float[] bind()
	{
		Matrix.setIdentityM(m_faModelMat,0);
		Matrix.setIdentityM(faCenter,0);
		Matrix.setIdentityM(faTrans,0);
		Matrix.setIdentityM(faRotX,0);
		Matrix.setIdentityM(faRotY,0);
		Matrix.setIdentityM(faRotZ,0);
		Matrix.setIdentityM(faScale,0);
		
		Matrix.rotateM(faRotX, 0, m_faEulerAngles[0], 1.0f, 0.0f, 0.0f);
		Matrix.rotateM(faRotY, 0, m_faEulerAngles[1], 0.0f, 1.0f, 0.0f);
		Matrix.rotateM(faRotZ, 0, m_faEulerAngles[2], 0.0f, 0.0f, 1.0f);
		
		// Matrix.rotateM takes degrees. The combined rotation is Rx*Ry*Rz, so for a column vector
		// Z is applied first, then Y, then X.
		Matrix.multiplyMM(faTmp, 0, faRotY, 0, faRotZ, 0);
		Matrix.multiplyMM(faRotM, 0, faRotX, 0, faTmp, 0);
        
		Matrix.scaleM(faScale, 0, m_faScaleXYZ[0], m_faScaleXYZ[1], m_faScaleXYZ[2]);
				
		Matrix.translateM(faTrans, 0, m_faTransXYZ[0], m_faTransXYZ[1], m_faTransXYZ[2]);
		
		Matrix.multiplyMM(faTmp, 0, faRotM, 0, faScale, 0);
		// The result is T*R*S: points are scaled, then rotated, then moved. For example, scale 2,
		// no rotation and translation (1,0,0) map the point (1,0,0) to (2,0,0) and then to
		// (3,0,0). The returned array is a field that the next bind() overwrites.
		Matrix.multiplyMM(m_faModelMat, 0, faTrans, 0, faTmp, 0);
		return m_faModelMat;
	}
}
