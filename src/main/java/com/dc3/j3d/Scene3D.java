/*
 * Holds a scene graph of shapes, transforms and touch sensors under one root group, draws it with
 * OpenGL ES 2.0 and turns single-finger taps into sensor callbacks. A one-permit semaphore guards
 * the graph and the pending pick request. create must run before render draws anything, because
 * render skips all work while the main program is null. onTouch records the tap position and
 * raises a flag. The next render draws every active sensor's children in its flat pick color,
 * reads the one pixel under the tap and fires each sensor whose RGB565 code matches, then draws
 * the visible scene.
 */
package com.dc3.j3d;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.dc3.gpu.GPUProgram;
import com.dc3.gpu.ImageTexture;
import com.dc3.j3d.geom.Geometry3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.microedition.khronos.opengles.GL;

public class Scene3D implements View.OnTouchListener
{
	/**
	 * Size of the GL viewport in pixels; glViewport uses it, and tap positions are scaled to it
	 * before the pixel is read.
	 */
	private int							m_iW;
	private int                         m_iH;
	/**
	 * Size of the touch surface in view pixels. Tap coordinates are divided by it and multiplied
	 * by m_iW/m_iH; the constructor makes it equal to the viewport, so the mapping is 1:1 until
	 * displaySize changes it.
	 */
	private int                         m_iDispW;
	private int							m_iDispH;
	/**
	 * Set by onTouch and cleared at the end of processPicking, so each tap triggers one picking
	 * pass.
	 */
	private boolean						m_bEvalTouchSensors;
	/**
	 * One permit, so it acts as a non-reentrant lock: a thread that already holds it and calls
	 * lock() again blocks forever, which is why the private render helpers never lock.
	 */
	private Semaphore                   m_cLock;
	private Group						m_cRoot;
	private List <TouchSensor>          m_lstTouchSensors;
	private GPUProgram					m_cProgram;
	/**
	 * Uses the same vertex shader as the main program; only the fragment stage differs.
	 */
	private GPUProgram					m_cPickingProgram;
	
	// render pointers
	private int							m_iPositionHandle;
	private int							m_iTexCoordHandle;
	private int							m_iColorHandle;
	private int							m_iTransMatHandle;
	private int							m_iSampler;

	/**
	 * Transforms each vertex by the projection-view-model matrix uploaded by loadMatrix and passes
	 * the texture coordinate through to the fragment stage.
	 */
	private final String vertexShaderCode =
		"attribute vec4 vPosition;" +
        "attribute vec2 texCoord; " +
        "varying vec2 v_texCoord; " +
		"uniform mat4 u_MVPMatrix;" +
		"void main() {" +
		// the matrix must be included as a modifier of gl_Position
		" gl_Position   = u_MVPMatrix * vPosition; " +
        " v_texCoord  = vec2(texCoord); " +
        "}";

	/**
	 * Writes the sampled texel as the fragment color.
	 */
	private final String fragmentShaderCode =
		"precision mediump float;" +
		"uniform vec4 vColor;" +
        "varying vec2 v_texCoord; " +
		"uniform sampler2D texture; " +
		"vec4 pcolor;" +
		"vec4 tex_color;" +
		"void main() { \n" +
		"  pcolor = vColor; " +
		" tex_color = texture2D( texture, v_texCoord); " +
		"  gl_FragColor = tex_color;" +
		" } ";
	
	/**
	 * Outputs the sensor's pick color scaled by the texel's alpha. With blending on, opaque texels
	 * write the exact pick color, fully transparent ones leave the pixel underneath, and partial
	 * alpha mixes the two.
	 */
	private final String pickingShaderCode =
		"precision mediump float;" +
		"uniform vec4 vColor;" +
        "varying vec2 v_texCoord; " +
		"uniform sampler2D texture; " +
		"vec4 pcolor;" +
		"vec4 tex_color;" +
		"void main() { \n" +
		"  pcolor = vColor; " +
		" tex_color = texture2D( texture, v_texCoord); " +
		"  gl_FragColor = pcolor * tex_color.a;" +
		" } ";
	
