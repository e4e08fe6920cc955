/*
 * Runs an AR camera screen on a filter graph of camera source, object detector, overlay mixer and
 * video renderer, all attached to the GL view's graph when the view is created. When the graph
 * reports FG_CREATED, the fragment loads classifiers, selects the camera, reapplies the stored
 * overlay IDs and starts the graph. onResume parses object descriptors from an XML asset, builds a
 * 3D scene of textured overlay shapes and touch sensors from them, and gives that scene to the
 * detector and mixer. Taking a picture asks the mixer for one RGB565 frame; grabPixels encodes it
 * to JPEG and writeJPEGToFile saves it with a thumbnail, triggers media scans and reports the Uri
 * to the host activity. mSync guards the camera index and transpose flag that these callbacks
 * share.
 */
package com.dc3.apps.fancycamera.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.dc3.apps.fancycamera.R;
import com.dc3.gpu.ImageTexture;
import com.dc3.image.jpeg.JpegCodec;
import com.dc3.j3d.Group;
import com.dc3.j3d.Scene3D;
import com.dc3.j3d.Shape;
import com.dc3.j3d.TouchSensor;
import com.dc3.j3d.Transform3D;
import com.dc3.j3d.geom.Rectangle2D;
import com.dc3.media.PixelGrabberListenerIf;
import com.dc3.media.VideoFrame;
import com.dc3.media.filtergraph.BaseFilterIf;
import com.dc3.media.filtergraph.FilterGraph;
import com.dc3.media.filtergraph.FilterGraphListenerIf;
import com.dc3.media.filtergraph.filters.ARSettings;
import com.dc3.media.filtergraph.filters.CameraSource;
import com.dc3.media.filtergraph.filters.ObjectDetectorFilter;
import com.dc3.media.filtergraph.filters.OverlayMixer;
import com.dc3.media.filtergraph.filters.VideoRenderer;
import com.dc3.media.format.PixelFormat;
import com.dc3.media.format.VideoFormat;
import com.dc3.media.views.DC3GLView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class ARCameraFragment extends Fragment implements FilterGraphListenerIf, PixelGrabberListenerIf, Camera.AutoFocusCallback, Camera.PictureCallback
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    static final boolean USE_SDCARD				= false;

    /**
     * RGB565 frame at the AR size, allocated in onResume and destroyed in onPause; captureOnce
     * fills it when a picture is taken.
     */
    private VideoFrame mCaptureBuffer;
    /**
     * Camera index handed to CameraSource; toggleCamera cycles it between 0 and 1.
     */
    private int        mCurCameraIdx;

    /**
     * Lock shared by setOutputOrientation, selectCamera and grabPixels, so the transpose flag
     * cannot change while a frame is being encoded.
     */
    private Object    mSync = new Object();
    private boolean   mbTranspose;

    /**
     * Static two-slot store that every constructor call replaces; it keeps overlay IDs set before
     * the detector exists so FG_CREATED can reapply them.
     */
    private static String[]      mActiveOverlayIDs;

    private OnFragmentInteractionListener mListener;
    private DC3GLView   	m_cRenderView;
    private SurfaceView 	m_cCameraView;
    private FilterGraph 	m_cFiltergraph;
    private int        		m_iCurPictureSizeIndex;
    private int        		m_iPreviewSizeIndex;
    private Scene3D     	m_cScene;
    /**
     * Parsed object descriptors, null until loadObjectDescriptionsFromAsset succeeds;
     * prepareObjDetectors, setupScene and getODByName iterate it in list order.
     */
    private List<ObjectDescriptor>		m_lstODs;
    private Sound				m_cSound;


    /**
     * Packs both strings into the arguments bundle; onCreate reads them back into mParam1 and
     * mParam2.
     */
    public static ARCameraFragment newInstance(String param1, String param2)
    {
        ARCameraFragment fragment = new ARCameraFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public ARCameraFragment()
    {
        // Replacing the static array discards overlay IDs stored by any earlier instance.
        mActiveOverlayIDs = new String[2];
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_arcamera, container, false);

        m_cRenderView	= (DC3GLView)view.findViewById(R.id.glsurfaceview);
        m_cCameraView	= (SurfaceView)view.findViewById(R.id.surface_camera);

        // The views must be found first, since setupFilterGraph reads both of them; it may also
        // overwrite ARSettings.WIDTH/HEIGHT, which later code uses as the AR frame size.
        setupFilterGraph(ARSettings.WIDTH, ARSettings.HEIGHT);

        return view;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_cRenderView.onResume();
		// The capture buffer is RGB565, which is the format grabPixels passes to the JPEG encoder.
		VideoFormat fmt = new VideoFormat(ARSettings.WIDTH, ARSettings.HEIGHT, PixelFormat.PIXEL_FORMAT_RGB565, 0);
		mCaptureBuffer = new VideoFrame(fmt);
        // The scene is rebuilt on every resume; the null checks matter because setupFilterGraph
        // adds no filters when no preview size was found.
        m_cScene = setupScene(ARSettings.WIDTH, ARSettings.HEIGHT);
        ObjectDetectorFilter od = (ObjectDetectorFilter)m_cFiltergraph.getFilterByName("OBJECT_DETECTOR");
        OverlayMixer mixer = (OverlayMixer)m_cFiltergraph.getFilterByName("OVERLAY_MIXER");
        if(od != null)
            od.setScene(m_cScene);
        if(mixer != null)
            mixer.setScene(m_cScene);
    }

    @Override
    public void onPause()
    {
        // The graph is destroyed before the GL view pauses, and the capture buffer is freed last.
        m_cRenderView.getFilterGraph().destroy();
        super.onPause();
        m_cRenderView.onPause();
        mCaptureBuffer.destroy();
    }

    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (OnFragmentInteractionListener) activity;
            // Keeps the screen on while this fragment is attached.
            activity.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            m_cSound = new Sound(activity.getApplicationContext());
            // Registers the shutter sound that takePicture plays as sound 0.
            m_cSound.registerSound("sounds/camera_shutter.mp3");
        }
        catch (ClassCastException e)
        {
            // Rethrows with a message that names the host activity.
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    public void onDetach()
    {
        super.onDetach();
        mListener = null;
    }

    public void setOutputOrientation(int orientation)
    {
        synchronized (mSync)
        {
            // Only ROTATION_270 sets transpose; ROTATION_90, for example, leaves it false.
            mbTranspose = orientation == Surface.ROTATION_270;
        }
    }

    @Override
    public void onFilterGraphEvent(int evt, FilterGraph fg)
    {
    	// FG_CREATED needs its steps in this order: classifiers are prepared, the camera is chosen
    	// and stored overlay IDs are pushed to the detector, all before start. The change events
    	// only restart the graph.
    	switch(evt)
    	{
    	case FilterGraph.FG_RENDER_FINISHED:
    		m_cRenderView.requestRender();
    		break;

    	case FilterGraph.FG_CHANGED:
    		startFiltergraph();
    		break;

    	case FilterGraph.FG_CREATED:
            // Relies on m_lstODs, which setupScene loaded in onResume.
            prepareObjDetectors();
    		selectCamera(mCurCameraIdx);
            setActiveOverlayID(0, mActiveOverlayIDs[0]);
            setActiveOverlayID(1, mActiveOverlayIDs[1]);
    		startFiltergraph();
    		break;
    	
    	case FilterGraph.FG_SOURCE_CHANGED:
    		startFiltergraph();
    		break;
    	}
    }
    
    /**
     * Records the index only when a camera source exists; otherwise it logs and keeps the previous
     * index.
     */
    private void selectCamera(int idx)
    {
        synchronized (mSync)
        {
            CameraSource cs = m_cFiltergraph.getCameraSource();
            if (cs != null)
            {
                mCurCameraIdx = idx;
                cs.selectCamera(mCurCameraIdx);
            }
            else
            {
                Log.e("ARCamera", "CameraSource is NULL");
            }
        }
    }

    @Override
    public void grabPixels(ByteBuffer buf, VideoFormat fmt)
    {
        // array() exposes the whole backing array whatever the position is; the encoder is given
        // its width and height and quality 90.
        buf.position(0);
        byte[] rgb565_dta = buf.array();
        synchronized (mSync)
        {
            // Encoding runs under mSync so it reads one consistent mbTranspose; the file write
            // below runs outside the lock.
            rgb565_dta = JpegCodec.encodeBufferRGB565ToBufferJpeg(rgb565_dta, 90, fmt.width(), fmt.height(), mbTranspose);
        }
        writeJPEGToFile(rgb565_dta);
    }

	/**
	 * Scans the supported picture sizes for an exact match. On acceptance it records the index and
	 * derives the preview size; on rejection it returns null. The loop does not stop at a match,
	 * so the last matching entry decides the result. Returns null when nothing matches or there is
	 * no view.
	 */
	@SuppressWarnings("deprecation")
	public Camera.Size setPictureSize(int w, int h)
	{
		Camera.Size cRet = null;
		
		if(m_cRenderView!=null)
		{
			CameraSource cs = m_cRenderView.getFilterGraph().getCameraSource();
			Camera.Size[] cSizes = cs.getSupportedPictureSizes();
	
			for(int i=0;i<cSizes.length;i++)
			{
				Camera.Size s = cSizes[i];
				if((s.width==w) && (s.height==h))
				{
					if(true==cs.setPictureSize(s.width, s.height))
					{
						m_iCurPictureSizeIndex = i;
						
						autoSelectPreviewSize(s.width, s.height);
						cRet = s;
					} else cRet = null;
				}
			}
		}
		
		return cRet;
	}

	/**
	 * Looks up the exact preview size; -1 means unsupported and yields null. The returned size is
	 * the one at idx, although setPreviewSizeByIndex may apply a different 4:3 or larger entry.
	 */
	public Camera.Size setPreviewSize(int w, int h)
	{
		Camera.Size ret = null;
		
		if(m_cRenderView != null)
		{
			CameraSource cs = m_cRenderView.getFilterGraph().getCameraSource();
			int idx = cs.getPreviewSizeIndex(w, h);
			if(idx!=-1)
			{
				setPreviewSizeByIndex(idx);
				ret = cs.getSupportedPreviewSizes().get(idx);
			}
		}
		
		return ret;
	}
	
	/**
	 * Accepts only indices from 0 to length-1; otherwise it returns null and changes nothing.
	 */
	@SuppressWarnings("deprecation")
	private Camera.Size setPictureSize(int idx)
	{
		Camera.Size cRet = null;
		
		if(m_cRenderView!=null)
		{
			CameraSource cs = m_cRenderView.getFilterGraph().getCameraSource();
			Camera.Size[] cSizes = cs.getSupportedPictureSizes();
	
			if(idx>=0 && idx<=cSizes.length-1)
			{
				Camera.Size cSelSize = cSizes[idx];
				if(true==cs.setPictureSize(cSelSize.width, cSelSize.height))
				{
					m_iCurPictureSizeIndex = idx;
					
					autoSelectPreviewSize(cSelSize.width, cSelSize.height);
					cRet = cSelSize;
				}
			}
		}
		
		return cRet;
	}
	
	/**
	 * Logs whichever link of view, graph or camera source is missing, and sets the preview size
	 * only when all three exist.
	 */
	private void autoSelectPreviewSize(int w, int h)
	{
		if(m_cRenderView == null) Log.e("log", "Error: autoSelectPreviewSize: m_cRenderView = null");
		else
		{
			FilterGraph g = m_cRenderView.getFilterGraph();
			if(g == null) Log.e("log", "Error: autoSelectPreviewSize: FilterGraph = null");
			else
			{
				CameraSource cs = g.getCameraSource();
				if(cs == null) Log.e("log", "Error: autoSelectPreviewSize: CameraSource = null");
				else
				{
					cs.autoSelectPreviewSize(w, h);
					Log.i("ARCamera", "Set preview size to " + w + "x" + h);
				}
			}
		}
	}
	/**
	 * Example with sizes [1280x720, 640x480, 320x240] and index 0: entry 0 has ratio 1.78, so
	 * tries drops to 2; entry 1 matches with idx now 2, so the chosen index is (2+3-1)%3 = 1. The
	 * float ratio is compared exactly, so only sizes whose quotient rounds to the same float as
	 * 4/3 match.
	 */
	private void setPreviewSizeByIndex(int index)
	{
		CameraSource cs = (CameraSource)m_cFiltergraph.getFilterByName("CAMERA_SOURCE");
		List<Camera.Size> sizes = cs.getSupportedPreviewSizes();
		m_iPreviewSizeIndex = index;
		m_iPreviewSizeIndex %= sizes.size();
		float target_ratio = (4.0f/3.0f);
		int idx = m_iPreviewSizeIndex;
		Camera.Size s;
		// search forward (wrapping around) for the next 4:3 preview size, once round the list
		int tries = sizes.size();
		do
		{
			s = sizes.get(idx);
			float ratio = ((float)s.width/(float)s.height);
			
			idx++;
			idx %= sizes.size();
			if(ratio==target_ratio) break;
		} while(--tries > 0);
		
		// the 4:3 size found (idx is one past it), else the size asked for
		if(tries > 0) m_iPreviewSizeIndex = (idx + sizes.size() - 1) % sizes.size();
		// Floors the choice at the AR size's index, so no entry listed before the AR size is
		// applied; a -1 lookup leaves the choice unchanged.
		int iARSizeIndex = cs.getPreviewSizeIndex(ARSettings.WIDTH, ARSettings.HEIGHT);
		if(m_iPreviewSizeIndex<iARSizeIndex) m_iPreviewSizeIndex = iARSizeIndex;
		s = sizes.get(m_iPreviewSizeIndex);
		
		cs.setPreviewSize(s.width, s.height);
	}
	/**
	 * Creates missing directories and returns false only when mkdirs fails; writeJPEGToFile
	 * ignores the result.
	 */
	private boolean testDirectory(String path)
	{
		File f = new File(path);
		boolean bRet;
		
		if(f.exists()==false)
		{
			bRet = f.mkdirs();
		}
		else
		{
			bRet = true;
		}
		
		return bRet;
	}
	
	/**
	 * The file name is a second-resolution timestamp, then "_" and the epoch milliseconds, then
	 * ".jpg", so two saves in the same second still get distinct names. The thumbnail uses the
	 * same name inside the hidden .thumbnails folder.
	 */
	private void writeJPEGToFile(byte[] jpeg_data)
	{
		File cFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String dir = cFile.getAbsolutePath() + "/FancyCamera";

		String fname = "";
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		fname += timeStamp;

		String thumb_dir = dir + "/.thumbnails";
		testDirectory(dir);
		testDirectory(thumb_dir);

        fname += "_" + System.currentTimeMillis();
		fname += ".jpg";

		try
		{
			FileOutputStream fos = new FileOutputStream(dir + "/" + fname);
			fos.write(jpeg_data);
			
			fos.close();
			
			//create thumbnail
            BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the bounds, so calculateInSampleSize can choose a
			// subsampling factor before any pixels are allocated.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(dir + "/" + fname, options);
			// The target is one eighth of the AR size; for 960x720 that is 120x90.
			options.inSampleSize = calculateInSampleSize(options, ARSettings.WIDTH>>3, ARSettings.HEIGHT>>3);
			options.inJustDecodeBounds = false;
			Bitmap thumbnail = BitmapFactory.decodeFile(dir + "/" + fname, options);
			FileOutputStream thumb_fos = new FileOutputStream(thumb_dir + "/" + fname);
			// The thumbnail is re-encoded as JPEG at quality 90.
			thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, thumb_fos);
			thumb_fos.close();
			thumbnail.recycle();
			
			// Both files are scanned, and then the listener receives the full-size image Uri.
			scanMedia(dir + "/" + fname);
			scanMedia(thumb_dir + "/" + fname);
			Uri uri = Uri.fromFile(new File(dir + "/" + fname));
			mListener.onImageSaved(uri);
		} catch(IOException e)
		{
			Log.e("TAG", "writing jpeg file failed");
		}
	}
    
    /**
     * Doubles the power-of-two factor while both halved dimensions still exceed the request.
     * Example 960x720 to 120x90: halves are 480x360; factor 2 passes (240>120, 180>90), factor 4
     * fails (90 is not > 90), so it returns 4 and decodes 240x180.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight)
    {
        // Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		
		if(height >reqHeight || width>reqWidth)
		{
			
			final int halfHeight = height/2;
			final int halfWidth = width/2;
			
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth)
			{
				inSampleSize *= 2;
			}
		}
		
		return inSampleSize;
    }
	/**
	 * Uses getActivity(), so it only works while the fragment is attached.
	 */
	private void scanMedia(String path)
    { 
        File file = new File(path);
        Uri uri = Uri.fromFile(file); 
        Intent scanFileIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri); 
        getActivity().sendBroadcast(scanFileIntent); 
    }

	private String mParam1;
	private String mParam2;
	@Override
	public void onAutoFocus(boolean success, Camera camera) {
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
	}

	/**
	 * Alternates between indices 0 and 1 without taking mSync, unlike selectCamera.
	 */
	public void toggleCamera()
	{
        CameraSource cs = m_cFiltergraph.getCameraSource();

        mCurCameraIdx++;
		mCurCameraIdx %= 2;

        cs.selectCamera(mCurCameraIdx);
	}

	public int getCurCameraIdx()
	{
		return mCurCameraIdx;
	}

	/**
	 * The ID is stored before it is forwarded, so it survives until FG_CREATED if the detector is
	 * not there yet. An index outside 0..1 throws before anything is stored; any Throwable is
	 * printed and swallowed.
	 */
	public void setActiveOverlayID(int idx, String id)
    {
        try
        {
            mActiveOverlayIDs[idx] = id;
            if(m_cFiltergraph != null)
            {
                ObjectDetectorFilter od = (ObjectDetectorFilter)m_cFiltergraph.getFilterByName("OBJECT_DETECTOR");
                if (od != null)
                {
                    od.setActiveOverlayID(idx, id);
                }
            }

		}
		catch(Throwable t)
		{
			System.out.println(t);
		}
    }

    public List<ObjectDescriptor> getODs() {
        return m_lstODs;
    }

    /**
     * Linear search that returns the first descriptor whose id equals name, or null.
     */
    public ObjectDescriptor getODByName(String name) {
        ObjectDescriptor ret = null;
        for(ObjectDescriptor od : m_lstODs) {
            if(od.id().equals(name)) {
                ret = od;
                break;
            }
        }
        return ret;
    }

	/**
	 * Requests a frame capture, then plays sound 0, the shutter registered in onAttach, at volume
	 * 70.
	 */
	public void takePicture()
	{
        toggleRecording();
        m_cSound.setVolume(70, false);
        m_cSound.playSound(0);
	}

    /**
     * Registers this fragment both as the mixer's pixel grabber and as the camera's focus and
     * picture callbacks.
     */
    private void onTakePicture()
    {
        m_cRenderView.getFilterGraph().getOverlayMixer().setGrabberListener(this);
        m_cRenderView.getFilterGraph().getCameraSource().takePictureJPEG(this, this);
    }

    /**
     * Captures only when both filters exist with the expected types; the mixer fills
     * mCaptureBuffer, and this fragment's grabPixels is registered to receive the pixels.
     */
    protected void toggleRecording()
    {
    	BaseFilterIf flt1 = m_cFiltergraph.getFilterByName("OBJECT_DETECTOR");
        BaseFilterIf flt2 = m_cFiltergraph.getFilterByName("OVERLAY_MIXER");
		if((flt1!=null && flt1 instanceof ObjectDetectorFilter) && (flt2!=null && flt2 instanceof OverlayMixer))
		{
            OverlayMixer mixer = (OverlayMixer)flt2;
            mixer.setGrabberListener(this);
            mixer.captureOnce(mCaptureBuffer);
		}
    }

    /**
     * Picks the best AR preview size near 960x720. Filters are added in pipeline order, source to
     * renderer. If no size is found, nothing is added and the listener is not registered.
     */
    private void setupFilterGraph(int w, int h)
    {
        m_cFiltergraph = m_cRenderView.getFilterGraph();
		CameraSource cs = new CameraSource(m_cFiltergraph, m_cCameraView.getHolder());

        Camera.Size bestSize = cs.getBestARPreviewSize(960, 720);
        if(bestSize==null)
        {
            Log.e(FilterGraph.class.getSimpleName(), "Failed to find best preview size -> cancel FilterGraph setup....");
        }
        else
        {
            // These are static settings, so every later ARSettings reader sees the chosen preview
            // size.
            ARSettings.WIDTH = bestSize.width;
            ARSettings.HEIGHT = bestSize.height;

            ObjectDetectorFilter od = new ObjectDetectorFilter(m_cFiltergraph);
            OverlayMixer mixer = new OverlayMixer(m_cFiltergraph);
            VideoRenderer renderer = new VideoRenderer(m_cFiltergraph);

            m_cFiltergraph.add(cs);
            m_cFiltergraph.add(od);
            m_cFiltergraph.add(mixer);
            m_cFiltergraph.add(renderer);

            m_cFiltergraph.addFilterGraphListener(this);
        }
    }

	/**
	 * Posts to the UI thread so the view visibility change, the graph start and the render request
	 * happen there.
	 */
	private void startFiltergraph()
	{
        getActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                m_cCameraView.setVisibility(View.VISIBLE);
                m_cRenderView.getFilterGraph().start();
				m_cRenderView.requestRender();
            }
        });
    }

    /**
     * Builds one classifier name per descriptor, keeping list order; a failed prepare shows a
     * toast.
     */
    private void prepareObjDetectors() {
        BaseFilterIf flt = m_cFiltergraph.getFilterByName("OBJECT_DETECTOR");
		if(flt!=null && flt instanceof ObjectDetectorFilter)
		{
			ObjectDetectorFilter od = (ObjectDetectorFilter)flt;
            String[] cascades = new String[m_lstODs.size()];
            for(int i=0; i<cascades.length; i++) {
                ObjectDescriptor descriptor = m_lstODs.get(i);
                cascades[i] = descriptor.classifier();
            }
			if(od==null || od.prepare(getActivity().getAssets(), cascades)==false)
			{
                showToast("preparing classifiers failed!");
			}
		}
    }
	
	/**
	 * Clears the locked root. If loading descriptors fails, it releases the root and returns the
	 * empty scene. For each overlay it builds TouchSensor, then the Transform3D named by the
	 * overlay id, then a "PRE_" Transform3D holding the fixed scale, rotation and translation,
	 * then a textured Rectangle2D shape. The root must be released on both exits.
	 */
	private Scene3D setupScene(int w, int h)
	{
		Scene3D scene = new Scene3D(w, h);
		Group root = scene.lockRoot();
		root.removeAllChildren();
		
		//Object descriptions
		if(loadObjectDescriptionsFromAsset()==false)
		{
			showToast("Object descriptions not found! ");
			scene.releaseRoot();
			return scene;
		}

		// Rows are indexed by descriptor position, so only the first ten descriptors have a pick
		// color.
		float faPickColors[][] = new float[][]
				{
					{1.0f, 0.0f, 0.0f},
					{0.0f, 1.0f, 0.0f},
					{0.0f, 0.0f, 1.0f},
					{1.0f, 1.0f, 0.0f},
					{0.0f, 1.0f, 1.0f},
					{1.0f, 0.0f, 1.0f},
					{1.0f, 1.0f, 1.0f},
					{0.5f, 0.5f, 0.0f},
					{1.0f, 0.5f, 0.0f},
					{0.5f, 0.0f, 0.5f},
				};

		for(int i=0; i<m_lstODs.size(); i++)
		{
			for(ObjectDescriptor.Overlay ovl : m_lstODs.get(i).overlays())
			{
				Transform3D tr = new Transform3D(ovl.id()); 
				Shape sh = new Shape("OBJ_" + ovl.id());
				// Every overlay texture uses a fixed 960x540 RGBA32 format.
				ImageTexture tex = new ImageTexture(new VideoFormat(960, 540, PixelFormat.PIXEL_FORMAT_RGBA32, 0));
				try
                {
                    // If the image cannot be opened or decoded, the shape stays untextured and
                    // still takes part in the scene.
                    Bitmap bm = BitmapFactory.decodeStream(getActivity().getAssets().open(ovl.imageurl()));
                    if(bm != null)
                    {
                        tex.setBitmap(bm);
                        sh.setTexture(tex);
                        bm.recycle();
                    }
				}
				catch(IOException | NullPointerException e)
				{
					//no image available
				}
		
				sh.setGeometry(new Rectangle2D());
				sh.setActive(true);
				Transform3D prescale = new Transform3D("PRE_" + ovl.id());
				prescale.addChild(sh);
				prescale.setScale(ovl.scaleX(), ovl.scaleY(), ovl.scaleZ());
				prescale.setEulerAngles(ovl.rotX(), ovl.rotY(), ovl.rotZ());
				prescale.setTranslation(ovl.transX(), ovl.transY(), ovl.transZ());
				prescale.setActive(true);
				tr.addChild(prescale);
				tr.setActive(true);
				root.addChild(tr);

				float rgb[] = faPickColors[i];
				TouchSensor ts = new TouchSensor(ovl.name(), rgb[0], rgb[1], rgb[2]);
				ts.setActive(true);
				ts.addChild(tr);
				// A tap plays the sound at the descriptor's position and shows a warning when the
				// overlay has no url.
				final int index = i;
                final String url = ovl.url();
				ts.setOnTouchHandler(new Handler(), new Runnable()
						{
							@Override
							public void run()
							{
								m_cSound.playSound(index);
                                if(url == null) {
                                    showToast("No GPS position available!");
                                }
							}
						});
				scene.addTouchSensor(ts);
			}
		}
        // The scene receives the render view's touches, which its touch sensors respond to.
        m_cRenderView.setOnTouchListener(scene);
		scene.releaseRoot();
		
		m_cSound.initSounds(getActivity().getAssets());
		m_cSound.enableSound(true);

        return scene;
	}
	
	/**
	 * Posts the toast to the UI thread so it can be called from graph callbacks; it needs an
	 * attached activity.
	 */
	private void showToast(String s)
	{
		final Activity a = getActivity();
		final String fs = s;
		a.runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Toast t = Toast.makeText(a.getApplicationContext(), fs, Toast.LENGTH_LONG);
				t.show();
			}
		});
	}


    /**
     * Must be implemented by the host activity, as onAttach enforces; it receives saved image Uris
     * and the loaded descriptor list.
     */
    public interface OnFragmentInteractionListener
    {
        void onImageSaved(Uri uri);

        void onObjectDescriptorsLoaded(List<ObjectDescriptor> lst);
    }

    /**
     * On success it stores the list and notifies the listener. FileNotFoundException has to be
     * caught before IOException because it is a subclass; each failure shows its own toast and
     * returns false.
     */
    public boolean loadObjectDescriptionsFromAsset()
	{
		boolean bRet = false;
		ODXmlParser parser = new ODXmlParser();
		try
		{
            InputStream is = getActivity().getAssets().open("object_descriptors.xml");
			m_lstODs = parser.parse(is);
			bRet = true;
			mListener.onObjectDescriptorsLoaded(m_lstODs);
		}
		catch(FileNotFoundException e)
		{
			showToast("object descriptor file not found!");
		}
		catch(XmlPullParserException e)
		{
			showToast("XML syntax error in object descriptor file!");
		}
		catch(IOException e)
		{
			showToast("I/O error while reading object descriptor file!");
		}
		
		return bRet;
	}
	
	/**
	 * Reads the same XML file from a fixed folder on external storage; unlike the asset loader, it
	 * does not notify the listener.
	 */
	private boolean loadObjectDescriptionsFromExtern()
	{
		boolean bRet = false;
		
		if(!isExternalStorageReadable())
		{
			showToast("Please mount SD card!");
		}
		else
		{
			File f = Environment.getExternalStorageDirectory();
			String dir = f.getPath() + "/AsahiAR";
			File fd = new File(dir);
			if(fd.exists()==false)
			{
				showToast("AsahiAR directory not found!");
			}
			else
			{
				ODXmlParser parser = new ODXmlParser();
				try
				{
					String od_filename = fd.getPath() + "/object_descriptors.xml";
					m_lstODs = parser.parse(new FileInputStream(od_filename));
					bRet = true;
				}
				catch(FileNotFoundException e)
				{
					showToast("object descriptor file not found!");
				}
				catch(XmlPullParserException e)
				{
					showToast("XML syntax error in object descriptor file!");
				}
				catch(IOException e)
				{
					showToast("I/O error while reading object descriptor file!");
				}
			}
		}
		
		return bRet;
	}
	
	/**
	 * Both a mounted and a read-only mounted state count as readable.
	 */
	public boolean isExternalStorageReadable()
	{
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
	    {
	        return true;
	    }
	    return false;
	}
}
