/*
 * Mixes each incoming video frame with an overlay bitmap and an optional 3D scene into one
 * offscreen RGB565 framebuffer, then hands that framebuffer on as the output sample. pushData
 * copies upstream pixels into an internal VideoFrame. render, on the GL thread, draws a
 * full-screen quad through OverlayShader that samples the video on texture unit 0 and the overlay
 * on unit 1. It then draws the scene on top, can read the pixels back for one capture, and pushes
 * the FBO to the connected consumer. create must run with a GL context before render can draw,
 * since it builds the shader and overlay texture; the setters, pushData and render share state
 * under m_cLock.
 */
package com.dc3.media.filtergraph.filters;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.dc3.gpu.FBO;
import com.dc3.gpu.ImageTexture;
import com.dc3.gpu.effects.OverlayShader;
import com.dc3.j3d.Scene3D;
import com.dc3.media.PixelGrabberListenerIf;
import com.dc3.media.VideoFrame;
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

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL;

/**
 * The filter is its own single input pin and its own single output, so upstream pushes into it and
 * it pushes straight to one consumer.
 */
public class OverlayMixer extends AbstractBaseFilter implements SinkFilterIf, SourceFilterIf, MediaFilterInputPinIf {

	public static final String TAG =  OverlayMixer.class.toString();

	private SourceFilterIf m_cUpStreamFilter;
	private MediaFilterInputPinIf	m_cConsumer;
	private FilterUIComponent	 		m_cUIComponent;
	private List<MediaFormat>	 		m_lstSupportedOutputFormats;
	private List<MediaFilterInputPinIf>	m_lstInputPins;
	private VideoFormat 				m_cInputFormat;
	
	private FBO 						m_cFBO_mix;

	private Scene3D						m_cScene;
	private boolean						mbSceneChanged;

	private MediaSampleIf[] 			m_cInputSamples;  
 
	private FloatBuffer 				m_cVtxBuffer;
	private FloatBuffer 				m_cTexCoordBuffer;

	private OverlayShader				m_cOverlayShader;
	private int 						m_iMixPositionHandle;
	private int 						m_iMixTexCoordHandle;
	private int 						m_iMixOverlaySampler;
	private int 						m_iMixVideoSampler;
	
	private ImageTexture 				m_cImageTexture_0;
	/**
	 * 4×4 column-major transform for the video texture coordinates; it starts as identity because
	 * rotateTexture with a zero angle gives T(-0.5)·I·T(+0.5). The mirror and flip setters replace
	 * it.
	 */
	private float[] 					m_faVidTexTr = rotateTexture(0,0,-1,0);
	/**
	 * Overlay counterpart of m_faVidTexTr; this class assigns it only here, so the overlay keeps
	 * the identity transform.
	 */
	private float[] 					m_faOvlTexTr = rotateTexture(0,0,-1,0);
	
	/**
	 * Copied from ARSettings when this class initialises, so a later change to ARSettings.WIDTH or
	 * HEIGHT reaches create, which reads ARSettings directly, but not these constants.
	 */
	private static final int 			WIDTH = ARSettings.WIDTH;
	private static final int 			HEIGHT = ARSettings.HEIGHT;
	/**
	 * captureOnce sets this buffer and the flag together; update clears the flag after one
	 * read-back.
	 */
	private VideoFrame 					m_cCaptureBuffer;
	private boolean 					m_bCaptureMode = false;
	private PixelGrabberListenerIf 		m_cGrabberListener;

	/**
	 * No GL context exists here, so the FBO and the overlay texture are only constructed; their
	 * GPU objects are made later in create and update. The input format starts at WIDTH×HEIGHT
	 * RGB565, which fixes what isFormatSupported accepts.
	 */
	public OverlayMixer(FilterGraph parent) {
		super(parent);
		
		setBackBufferSize(WIDTH, HEIGHT);
		createGeometry();
		
		m_lstSupportedOutputFormats = new ArrayList<MediaFormat>();
		m_lstSupportedOutputFormats.add(new VideoFormat(-1, -1, PixelFormat.PIXEL_FORMAT_RGB565, 29.97f));		
		
		m_lstInputPins = new ArrayList<MediaFilterInputPinIf>();
		m_lstInputPins.add(this);
		
		m_cInputFormat = new VideoFormat(WIDTH, HEIGHT, PixelFormat.PIXEL_FORMAT_RGB565, 0);

		VideoFormat ovl_fmt = new VideoFormat(WIDTH, HEIGHT, PixelFormat.PIXEL_FORMAT_ARGB32, 0);
		m_cImageTexture_0 = new ImageTexture(ovl_fmt);

	}
	