	// matrices
	float[] m_faProjMat = new float[16];
	/**
	 * Reset to identity at the start of each pass and passed to renderTransform3D as the parent
	 * model matrix of the root's transforms.
	 */
	float[] m_faModelMat = new float[16];
	float[] m_faViewMat = new float[16];
	float[] m_faEulerXYZ = new float[3];
	final float[] m_faMVPMat = new float[16];
	private final float[] m_faTmpMat = new float[16];	// a product's result, apart from its operands
	/**
	 * Per-axis scale read only by debug_animate; create sets it to 1.5, 1.5, 1.0.
	 */
	private float[] m_faScaleXYZ = new float[3];
	
	// 2-d picking vars
	private MotionEvent.PointerCoords m_cPointerCoords;
	/**
	 * Two bytes, room for exactly one RGB565 pixel; it is heap-allocated, so array() exposes the
	 * bytes that glReadPixels wrote.
	 */
	private ByteBuffer m_baPointerBuffer;

	/**
	 * Sets up CPU-side state only; the GL programs and matrices are built later in create.
	 */
	public Scene3D( int iW, int iH )
	{
		m_iW = iW;
		m_iH = iH;
		
		m_iDispW = iW;
		m_iDispH = iH;
		
		m_cLock = new Semaphore(1);
		m_cRoot = new Group("ROOT");
		m_lstTouchSensors = new ArrayList<TouchSensor>();
		m_cPointerCoords = new MotionEvent.PointerCoords();
		m_baPointerBuffer = ByteBuffer.allocate(  1 * 1 * 2 );
		m_baPointerBuffer.order( ByteOrder.nativeOrder() );
	}

	/**
	 * Takes the lock so a pick in progress never scales a tap with a half-updated width and
	 * height.
	 */
	public void displaySize( int iW, int iH )
	{
		lock();
		
		m_iDispW = iW;
		m_iDispH = iH;
		
		unlock();
	}

	public void lock()
	{
		m_cLock.acquireUninterruptibly();
	}

	public void unlock()
	{
		m_cLock.release();
	}
	
	/**
	 * Returns the root with the scene lock held. Each call must be paired with releaseRoot, or
	 * render and every other locking method will block.
	 */
	public Group lockRoot()
	{		
		lock(); return m_cRoot;
	}
	
	public void releaseRoot()
	{
		unlock();
	}
	

	/**
	 * Does nothing when no node has this id or the node found is not a Transform3D; setEulerAngles
	 * and setScale follow the same rule.
	 */
	public void setTranslation( String id, float tx, float ty, float tz )
	{
		SFNode node = m_cRoot.findChild( id );
		if( node != null && node instanceof Transform3D )
		{
			((Transform3D)node).setTranslation( tx, ty, tz);
		}
	}
	
	public void setEulerAngles( String id, float ax, float ay, float az )
	{
		SFNode node = m_cRoot.findChild( id );
		if( node != null && node instanceof Transform3D )
		{
			((Transform3D)node).setEulerAngles( ax, ay, az);
		}
	}
	
	public void setScale( String id, float sx, float sy, float sz )
	{
		SFNode node = m_cRoot.findChild( id );
		if( node != null && node instanceof Transform3D )
		{
			((Transform3D)node).setScale( sx, sy, sz );
		}
	}
	
	/**
	 * A null id or an id that matches no node is ignored.
	 */
	public void setActive( String child_id, boolean bActive )
	{
		if( child_id != null )
		{
			SFNode n = m_cRoot.findChild( child_id );
			if( n != null )
			{
				n.setActive( bActive );
			}
		}
	}
	
