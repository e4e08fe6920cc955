/*
 * Wraps a device camera as the source filter of a filter graph, turning preview frames into two
 * VideoFrames, one RGB565 and one GRAY8, that render hands to the connected consumer as one array.
 * create opens the camera through CameraExt, records the output formats and sets the ready flag;
 * start then begins the preview. Each preview callback locks both frame buffers, converts the NV21
 * bytes into them and requests a render, and render lazily creates the GL buffers, pushes the
 * frames unless paused and re-arms the one-shot callback. An orientation listener feeds
 * mCameraOrientation, which decides whether frames from a camera other than index 0 are transposed
 * and flipped. The shared state is guarded by m_cLock.
 */
package com.dc3.media.filtergraph.filters;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;

import com.dc3.hardware.CameraExt;
import com.dc3.image.ColorConverter;
import com.dc3.media.VideoFrame;
import com.dc3.media.filtergraph.AbstractBaseFilter;
import com.dc3.media.filtergraph.FilterGraph;
import com.dc3.media.filtergraph.FilterUIComponent;
import com.dc3.media.filtergraph.MediaFilterInputPinIf;
import com.dc3.media.filtergraph.SourceFilterIf;
import com.dc3.media.format.MediaFormat;
import com.dc3.media.format.PixelFormat;
import com.dc3.media.format.VideoFormat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL;

//==========================================================================================
/**
 * Interface to the native camera.
 */