	/**
	 * scene.create needs a GL context, so this only records the scene and render creates it on the
	 * next frame.
	 */
	public void setScene(Scene3D scene){
		synchronized (m_cLock) {
			m_cScene = scene;
			mbSceneChanged = true;
		}
	}
	
	public void mirrorVideo(boolean mirror){
		synchronized(m_cLock){
			if(mirror){
				 // Entries are filled in column-major order: columns (-1,0,0,0), (0,1,0,0),
				 // (0,0,-1,0), (1,0,0,1) give u' = 1 - u and v' = v, so u = 0.25 samples 0.75 and
				 // the picture is mirrored left to right.
				 m_faVidTexTr[0] = -1.0f;
				 m_faVidTexTr[1] =  0.0f;
				 m_faVidTexTr[2] =  0.0f;
				 m_faVidTexTr[3] =  0.0f;
				 
				 m_faVidTexTr[4] =  0.0f;
				 m_faVidTexTr[5] =  1.0f;
				 m_faVidTexTr[6] =  0.0f;
				 m_faVidTexTr[7] =  0.0f;
				 
				 m_faVidTexTr[8] =  0.0f;
				 m_faVidTexTr[9] =  0.0f;
				 m_faVidTexTr[10] = -1.0f;
				 m_faVidTexTr[11] =  0.0f;
				 
				 m_faVidTexTr[12] =  1.0f;
				 m_faVidTexTr[13] =  0.0f;
				 m_faVidTexTr[14] =  0.0f;
				 m_faVidTexTr[15] =  1.0f;
				 
				 Log.i("log", "mirror on");
			}else{
				m_faVidTexTr = rotateTexture(0,0,-1,0);
				Log.i(TAG, "mirror off");
			}
			// Before create there is no shader yet; init later hands it whatever matrix is
			// current.
			setVideoTextureTransform();
		}
	}
	
	public void flipVideoVertical(boolean flip){
		synchronized (m_cLock) {
			if(flip){		 
				 // Rotating 180° about the x axis maps (x, y, z) to (x, -y, -z), negating the
				 // vertical coordinate around the rotateTexture pivot.
				 m_faVidTexTr = rotateTexture(1,0,0,180);

				Log.i(TAG, "flip vertical on");
			}else{
				m_faVidTexTr = rotateTexture(0,0,-1,0);
				Log.i(TAG, "flip vertical off");
			}
			setVideoTextureTransform();
		}
	}
	
	public void flipVideoHorizontal(boolean flip){
		synchronized (m_cLock) {
			if(flip){		 
				 // 180° about the z axis maps (x, y) to (-x, -y), so both texture axes are turned,
				 // not just the horizontal one.
				 m_faVidTexTr = rotateTexture(0,0,-1,180);
			}else{
				m_faVidTexTr = rotateTexture(0,0,-1,0);
			}
			setVideoTextureTransform();
		}
	}
	
	// the shader keeps its own copy of the transforms: hand it the new one
	private void setVideoTextureTransform(){
		if(m_cOverlayShader!=null){
			m_cOverlayShader.setTextureTransforms(m_faVidTexTr,m_faOvlTexTr);
		}
	}
	
	/**
	 * Set without the lock; captureRenderBuffer calls it on the GL thread.
	 */
	public void setGrabberListener(PixelGrabberListenerIf listener){
		m_cGrabberListener = listener;
	}
	