	/**
	 * Only the root's direct children are switched off. Deeper nodes keep their own flags, but
	 * they are not drawn because render does not descend into inactive transforms.
	 */
	public void setAllInactive()
	{
		List<SFNode> children = m_cRoot.lockChildren();
		for( SFNode n : children )
		{
			n.setActive( false );
		}
		m_cRoot.releaseChildren();
	}
	
	/**
	 * Duplicates are ignored, so a sensor is drawn and fired at most once per pick pass. This list
	 * is separate from the root's children.
	 */
	public void addTouchSensor( TouchSensor ts )
	{
		if( !m_lstTouchSensors.contains( ts ) )
		{
			m_lstTouchSensors.add( ts );
		}
	}

	/**
	 * Builds both programs and both matrices, and creates GL resources for the root's direct Shape
	 * and Transform3D children. The lock is held throughout, so render never sees a half-built
	 * scene.
	 */
	public void create( GL ctx )
	{
		lock();
		
		// shader program
		m_cProgram = new GPUProgram( vertexShaderCode, fragmentShaderCode );
		m_cPickingProgram = new GPUProgram( vertexShaderCode, pickingShaderCode );
		
		m_faProjMat = createProjectionMatrix();
		m_faViewMat = createCameraMatrix();
		m_faScaleXYZ[ 0 ] = 1.5f;
		m_faScaleXYZ[ 1 ] = 1.5f;
		m_faScaleXYZ[ 2 ] = 1.0f;
		
		// create scene graph stuff
		List<SFNode> children = m_cRoot.lockChildren();
		for( SFNode node : children )
		{
			if( node instanceof Shape )
			{
				Geometry3D geo = ((Shape)node).getGeometry();
				ImageTexture tex = ((Shape)node).getTexture();
				
				if( geo != null )
				{
					geo.create( ctx );
				}
				
				if( tex != null )
				{
					tex.create( ctx );
				}
			}
			else if( node instanceof Transform3D )
			{
				((Transform3D)node).create( ctx );
			}
		}
		m_cRoot.releaseChildren();
		
		unlock();
	}
	
	/**
	 * Releases only the textures of the root's direct Shape children; geometries and programs are
	 * left in place.
	 */
	public void destroy()
	{	
		lock();
				
		// clear scene graph
		List<SFNode> children = m_cRoot.lockChildren();
		for( SFNode node : children )
		{
			if( node instanceof Shape )
			{
				ImageTexture tex = ((Shape)node).getTexture();
				
				if( tex != null ) tex.destroy();
			}
		}
		m_cRoot.releaseChildren();
		
		unlock();
	}
	
	// enable geometries
	public void enable( boolean bEnable )
	{
		lock();
		
		m_cRoot.setActive( bEnable );
		
		unlock();
	}
	
	// rendering
	public void render( GL ctx, long timeStamp )
	{
		lock();

		if( m_cProgram != null )
		{	
			// begin drawing
			GLES20.glViewport( 0, 0, m_iW, m_iH );
			GLES20.glEnable( GLES20.GL_DEPTH_TEST );
	        GLES20.glClearDepthf( 1.0f );
	        GLES20.glDepthFunc( GLES20.GL_LEQUAL );
	        GLES20.glDepthMask( true );
	        GLES20.glEnable( GLES20.GL_CULL_FACE );
			GLES20.glCullFace( GLES20.GL_BACK );
			GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
			GLES20.glEnable( GLES20.GL_BLEND );
			
			// evaluate touch interaction
			if( m_bEvalTouchSensors )
			{
				processPicking();
			}
			
			// render root group
			renderScene();
			
			// disable glstates
			GLES20.glDisable( GLES20.GL_DEPTH_TEST );
			GLES20.glDisable( GLES20.GL_BLEND );
			GLES20.glDisable( GLES20.GL_CULL_FACE );
		}
		
		unlock();
	}
	
