/*
 * Draws the most recent pushed video sample as a textured quad in OpenGL ES 2.0, acting as a sink
 * filter that is also its own single input pin. create() records the display size, builds the quad
 * buffers, compiles the shaders, looks up their handles and builds a 90-degree rotation matrix;
 * only when that succeeds does render() draw anything. pushData() stores the first sample of each
 * pushed array if its pixel format matches the input format chosen in init. All of this shared
 * state is guarded by the inherited m_cLock. start() arms a flag so the next drawn frame posts a
 * first-frame event to the parent graph.
 */
package com.dc3.media.filtergraph.filters;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.dc3.gpu.GPUProgram;
import com.dc3.media.filtergraph.AbstractBaseFilter;
import com.dc3.media.filtergraph.FilterGraph;
import com.dc3.media.filtergraph.FilterUIComponent;
import com.dc3.media.filtergraph.MediaFilterInputPinIf;
import com.dc3.media.filtergraph.MediaSampleIf;
import com.dc3.media.filtergraph.SinkFilterIf;
import com.dc3.media.filtergraph.SourceFilterIf;
import com.dc3.media.format.MediaFormat;
import com.dc3.media.format.PixelFormat;
import com.dc3.media.format.VideoFormat;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class VideoRenderer extends AbstractBaseFilter implements
		SinkFilterIf, MediaFilterInputPinIf {
	
	private FilterUIComponent m_cUIComponent;
	
	private SourceFilterIf m_cUpStreamFilter;
	private MediaSampleIf m_cInputSample;

	private VideoFormat m_cDisplayFormat;
	private VideoFormat m_cInputFormat;

	private FloatBuffer m_cVtxBuffer;
	private FloatBuffer m_cTexCoordBuf;

	private GPUProgram m_cGPUProgram;
	
	/**
	 * Set by create() from init's result and cleared by destroy(); render() draws nothing while it
	 * is false.
	 */
	private boolean mReady; 

	private int m_iPositionHandle;
	private int m_iTexCoordHandle;
	private int m_iSampler;
	private int m_iWidth;
	private int m_iHeight;
	private float m_fDisplayRatio; // the video ratio view width / view height

	private boolean m_bFirstFrame;
	
	protected String strVertexShader =
			"attribute vec4 position;   \n" +
			"attribute vec2 texCoord;  \t\n" + 
			"varying vec2 v_texCoord;   \t\n" +
			"uniform mat4 u_modMatrix; \n" +
			"varying   \tvec4 v_transformedCoord; \n" +
			"void main() {\t\t\t\t\t\t\t\t\n" +				 
			"  v_transformedCoord = vec4(u_modMatrix * position);  \n" +
			"  gl_Position = vec4(v_transformedCoord);  \n" + 
			"  v_texCoord  = vec2(texCoord);  \n" + 
			"}\n"; 


	protected String strFragmentShader =
			"precision mediump float;    \n" +
			"varying vec2 v_texCoord;    \n" +
			"uniform sampler2D texture;\n"+ 
			"void main() {\n" + 
			"gl_FragColor = texture2D( texture, v_texCoord);\n" +    
			"}\n"; 
	
	protected String strFragmentShaderLive =  
	 		"#extension GL_OES_EGL_image_external : require \n"+	
			"precision mediump float;    \n" +
			"varying vec2 v_texCoord;    \n" +
			"uniform samplerExternalOES texture;\n" + 
			"void main() {\n" +
			"gl_FragColor = texture2D( texture, v_texCoord);\n" +
			"}\n";
    
    /**
     * Column-major 4x4 matrix passed to the shader's u_modMatrix on every draw; built once in init
     * as rotation times scale.
     */
    private float[] m_faVidTr = new float[16];
    
    private List<MediaFilterInputPinIf> m_lstInputPins;
 	
	public VideoRenderer(final FilterGraph parent)
	{
		super(parent);
		
		this.mReady = false;
		
		m_bFirstFrame = false;
		
		m_lstInputPins = new ArrayList<MediaFilterInputPinIf>();
		// The renderer is its own only input pin, so getNumInputPins() returns 1.
		m_lstInputPins.add(this);
	}
	
	@Override
	public void setUIComponent(final FilterUIComponent _ui) {
		m_cUIComponent = _ui;
	}
	@Override
	public FilterUIComponent getUIComponent() {
		return m_cUIComponent;
	}	
	
	@Override
	public void destroy() {
		
		synchronized (m_cLock) {
			this.mReady = false;
		}
	}
	
	@Override
	public void render(final GL gl)
	{
		synchronized (m_cLock) {
			if(this.mReady==false)
				return;
			
			//1. check if the sample is ready
			if(m_cInputSample==null || m_cInputSample.isBufferInitialized()==false) {
				// The extension string is only queried here; either way the method returns without
				// drawing until a sample with an initialized buffer has been pushed.
				if ( (((GL10)gl).glGetString(GL10.GL_EXTENSIONS).indexOf("GL_OES_texture_npot")) != -1) {
				}
				return;
			}
			//2. Prepare the view port and bind buffers
	    	GLES20.glGetError();
	        // The glGetError call just before this one clears any pending error, so the check
	        // after binding reports only this call; framebuffer 0 is the default window surface.
	        GLES20.glBindFramebuffer( GLES20.GL_FRAMEBUFFER, 0);
	        if( GLES20.glGetError() != GLES20.GL_NO_ERROR )
	            Log.e("ARCamera", "glBindFramebuffer failed");
	        
	    	GLES20.glClearColor(0.5f, 0.5f, 0.5f, 0.5f);
	    	GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
			//get input size
			final int w = ((VideoFormat)m_cInputSample.getMediaFormat()).width();
			final int h = ((VideoFormat)m_cInputSample.getMediaFormat()).height();
			//get display size
			final int iDispW = m_cDisplayFormat.width();
			final int iDispH = m_cDisplayFormat.height();
			//calculate the new width and height, based on the ratio
			final float fInRatio = (float)w / (float)h;
			// Height is derived from display width times the input's width/height ratio, which
			// suits the 90-degree rotation that lays the input's width along the vertical axis.
			// Example: input 640x480 on a 1080x1920 display gives ratio 1.3333, height
			// 1080*1.3333+0.5 = 1440, width 1080.
			m_iHeight = (int) (((float)iDispW) * fInRatio + 0.5f);
			m_iWidth = iDispW;
			//calculate x and y offset to center the view port
			final int ix = ((iDispW - m_iWidth)>>1);
			// Continuing the example, ix = (1080-1080)>>1 = 0 and iy = (1920-1440)>>1 = 240, which
			// centres the picture vertically; a negative offset results if the computed height
			// exceeds the display.
			final int iy = ((iDispH - m_iHeight)>>1);
	    	
			//3. Let's draw!
			GLES20.glViewport( ix, iy, m_iWidth, m_iHeight );
			// The program must be current before the glUniform calls below, since those act on the
			// program in use.
			m_cGPUProgram.load();
	        if( GLES20.glGetError() != GLES20.GL_NO_ERROR )
	            Log.e("ARCamera", "glUseProgram failed");
	        //set the transformation matrix that is used to transform the vertices
	        GLES20.glUniformMatrix4fv( miGeoTransformHandle, 1, false, m_faVidTr, 0 );
	        if( GLES20.glGetError() != GLES20.GL_NO_ERROR )
	            Log.e("ARCamera", "glUniformMatrix4fv failed");
	        //Here we specify the datatypes of vertex and texture coordinate array
	        m_cVtxBuffer.position(0);
	        // Three floats per vertex with stride 0, read tightly packed from the buffer's current
	        // position, which is why the position is reset to 0 beforehand.
	        GLES20.glVertexAttribPointer( m_iPositionHandle, 3, GLES20.GL_FLOAT, true, 0, m_cVtxBuffer );
	        if( GLES20.glGetError() != GLES20.GL_NO_ERROR )
	            Log.e("ARCamera", "glVertexAttribPointer Vertices failed");
	        m_cTexCoordBuf.position(0);
	        GLES20.glVertexAttribPointer( m_iTexCoordHandle, 2, GLES20.GL_FLOAT, true, 0, m_cTexCoordBuf );
	        if( GLES20.glGetError() != GLES20.GL_NO_ERROR )
	            Log.e("ARCamera", "glVertexAttribPointer TexCoord failed");
	        //Enable position and texturecoordinate attributes
	        GLES20.glEnableVertexAttribArray(m_iPositionHandle);
	        if( GLES20.glGetError() != GLES20.GL_NO_ERROR )
	            Log.e("ARCamera", "glEnableVertexAttribArray Vertices failed");
	        GLES20.glEnableVertexAttribArray(m_iTexCoordHandle);
	        if( GLES20.glGetError() != GLES20.GL_NO_ERROR )
	            Log.e("ARCamera", "glEnableVertexAttribArray TexCoords failed");
	        
	        //bind texture
	        m_cInputSample.lockData();
	        // The sample is locked and its buffer bound for the whole draw; the draw below issues
	        // 6 vertices, the two triangles built in initGeometry.
	        m_cInputSample.bindBuffer();
	        // Set the active texture unit to texture unit 0.
	        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
	        //Set the sampler to texture unit 0
	        GLES20.glUniform1i(m_iSampler, 0);
	        //Draw!
	        GLES20.glDrawArrays( GLES20.GL_TRIANGLES, 0, 6 );
	        
	        //Safely disable everything again.
	        GLES20.glDisableVertexAttribArray(this.m_iPositionHandle);
	        GLES20.glDisableVertexAttribArray(this.m_iTexCoordHandle);
	        // Release and unbind only after glDrawArrays has been issued, in the reverse order of
	        // lock then bind.
	        m_cInputSample.releaseData(false);
	        m_cInputSample.unbindBuffer();
	        
	        this.m_cGPUProgram.unload();   
	        // Set by start(), so the event fires once per start, on the first frame that actually
	        // reaches glDrawArrays.
	        if(m_bFirstFrame) {
	            m_bFirstFrame = false;
	            m_cParent.postFilterEvent(FilterGraph.FG_FIRST_FRAME_RENDERED, this);
	        }
		}
	}

	@Override
	public String getName() {
		return "VIDEO_RENDERER";
	}
	
	@Override
	public boolean start()
	{
		synchronized (m_cLock) {
			// Guarded by the lock because render() reads and clears the same flag.
			m_bFirstFrame = true;
		}
		return true;
	}
	
	@Override
	public void stop() {
		
	}
	
	@Override
	public void pause() {
		
	}
	
	@Override
	public int getNumInputPins()
	{
		return m_lstInputPins.size();
	}	
	
	@Override
	public boolean create(final GL gl, final int w, final int h) {
		synchronized (m_cLock) {
	    	// The display format takes the surface size passed in; only its width and height are
	    	// read later, by init and render.
	    	m_cDisplayFormat = new VideoFormat(w, h, PixelFormat.PIXEL_FORMAT_RGB565, 29.927f);
	    	m_fDisplayRatio = (float)w / (float)h;
	    	
	    	// If any looked-up handle is -1, init returns false and render() stays idle.
	    	this.mReady = init(gl);
	    	return this.mReady;
		}
	}

	@Override
	public List<MediaFilterInputPinIf> getInputPins(final MediaFormat fmt) {
		// Unsupported formats get a fresh empty list rather than null.
		if(isFormatSupported(fmt))
			return m_lstInputPins;
		return new ArrayList<MediaFilterInputPinIf>();
	}

	@Override
	public List<MediaFilterInputPinIf> getInputPins() {
		return m_lstInputPins;
	}

	@Override
	public MediaFormat mediaformat() {
		return m_cInputFormat;
	}
	@Override
	public int direction() {
		return IN;
	}
	@Override
	public boolean isConnected() {
		synchronized (m_cLock) {
			return (m_cUpStreamFilter!=null);
		}
	}
	
	@Override
	public boolean connect(final SourceFilterIf upstream_flt) {
		boolean bRet = false;
		// A null upstream filter is rejected and leaves any existing connection in place.
		if(upstream_flt!=null) {
			synchronized (m_cLock) {
				m_cUpStreamFilter = upstream_flt;
				bRet = true;
			}
		}
		return bRet;
	}
	
	@Override
	public void disconnect() {
		synchronized (m_cLock) {
			m_cUpStreamFilter = null;
		}
	}
	
	@Override
	public boolean pushData(final MediaSampleIf[] sample)
	{
		boolean bRet = false;
		// Only element 0 of the array is used; a new push replaces the stored reference, and
		// render() draws whatever sample is current when it runs.
		if(sample==null) {
			Log.e("log", " media sample must not be NULL");
		} else if(checkMediaFormat(sample[0].getMediaFormat())) {
			synchronized (m_cLock) {
				m_cInputSample = sample[0];
				bRet = true;
			}
		}
		return bRet;
	}

	private boolean checkMediaFormat(final MediaFormat fmt) {
		boolean bRet = false;
		if(fmt==null) {
			Log.e("log", "VideoRenderer: argument for isSupportedMediaFormat() must not be NULL");
			return bRet;
		}
		// Only the video kind and pixel format are compared against the format set in init; width,
		// height and frame rate are ignored.
		if( fmt.isVideoFormat() && ((VideoFormat)fmt).pixfmt() == m_cInputFormat.pixfmt() )
			bRet = true;
		return bRet;
	}
	
	@Override
	public boolean isFormatSupported(final MediaFormat fmt) {
		boolean bRet=false;
		if(fmt.isVideoFormat() == false)
			return bRet;
		if( ((VideoFormat)fmt).pixfmt() == m_cInputFormat.pixfmt() )
			bRet = true;
		return bRet;
	}
	/*-------------------------------------------------------------
	 * Private methods
	 *-------------------------------------------------------------
	 */
	
    /** 
     * Initialize GL environment. This method preformes the following actions:
     * 1) Initialize the geometry (vertices and texture coordinates)
     * 2) Sets the view port
     * 3) Loads shaders and looks up their handles
     * 4) Sets up the video transformation matrix
     * 
     * @return True if successful
     */
	
	private int miGeoTransformHandle;
    /**
     * Every GLES20 call here acts on the GL context current on the calling thread, so create()
     * must run on the render thread.
     */
    private boolean init(final GL gl)
    {
    	boolean bRet = false;
    	initGeometry();
  

    	//Set the view port
    	m_iWidth = m_cDisplayFormat.width();
    	m_iHeight = m_cDisplayFormat.height();
    	GLES20.glViewport(0, 0, m_iWidth, m_iHeight);

    	//set shaders
    	m_cGPUProgram = new GPUProgram(strVertexShader, strFragmentShader);
    	m_cGPUProgram.load();
	    miGeoTransformHandle  = m_cGPUProgram.getUniformLocation( "u_modMatrix" );
    	m_iPositionHandle = m_cGPUProgram.getAttributeLocation("position");
    	m_iTexCoordHandle = m_cGPUProgram.getAttributeLocation("texCoord");
    	m_iSampler = m_cGPUProgram.getUniformLocation("texture");

    	// A location of -1 means the linked program has no active variable of that name; the
    	// u_modMatrix location is not part of this check.
    	if ( m_iPositionHandle != -1 && m_iTexCoordHandle != -1 && m_iSampler != -1 ) {
        
            //save the input format
    		m_cInputFormat = new VideoFormat(m_iWidth, m_iHeight, PixelFormat.PIXEL_FORMAT_RGB565, 29.97f );

            float[] scale = new float[16];
            float[] rot = new float[16];
            float[] tmp = new float[16];
            Matrix.setIdentityM(tmp, 0);
            Matrix.setIdentityM(rot, 0);
            Matrix.setIdentityM(scale, 0);

            //sx and sy handle the scaling
            float sx = 1.0f ;
            // sx, sy and s are all 1, so the scale matrix stays identity and only the rotation has
            // any effect.
            float sy = 1.0f ;
            float s = 1.0f ;

            //rotate by 90 degree
            Matrix.setIdentityM(m_faVidTr,0);
            Matrix.scaleM(scale, 0, sx * s, sy * s, 1);
            Matrix.rotateM(rot, 0, 90, 0, 0, -1.0f);
            // m_faVidTr = rot * scale; rotating 90 degrees about -z turns (x, y) into (y, -x), so
            // the top-left vertex (-1, 1) lands at (1, 1), the top right.
            Matrix.multiplyMM(m_faVidTr, 0, rot, 0, scale, 0);

    		bRet = true;
    	} 
    	return bRet;
    }

    
    //plane coordinates
    private void initGeometry()
    {
        // With a = 1 the quad covers the whole clip-space range -1..1 in x and y before the matrix
        // is applied.
        float a = 1.0f;
        float tlow = 0.0f;
        float thigh = 1.0f;

     float[] faVtx = new float[] {	-a, a, 0.0f, //Top Left front
     		-a, -a, 0.0f,	//Bottom Left front
     		a, -a, 0.0f,	//Bottom right front

     		a, -a, 0.0f,	//Bottom right front
     		-a, a, 0.0f, //Top Left front
     		a, a, 0.0f, //Top right front
     };

     // Each pair matches the vertex in the same position: top vertices get t = 0 and bottom
     // vertices t = 1, so the texture's first row maps to the quad's top edge.
     float[] faTexCoords = new float[] {tlow, 0.0f,
     		tlow, 1.0f,
     		thigh, 1.0f,

     		thigh, 1.0f,
     		tlow, 0.0f,
     		thigh, 0.0f,
     };

    	m_cVtxBuffer = createVertexBuffer(faVtx);
    	m_cTexCoordBuf = createTexCoordBuffer(faTexCoords);
    }
    
    private FloatBuffer createVertexBuffer(final float[] faVtx) {
    	// Four bytes per float in a direct buffer in native byte order, the layout GL reads
    	// client-side vertex arrays from.
    	ByteBuffer byteBuf = ByteBuffer.allocateDirect(faVtx.length * 4);
    	byteBuf.order(ByteOrder.nativeOrder());
    	FloatBuffer cRet = byteBuf.asFloatBuffer();
    	cRet.put(faVtx);
    	// put() leaves the position at the end, so it is rewound to let GL read from the first
    	// float.
    	cRet.position(0);
    	return cRet;
    }


    private FloatBuffer createTexCoordBuffer(final float[] faTexCoords) {
    	ByteBuffer byteBuf = ByteBuffer.allocateDirect(faTexCoords.length * 4);
    	byteBuf.order(ByteOrder.nativeOrder());
    	FloatBuffer cRet = byteBuf.asFloatBuffer();
    	cRet.put(faTexCoords);
    	// Same layout as createVertexBuffer, rewound for the same reason.
    	cRet.position(0);
    	return cRet;
    }
    
}