	/**
	 * Has no effect before create, since the flag is passed only to an existing shader and isn't
	 * stored here.
	 */
	public void enableOverlay(boolean enable){
		synchronized (m_cLock) {
			if(m_cOverlayShader!=null){
				m_cOverlayShader.enableOverlay(enable);
			}
		}
	}
	
	
	@Override
	public boolean create(GL ctx, int iWidth, int iHeight) {
		synchronized (m_cLock) {
			destroy();
		
			m_cFBO_mix = new FBO(ARSettings.WIDTH, ARSettings.HEIGHT, PixelFormat.PIXEL_FORMAT_RGB565);
			boolean ok = init(ctx);
			
			if(m_cScene!=null){
				m_cScene.displaySize(ARSettings.WIDTH, ARSettings.HEIGHT);
				m_cScene.create(ctx);
			}
			
			return ok;
		}
	}
	
	@Override
	public void destroy() {
		synchronized (m_cLock) {
			if(m_cFBO_mix!=null){
				m_cParent.destroyGPUBuffer(m_cFBO_mix);
				m_cFBO_mix = null;
			}

			if(m_cScene!=null){
				m_cScene.destroy();
			}
			
		}
	}
	
	@Override
	public boolean start() {
		return true;
	}

	@Override
	public void stop() {
		
	}

	@Override
	public void pause() {
	}
	
	@Override
	public void render(GL ctx) {
		synchronized (m_cLock) {
			try {

				//scene has changed
				if(mbSceneChanged && m_cScene!=null){
					m_cScene.displaySize(ARSettings.WIDTH, ARSettings.HEIGHT);
					Log.i(ARSettings.TAG, "OverlayMixer::render(): Scene has Changed -> call CREATE");
					m_cScene.create(ctx);
					Log.i(ARSettings.TAG, "OverlayMixer::render(): Scene has Changed -> call CREATE FINISHED");
					mbSceneChanged = false;
				}
				
				update(ctx);
				
			} catch (Throwable t) {
				Log.e(TAG, "FilterGraph::onDrawFrame: " + t.getMessage());
				t.printStackTrace();
			}
		}
	}

	@Override
	public String getName() {
		return "OVERLAY_MIXER";
	}
	
	@Override
	public void setUIComponent(FilterUIComponent v) {
		m_cUIComponent = v;
	}

	@Override
	public FilterUIComponent getUIComponent() {
		return m_cUIComponent;
	}
	
	public void setOverlayBitmap(Bitmap bm) {
		// The config check only logs; bitmaps of any config go on to the overlay texture.
		if(bm.getConfig().equals(Bitmap.Config.ARGB_8888)){
			Log.i(TAG, "ARGB_8888");
		}
		synchronized(m_cLock) {
			m_cImageTexture_0.setBitmap(bm);
		}
	}
	