	/*************************************************************************************** 
	 * Renders the root group with the main program.
	 */
	private void renderScene()
	{	
		// use the main program
		m_cProgram.load();
		
		animate();

		setColor4f( 0.9f, 0.5f, 0.5f, 1.0f );
		// The root-level model matrix is identity, so shapes directly under the root are drawn
		// with projection times view.
		Matrix.setIdentityM( m_faModelMat, 0 );
		Matrix.setIdentityM( m_faMVPMat, 0 );
		Matrix.multiplyMM( m_faTmpMat, 0, m_faViewMat, 0, m_faModelMat, 0);
		Matrix.multiplyMM( m_faMVPMat, 0, m_faProjMat, 0, m_faTmpMat, 0);
		loadMatrix( m_faMVPMat, "u_MVPMatrix");
		
		// now, render all children
		List<SFNode> children = m_cRoot.lockChildren();
		// Only Shape and Transform3D children are drawn; other node types among the root's
		// children are skipped.
		for( SFNode node : children )
		{			
			if( node instanceof Shape )
			{
				renderShape( (Shape)node );
			}
			else if( node instanceof Transform3D )
			{
				renderTransform3D( m_faModelMat, (Transform3D)node );
			}
		}
		m_cRoot.releaseChildren();
		
		// done rendering
		m_cProgram.unload();
	}
	