public class CameraSource extends AbstractBaseFilter
    implements SourceFilterIf, Camera.PreviewCallback
{
	private static final String TAG = CameraSource.class.toString();
    private static final int WIDTH = ARSettings.WIDTH;
    private static final int HEIGHT = ARSettings.HEIGHT;
	/**
	 * True only between a startPreview that got through without an IOException and the next
	 * stopPreview, selectCamera or destroy; start refuses to run while it is set.
	 */
	private boolean m_bIsRunning;
	private int m_iCamIdx;
	private CameraExt m_cCamera;
	/**
	 * Set at the end of a successful create and cleared by selectCamera and destroy. The size
	 * setters, the size-index lookups, takePictureJPEG and onPreviewFrame do nothing while it is
	 * false, and render calls create to set it.
	 */
	private boolean m_bReady;
	private SurfaceHolder m_cCameraSurface;
	/**
	 * Set by pause and takePictureJPEG; while true, frames are still converted in onPreviewFrame
	 * but render does not push them. Only a start that actually starts the preview clears it.
	 */
	private boolean m_bPaused;
    /**
     * Index 0 carries the RGB565 picture and index 1 the GRAY8 luma plane; both are pushed
     * together, so consumers receive them in this order.
     */
    private VideoFrame [] m_cOutputSamples;
    
    /**
     * Set only when the consumer's connect accepted this filter; while null, render pushes
     * nothing.
     */
    private MediaFilterInputPinIf m_cConsumer;
    
    /**
     * Filled by initCamera with one RGB565 format per supported preview size; null until create
     * has opened a camera.
     */
    private List<MediaFormat> m_lstSupportedOutputFormats;
    /**
     * Parallel to m_cOutputSamples: the RGB565 and GRAY8 formats at the current preview size,
     * rebuilt in onPreviewFrame when that size changes.
     */
    private VideoFormat [] m_cCurrentOutputFormats;
    private VideoFormat m_cCurrentInternalFormat;

    /**
     * Holds the last auto-focus callback passed to takePictureJPEG; null until then.
     */
    private Camera.AutoFocusCallback m_cAFListener;
    private ColorConverter m_cColConv = new ColorConverter();
    
    private FilterUIComponent m_cUIComponent;
    
    private CameraOrientationListener mOrientationListener;
	/**
	 * Last orientation reported by the listener, LANDSCAPE or PORTRAIT; it starts at 0, which
	 * matches neither, so no transpose happens until the first portrait report.
	 */
	private int mCameraOrientation;
	private long mSeconds;
	private long mFirstCallSeconds;
	private long mSecondsCallCounter;
	/**
	 * Handshake between onPreviewFrame, which sets or clears it for each frame, and render, which
	 * transposes and flips the gray frame once and clears it.
	 */
	private boolean mTransposeAndFlip;
	
	/**
	 * Orientation codes written to mCameraOrientation and returned by the listener's
	 * estimateOrientation, which returns -1 for inputs outside every band.
	 */
	public static final int LANDSCAPE = 2;
	public static final int PORTRAIT = 3;
    
    //--------------------------------------------------------------------------------------
    /**
     * c'tor
     */
    public CameraSource( FilterGraph parent, SurfaceHolder videoHolder )
    {
        super( parent );
        m_cCameraSurface = videoHolder;
        // The camera is not opened here; create does that, using index 0 unless selectCamera
        // changes it first.
        m_iCamIdx = 0;
        m_bIsRunning = false;
        this.m_cAFListener = null;
        // Two slots, RGB565 then GRAY8; the frames themselves are created lazily in create.
        m_cOutputSamples = new VideoFrame[2];
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * Gets phone's number of cameras.
     */
    public int getNumberOfCameras()
    {
    	return CameraExt.getNumberOfCameras();
    }

    //--------------------------------------------------------------------------------------
    /**
     * Selects a camera to use as the video source (queued on the GL thread).
     */
    public void _selectCamera( final int idx )
    {
    	// Defers selectCamera to the parent graph's GL event queue instead of running it on the
    	// caller's thread.
    	this.getParent().queueGLEvent(
    		new Runnable()
    		{
    			@Override
    			public void run()
    			{
    				selectCamera( idx );
    			}
    		}
    	);
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * Selects a camera to use as the video source.
     */
    public void selectCamera( final int idx )
    {
    	final int nb_cams = CameraExt.getNumberOfCameras();
    	
    	// Valid indices run from 0 to count-1; with two cameras, idx 2 or -1 returns here and
    	// leaves the current camera untouched.
    	if ((idx < 0) || (idx > (nb_cams-1)))
    	{
    		return;
    	}
    	
    	synchronized (m_cLock)
    	{
    		Log.i(TAG, "CameraSource:destroy()"); 
            m_bReady = false;
			m_bIsRunning = false;
			Log.i(TAG, "READY = FALSE"); 
            // Releasing the camera and clearing m_bReady makes the next render call create, which
            // opens the camera at the newly stored index.
            if (m_cCamera != null)
            {
                try
                {
                    m_cCamera.stopPreview();
                    Log.i(TAG, "STOP PREVIEW CALLED"); 
                    m_cCamera.release();
                    Log.i(TAG, "RELEASE CALLED");
                    m_cCamera = null;
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                }
            }
        	// Stored even if stopping or releasing threw, so the next create uses the new index.
        	m_iCamIdx = idx;
    	}
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * Gets the camera picture size.
     */
    public Camera.Size getPictureSize( )
    {
    	// Stays null when no camera is open.
    	Camera.Size ret = null;
    	synchronized (this.m_cLock)
    	{
			if (m_cCamera != null)
			{
				ret = m_cCamera.getPictureSize();
			}
    	}
		return ret;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * Gets the focal length setting from the camera.
     */
    public float getFocalLength( )
    {
        // 0 is also the result when no camera is open.
        float focalLength = 0.0f;
        synchronized(m_cLock) {
            if(m_cCamera != null) {
                focalLength = m_cCamera.getFocalLength();
            }
        }
        return focalLength;
    }

    //--------------------------------------------------------------------------------------
    /**
     * create
     * 
     * @return boolean
     */
	@Override
    public boolean create( GL ctx, int w, int h )
    {
	    // The frame size comes from the camera's reported preview format, not from w and h. Any
	    // exception is logged and swallowed and true is still returned, so a failed create shows
	    // only as m_bReady staying false.
	    synchronized ( m_cLock )
		{
    	    try
    	    {
    	        Log.i(TAG, "CameraSource::CREATE CALLED");
			    this.mOrientationListener = new CameraOrientationListener(m_cParent.getContext(), 2);
			    this.mOrientationListener.enable();
    	        // Opens the camera chosen by selectCamera (index 0 by default) and configures an
    	        // NV21 preview at the ARSettings size.
    	        initCamera( m_iCamIdx );
    	        
    	        // determine current format
    	        m_cCurrentInternalFormat = this.getCurrentVideoFormat();
				int width = m_cCurrentInternalFormat.width();
				int height = m_cCurrentInternalFormat.height();
				float fr = m_cCurrentInternalFormat.framerate();
    	        
				// Both outputs share the preview width, height and frame rate; only the pixel
				// format differs.
				m_cCurrentOutputFormats = new VideoFormat[2];
				m_cCurrentOutputFormats[0] = new VideoFormat(width, height, PixelFormat.PIXEL_FORMAT_RGB565, fr);
				m_cCurrentOutputFormats[1] = new VideoFormat(width, height, PixelFormat.PIXEL_FORMAT_GRAY8, fr);
    	        
    	        // create output sample
    	        if( m_cOutputSamples[0] == null )
    	        {
    	            m_cOutputSamples[0] = new VideoFrame();
    	        }
    	        if( m_cOutputSamples[1] == null )
    	        {
    	            m_cOutputSamples[1] = new VideoFrame();
    	        }
    	        // Frames kept from an earlier create are reused and only reformatted; their GL
    	        // buffers are created later by render, which receives the GL context.
    	        m_cOutputSamples[0].setVideoFormat( m_cCurrentOutputFormats[0].width(), m_cCurrentOutputFormats[0].height(), m_cCurrentOutputFormats[0].pixfmt() );
    	        m_cOutputSamples[1].setVideoFormat( m_cCurrentOutputFormats[1].width(), m_cCurrentOutputFormats[1].height(), m_cCurrentOutputFormats[1].pixfmt() );
    	        // Arms a single preview callback; render re-arms it each time it runs.
    	        m_cCamera.setOneShotPreviewCallback( this );
    	        m_cCamera.setPreviewDisplay(m_cCameraSurface);
    	
    	        // Ready but not running: start must still be called to begin the preview.
    	        m_bReady = true;
    	        m_bIsRunning = false;
    	        
    	        // Notifies the graph through FG_SOURCE_CHANGED once the formats above are set.
    	        m_cParent.postFilterEvent( FilterGraph.FG_SOURCE_CHANGED, this );
    	    }
    	    catch( Throwable x )
    	    {
    	        Log.e(TAG, "CameraSource::create: "+x.getMessage() );
    	    }
		}
		Log.i(TAG, "CameraSource::CREATE FINISHED");
        return true;
    }

    //--------------------------------------------------------------------------------------
    /**
     * destroy
     */
	@Override
    public void destroy()
    {
        synchronized ( m_cLock )
        {
			// The listener is dropped here so the next create builds a new one.
			if (this.mOrientationListener != null)
			{
				this.mOrientationListener.disable();
				this.mOrientationListener = null;
			}
    		Log.i(TAG, "CameraSource:destroy()"); 
            m_bReady = false;
			m_bIsRunning = false;
			Log.i(TAG, "READY = FALSE"); 
            if (m_cCamera != null)
            {
                try
                {
                    m_cCamera.stopPreview();
                    Log.i(TAG, "STOP PREVIEW CALLED");
                    m_cCamera.release();
                    Log.i(TAG, "STOP RELEASE CALLED"); 
                    m_cCamera = null;
                }
                catch (Exception x)
                {
                    x.printStackTrace();
                }
            }
            // The VideoFrame objects stay in the array after destroy, so a later create reformats
            // and reuses them.
            if( m_cOutputSamples[0] != null )
            {
                m_cOutputSamples[0].destroy();
            }
            if( m_cOutputSamples[1] != null )
            {
                m_cOutputSamples[1].destroy();
            }
        }
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * isPreviewRunning
     *
     * @return  boolean  returns if the preview screen is running or not
     */
    public boolean isPreviewRunning( )
    {
    	boolean bRet = false;
    	synchronized ( this.m_cLock )
    	{
    		bRet = this.m_bIsRunning;
    	}
    	return bRet;
    }

    //--------------------------------------------------------------------------------------
    /**
     * start
     *
     * @return  boolean  success or not
     */
    @Override
    public boolean start()
    {
        boolean bRet = false;
    	synchronized (m_cLock)
        {
            // A missing camera, a create that has not succeeded, or a preview already running all
            // make start return false without touching the camera.
            if ((m_cCamera != null) && m_bReady && (!m_bIsRunning))
            {
                this.startPreview();
                // False when startPreview hit an IOException, since m_bIsRunning then stays false.
                bRet = m_bIsRunning;
                // Clears a pause left by takePictureJPEG or pause; a refused start leaves the
                // pause in place.
                m_bPaused = false;
            }
        }
        return bRet;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * getPictureSizeIndex
     *
     * @param	w	width
     * @param	h	height
     * @return  int
     */
    public int getPictureSizeIndex( int w, int h )
    {
    	int iRet = -1;
    	synchronized (m_cLock)
        {
        	// The index follows the order of getSupportedPictureSizes; -1 comes back when not
        	// ready or when no entry matches both width and height exactly, e.g. asking for
        	// 1024x768 when only 640x480 and 1280x960 are listed.
        	if ( this.m_bReady )
        	{
        		Camera.Size [] caSizes = this.getSupportedPictureSizes();
        		for ( int i = 0; i < caSizes.length; i++ )
        		{
        			int sw = caSizes[i].width;
        			int sh = caSizes[i].height;
        			if ( (w == sw) && (h == sh) )
        			{
        				iRet = i;
        				break;
        			}
        		}
        	}
        }
    	return iRet;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * getPreviewSizeIndex
     *
     * @param	w	width
     * @param	h	height
     * @return  int
     */
    public int getPreviewSizeIndex( int w, int h )
    {
    	int iRet = -1;
    	synchronized (m_cLock)
        {
        	if ( this.m_bReady )
        	{
        		// The counter starts at -1 and is incremented first, so inside the loop it equals
        		// the position of s in the list.
        		int i = -1;
        		List<Camera.Size> caSizes = this.getSupportedPreviewSizes();
				for (Camera.Size s : caSizes)
        		{
        			i++;
        			int sw = s.width;
        			int sh = s.height;
        			if ( (w == sw) && (h == sh) )
        			{
        				iRet = i;
        				break;
        			}
        		}
        	}
        }
    	return iRet;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * getBestARPreviewSize
     *
     * @param	w	width
     * @param	h	height
     * @return  Size
     */
    public Camera.Size getBestARPreviewSize( int w, int h )
    {
    	Camera.Size cRet = null;
    	synchronized (m_cLock)
        {
    		int i, cw;
    		int iSelectedIndex = -1;
    		float fPreviewRatio;
    		float fTargetRatio;
    		float fDistance = 10000.0f;
    		float [] diff = new float[1];
    		diff[0] = fDistance;
    		
			// Only sizes with exactly this ratio, compared as floats, and no wider than w qualify;
			// the widest such size wins. For 640x480, candidates 320x240 and 640x480 give
			// distances 320 and 0, so 640x480 is chosen, while 800x600 has the same ratio but is
			// skipped as wider.
			fTargetRatio = (float)w/(float)h;
        	List<Camera.Size> caPreviewSizes = this.getSupportedPreviewSizes();

        	i = -1;
        	for ( Camera.Size s : caPreviewSizes )
        	{
        		i++;
    			fPreviewRatio = (float)s.width / (float)s.height;
        		if ( fPreviewRatio == fTargetRatio )
        		{
        			cw = s.width;
        			if ( cw <= w )
        			{
        				// The square root of a square is the absolute difference, here w - cw
        				// since cw <= w; diff is only a one-element holder.
        				diff[0] = (float)Math.sqrt( (w-cw)*(w-cw) );
        				
        				// Strict less-than keeps the first of equally close sizes.
        				if ( diff[0] < fDistance )
        				{
        					fDistance = diff[0];
        					iSelectedIndex = i;
        				}
        			}
        		}
        	}
			// Null is returned and an error logged when no size has the exact ratio.
			if ( iSelectedIndex != -1 )
			{
				cRet = caPreviewSizes.get( iSelectedIndex );
				Log.i(TAG, "getBestARPreviewSize: " + cRet.width + "x" + cRet.height);
			}
			else
			{
				Log.e(TAG, "Error: getBestARPreviewSize: Did not find any appropriate preview size");
			}
        }
		return cRet;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * setPreviewDisplay
     *
     * @param	holder	surface holder
     */
    public void setPreviewDisplay( SurfaceHolder holder )
    {
		// Does nothing when no camera is open; unlike setPictureSize and setPreviewSize it does
		// not require m_bReady.
		synchronized ( this.m_cLock )
		{
			if ( m_cCamera != null )
			{
				try
				{
					this.m_cCamera.setPreviewDisplay( holder );
				}
				catch ( Throwable e )
				{
					Log.e(TAG, "CameraSource::setPreviewDisplay: " + e.getMessage());
				}
			}
		}
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * setPictureSize
     *
     * @param	w	width
     * @param	h	height
     * @return	boolean
     */
    public boolean setPictureSize( int w, int h )
    {
    	boolean bRet = false;
		synchronized ( this.m_cLock )
		{
			if ( (m_cCamera != null) && this.m_bReady )
			{
				try
				{
					// The result reports what CameraExt returned for the size; an exception is
					// logged and leaves false.
					bRet = this.m_cCamera.setPictureSize( w, h );
				}
				catch ( Throwable e )
				{
					Log.e(TAG, "CameraSource::setPictureSize: " + e.getMessage());
				}
			}
		}
    	return bRet;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * autoSelectPreviewSize
     *
     * @param	w	width
     * @param	h	height
     */
    public void autoSelectPreviewSize( int w, int h )
    {
		synchronized ( this.m_cLock )
		{
    		int i;
    		int iSelectedIndex = -1;
    		float fPreviewRatio;
    		float fPictureRatio;
    		float fDistance = 10000.0f;
    		float [] diff = new float[1];
    		diff[0] = fDistance;
    		
        	List<Camera.Size> caPreviewSizes = this.getSupportedPreviewSizes();
			// Picks the supported preview size whose width-to-height ratio is closest to w/h, the
			// first one on ties. For w=800, h=480 (ratio 1.667), 640x480 is 0.333 away and 800x480
			// is 0 away, so 800x480 is chosen. With h=0 the ratio is infinite, every distance is
			// infinite or NaN, and nothing is selected.
			fPictureRatio = (float)w/(float)h;

        	i = -1;
        	for ( Camera.Size s : caPreviewSizes )
        	{
        		i++;
				fPreviewRatio = (float)s.width / (float)s.height;
				diff[0] = (float)Math.sqrt( (fPictureRatio-fPreviewRatio)*(fPictureRatio-fPreviewRatio) );
				if ( diff[0] < fDistance )
				{
					fDistance = diff[0];
					iSelectedIndex = i;
				}
        	}
			if ( iSelectedIndex != -1 )
			{
				Camera.Size s = caPreviewSizes.get( iSelectedIndex );
				// setPreviewSize needs m_bReady and an open camera, so before create this only
				// logs a failure.
				boolean b = setPreviewSize( s.width, s.height );
				if ( b )
				{
					Log.i(TAG, "autoSelectPreviewSize: " + s.width + "x" + s.height);
				}
				else
				{
					Log.e(TAG, "Error: autoSelectPreviewSize: " + s.width + "x" + s.height + " failed!");
				}
			}
			else
			{
				Log.e(TAG, "Error: autoSelectPreviewSize: no appropriate preview size found!");
			}
		}
	}
    
    //--------------------------------------------------------------------------------------
    /**
     * setPreviewSize
     *
     * @param	w	width
     * @param	h	height
     * @return	boolean
     */
    public boolean setPreviewSize( int w, int h )
    {
    	boolean bRet = false;
		synchronized ( this.m_cLock )
		{
			if ( (m_cCamera != null) && this.m_bReady )
			{
				// A running preview is stopped before resizing; it is not restarted here, and only
				// FG_CHANGED is posted so the graph learns of the change.
				boolean bWasRunning = this.m_bIsRunning;
				if( bWasRunning == true )
				{
					// stop takes m_cLock again; Java monitors are reentrant, so this does not
					// block.
					this.stop();
				}
				bRet = this.m_cCamera.setPreviewSize( w, h );
				if( bWasRunning == true )
				{
					this.m_cParent.postFilterEvent( FilterGraph.FG_CHANGED, this );
				}
			}
		}
    	return bRet;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * takePictureJPEG
     *
     * @param   afcb auto focus listener
     * @param   cb	picture callback
     */
    public void takePictureJPEG( Camera.AutoFocusCallback afcb, Camera.PictureCallback cb )
    {
    	synchronized (m_cLock)
        {
            if ((m_cCamera != null) && m_bReady)
            {
            	// Pausing keeps render from pushing frames during the capture; only a later
            	// successful start clears the pause.
            	this.pause();
            	this.m_cAFListener = afcb;
            	this.m_cCamera.takePicture( this.m_cAFListener, null, null, cb );
            }
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * stop
     */
	@Override
    public void stop()
    {
		synchronized ( m_cLock )
        {
            // Leaves m_bReady set, so start can resume the same camera.
            if( m_cCamera != null )
            {
                this.stopPreview();
            }
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * pause
     */
	@Override
    public void pause()
    {
        synchronized ( m_cLock )
        {
            // Only blocks pushing in render; onPreviewFrame keeps converting whatever frames
            // arrive.
            m_bPaused = true;
        }
    }

    //--------------------------------------------------------------------------------------
    /**
     * Pushes the current frames to the consumer and re-arms the one-shot
     * preview callback for the next frame.
     */
    @Override
    public void render(GL ctx)
    {
    	synchronized ( m_cLock )
    	{
    	    // Before create has succeeded, render calls create instead of pushing, so the first
    	    // render opens the camera.
    	    if( m_bReady == true )
    	    {
    	        Log.i(TAG, "CameraSource::RENDER CALLED");
    	        if( m_cOutputSamples[0] != null )
    	        {
    	        	// GL buffers need the context passed to render, so they are created here
    	        	// rather than in create; onPreviewFrame writes nothing until both exist.
    	        	if ( !m_cOutputSamples[0].isBufferInitialized() )
    	        	{
    	        		Log.i(TAG, "CameraSource::RENDER create outputsample[0] called"); 
    	        		m_cOutputSamples[0].create( ctx );
    	        		Log.i(TAG, "CameraSource::RENDER create outputsample[0] finished");
    	        	}
    	        	if ( !m_cOutputSamples[1].isBufferInitialized() )
    	        	{
    	        		Log.i(TAG, "CameraSource::RENDER create outputsample[1] called"); 
    	        		m_cOutputSamples[1].create( ctx );
    	        		Log.i(TAG, "CameraSource::RENDER create outputsample[1] finished");
    	        	}
    	        	
    	        	// Set by onPreviewFrame for a non-zero camera in portrait; the gray frame is
    	        	// transposed here and the flag cleared, so a render without a new frame does
    	        	// not turn it again.
    	        	if (this.mTransposeAndFlip)
    	        	{
    	        		this.m_cOutputSamples[1].transposeAndFlip();
    	        		mTransposeAndFlip = false;
    	        	}
    	        	
    	            // Both frames go out as one array, RGB565 first.
    	            if( m_cConsumer != null && !m_bPaused )
    	            {
    	            	Log.i(TAG, "CameraSource::RENDER push outputsample called"); 
    	                m_cConsumer.pushData( m_cOutputSamples );
    	                Log.i(TAG, "CameraSource::RENDER push outputsample finished");
    	            }
    	        }
    	        Log.i(TAG, "CameraSource::RENDER FINISHED");
    	    }
    	    else
    	    {
    	    	Log.i(TAG, "CameraSource::render() not initialized-> call create()");
     	        create(ctx,ARSettings.WIDTH,ARSettings.HEIGHT);
     	       Log.i(TAG, "CameraSource::render() not initialized-> call create() OK");
    	    }
    	    // Re-armed on every render, ready or not, so the next preview frame reaches
    	    // onPreviewFrame.
    	    if( m_cCamera != null )
    	        m_cCamera.setOneShotPreviewCallback( this );
    	}
    }
    
	@Override
    public String getName()
    {
        return "CAMERA_SOURCE";
    }

	@Override
    public void setUIComponent( FilterUIComponent v )
    {
    	m_cUIComponent = v;
    }
    
	@Override
    public FilterUIComponent getUIComponent()
    {
    	return m_cUIComponent;
    }
    
	@Override
    public int getNumOutputPins()
    {
        // A single output pin; the RGB565 and GRAY8 frames travel through it together.
        return 1;
    }
    
	@Override
    public boolean connectPin( MediaFilterInputPinIf consumer )
    {
        boolean bRet = false;
        
        if( consumer != null )
        {
            // connect runs outside m_cLock; the consumer is stored under the lock only if it
            // accepted.
            bRet = consumer.connect( this );
            if( bRet == true )
            {
                synchronized(m_cLock)
                {
                    m_cConsumer = consumer;
                }
            }
        }
        
        return bRet;
    }
	
	@Override
    public void disconnectPin()
    {
        synchronized( m_cLock )
        {
            // After this, render keeps its buffers up to date but pushes nothing.
            m_cConsumer = null;
        }
    }
    
	@Override
    public List<MediaFormat> getSupportedOutputFormats()
    {
        // Null until create has run initCamera.
        return m_lstSupportedOutputFormats;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * Returns an array of supported picture sizes.
     */
    public Camera.Size [] getSupportedPictureSizes()
    {
    	// An empty array comes back when no camera is open; the zero-length array also serves as
    	// the type template for toArray. No lock is taken here, while getPictureSizeIndex calls it
    	// with m_cLock held.
    	Camera.Size [] caRet = new Camera.Size[ 0 ];
    	
    	if ( m_cCamera != null )
    	{
    		List<Camera.Size> lstSizes = m_cCamera.getSupportedPictureSizes();
    		caRet = lstSizes.toArray( caRet );
    	}
    	return caRet;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * Returns a list of supported preview sizes.
     */
    public List<Camera.Size> getSupportedPreviewSizes()
    {
		// When no camera is open, a temporary one is opened at m_iCamIdx just to read the sizes
		// and then released, replacing this empty list.
		List<Camera.Size> caRet = new ArrayList<Camera.Size>();
    	
    	if ( m_cCamera != null )
    	{
    		caRet = m_cCamera.getSupportedPreviewSizes();
    	}
    	else
    	{
    		CameraExt tmp = CameraExt.open( this.m_iCamIdx );
    		caRet = tmp.getSupportedPreviewSizes();
    		tmp.release();
    	}
		return caRet;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * initialize camera component
     */
    private void initCamera( int idx )
    {
    	// Called from create with m_cLock held. The supported formats read here also choose the
    	// default picture size, which is the smallest supported preview size, e.g. 176x144 if that
    	// is the smallest listed.
    	m_cCamera = CameraExt.open( idx );
    	m_lstSupportedOutputFormats = queryPreviewFormats( m_cCamera );
    	if (!m_cCamera.setPreviewFormat(ImageFormat.NV21))
    	{
    		m_cCamera.setPreviewFormat(ImageFormat.NV21);
    	}
    	// Requests the ARSettings size; getCurrentVideoFormat later reads back whatever size the
    	// camera reports.
    	m_cCamera.setPreviewSize(ARSettings.WIDTH, ARSettings.HEIGHT);
    	// set smallest available picture size by default
        VideoFormat cSmallestSize = findSmallestVideoFormat( m_lstSupportedOutputFormats );
        m_cCamera.setPictureSize(cSmallestSize.width(), cSmallestSize.height());
        m_cCamera.setPictureFormat(ImageFormat.JPEG);
        
        m_cCamera.enableAutoFocus(true);
    }
    
    //--------------------------------------------------------------------------------------
	/**
	 * finds smallest video format in list
	 */
	private VideoFormat findSmallestVideoFormat( List<MediaFormat> sizes )
	{
		VideoFormat fmt;
		double area;
		double size;
		VideoFormat ret = null;

		// The starting area, 10e9 (1e10), exceeds any realistic width*height; strict less-than
		// keeps the first of equal areas, and null comes back when the list holds no VideoFormat.
		area = 10e9;
		for ( MediaFormat s : sizes )
		{
			if (s instanceof VideoFormat)
			{
                fmt = (VideoFormat)s;
                // width*height is multiplied as int before widening to double.
                size = fmt.width() * fmt.height();
                if ( size < area )
                {
                    area = size;
                    ret = fmt;
                }
			}
		}
		return ret;
	}
    
    //--------------------------------------------------------------------------------------
    /**
     * Returns the current video format in use.
     */
    public VideoFormat getCurrentVideoFormat( )
    {
    	// Maps the ImageFormat codes RGB_565, NV21 and JPEG to PixelFormat codes; any other code
    	// is passed on unchanged. Null when no camera is open.
    	VideoFormat cRet = null;
    	if ( m_cCamera != null )
    	{
    		Camera.Size size = m_cCamera.getPreviewSize();
    		float fr = m_cCamera.getPreviewFrameRate();
    		int pixfmt = m_cCamera.getPreviewFormat();
    		switch (pixfmt)
    		{
    			case ImageFormat.RGB_565:
				{
    				pixfmt = PixelFormat.PIXEL_FORMAT_RGB565;
    				break;
				}
    			case ImageFormat.NV21:
				{
    				pixfmt = PixelFormat.PIXEL_FORMAT_NV21;
    				break;
				}
    			case ImageFormat.JPEG:
				{
    				pixfmt = PixelFormat.PIXEL_FORMAT_JPEG;
    				break;
				}
    		}
    		cRet = new VideoFormat( size.width, size.height, pixfmt, fr );
    	}
    	return cRet;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * Returns the current picture format in use.
     */
    public VideoFormat getCurrentPictureFormat( )
    {
    	VideoFormat cRet = null;
    	if ( m_cCamera != null )
    	{
    		Camera.Size size = m_cCamera.getPictureSize();
    		float fr = m_cCamera.getPreviewFrameRate();  // take fps from preview, picture format doesn't have fps
    		// The pixel format is read from the preview too, so this differs from
    		// getCurrentVideoFormat only in the size.
    		int pixfmt = m_cCamera.getPreviewFormat();
    		switch (pixfmt)
    		{
    			case ImageFormat.RGB_565:
				{
    				pixfmt = PixelFormat.PIXEL_FORMAT_RGB565;
    				break;
				}
    			case ImageFormat.NV21:
				{
    				pixfmt = PixelFormat.PIXEL_FORMAT_NV21;
    				break;
				}
    			case ImageFormat.JPEG:
				{
    				pixfmt = PixelFormat.PIXEL_FORMAT_JPEG;
    				break;
				}
    		}
    		cRet = new VideoFormat( size.width, size.height, pixfmt, fr );
    	}
    	return cRet;
    }
    
    //------------------------------------------------------------------------------------------
    /**
     * builds image format list
     */
    private List<MediaFormat> queryOutputFormats( CameraExt camera )
    {
    	// One RGB565 entry at a fixed 29.97 fps per supported picture size, in the camera's order.
    	List<MediaFormat> lstRet = new ArrayList<MediaFormat>();
    	
    	List<Camera.Size> lstSizes = camera.getSupportedPictureSizes(); 
    	for ( Camera.Size size : lstSizes )
    	{
    		VideoFormat fmt = new VideoFormat( size.width, size.height, PixelFormat.PIXEL_FORMAT_RGB565, 29.97f );
    		
    		lstRet.add(fmt);
    	}
    	
    	return lstRet;
    }

    //------------------------------------------------------------------------------------------
    /**
     * builds image format list
     */
    private List<MediaFormat> queryPreviewFormats( CameraExt camera )
    {
        // One RGB565 entry at a fixed 29.97 fps per supported preview size; the rate is not read
        // from the camera.
        List<MediaFormat> lstRet = new ArrayList<MediaFormat>();
        
        List<Camera.Size> lstSizes = camera.getSupportedPreviewSizes(); 
        for ( Camera.Size size : lstSizes )
        {
            VideoFormat fmt = new VideoFormat( size.width, size.height, PixelFormat.PIXEL_FORMAT_RGB565, 29.97f );
            
            lstRet.add(fmt);
        }
        
        return lstRet;
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * get video frame 
     */
	@Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
    	synchronized ( m_cLock )
    	{
    	    Log.i(TAG, "CameraSource::ON_PREVIEWFRAME CALLED");
    		// Frames are ignored when data is null, before create succeeds, and after destroy or
    		// selectCamera.
    		if ( (m_bReady == true) && (data != null) )
    		{
                // The format is re-read for every frame, so a preview size changed through
                // setPreviewSize is picked up without another create.
                VideoFormat fmt = this.getCurrentVideoFormat();
                if ( fmt != null )
                {
                	// re-set internal format
                    m_cCurrentInternalFormat = fmt;
                    // re-set output format
                    if (m_cCurrentOutputFormats[0] == null || m_cCurrentOutputFormats[0].width() != fmt.width() || m_cCurrentOutputFormats[0].height() != fmt.height())
                    {
                    	// Formats are replaced only when width or height changed; e.g. going from
                    	// 640x480 to 320x240 rebuilds both, while a frame-rate change alone keeps
                    	// the old ones.
                    	m_cCurrentOutputFormats[0] = new VideoFormat(fmt.width(), fmt.height(), PixelFormat.PIXEL_FORMAT_RGB565, fmt.framerate());
                    }
                    if (m_cCurrentOutputFormats[1] == null || m_cCurrentOutputFormats[1].width() != fmt.width() || m_cCurrentOutputFormats[1].height() != fmt.height())
                    {
                    	m_cCurrentOutputFormats[1] = new VideoFormat(fmt.width(), fmt.height(), PixelFormat.PIXEL_FORMAT_GRAY8, fmt.framerate());
                    }
                    // re-set output sample
                    if( m_cOutputSamples[0] != null )
                    {
                        m_cOutputSamples[0].setVideoFormat( m_cCurrentOutputFormats[0].width(), m_cCurrentOutputFormats[0].height(), m_cCurrentOutputFormats[0].pixfmt() );
                    }
                    if( m_cOutputSamples[1] != null )
                    {
                        m_cOutputSamples[1].setVideoFormat( m_cCurrentOutputFormats[1].width(), m_cCurrentOutputFormats[1].height(), m_cCurrentOutputFormats[1].pixfmt() );
                    }
                    
                    // Nothing is written until render has created both GL buffers; until then the
                    // frame is dropped and no render is requested from here.
                    if (this.m_cOutputSamples[0].isBufferInitialized() && this.m_cOutputSamples[1].isBufferInitialized())
                    {
                    	byte [] rgb565 = this.m_cOutputSamples[0].lockData();
                        // If a buffer cannot be locked, what was taken is released with false and
                        // a render is still requested, which re-arms the one-shot callback.
                        if (rgb565 == null)
                        {
                        	this.m_cOutputSamples[0].releaseData(false);
                        	this.m_cParent.requestRender();
                        }
                        else
                        {
							byte [] gray = this.m_cOutputSamples[1].lockData();
							if (gray == null)
							{
								this.m_cOutputSamples[0].releaseData(false);
								this.m_cOutputSamples[1].releaseData(false);
								this.m_cParent.requestRender();
							}
							else
							{
								// Only a camera other than index 0 held in portrait gets
								// transposed; e.g. index 1 with PORTRAIT sets the flag, while
								// index 0 in any orientation clears it.
								if ((m_iCamIdx != 0) && (mCameraOrientation == PORTRAIT))
	    						{
	    							mTransposeAndFlip = true;
	    						}
	    						else
	    						{
	    							mTransposeAndFlip = false;
	    						}
								
								switch ( fmt.pixfmt() )
								{
									case PixelFormat.PIXEL_FORMAT_RGB565:
									{
										// Raw RGB565 preview bytes are copied as they are; the
										// gray frame gets no new pixels in this case.
										System.arraycopy( data, 0, rgb565, 0, data.length );
										this.m_cOutputSamples[0].setPixels(rgb565);
										this.m_cOutputSamples[0].releaseData(true);
										this.m_cOutputSamples[1].releaseData(true);
										break;
									}
									case PixelFormat.PIXEL_FORMAT_JPEG:
									{
										// JPEG previews are not decoded; both buffers are released
										// with false.
										this.m_cOutputSamples[0].releaseData(false);
										this.m_cOutputSamples[1].releaseData(false);
										break;
									}
									case PixelFormat.PIXEL_FORMAT_NV21:
									{
										// NV21 is converted to RGB565 with the transpose flags
										// applied during conversion, while the gray frame is
										// turned later in render.
										m_cColConv.decodeYUV420SPToRGB565( data, m_cCurrentOutputFormats[0].width(), m_cCurrentOutputFormats[0].height(), rgb565, this.mTransposeAndFlip, this.mTransposeAndFlip );
										// NV21 stores the full-resolution Y plane first, so its
										// first width*height bytes are the grayscale image; for
										// 640x480 that is 307200 bytes.
										System.arraycopy( data, 0, gray, 0, m_cCurrentOutputFormats[0].width()*m_cCurrentOutputFormats[0].height() );
										this.m_cOutputSamples[0].setPixels( rgb565 );
										this.m_cOutputSamples[1].setPixels( gray );
										this.m_cOutputSamples[0].releaseData(true);
										this.m_cOutputSamples[1].releaseData(true);
										break;
									}
									default:
									{
										this.m_cOutputSamples[0].releaseData(false);
										this.m_cOutputSamples[1].releaseData(false);
										break;
									}
								}
								Log.i( TAG, "CameraSource::ON_PREVIEWFRAME FINISHED" );
								// Requests a render so the converted frames get pushed and the
								// one-shot callback is re-armed.
								this.m_cParent.requestRender();
							}
                        }
                    }
    	       }
    		}
    	}
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * stops the preview
     */
    @SuppressWarnings("deprecation")
    private void stopPreview()
    {
        // Callers hold m_cLock; m_bReady is left as it is, so start can run again.
        if( m_cCamera != null )
        {
			m_cCamera.stopPreview();
			m_bIsRunning = false;

			Log.i( TAG, "CameraSource: stopPreview called" );
        }
    }
    
    //--------------------------------------------------------------------------------------
    /**
     * starts the preview
     */
    @SuppressWarnings("deprecation")
    private void startPreview()
    {
        // Called by start under m_cLock. The display surface and both callbacks are set before
        // startPreview; an IOException in this sequence leaves m_bIsRunning false, so start
        // returns false.
        if( m_cCamera != null )
        {
            try
            {
                m_cCamera.setPreviewDisplay( m_cCameraSurface );
                m_cCamera.setOneShotPreviewCallback( this ); // single image from preview
                m_cCamera.setPreviewCallback( this ); 
                m_cCamera.startPreview();
                m_bIsRunning = true;
                Log.i(TAG, "CameraSource: startPreview called");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Reduces the sensor angle to LANDSCAPE or PORTRAIT and writes it into the outer
     * mCameraOrientation under m_cLock, only when the class changes.
     */
    protected class CameraOrientationListener extends OrientationEventListener
    {
    	private int mCurrentOrientation;
    	private int THRESHOLD = 45;
    			
    	public CameraOrientationListener(Context context)
    	{
    		super(context);
    	}
    	
    	public CameraOrientationListener(Context context, int rate)
    	{
    		super(context, rate);
    	}
    	
		@Override
		public void onOrientationChanged(int orientation)
		{
			boolean bChanged = false;
			
			int now = this.estimateOrientation(orientation);

			// mCurrentOrientation starts at 0, which is neither code, so the first classified
			// angle always counts as a change. A -1 result is stored but reaches neither handler,
			// leaving mCameraOrientation at its last value.
			if (now != mCurrentOrientation)
			{
				mCurrentOrientation = now;
				bChanged = true;
			}
			
			if (bChanged)
			{
				if (mCurrentOrientation == LANDSCAPE)
				{
					this.onLandscapeOrientation();
				}
				else if (mCurrentOrientation == PORTRAIT)
				{
					this.onPortraitOrientation();
				}
			}
		}

		private void onPortraitOrientation()
		{
			synchronized (CameraSource.this.m_cLock)
			{
				CameraSource.this.mCameraOrientation = PORTRAIT;
			}
		}

		private void onLandscapeOrientation()
		{
			synchronized (CameraSource.this.m_cLock)
			{
				CameraSource.this.mCameraOrientation = LANDSCAPE;
			}
		}

		private int estimateOrientation(int orientation) {
			int retval = -1;
			
			// Bands are tested in order with THRESHOLD 45, so shared borders go to the earlier
			// branch: 315, 135 and 225 give LANDSCAPE and 45 gives PORTRAIT. Examples: 300 gives
			// LANDSCAPE, while 10 and 180 give PORTRAIT. Any value outside 0..360, such as -1,
			// falls through to -1.
			if (orientation >= 270 - THRESHOLD && orientation <= 270 + THRESHOLD) {
				// landscape
				retval = LANDSCAPE;
			} else if (orientation >= 360 - THRESHOLD && orientation <= 360) {
				// portrait
				retval = PORTRAIT;
			} else if (orientation >= 0 && orientation <= THRESHOLD) {
				// portrait
				retval = PORTRAIT;
			} else if (orientation >= 90 - THRESHOLD && orientation <= 90 + THRESHOLD) {
				// reverse landscape
				retval = LANDSCAPE;
			} else if (orientation >= 180 - THRESHOLD && orientation <= 180 + THRESHOLD) {
				// upside down portrait
				retval = PORTRAIT;
			}
			
			return retval;
		}
    }
}
//==========================================================================================