	public void captureOnce(VideoFrame cCaptureBuffer){
		synchronized (m_cLock) {
			m_cCaptureBuffer = cCaptureBuffer;
			m_bCaptureMode = true;
		}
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
	public boolean pushData(MediaSampleIf[] samples) {
		boolean bRet = false;
		
		synchronized (m_cLock) {
			MediaFormat cSampleFmt = samples[0].getMediaFormat();
			if(isFormatSupported(cSampleFmt)){
				VideoFormat fmt = (VideoFormat)cSampleFmt;

				if(m_cInputSamples==null){
					m_cInputSamples = new MediaSampleIf[1];
					m_cInputSamples[0] = new VideoFrame(fmt);
					m_cInputSamples[0].create(null);
					m_cInputFormat = fmt;
				}
				
				byte[] src = samples[0].lockData();
				m_cInputSamples[0].lockData();
				((VideoFrame)m_cInputSamples[0]).setPixels(src);
				samples[0].releaseData(false);
				m_cInputSamples[0].releaseData(true);
				
				// Keeps the mixing FBO at the input frame size; setBackBufferSize changes nothing
				// when the size already matches.
				setBackBufferSize(fmt.width(),fmt.height());
				bRet = true;
			}
			
			return bRet;
		}
	}

	@Override
	public boolean isFormatSupported(MediaFormat fmt) {
		boolean bRet = false;
		
		synchronized (m_cLock) {
			if(fmt.isVideoFormat()){
				VideoFormat fmt_in = (VideoFormat)fmt;			
				if(fmt_in.pixfmt() == m_cInputFormat.pixfmt()){
					if(fmt_in.width() == m_cInputFormat.width() && fmt_in.height() == m_cInputFormat.height()){
						bRet = true;
					}
				}
			}		
		
			return bRet;
		}
	}
	
	@Override
	public boolean isConnected() {
		return(m_cUpStreamFilter!=null);
	}	
	
	@Override
	public boolean connect(SourceFilterIf upstream_flt) {
		m_cUpStreamFilter = upstream_flt;
		return true;
	}

	@Override
	public void disconnect() {
		m_cUpStreamFilter = null;
	}
	
	@Override
	public int getNumOutputPins() {
		return 1;
	}
	
	@Override
	public boolean connectPin(MediaFilterInputPinIf consumer) {
		boolean bRet = false;
		if(consumer==null){
			return bRet;
		}
		
		bRet = consumer.connect(this);
		
		if(bRet){
			synchronized (m_cLock) {
				m_cConsumer = consumer;
			}
		}
		
		return bRet;
	}
	
	@Override
	public void disconnectPin() {
		synchronized (m_cLock) {
			m_cConsumer = null;
		}
	}

	@Override
	public List<MediaFormat> getSupportedOutputFormats() {
		return m_lstSupportedOutputFormats;
	}

	@Override
	public int getNumInputPins() {
		return 1;
	}
	
	@Override
	public List<MediaFilterInputPinIf> getInputPins() {
		return m_lstInputPins;
	}

	@Override
	public List<MediaFilterInputPinIf> getInputPins(MediaFormat fmt) {
		return null;
	}
	
	/**
	 * Creates the FBO lazily when none exists; otherwise its format changes only when width or
	 * height differ.
	 */
	private void setBackBufferSize(int w, int h){
		synchronized (m_cLock) {
			if(m_cFBO_mix==null){
				m_cFBO_mix = new FBO(w,h, PixelFormat.PIXEL_FORMAT_RGB565);
			}

			VideoFormat fmt = (VideoFormat)m_cFBO_mix.getMediaFormat();
			if(w!=fmt.width() || h!=fmt.height()){
				if(m_cFBO_mix!=null){
					m_cFBO_mix.setVideoFormat(w, h, PixelFormat.PIXEL_FORMAT_RGB565);
				}
			}
		}		
	}
	
	
	/**
	 * Six (u, v) pairs in the same order as createGeometry's vertices, (0,0), (1,1), (0,1) and
	 * (0,0), (1,0), (1,1), so the whole texture spans the quad.
	 */
	private void updateTexCoords(){
		
		float[] faTexCoords = new float[12];
				
		float fW 		= 1.0f;
		float fH 		= 1.0f;
					
		faTexCoords[0] = 0; faTexCoords[1] = 0;
		faTexCoords[2] = fW; faTexCoords[3] = fH;
		faTexCoords[4] = 0; faTexCoords[5] = fH;
		
		faTexCoords[6] = 0; faTexCoords[7] = 0;
		faTexCoords[8] = fW; faTexCoords[9] = 0;
		faTexCoords[10] = fW; faTexCoords[11] = fH;
		
		m_cTexCoordBuffer = createTexCoordBuffer(faTexCoords);
	}
	
	/**
	 * Called only from render, with the lock already held. It returns early after destroy, when
	 * there is no FBO, and until the first pushData has allocated the input frame.
	 */
	private void update(GL ctx) {
		if(m_cFBO_mix==null){ return; }
		
		if(m_cInputSamples==null){
			Log.e(TAG, "update(): m_cInputSample is NULL! -> return");
			return;
		}

		//////////////////////////////////////////////////////////////
		// make sure the input texture exists
		//////////////////////////////////////////////////////////////		
		if(!m_cInputSamples[0].isBufferInitialized()){
			// The input texture and the FBO get their GPU buffers here because this is the first
			// point after pushData and setBackBufferSize where a GL context is at hand.
			m_cInputSamples[0].create(ctx);
		}		
		
		//////////////////////////////////////////////////////////////
		// create frame buffer where mixed frame is written to
		//////////////////////////////////////////////////////////////
		if(!m_cFBO_mix.isBufferInitialized()){
			m_cFBO_mix.create(ctx);
			m_cFBO_mix.enableRenderToTexture(true);
		}
					
		//////////////////////////////////////////////////////////////
		// setup mixer shader
		//////////////////////////////////////////////////////////////
		m_cOverlayShader.load();
	
		//////////////////////////////////////////////////////////////
		// setup output
		//////////////////////////////////////////////////////////////			
		VideoFormat fmt = (VideoFormat)m_cFBO_mix.getMediaFormat();
		// The FBO stays bound through the scene render and the capture, so both work on the mixed
		// frame.
		m_cFBO_mix.bind();				
		
		int vpx = 0;
		int vpy = 0;
		
		GLES20.glViewport(vpx, vpy, fmt.width(), fmt.height());	         
		GLES20.glClearColor( 0.0f, 0.0f, 1.0f, 1.0f);
		GLES20.glClear( GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT );
		
		//////////////////////////////////////////////////////////////
		// setup vertices
		//////////////////////////////////////////////////////////////
		((Buffer) m_cVtxBuffer).position(0);
		// The buffer position was reset first because glVertexAttribPointer reads from the
		// buffer's current position. There are 3 floats per vertex and 2 per texture coordinate,
		// and stride 0 means tightly packed.
		GLES20.glVertexAttribPointer(m_iMixPositionHandle, 3, GLES20.GL_FLOAT, true, 0, m_cVtxBuffer);
		
		((Buffer) m_cTexCoordBuffer).position(0);
		GLES20.glVertexAttribPointer(m_iMixTexCoordHandle, 2, GLES20.GL_FLOAT, true, 0, m_cTexCoordBuffer);
 
		GLES20.glEnableVertexAttribArray(m_iMixPositionHandle);
		GLES20.glEnableVertexAttribArray(m_iMixTexCoordHandle);
		
		//////////////////////////////////////////////////////////////
		// bind input/output textures
		//////////////////////////////////////////////////////////////										
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		m_cInputSamples[0].bindBuffer();									
		// Sampler uniforms take the texture unit index, not the texture name: unit 0 carries the
		// video, matching getSampler(0) in init, and unit 1 the overlay.
		GLES20.glUniform1i(m_iMixVideoSampler, 0);

		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
		m_cImageTexture_0.bind();
		GLES20.glUniform1i(m_iMixOverlaySampler, 1);
														
		//////////////////////////////////////////////////////////////
		// render quad
		//////////////////////////////////////////////////////////////		
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
								
		// disable
		GLES20.glDisableVertexAttribArray(m_iMixPositionHandle);						
		GLES20.glDisableVertexAttribArray(m_iMixTexCoordHandle);		
									
		// unload shader
		m_cOverlayShader.unload();
			
		//render scene
		if(m_cScene!=null){
			// Drawn after the shader is unloaded and into the still-bound FBO, so the scene lands
			// on top of the mixed video.
			m_cScene.render(ctx, 0L);
		}
				
		//////////////////////////////////////////////////////////////
		// check if we should capture the current rendered frame
		//////////////////////////////////////////////////////////////
		if(m_bCaptureMode){
			// Read before unbinding so glReadPixels sees the FBO; clearing the flag limits the
			// capture to one frame.
			captureRenderBuffer(vpx,vpy,fmt.width(),fmt.height());
			m_bCaptureMode = false;
		}
		
		m_cFBO_mix.unbind();		
		m_cInputSamples[0].unbindBuffer();
				
		//////////////////////////////////////////////////////////////
		// push frame buffer to the consumer
		//////////////////////////////////////////////////////////////
		if(m_cConsumer!=null){
			// The consumer receives the FBO object itself, the same one every frame.
			MediaSampleIf[] output = {m_cFBO_mix};
			m_cConsumer.pushData(output);
		}
	}
	
	/**
	 * The overlay texture comes first; if it fails, this returns false before building a shader.
	 * Otherwise the new shader gets the current transforms, and its attribute and sampler handles
	 * are cached for update.
	 */
	private boolean init(GL ctx){	
		boolean bRet = false;
		
		if(!m_cImageTexture_0.create(ctx)){ 
			return bRet; 
		}
		
		////////////////////////////////////////////////////////////////////////////
		// Create Mixer Shader
		////////////////////////////////////////////////////////////////////////////
		m_cOverlayShader = new OverlayShader(ctx);
		m_cOverlayShader.setTextureTransforms(m_faVidTexTr,m_faOvlTexTr);
		m_iMixPositionHandle 	= m_cOverlayShader.getPositionHandle();
		m_iMixTexCoordHandle 	= m_cOverlayShader.getTexCoordHandle();
		
		m_iMixVideoSampler 		= m_cOverlayShader.getSampler(0);
		m_iMixOverlaySampler 	= m_cOverlayShader.getSampler(1);
				
		bRet = true;
		return bRet;
	}
	
	// rotation about the texture centre (0.5, 0.5)
	private float[] rotateTexture(float x, float y, float z, float angle){
		// Computes T(-0.5)·R·T(+0.5) with multiplyMM, where invertM turns the -0.5 translation
		// into +0.5; with a zero angle R is identity and so is the result.
		float[] tr = new float[16];
		float[] roty = new float[16];
		Matrix.setIdentityM(tr, 0);
		Matrix.setIdentityM(roty, 0);
		Matrix.translateM(tr, 0, -0.5f, -0.5f, 0f);
		Matrix.rotateM(roty,0, angle, x, y, z);
		float[] m = new float[16];	// a product's result, apart from its operands
		Matrix.multiplyMM(m, 0, tr, 0, roty, 0);
		Matrix.invertM(tr, 0, tr, 0);
		Matrix.multiplyMM(roty,0, m, 0, tr, 0);
		return roty;
	}

	private void captureRenderBuffer(int x, int y, int w, int h) {

		// Alignment 1 keeps RGB565 rows of 2 bytes per pixel unpadded: at 960×720 that is 1920
		// bytes per row and 1,382,400 bytes in all.
		GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 1);
		GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
		if(!m_cCaptureBuffer.isBufferInitialized()){
			m_cCaptureBuffer.create(null);
		}

		// ByteBuffer.wrap shares the frame's array, so glReadPixels writes straight into the
		// capture frame.
		ByteBuffer buf = ByteBuffer.wrap(m_cCaptureBuffer.lockData());
		long time = System.currentTimeMillis();
		GLES20.glReadPixels(x, y, w, h, GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, buf);
		time = System.currentTimeMillis()-time;
		Log.i("log", "glReadPixels took "+time+" ms");
		
		if(m_cGrabberListener!=null){
			// The listener gets the capture buffer's own format and runs before releaseData.
			m_cGrabberListener.grabPixels(buf, (VideoFormat)m_cCaptureBuffer.getMediaFormat());
		}
		
		m_cCaptureBuffer.releaseData(false);
	}