	/**
	 * Draws each active sensor's subtree in its flat pick color, reads the pixel under the stored
	 * tap and fires every active sensor whose packed RGB565 code equals it. It relies on the scene
	 * lock already being held, as it is inside render.
	 */
	private void processPicking()
	{
		// process picking
		GLES20.glEnable( GLES20.GL_DEPTH_TEST );
        GLES20.glClearDepthf( 1.0f );
        GLES20.glDepthFunc( GLES20.GL_LEQUAL );
        GLES20.glDepthMask( true );
        GLES20.glEnable( GLES20.GL_CULL_FACE );
		GLES20.glCullFace( GLES20.GL_BACK );
		GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
		GLES20.glEnable( GLES20.GL_BLEND );
		
		// use the picking program
		m_cPickingProgram.load();
		Matrix.setIdentityM( m_faModelMat, 0 );
		Matrix.setIdentityM( m_faMVPMat, 0 );
		Matrix.multiplyMM( m_faTmpMat, 0, m_faViewMat, 0, m_faModelMat, 0);
		Matrix.multiplyMM( m_faMVPMat, 0, m_faProjMat, 0, m_faTmpMat, 0);
		loadMatrix( m_faMVPMat, "u_MVPMatrix");
		
		// now, render all active touch sensors as pick color
		for( TouchSensor ts : m_lstTouchSensors )
		{
			if( ts.isActive() )
			{
				List<SFNode> children = ts.lockChildren();
				// The float color goes to the shader. Matching later uses the packed 565 code
				// built from the same floats.
				float[] color = ts.getPickColorRGB888();
				setPickingColor4f( color[0], color[1], color[2], 1.0f );
				for( SFNode node : children )
				{			
					if( node instanceof Shape )
					{
						renderShape( (Shape)node );
					}
					else if( node instanceof Transform3D )
					{
						renderTransform3D( m_faModelMat, (Transform3D)node );
					}
				}
				ts.releaseChildren();
			}
		}
		
		// grab screen pixels for detection
		//  the pixel is read as RGB565 in a 16-bit short.
		// translate pointer position to 2d pick texture
		int xpos = (int)( m_cPointerCoords.x / m_iDispW * m_iW );
		// Example: y = 0 with m_iH = 540 gives row 539, the top row.
		int ypos = m_iH - 1 - (int)( m_cPointerCoords.y / m_iDispH * m_iH );	// GL rows count from the bottom
		
		// 1x1 block: read red, green, blue
		GLES20.glReadPixels( xpos, ypos, 1, 1, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, m_baPointerBuffer );
		m_baPointerBuffer.position( 0 );
		
		byte[] grabbed_pixels = m_baPointerBuffer.array();
		
		int sr = 0, sg = 0, sb = 0;
		try
		{
			// Bytes are taken low byte first, then high byte. Each channel's 5, 6 or 5 bits are
			// moved to the top of an 8-bit value, e.g. 0xFC00 gives r = 0xF8, g = 0x80, b = 0.
			for( int i = 0; i < grabbed_pixels.length; i += 2 )
			{		
				int l = grabbed_pixels[ i ] & 0xFF;
				int h = grabbed_pixels[ i + 1 ] & 0xFF;
				int tmp = ( h << 8 ) | l;
				int b = ((tmp & 0x1F) << 3 ) & 0xFF;
				int g = ((tmp & 0x7E0) >> 3 ) & 0xFF;
				int r = ((tmp & 0xF800) >> 8 ) & 0xFF;
				sr += r;
				sg += g;
				sb += b;
			}
			
			// Divides by the pixel count, length / 2, which is 1 for the 2-byte buffer, so the
			// average is just that pixel.
			sr = sr / ( grabbed_pixels.length >> 1 );
			sg = sg / ( grabbed_pixels.length >> 1 );
			sb = sb / ( grabbed_pixels.length >> 1 );
			
			// Repacks with the same formula as TouchSensor's constructor, so an unaltered pick
			// pixel reproduces the sensor's code: 0xF8, 0x80, 0 packs back to 0xFC00.
			short sPickColor = (short) ((( sr << 8) & 0xF800) | (( sg << 3 ) & 0x07E0) | (( sb >> 3 ) & 0x001F));
			
			m_cPickingProgram.unload();
			
			// use picked color to figure out who was clicked on
			for( TouchSensor ts : m_lstTouchSensors )
			{
				if( ts.isActive() )
				{
					// Every active sensor with an equal code fires, so two sensors that share a
					// 565 color both fire for one tap.
					if( ts.getPickColorRGB565() == sPickColor )
					{
						Log.i( "log", ts.getID() + ": pick color = " +( (int)ts.getPickColorRGB565() ) +  "   picked = " + ( (int)sPickColor ) );
						ts.fire();
					}
				}
			}
		}
		catch( ArrayIndexOutOfBoundsException e )
		{
			// The exception is only logged; the flag is still cleared afterwards, so the failed
			// pick is not retried.
			Log.e( "ARCamera", "Scene3D.processPicking(): OutOfBoundsException! ");
		}
		
		// finished pick color
		m_bEvalTouchSensors = false;
	}
	
	
	/**
	 * Draws an active transform's subtree using the parent model matrix times this node's matrix.
	 * The product is written back into the array node.bind() returns, so nested transforms receive
	 * the accumulated matrix. The caller's MVP is restored at the end. An inactive node draws
	 * nothing and returns prev_model_mat unchanged.
	 */
	private float[] renderTransform3D( float[] prev_model_mat, Transform3D node )
	{
		float[] cur_model_mat = prev_model_mat;
		if( node.isActive() )
		{
			// Copy taken before the shared m_faMVPMat is overwritten, so the parent's matrix can
			// be restored after the children are drawn.
			float[] prev_mvp_mat = m_faMVPMat.clone();

			// modify model view matrix
			cur_model_mat = node.bind();
			Matrix.multiplyMM( m_faTmpMat, 0, prev_model_mat, 0, cur_model_mat, 0);
			System.arraycopy( m_faTmpMat, 0, cur_model_mat, 0, 16 );
			
			// calculate the new mvp matrix
			//        P * V * M
			Matrix.setIdentityM( m_faMVPMat, 0 );
			Matrix.multiplyMM( m_faTmpMat, 0, m_faViewMat, 0, cur_model_mat, 0);
			Matrix.multiplyMM( m_faMVPMat, 0, m_faProjMat, 0, m_faTmpMat, 0);
			loadMatrix( m_faMVPMat, "u_MVPMatrix");
			
			List<SFNode> children = node.lockChildren();
			for( SFNode n : children )
			{
				if( n instanceof Shape )
				{
					renderShape( (Shape)n );
				}
				else if( n instanceof Transform3D )
				{
					renderTransform3D( cur_model_mat, (Transform3D)n );
				}
			}
			node.releaseChildren();
			
			// the caller's shapes after this node are drawn with the caller's matrix again
			System.arraycopy( prev_mvp_mat, 0, m_faMVPMat, 0, 16 );
			loadMatrix( m_faMVPMat, "u_MVPMatrix");
		}
		
		return cur_model_mat;
	}
	
	/**
	 * Skips inactive shapes and shapes without geometry. The texture is optional and is unbound
	 * right after the draw.
	 */
	private void renderShape( Shape node )
	{
		if( node.isActive() )
		{
			Geometry3D geo = node.getGeometry();
			if( geo != null )
			{	
				ImageTexture tex = node.getTexture();
				if( tex != null )
				{
					setTexture( tex );
				}
				
				setGeometry( geo );
				
				//clear the texture;
				if( tex != null )
				{
					tex.unbind();
				}
			}
		}
	}
	
	
	private void animate()
	{
		// animate model
		float angleXInDegrees = 0.0f;
		float angleYInDegrees = 0.0f;
		float angleZInDegrees = 0.0f;

		float[] faCenter  = new float[16];
		float[] faTrans   = new float[16];
		float[] faRotY    = new float[16];
		float[] faRotX    = new float[16];
		float[] faRotZ    = new float[16];
		float[] faScale   = new float[16];

		Matrix.setIdentityM( m_faModelMat, 0 );
		
		Matrix.setIdentityM( faCenter, 0 );
		Matrix.setIdentityM( faTrans, 0 );
		Matrix.setIdentityM( faRotX, 0 );
		Matrix.setIdentityM( faRotY, 0 );
		Matrix.setIdentityM( faRotZ, 0 );
		Matrix.setIdentityM( faScale, 0 );

		Matrix.rotateM( faRotX, 0, angleXInDegrees, 1.0f, 0.0f, 0.0f );
		Matrix.rotateM( faRotY, 0, angleYInDegrees, 0.0f, 1.0f, 0.0f );
		Matrix.rotateM( faRotZ, 0, angleZInDegrees, 0.0f, 0.0f, 1.0f );
	}
	
	// debugging
	public void debug_animate()
	{
		float eulerX = m_faEulerXYZ[ 0 ];
		float eulerY = m_faEulerXYZ[ 1 ] + 180;
		float eulerZ = m_faEulerXYZ[ 2 ];
		
		float[] faCenter  = new float[16];
		float[] faTrans   = new float[16];
		float[] faRotY    = new float[16];
		float[] faRotX    = new float[16];
		float[] faRotZ    = new float[16];
		float[] faScale   = new float[16];

		Matrix.setIdentityM( m_faModelMat, 0 );
		
		Matrix.setIdentityM( faCenter, 0 );
		Matrix.setIdentityM( faTrans, 0 );
		Matrix.setIdentityM( faRotX, 0 );
		Matrix.setIdentityM( faRotY, 0 );
		Matrix.setIdentityM( faRotZ, 0 );
		Matrix.setIdentityM( faScale, 0 );

		float angleXInDegrees = 0.0f;
		float angleYInDegrees = 0.0f;
		float angleZInDegrees = 0.0f;
		
		Matrix.rotateM( faRotX, 0, angleXInDegrees, 1.0f, 0.0f, 0.0f );
		Matrix.rotateM( faRotY, 0, angleYInDegrees, 0.0f, 1.0f, 0.0f );
		Matrix.rotateM( faRotZ, 0, angleZInDegrees, 0.0f, 0.0f, 1.0f );
		
		Matrix.scaleM( faScale, 0, m_faScaleXYZ[ 0 ], m_faScaleXYZ[ 1 ], m_faScaleXYZ[ 2 ] );

		// The model matrix becomes T * Rx * Ry * Rz * S. With zero angles and an identity T it
		// reduces to the scale alone, e.g. diag(1.5, 1.5, 1.0, 1) after create.
		float[] faRotM = new float[ 16 ];
		Matrix.multiplyMM(  faRotM, 0, faRotX, 0, faRotY,  0 );
		Matrix.multiplyMM(  m_faTmpMat, 0, faRotM, 0, faRotZ,  0 );
		Matrix.multiplyMM(  faRotM, 0, faTrans, 0, m_faTmpMat, 0 );
		Matrix.multiplyMM( m_faModelMat, 0, faRotM, 0, faScale, 0 );
	}
	