	////////////////////////////////////////////////
	// helper methods
	////////////////////////////////////////////////
	private FloatBuffer createVertexBuffer(float[] faVtx) {
		// GL reads vertex data from a direct buffer in native byte order, at 4 bytes per float.
		// The position is reset afterwards because put advances it.
		ByteBuffer 	byteBuf = ByteBuffer.allocateDirect(faVtx.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer cRet = byteBuf.asFloatBuffer();
		cRet.put(faVtx);
		((Buffer) cRet).position(0);
	     
		return cRet;
	}
	
	private FloatBuffer createTexCoordBuffer(float[] faTexCoords) {
		// Same layout as createVertexBuffer, used for texture coordinates.
		ByteBuffer 	byteBuf = ByteBuffer.allocateDirect(faTexCoords.length * 4);
		byteBuf.order(ByteOrder.nativeOrder());
		FloatBuffer cRet = byteBuf.asFloatBuffer();
		cRet.put(faTexCoords);
		((Buffer) cRet).position(0);
	     
		return cRet;
	}

	private void createGeometry(){
		// Two triangles covering clip space from -1 to 1, so the quad fills the viewport that
		// update sets to the FBO size.
		float faVtx[] = { 
			-1.0f, -1.0f, 0.0f,		//LOWER LEFT
			 1.0f,  1.0f, 0.0f,		//UPPER RIGHT
			-1.0f,  1.0f, 0.0f,		//UPPER LEFT
							
			-1.0f, -1.0f, 0.0f,		//LOWER LEFT
			 1.0f, -1.0f, 0.0f,		//LOWER RIGHT
			 1.0f,  1.0f, 0.0f  };	//UPPER RIGHT
		
		updateTexCoords();
		
		//Create buffer
		m_cVtxBuffer = createVertexBuffer(faVtx);
	}

	
}