	/**
	 * Looks up vColor on the main program on every call and sets it on whichever program is
	 * currently loaded.
	 */
	private void setColor4f( float r, float g, float b, float a )
	{
		// load color
		m_iColorHandle = m_cProgram.getUniformLocation( "vColor" );
		float color[] = { r, g, b, a };
		GLES20.glUniform4fv( m_iColorHandle, 1, color, 0 );	
	}
	
	private void setPickingColor4f( float r, float g, float b, float a )
	{
		// load color
		m_iColorHandle = m_cPickingProgram.getUniformLocation( "vColor" );
		float color[] = { r, g, b, a };
		GLES20.glUniform4fv( m_iColorHandle, 1, color, 0 );	
	}
	
	/**
	 * Binds the texture to unit 0 and points the sampler uniform at unit 0, with alpha blending
	 * enabled.
	 */
	private void setTexture( ImageTexture tex )
	{
		// load the texture
		m_iSampler = m_cProgram.getUniformLocation( "texture" );
		
		GLES20.glEnable( GLES20.GL_BLEND );
		GLES20.glBlendFunc( GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA );
		GLES20.glActiveTexture ( GLES20.GL_TEXTURE0 );
		tex.bind();
		GLES20.glUniform1i( m_iSampler, 0 );			// load texture
	}
	
	/**
	 * Positions are 3 floats with a 12-byte stride and texture coordinates 2 floats with an 8-byte
	 * stride; GL ignores the normalized flag for float data. getNumVertices is passed as the index
	 * count, and indices are read as unsigned shorts. Both arrays are disabled after the draw so
	 * later draws do not read these pointers.
	 */
	private void setGeometry( Geometry3D geom )
	{
		// positions
		m_iPositionHandle = m_cProgram.getAttributeLocation( "vPosition" );
		m_iTexCoordHandle = m_cProgram.getAttributeLocation( "texCoord" );
		GLES20.glEnableVertexAttribArray( m_iPositionHandle );
		GLES20.glEnableVertexAttribArray( m_iTexCoordHandle );
		GLES20.glVertexAttribPointer( m_iPositionHandle, 3, GLES20.GL_FLOAT, false, 3 * ( 1 * 4 ), geom.getCoords() );
		GLES20.glVertexAttribPointer( m_iTexCoordHandle, 2, GLES20.GL_FLOAT, true, 2 * ( 1 * 4 ), geom.getTexCoords() );

		// indices
		GLES20.glDrawElements( geom.getType(), geom.getNumVertices(), GLES20.GL_UNSIGNED_SHORT, geom.getCoordIndex() );
		
		GLES20.glDisableVertexAttribArray( m_iPositionHandle );
		GLES20.glDisableVertexAttribArray( m_iTexCoordHandle );
	}
	
	/**
	 * Uploads without transpose, because android.opengl.Matrix builds column-major arrays. A
	 * missing uniform is only logged, and GL ignores uploads to location -1.
	 */
	private void loadMatrix( float[] faMat, String matName )
	{
		m_iTransMatHandle = m_cProgram.getUniformLocation( matName );
		if ( m_iTransMatHandle == -1 )
		{ 
			Log.e( "log", "getUniformLocation( " + matName + " ) failed!" ); 
		}
		GLES20.glUniformMatrix4fv( m_iTransMatHandle, 1, false, faMat, 0 );
	}

	
	/************************************************************************************************/
	// Class-internal helper functions
	/************************************************************************************************/	
	/**
	 * \fun createCameraMatrix
	 * 
	 * Calculate camera (view) matrix.
	 * @return
	 */
	private float[] createCameraMatrix()
	{
		// The eye sits at the origin looking down -z with +y up, so the resulting view matrix is
		// the identity.
		float[] faRet = new float[ 16 ];
		Matrix.setLookAtM( faRet, 0,
						   0.0f, 0.0f,  0.0f,  // eye
				           0.0f, 0.0f, -5.0f,  // center
				           0.0f, 1.0f,  0.0f   // up
				         );
				           
		return faRet;
	}
	
	/**
	 * \fun createProjectionMatrix
	 * 
	 * Calculate projection matrix.
	 * @return
	 */
	private float[] createProjectionMatrix()
	{
		float width = m_iW;
		float[] faRet = new float[ 16 ];
	
		{						
			// set the projection matrix
			float px = 0.5f * m_iW;
			float py = 0.5f * m_iH;
			float far = 2000.0f;
			float near = 10.0f;

			faRet[ 0 ] = (2.0f * width) / m_iW;
			faRet[ 1 ] = 0.0f;
			faRet[ 2 ] = 0.0f;
			faRet[ 3 ] = 0.0f;
			
			faRet[ 4 ] = 0.0f;
			faRet[ 5 ] = (2.0f * width) / m_iH;
			faRet[ 6 ] = 0.0f;
			faRet[ 7 ] = 0.0f;
			
			faRet[ 8 ] = ((px / (float)m_iW) * 2.0f) - 1.0f;
			faRet[ 9 ] = ((py / (float)m_iH) * 2.0f) - 1.0f;			
			faRet[ 10 ] = (-(far + near))/(far - near);
			faRet[ 11 ] = -1.0f;
			
			faRet[ 12 ] = 0.0f;
			faRet[ 13 ] = 0.0f;
			faRet[ 14 ] = (-(2.0f * far * near))/(far - near);
			faRet[ 15 ] = 0.0f;
			
			// This orthographic box replaces every entry set above: x and y run from -15 to 15 and
			// depth from 0.1 to 500 in front of the camera, whatever the viewport size, so a
			// non-square viewport stretches the scene.
			Matrix.orthoM(faRet, 0, -15.0f, 15.0f, -15.0f, 15.0f, 0.1f, 500.0f );	
		}
		
		return faRet;
	}
	
	
	/**
	 * Acts only on ACTION_UP with exactly one pointer. It stores the lift position under the lock
	 * and raises the flag, and the next render performs the pick. Returning true for every event
	 * keeps the view delivering the rest of each gesture.
	 */
	@Override
	public boolean onTouch( View v, MotionEvent event ) 
	{	
		// check if one finger
		int pointercount = event.getPointerCount();
		if(  pointercount == 1 )
		{
			int eventaction = event.getAction();
			MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
			
			switch( eventaction ) 
			{
				case MotionEvent.ACTION_UP:
				{
					event.getPointerCoords( 0, coords );
					
					if( event.getDownTime() > 100 )
					{
						// evaluate touch sensors!
						lock();
						
						event.getPointerCoords( 0, m_cPointerCoords );
						m_bEvalTouchSensors = true;
						
						unlock();
					}
				}
				break;			
			}  		
		}
		
		return true;
	}

	public float getWidth()
	{
		return m_iW;
	}
	
	public float getHeight()
	{
		return m_iH;
	}
	
	/**
	 * Only width and height are stored; x and y are ignored and the projection matrix is not
	 * rebuilt.
	 */
	public void setViewport( int x, int y, int width, int height )
	{
		m_iW = width;
		m_iH = height;
	}
}
