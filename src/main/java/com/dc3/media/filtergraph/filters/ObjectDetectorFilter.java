/*
 * Receives paired color (RGB565) and grayscale frames from an upstream filter, runs cascade object
 * detection on a downscaled gray copy, places 3D scene overlays over what it finds, and passes the
 * color frame on to one downstream consumer. pushData stores each frame pair in OpenCV Mats, and
 * render then resizes the gray image, detects or tracks, and pushes the result through
 * outputRenderResult. A prepare overload must run before render or getNumDetectableObjects, since
 * both use the MultiObjectDetector it builds. pushData must have run before render does any work,
 * because it allocates the Mats. Fields shared by the pin calls and render are guarded by m_cLock.
 * When m_bUseTracking is set, a single detection hands over to FAST/ORB feature matching plus
 * pyramidal optical flow, which follow the object and feed solvePnP.
 */
package com.dc3.media.filtergraph.filters;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import com.dc3.image.ColorConverter;
import com.dc3.j3d.Scene3D;
import com.dc3.media.MultiObjectDetector;
import com.dc3.media.VideoFrame;
import com.dc3.media.VideoFrame2;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.microedition.khronos.opengles.GL;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfDMatch;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfFloat;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfKeyPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.features2d.DMatch;
import org.opencv.features2d.DescriptorExtractor;
import org.opencv.features2d.DescriptorMatcher;
import org.opencv.features2d.FeatureDetector;
import org.opencv.features2d.KeyPoint;
import org.opencv.highgui.Highgui;
import org.opencv.imgproc.Imgproc;
import org.opencv.video.Video;

/**
 * Acts as its own single input pin and its own output source, so upstream filters push into this
 * object and it pushes into m_cConsumer.
 */
public class ObjectDetectorFilter extends AbstractBaseFilter
	implements SinkFilterIf, SourceFilterIf, MediaFilterInputPinIf {

	private final static String TAG = ObjectDetectorFilter.class.getName();

	/**
	 * Frame size that isFormatSupported demands exactly; any other size is rejected.
	 */
	private final static int WIDTH = ARSettings.WIDTH;
	private final static int HEIGHT = ARSettings.HEIGHT;

	public final int MAX_CORNERS = 100;
	/**
	 * Tracking counts as stable only after more than this many tracked frames, that is from the
	 * 61st frame on.
	 */
	public final int MIN_NUM_FRAMES = 60; 

	/**
	 * Keypoints chosen in initTracking. Their count sets how many training indices pruneMatches
	 * and track walk through.
	 */
	KeyPoint[] m_aKeyPointTrain;
	/**
	 * Centroid history of length m_iFltLen, averaged in track to smooth the box centre.
	 */
	Point[] m_cCenter;

	ColorConverter 		cConv = new ColorConverter();
	
	/**
	 * Downscale factor for the detection image. pushData sets it from the frame width, and
	 * renderObjectOverlay multiplies detection rectangles by it to return to full-resolution
	 * coordinates.
	 */
	private int 													mScale = 2;
	/**
	 * Slot 0 holds the RGB565 color sample and slot 1 the grayscale plane of the same frame.
	 */
	private MediaSampleIf[]               m_cInputSamples = new MediaSampleIf[2];
	/**
	 * One-element array created in create(). The same array object is pushed downstream on every
	 * render.
	 */
	private MediaSampleIf[]               m_cOutputSamples;
	private VideoFormat                   m_cInputFormat;
	private ArrayList<MediaFormat>        m_lstSupportedOutputFormats;
	private List<MediaFilterInputPinIf>		m_lstInputPins;
	private MediaFilterInputPinIf					m_cConsumer;
	private SourceFilterIf								m_cUpStreamFilter;
	private MultiObjectDetector						m_cMultiDetector;
	private boolean                       m_bSave;
	/**
	 * mGray, mRGB565 and mGrayQuarter are allocated together on the first pushData and released
	 * together in destroy.
	 */
	private Mat                           mGray;
	private Mat                           mRGB565;
	private Mat                           mGrayQuarter;
	private byte[]												m_aBgr24out;
	/**
	 * One scene-object ID per detector index, sized in prepare. detectAndRender uses index i for
	 * detector i.
	 */
	private String[] 											mActiveOverlayID;
	private Scene3D                       m_cScene;
	private boolean                       m_bUseTracking = false;
	FileOutputStream                      m_cDbgVideoOS;
	
  private FeatureDetector     					m_cFeatureDetector;
  private DescriptorExtractor 					m_cExtractor;
  private DescriptorMatcher   					m_cMatcher;
  
  private MatOfPoint3f									m_cObjectPoints;
  
  /**
   * Length of the centroid filter. With 1, the filtered centre is just the latest centroid.
   */
  private final int 										m_iFltLen = 1;
	private Mat														m_cDescriptorsCur;
	private Mat														m_cCurImage;
	private Mat														m_cPrevImage;
	private MatOfPoint2f									m_cCornersCur;
	private MatOfPoint2f									m_cCornersPrev;
	
	/**
	 * m_cBBox is the current box in detection-image coordinates. m_cBBoxFirst keeps the size from
	 * initTracking, which every later box reuses.
	 */
	private Rect 													m_cBBox;
	private Rect 													m_cBBoxFirst;
	private Mat														m_cDescriptorsTrain;
	private Scalar[]											m_cColor;

	/**
	 * Set after MIN_NUM_FRAMES well-tracked frames. The feature-ratio test in track switches its
	 * reference count once this is set.
	 */
	private boolean 											m_bIsStable;
	private int 													m_iNumFeaturesFoundInit;
	int 																	m_iFrameCount;
	int 																	m_iNumStableFeatures;
	
	public ObjectDetectorFilter(FilterGraph g) {
		super(g);

		m_cCenter = new Point[m_iFltLen];
		for (int i = 0; i < m_iFltLen; i++)
			m_cCenter[i] = new Point();

		m_lstSupportedOutputFormats = new ArrayList<MediaFormat>();
		// Only RGB565 output at the ARSettings size is advertised, at 29.97 frames per second.
		m_lstSupportedOutputFormats.add(new VideoFormat(ARSettings.WIDTH, ARSettings.HEIGHT, PixelFormat.PIXEL_FORMAT_RGB565, 29.97f));

		m_lstInputPins = new ArrayList<MediaFilterInputPinIf>();
		m_lstInputPins.add(this);
			
		// Placeholder format until connect or pushData replaces it. create() builds the output
		// frame from whichever format is current.
		m_cInputFormat = new VideoFormat(WIDTH, HEIGHT, PixelFormat.PIXEL_FORMAT_RGB565, 0f);
		
		// Ten two-channel colors. detectAndRender uses index 1.
		m_cColor = new Scalar[10];
		m_cColor[0] = new Scalar(248.0, 0.0);
		m_cColor[1] = new Scalar(0.0, 31.0);
		m_cColor[2] = new Scalar(7.0, 224.0);
		m_cColor[3] = new Scalar(0.0, 255.0);
		m_cColor[4] = new Scalar(255.0, 255.0);
		m_cColor[5] = new Scalar(248.0, 31.0);
		m_cColor[6] = new Scalar(45.0, 90.0);
		m_cColor[7] = new Scalar(56.0, 90.0);
		m_cColor[8] = new Scalar(28.0, 159.0);
		m_cColor[9] = new Scalar(25.0, 108.0);

	}


	public void toggleRecording() {
		synchronized(m_cLock) {
			m_bSave = !m_bSave;
		}
	}

	////////////////////////////////////////////////////////////////////////	
	public int getNumDetectableObjects() {
		// Throws NullPointerException if no prepare overload has run yet.
		return m_cMultiDetector.getNumDetectors();
	}

	
	////////////////////////////////////////////////////////////////////////	
	public boolean prepare(int[] res_ids) {

		// Builds a new detector set from raw resource ids, giving each detector its array index as
		// id, and stops at the first one that fails. The result is false on any failure, or for an
		// empty array.
		boolean bRet = false;

		synchronized(m_cLock) {
			//load cascade file from application resources
			m_cMultiDetector = new MultiObjectDetector(m_cParent.getContext());

			for (int i = 0; i < res_ids.length; i++) {
				bRet = m_cMultiDetector.addDetector(res_ids[i], i);
				if (!bRet)
					break;
			}

			// Sized from getNumDetectors after loading, so setActiveOverlayID needs ids below that
			// count.
			mActiveOverlayID = new String[m_cMultiDetector.getNumDetectors()];

		}
		return bRet;
	}

	/**
	 * Same as the resource overload but reads cascades through the AssetManager. When tracking is
	 * enabled it also creates the FAST detector, ORB extractor and Hamming brute-force matcher.
	 */
	public boolean prepare(AssetManager amgr, String[] cascade_paths) {

		boolean bRet = false;

		synchronized(m_cLock) {
			//load cascade files from the application assets
			m_cMultiDetector = new MultiObjectDetector(m_cParent.getContext());

			for (int i = 0; i < cascade_paths.length; i++) {
				bRet = m_cMultiDetector.addDetector(amgr, cascade_paths[i], i);
				if (!bRet)
					break;
				else if (m_bUseTracking) {
				  // Runs once per added cascade, so later iterations replace the matchers created
				  // earlier with new ones.
				  m_cFeatureDetector = FeatureDetector.create(FeatureDetector.FAST);
				  m_cExtractor       = DescriptorExtractor.create(DescriptorExtractor.ORB);
				  m_cMatcher         = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
				}
			}

			mActiveOverlayID = new String[m_cMultiDetector.getNumDetectors()];

		}
		return bRet;
	}
	
	/**
	 * Loads cascades from file-system paths. Otherwise it matches the asset overload, including
	 * the tracking setup.
	 */
	public boolean prepare(String[] cascade_paths) {

		boolean bRet = false;

		synchronized(m_cLock) {
			//load cascade files from the given paths
			m_cMultiDetector = new MultiObjectDetector(m_cParent.getContext());

			for (int i = 0; i < cascade_paths.length; i++) {
				bRet = m_cMultiDetector.addDetector(cascade_paths[i], i);
				if (!bRet)
					break;
				else if (m_bUseTracking) {
				  m_cFeatureDetector = FeatureDetector.create(FeatureDetector.FAST);
				  m_cExtractor       = DescriptorExtractor.create(DescriptorExtractor.ORB);
				  m_cMatcher         = DescriptorMatcher.create(DescriptorMatcher.BRUTEFORCE_HAMMING);
				}
			}

			mActiveOverlayID = new String[m_cMultiDetector.getNumDetectors()];

		}
		return bRet;
	}
	
	
	////////////////////////////////////////////////////////////////////////	
	public boolean create(GL gl, int size_x, int size_y) {
		
		// Safe to call repeatedly: each step builds only what is still missing, and the method
		// returns true in every case.
		synchronized(m_cLock) {
			if (m_cOutputSamples == null)
				m_cOutputSamples = new MediaSampleIf[1];
			
			if (m_cOutputSamples[0] == null)
				m_cOutputSamples[0] = new VideoFrame(m_cInputFormat);
			
			if (!m_cOutputSamples[0].isBufferInitialized())
				m_cOutputSamples[0].create(gl);
		}
		
		return true;
	}
	
	////////////////////////////////////////////////////////////////////////	
	public void destroy() {
		synchronized(m_cLock) {
			if (m_cOutputSamples != null
				&& m_cOutputSamples[0] != null) {
				m_cOutputSamples[0].destroy();
				m_cOutputSamples[0] = null;
			}
			if (mRGB565 != null) {
				mGray.release();
				mRGB565.release();
				mGrayQuarter.release();
				mGray = null;
				mRGB565 = null;
				mGrayQuarter = null;
			}
			System.gc();
		}
	}
	
	////////////////////////////////////////////////////////////////////////	
	public boolean start() {
		return true;
	}
	
	////////////////////////////////////////////////////////////////////////	
	public void stop() {
	}
	
	public void pause() {
	}
	
	////////////////////////////////////////////////////////////////////////	
	public void setScene(Scene3D s) {
		synchronized(m_cLock) {
			m_cScene = s;
		}
	}
	
	/**
	 * Deactivates every scene object before recording the new ID. The call does nothing until
	 * setScene has supplied a scene.
	 */
	public void setActiveOverlayID(int detector_id, String id) {
		synchronized(m_cLock) {
			if (m_cScene != null) {
				m_cScene.setAllInactive();
				mActiveOverlayID[detector_id] = id;
			}
		}
	}

	////////////////////////////////////////////////////////////////////////	
	public void render(GL gl) {

		// Works only once a consumer is attached and pushData has filled mGray. Without them no
		// frame is pushed.
		synchronized (m_cLock) {
			if (m_cConsumer != null
				&& mGray != null)	{
	
				Log.i("ARCamera", "ObjectDetectorFilter.render(): Improc.resize() CALLED");
				//scale image down
				Imgproc.resize(mGray,
					mGrayQuarter,
					mGrayQuarter.size());
				Log.i("ARCamera", "ObjectDetectorFilter.render(): Improc.resize() FINISHED");

				// Tracking replaces detection only while the last initTracking or track call
				// succeeded.
				if (m_bIsTracking
					  && m_bUseTracking) {
						trackAndDraw(mGrayQuarter, mRGB565);
				}
				else {
					Log.i("ARCamera", "ObjectDetectorFilter.render(): detectAndRender() CALLED");
					detectAndRender(mGrayQuarter, mRGB565);
					Log.i("ARCamera", "ObjectDetectorFilter.render(): detectAndRender() FINISHED");
				}
	
				Log.i("ARCamera", "ObjectDetectorFilter.render(): outputRenderResult() CALLED");
				// Sends mRGB565, with any drawing done above, to the consumer.
				outputRenderResult(gl, mRGB565);
				Log.i("ARCamera", "ObjectDetectorFilter.render(): outputRenderResult() FINISHED");
			}
		}
	}

	/**
	 * Detects objects with every cascade on the downscaled gray image. Results above 0.9
	 * probability get an overlay; results below 0.5 hide it; values in between leave the overlay
	 * as it was. A null result list also hides the overlay for that detector.
	 */
	private void detectAndRender(Mat gray, Mat rgb565) {
		
		Rect[] facesArray = new Rect[0];
		
		m_cMultiDetector.detect(gray, 1f, 1f);
		
		for (int i = 0; i < m_cMultiDetector.getNumDetectors(); i++) {
		
			facesArray = m_cMultiDetector.getFilteredResult(i);
			
			if (facesArray != null) {
				for (int o = 0; o < facesArray.length; o++) {
					Rect bbox = facesArray[o];
					if (bbox != null
							&& m_cMultiDetector.probability(i) > 0.9f) {
						renderObjectOverlay(rgb565, bbox, mActiveOverlayID[i], m_cColor[1]);
					}
					else if (m_cScene != null
							&& m_cMultiDetector.probability(i) < 0.5f) {
						m_cScene.setActive(mActiveOverlayID[i], false);
					}
				}
			}
			else if (m_cScene != null) {
				m_cScene.setActive(mActiveOverlayID[i], false);
			}
		}
		
		//if only one object was detected,
		//initialize the feature tracker
		if (m_bUseTracking
				&& facesArray != null
				&& facesArray.length == 1) {
			
			m_bIsTracking = initTracking(gray, facesArray[0]);
		}
				
	}
	
	/**
	 * Converts the RGB565 Mat to three-channel BGR, draws a 5-pixel border inset by 2 pixels, and
	 * writes it as a JPEG. m_bSave is forced true first, so the write always happens and the flag
	 * ends up false.
	 */
	private void saveFrameDebugRGB565(Mat rgb565) {
		m_bSave = true; //HACK!
		if (m_bSave) {

			Mat mRGB24 = new Mat();
			mRGB24.create(rgb565.size(), CvType.CV_8UC3);
			Imgproc.cvtColor(rgb565, mRGB24, Imgproc.COLOR_BGR5652BGR);

			Point tl = new Point(2,2);
			Point br = new Point(mRGB24.cols() - 2, mRGB24.rows() - 2);
			Scalar cBorderColour = new Scalar(0,255,0,255);

			Core.rectangle(mRGB24, tl, br, cBorderColour, 5);

			writeMatJPEG8UC3(mRGB24);

		}
		m_bSave = !m_bSave;
	}

	/**
	 * Same as the RGB565 variant, but expands a single gray channel to BGR first.
	 */
	private void saveFrameDebugGray(Mat gray) {
		m_bSave = true; //HACK!
		if (m_bSave) {

			Mat mRGB24 = new Mat();
			mRGB24.create(gray.size(), CvType.CV_8UC3);
			Imgproc.cvtColor(gray, mRGB24, Imgproc.COLOR_GRAY2BGR);

			Point tl = new Point(2,2);
			Point br = new Point(mRGB24.cols() - 2, mRGB24.rows() - 2);
			Scalar cBorderColour = new Scalar(0,255,0,255);

			Core.rectangle(mRGB24, tl, br, cBorderColour, 5);

			writeMatJPEG8UC3(mRGB24);

		}
		m_bSave = !m_bSave;
	}

	/**
	 * Written by detectAndRender and trackAndDraw, and read by render to choose between detection
	 * and tracking.
	 */
	private boolean m_bIsTracking;
	private void trackAndDraw(Mat gray, Mat rgb565) {

		// The old current image must become the previous one before the new frame overwrites it,
		// or optical flow would compare a frame with itself.
		m_cCurImage.copyTo(m_cPrevImage);
		gray.copyTo(m_cCurImage);

		m_bIsTracking = track(m_cPrevImage, m_cCurImage);
		
		if (m_bIsTracking) {
			Point[] points = m_cCornersCur.toArray();
			if (points.length > 0)
				Log.i(TAG, "num_points = " + points.length);
			for (int i = 0; i < points.length; i++) {
				Core.circle(rgb565, points[i], 2, new Scalar(127.,127.,0.,0.), -1);
			}
			// The box is drawn only while tracking is still settling. Once stable, only the points
			// are shown.
			if (!m_bIsStable)
			  Core.rectangle(rgb565, m_cBBox.tl(), m_cBBox.br(), new Scalar(255,255,0,0), 3);
		}
	}

	/**
	 * Requires m_cScene to be set.
	 */
	private void removeAllOverlays() {
		for (int i = 0; i < mActiveOverlayID.length; i++)
			m_cScene.setActive(mActiveOverlayID[i], false);
	}
	
	/**
	 * Copies the Mat's bytes straight into the output frame's locked buffer, so the buffer must be
	 * at least rows × cols × 2 bytes for RGB565. setPixels is called through the concrete frame
	 * class, and the data is released with true before the push.
	 */
	private void outputRenderResult(GL gl, Mat rgb565) {
		
		if (m_cOutputSamples[0] != null
				&& rgb565 != null
				&& m_cConsumer != null) {
			
			if (!m_cOutputSamples[0].isBufferInitialized())
				m_cOutputSamples[0].create(gl);
			
			byte[] dst = m_cOutputSamples[0].lockData();
			
			rgb565.get(0, 0, dst);
			if (m_cOutputSamples[0] instanceof VideoFrame)
				((VideoFrame)m_cOutputSamples[0]).setPixels(dst);
			else if (m_cOutputSamples[0] instanceof VideoFrame2)
				((VideoFrame2)m_cOutputSamples[0]).setPixels(dst);
			
			m_cOutputSamples[0].releaseData(true);
			
			if (m_cConsumer != null) {
				m_cConsumer.pushData(m_cOutputSamples);				
			}
			else {
				Log.e("ARCamera", "ObjectDetectorFilter.render(): consumer == null!");
			}
		}
	}

	private void renderObjectOverlay(Mat rgb565, Rect bbox, String obj_id, Scalar color) {
		
		// Rescales the rectangle in place. With mScale 2, (50,40,30,30) becomes (100,80,60,60).
		bbox.set(new double[]{bbox.x * mScale, bbox.y * mScale, bbox.width * mScale, bbox.height * mScale});

		Point tl = bbox.tl();
		Point br = bbox.br();
		double face_width = br.x - tl.x;
		// Scale is box width divided by frame height: a 60-pixel box in a 480-row frame gives
		// 0.125, applied to both x and y.
		double face_width_max = rgb565.rows();
		float face_scale = (float)(face_width / face_width_max);

		if (m_cScene != null
				&& obj_id != null) {
			Point cp = new Point();
			// The centre is normalised by the scene size and then mapped from 0..1 onto -15..15. A
			// centre halfway across gives x 0, and the depth is fixed at -15.
			cp.x = (bbox.x + 0.5f * bbox.width) / m_cScene.getWidth();
			cp.y = (bbox.y + 0.5f * bbox.height) / m_cScene.getHeight();

			float xpos = (float)cp.x * 30.0f - 15.0f;
			float ypos = (float)cp.y * 30.0f - 15.0f;

			m_cScene.setTranslation(obj_id, xpos, ypos, -15.0f);
			m_cScene.setActive(obj_id, true);
			m_cScene.setScale(obj_id, face_scale, face_scale, 1.0f);
		}
		
	}

	/**
	 * Returns true if the directory already exists or mkdirs created it.
	 */
	private boolean testDirectory(String path) {
		boolean bRet = true;

		File f = new File(path);

		if (!f.exists()) {
			bRet = f.mkdirs();

		}		
		
		return bRet;
	}

	private void writeMatJPEG8UC3(Mat mat) {

		File cFile = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		String dir = cFile.getAbsolutePath() + "/ObjectCaptures";
		String fname = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		
		testDirectory(dir);

		// Milliseconds are appended so two captures in the same second get different names.
		fname += "_" + System.currentTimeMillis();
		fname += ".jpg";

		MatOfInt params = new MatOfInt(Highgui.IMWRITE_JPEG_QUALITY,
				2);
		params.put(0, 0, new int[]{Highgui.IMWRITE_JPEG_QUALITY, 100});
		Highgui.imwrite(dir + "/" + fname, mat);

	}

	/**
	 * Appends w × h bytes per call to a stream that is opened once and kept in m_cDbgVideoOS. The
	 * 8UC3 variant writes to the same stream. IOExceptions are printed, not rethrown.
	 */
	private void writeMatRaw8UC1(Mat mat) {		
		try { 

			if (m_cDbgVideoOS == null)
				m_cDbgVideoOS = new FileOutputStream("/storage/emulated/0/Movies/out_320x240_P400_8b.yuv");

			if (m_cDbgVideoOS != null) {
				int w = mat.cols();
				int h = mat.rows();
				byte[] data = new byte[w * h];
				mat.get(0, 0, data);
				m_cDbgVideoOS.write(data);
				m_cDbgVideoOS.flush();
			}

		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Like writeMatRaw8UC1 but copies three bytes per pixel.
	 */
	private void writeMatRaw8UC3(Mat mat) {		
		try { 

			if (m_cDbgVideoOS == null)
				m_cDbgVideoOS = new FileOutputStream("/storage/emulated/0/Movies/out_320x240_P400_8b.yuv");

			if (m_cDbgVideoOS != null) {
				int w = mat.cols();
				int h = mat.rows();
				byte[] data = new byte[w * h * 3];
				mat.get(0, 0, data);
				m_cDbgVideoOS.write(data);
				m_cDbgVideoOS.flush();
			}

		}
		catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null until pushData has allocated mRGB565. The input is released on both the success
	 * and the failure path.
	 */
	private Mat copyInputToRGB565Image(MediaSampleIf in) {

		if (mRGB565 != null) {

			byte[] data = in.lockData();
			
			try {
				mRGB565.put(0, 0, data);
				in.releaseData(false);
			}
			catch(Throwable t) {
				in.releaseData(false);
				Log.e(TAG, t.getMessage());
			}
		}
		return mRGB565;
	}

	/**
	 * Allocates a new three-channel Mat on every call and fills it through ColorConverter.
	 */
	private Mat inputToRGB24Mat(VideoFrame in) {

		VideoFormat fmt = (VideoFormat) in.getMediaFormat();
		int w = fmt.width();
		int h = fmt.height();

		
		Mat mRGB24 = new Mat(new Size(w, h), CvType.CV_8UC3);
		byte[] data = in.lockData();

		byte[] rgb24out = new byte[w * h * 3];
		cConv.convertRGB565ToRGB24(data, w, h, rgb24out);
		
		try {
			mRGB24.put(0, 0, rgb24out);
			in.releaseData(false);
		}
		catch(Throwable t) {
			in.releaseData(false);
			Log.e(TAG, t.getMessage());
		}

		return mRGB24;
	}

	/**
	 * Reuses m_aBgr24out and grows it only when it is too small. A 320 × 240 frame needs 230400
	 * bytes.
	 */
	private Mat rgb565ToBGR24Mat(MediaSampleIf in) {		
		VideoFormat fmt = (VideoFormat) in.getMediaFormat();
		int w = fmt.width();
		int h = fmt.height();
		Mat mBGR24 = new Mat(new Size(w, h), CvType.CV_8UC3);

		byte[] data = in.lockData();

		if (m_aBgr24out == null
				|| m_aBgr24out.length < w * h * 3) {
			m_aBgr24out = new byte[w * h * 3];
		}

		cConv.convertRGB565ToBGR24(data, w, h, m_aBgr24out);
		
		try {
			mBGR24.put(0, 0, m_aBgr24out);
			in.releaseData(false);
		}
		catch(Throwable t) {
			in.releaseData(false);
			Log.e(TAG, t.getMessage());
		}

		return mBGR24;
	}

	/**
	 * Seeds tracking from one detected box. FAST keypoints inside the box are kept if their
	 * response exceeds 60% of the maximum, and ORB descriptors are computed for them as the
	 * training set. Their positions become the starting corners for optical flow. Returns true in
	 * every case.
	 */
	private boolean initTracking(Mat gray_in, Rect obj_bounds) {
		m_cCornersPrev = new MatOfPoint2f();

		m_bIsStable = false;
		m_iFrameCount = 0;
		m_iNumStableFeatures = 0;
		
		MatOfKeyPoint keypoints = new MatOfKeyPoint();
		Mat mask = new Mat(gray_in.rows(), gray_in.cols(), CvType.CV_8U);
		// Filled rectangle (thickness -1) with value 255 in the single channel, used to limit
		// detection to the box.
		Core.rectangle(mask,
				obj_bounds.tl(),
				obj_bounds.br(), new Scalar(255,0,0,0), -1);

		m_cFeatureDetector.detect(gray_in, keypoints, mask);

		//only keep points with highest responses
		List<KeyPoint> lst_keypoints = keypoints.toList();
		Log.i(TAG, "num. detected keypoints: " + lst_keypoints.size());

		List<KeyPoint> sel_key_points = pruneKeyPointsByResponse(lst_keypoints, 0.6f);
		Log.i(TAG, "num. keypoints after pruning : " + sel_key_points.size());

		MatOfKeyPoint mat_sel_key_points = new MatOfKeyPoint();
		mat_sel_key_points.fromList(sel_key_points);
		m_aKeyPointTrain = mat_sel_key_points.toArray();

		m_cDescriptorsTrain = new Mat();
		m_cExtractor.compute(gray_in, mat_sel_key_points, m_cDescriptorsTrain);

		List<Point> sel_points = new ArrayList<Point>();
		for (KeyPoint p : sel_key_points)
			sel_points.add(p.pt);

		m_cCornersPrev.fromList(sel_points);
		
		// The reference count for the unstable-phase ratio test in track.
		m_iNumFeaturesFoundInit = sel_points.size();

		m_cBBox = obj_bounds;
		m_cBBoxFirst = obj_bounds;
		
		//init position filter
		if (sel_points.size() > 4) {
			m_cCenter = initPositionFilter(sel_points, m_iFltLen);
			update3DModel(m_cBBox, m_cCornersPrev.toArray());
		}

		if (m_cCurImage == null)
			m_cCurImage = new Mat(gray_in.cols(), gray_in.rows(), gray_in.type());
		if (m_cPrevImage == null)
			m_cPrevImage = new Mat(gray_in.cols(), gray_in.rows(), gray_in.type());

		// Both images start as this frame, so the next trackAndDraw shifts it to previous and
		// flows to the new frame.
		gray_in.copyTo(m_cCurImage);
		gray_in.copyTo(m_cPrevImage);

		mask.release();
		
		return true;
	}


	/**
	 * Averages the points into one centroid and fills every filter slot with it. For (0,0),
	 * (10,0), (10,10), (0,10) and (5,5) the result is (5,5) in each slot.
	 */
	private Point[] initPositionFilter(List<Point> points, int flt_len) {
		Point[] caRet = new Point[flt_len];

		float cpx = 0.0f;
		float cpy = 0.0f;

		Iterator<Point> iter = points.iterator();
		while (iter.hasNext()) {
			Point p = iter.next();
			cpx += p.x;
			cpy += p.y;
		}

		cpx /= points.size();
		cpy /= points.size();

		for (int i = 0; i < flt_len; i++)
			caRet[i] = new Point(cpx, cpy);

		return caRet;
	}

	/**
	 * Lifts each 2D corner onto a curved model. x across the box maps to ±r/2, y to ±h/2, and
	 * depth is sin(acos(px/r)) × r. A point at the box centre gets depth 33.4; one at the left
	 * edge (px = -16.7) gets about 28.9. solvePnP then pairs these with m_cCornersPrev index by
	 * index, so points must be built from that same list.
	 */
	private void update3DModel(Rect bounds, Point[] points) {			
		double r = 33.4f;
		double h = 170.0f;
		m_cObjectPoints = new MatOfPoint3f();
		Point3[] points3d = new Point3[points.length];
		for (int i = 0; i < points.length; i++) {
			double px = ((points[i].x - bounds.tl().x) / bounds.width - 0.5) * r;
			double py = ((points[i].y - bounds.tl().y) / bounds.height - 0.5) * h;

			double phi = Math.acos(px / r);
			double pz = Math.sin(phi) * r;

			points3d[i] = new Point3(px, py, pz);
		}

		m_cObjectPoints.fromArray(points3d);

		Mat rvec = new Mat();
		Mat tvec = new Mat();
		Mat cameraMatrix = new Mat(3, 3, CvType.CV_32F);
		float fx = 500.0f;
		float fy = 500.0f;
		float cx = 320.0f;
		float cy = 240.0f;
		// Pinhole matrix with focal length 500 in both axes and principal point (320,240), filled
		// row by row.
		cameraMatrix.put(0, 0, fx, 0., cx);
		cameraMatrix.put(1, 0, 0., fy, cy);
		cameraMatrix.put(2, 0, 0., 0., 1.);

		Calib3d.solvePnP(m_cObjectPoints,
				m_cCornersPrev,
				cameraMatrix,
				new MatOfDouble(),
				rvec,
				tvec);

		double[] rotXYZ = new double[3];
		double[] transXYZ = new double[3];			
		rvec.get(0, 0, rotXYZ);
		tvec.get(0, 0, transXYZ);
	}

	/**
	 * Matches FAST/ORB features of the current frame to the training set and keeps matched points
	 * inside the current box. Fewer than four such points ends tracking. Otherwise it recentres
	 * the box on their smoothed centroid, runs pyramidal Lucas-Kanade flow on the stored corners,
	 * and judges success by the share of corners still found.
	 */
	private boolean track(Mat prev_img, Mat cur_img) {

		boolean bRet = true;
		
		MatOfKeyPoint keypoints = new MatOfKeyPoint();
		
		Mat mask = new Mat(cur_img.rows(), cur_img.cols(), CvType.CV_8U);
		Core.rectangle(mask,
				m_cBBox.tl(),
				m_cBBox.br(), new Scalar(255,0,0,0), -1);
				
		m_cFeatureDetector.detect(cur_img, keypoints);

		//only keep points with highest responses
		List<KeyPoint> sel_key_points = pruneKeyPointsByResponse(keypoints.toList(), 0.3f);

		m_cDescriptorsCur = new Mat();
		MatOfKeyPoint mat_sel_key_points = new MatOfKeyPoint();
		mat_sel_key_points.fromList(sel_key_points);		
		
		m_cExtractor.compute(cur_img, mat_sel_key_points, m_cDescriptorsCur);

		List<Point> sel_points = new ArrayList<Point>();
		
			if (m_cDescriptorsTrain != null) {
				MatOfDMatch matches = new MatOfDMatch();

				// Query descriptors come from the current frame and training descriptors from
				// initTracking, so queryIdx indexes sel_key_points and trainIdx indexes
				// m_aKeyPointTrain.
				m_cMatcher.match(m_cDescriptorsCur, m_cDescriptorsTrain, matches);
				List<DMatch> pruned_matches = pruneMatches(matches, 0.95f);
	
				for (int i = 0; i < m_aKeyPointTrain.length; i++) {
					// pruned_matches has one entry per training keypoint, null where no match
					// chose that index.
					DMatch m = pruned_matches.get(i);
					if (m != null) {
						Point p = sel_key_points.get(m.queryIdx).pt;
						if (m_cBBox.contains(p))
							sel_points.add(p);
					}
				}
			}
			
			if (sel_points.size() < 4) {
				mask.release();
				bRet = false;
			}
			else {
				float cpx = 0.0f;
				float cpy = 0.0f;
		
				Iterator<Point> iter = sel_points.iterator();
				while (iter.hasNext()) {
					Point p = iter.next();
					cpx += p.x;
					cpy += p.y;
				}
	
				cpx /= sel_points.size();
				cpy /= sel_points.size();
	
				// Shifts the history one slot toward the front before storing the newest centroid.
				// With m_iFltLen 1 the loop body never runs.
				for (int i = 1; i < m_iFltLen; i++) {
					m_cCenter[i-1] = new Point(m_cCenter[i].x, m_cCenter[i].y);
				}
	
				m_cCenter[m_iFltLen - 1].x = cpx;
				m_cCenter[m_iFltLen - 1].y = cpy;
	
				Point cCenter = new Point();
				for (int i = 0; i < m_iFltLen; i++) {
					cCenter.x += m_cCenter[i].x;
					cCenter.y += m_cCenter[i].y;
				}
	
				cCenter.x /= (float)m_iFltLen;
				cCenter.y /= (float)m_iFltLen;
	
				m_cCenter[m_iFltLen - 1].x = cCenter.x;
				m_cCenter[m_iFltLen - 1].y = cCenter.y;
	
				// Keeps the first box's size and only moves it to the filtered centre.
				m_cBBox = moveBBoxToCenter(cCenter, m_cBBoxFirst);
	
				Log.i(TAG, "center = ( " + cCenter.x + ", " + cCenter.y + " )");
	
				m_cCornersCur = new MatOfPoint2f();
				m_cCornersCur.fromList(sel_points);
						
				MatOfByte features_found = new MatOfByte();
				MatOfFloat feature_errors = new MatOfFloat();
		
				// A fresh Mat that calcOpticalFlowPyrLK fills with the new corner positions.
				m_cCornersCur = new MatOfPoint2f();
		
				int iMaxLevels = 2;
		
				// Flow needs at least eight previous corners. Otherwise this frame counts as lost.
				if (m_cCornersPrev.total() < 8) {
					bRet = false;
					Log.println(Log.ASSERT, "log", "(m_cCornersPrev.total() < 8)");
				}
				else {
					// 15 × 15 search window with pyramid levels up to 2.
					Video.calcOpticalFlowPyrLK(prev_img,
							cur_img,
							m_cCornersPrev,
							m_cCornersCur,
							features_found,
							feature_errors,
							new Size(15, 15),
							iMaxLevels);
		
					// This frame's output corners become the next frame's starting points, and
					// trackAndDraw draws them.
					m_cCornersPrev = m_cCornersCur;
		
					byte[] baFound = features_found.toArray();
		
					float f = 0.0f;
					// Status bytes are 1 for each corner found, so the sum counts the tracked
					// corners.
					for (int i = 0; i < baFound.length; i++) {
						f += baFound[i];
					}
		
					if (!m_bIsStable) {
						// Before stability, the comparison is against the initial count. For
						// example, 18 of 50 gives 0.36, below 0.4, and fails.
						float ratio = f / (float)m_iNumFeaturesFoundInit;
	            if (ratio < 0.4f) {
		            Log.w(TAG, "Features tracked vs. Features found ratio = " +  ratio);
		            bRet = false;
	            }
	            m_iFrameCount++;
	            if (m_iFrameCount > MIN_NUM_FRAMES) {
	            	m_bIsStable = true;
	            	// From here on the reference is the corner count at the moment stability was
	            	// reached.
	            	m_iNumStableFeatures = baFound.length;
	            }
					}
					else {
						float ratio = f / (float)m_iNumStableFeatures;
						if (ratio < 0.5f) {
							Log.w(TAG, "Features tracked vs. Features found ratio = " +  ratio);
							bRet = false;
						}
					}
					
					// Stability survives only when this frame succeeded and was already stable.
					// Any failure resets it.
					if (!bRet || !m_bIsStable)
						m_bIsStable = false;
					else if (bRet)
						m_bIsStable = true;
		
					if (m_bIsStable) {
						Mat rvec = new Mat();
						Mat tvec = new Mat();
						Mat cameraMatrix = new Mat(3, 3, CvType.CV_32F);
						// Pinhole matrix with focal lengths 320 and 240 and principal point
						// (160,120), unlike the one in update3DModel.
						float fx = 320.0f;
						float fy = 240.0f;
						float cx = 160.0f;
						float cy = 120.0f;
						cameraMatrix.put(0, 0, fx, 0., cx);
						cameraMatrix.put(1, 0, 0., fy, cy);
						cameraMatrix.put(2, 0, 0., 0., 1.);
		
						Calib3d.solvePnP(m_cObjectPoints,
								m_cCornersPrev,
								cameraMatrix,
								new MatOfDouble(),
								rvec,
								tvec);
		
						double[] transXYZ = new double[3];			
						tvec.get(0, 0, transXYZ);
		
						if (m_cScene != null) {
							// Only the translation is applied, to the scene object with ID "blue".
							m_cScene.setTranslation("blue", (float)transXYZ[0], (float)transXYZ[1], (float)transXYZ[2]);
						}
					}
					else {
						m_bIsStable = false;
						// While not stable, corners that drifted outside the moved box are
						// dropped, and the model is rebuilt from those that remain.
						List<Point> points = m_cCornersPrev.toList();
						List<Point> sel_points1 = new ArrayList<Point>();
						for (int i = 0; i < points.size(); i++) {
							Point p = points.get(i);
							if (m_cBBox.contains(p))
								sel_points1.add(p);
						}
						m_cCornersPrev.fromList(sel_points1);
		
						if (sel_points1.size() > 4) {
							update3DModel(m_cBBox, m_cCornersPrev.toArray());
						}
					}

				}
			}
		
		return bRet;
	}

	////////////////////////////////////////////////////////////////////////	
	@Override
	public String getName() {
		return "OBJECT_DETECTOR";
	}

	@Override
	public void setUIComponent(FilterUIComponent v) {
	}

	@Override
	public FilterUIComponent getUIComponent() {
		return null;
	}

	@Override
	public MediaFormat mediaformat() {
	  return m_cInputFormat;
	}
	
	@Override
	public int direction() {
		return IN;
	}
	
	/**
	 * Expects at least two samples: [0] holding RGB565 bytes and [1] the gray plane. The format of
	 * [0] is checked, and an unsupported one returns false without storing anything.
	 */
	@Override
	public boolean pushData(MediaSampleIf[] sample) {
		boolean bRet = false;
		synchronized(m_cLock) {
			MediaFormat cSampleFmt = sample[0].getMediaFormat();
			if (isFormatSupported(cSampleFmt)) {
				VideoFormat fmt = (VideoFormat)cSampleFmt;

				// Downscale by width: 320→1, 640→3, 800→4, 960→5, 1920→8, anything else 2. Only
				// the ARSettings width passes isFormatSupported.
				switch(fmt.width()) {
				case 320:
					mScale = 1;
					break;
				case 640:
					mScale = 3;
					break;
				case 800:
					mScale = 4;
					break;
				case 960:
					mScale = 5;
					break;
				case 1920:
					mScale = 8;
					break;
				default:
					mScale = 2;		
				}

				m_cInputSamples[0] = sample[0];
				m_cInputSamples[1] = sample[1];
				m_cInputFormat = fmt;

				// The Mats are allocated only once, so mGrayQuarter keeps the size from the first
				// push. At 640 × 480 with scale 3 it is 213 × 160 through integer division.
				if (mRGB565 == null) {
					mRGB565 = new Mat();
					mRGB565.create(new Size(m_cInputFormat.width(),
						m_cInputFormat.height()),
						CvType.CV_8UC2);
					
					mGray = new Mat();
					mGray.create(new Size(mRGB565.cols(), mRGB565.rows()), CvType.CV_8UC1);
					
					mGrayQuarter = new Mat();
					mGrayQuarter.create(new Size(mRGB565.cols() / mScale, mRGB565.rows() / mScale), CvType.CV_8UC1);
				}

				byte[] data565 = m_cInputSamples[0].lockData();
				byte[] datagray = m_cInputSamples[1].lockData();
				
				// Bytes are copied from the locked buffers. RGB565 as CV_8UC2 takes 2 bytes per
				// pixel and gray takes 1.
				mRGB565.put(0, 0, data565);
				mGray.put(0, 0, datagray);
				
				m_cInputSamples[0].releaseData(false);
				m_cInputSamples[1].releaseData(false);

				bRet = true;
			}
		}
		
		return bRet;
	}

	@Override
	public boolean isFormatSupported(MediaFormat fmt) {
		boolean bRet = false;

		// Non-video formats are rejected. Video must match the ARSettings size exactly and be
		// RGB565 or NV21.
		if (fmt.isVideoFormat()) {
			VideoFormat vfmt = (VideoFormat)fmt;
			if (vfmt.width() != ARSettings.WIDTH
					|| vfmt.height() != ARSettings.HEIGHT)
				return bRet;
			switch(vfmt.pixfmt()) {
			case PixelFormat.PIXEL_FORMAT_RGB565:
				bRet = true;
				break;
			case PixelFormat.PIXEL_FORMAT_NV21:
				bRet = true;
				break;
			default:
				bRet = false;
			}
		}

		return bRet;
	}

	@Override
	public boolean isConnected() {
		return m_cUpStreamFilter != null;
	}

	@Override
	public boolean connect(SourceFilterIf upstream_flt) {
		boolean bRet = false;

		// Adopts the first upstream format it accepts, in list order, as the input format. Returns
		// false if none fits.
		List<MediaFormat>lst_fmt = upstream_flt.getSupportedOutputFormats();
		Iterator<MediaFormat> iter = lst_fmt.iterator();
		while(iter.hasNext()) {

			MediaFormat fmt = iter.next();
		  if (isFormatSupported(fmt)) {
		    bRet = true;
		    m_cUpStreamFilter = upstream_flt;
		    m_cInputFormat = (VideoFormat)fmt;
		    break;
		  }

		}
		return bRet;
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
		if (consumer == null)
			return bRet;

		// The consumer must accept this filter as its upstream before it is stored. A null
		// consumer returns false.
		bRet = consumer.connect(this);
		if (bRet) {
			synchronized(m_cLock) {
				m_cConsumer = consumer;
			}
		}

		return bRet;
	}

	@Override
	public void disconnectPin() {
		synchronized(m_cLock) {
			m_cConsumer = null;
		}
	}
	
	@Override
	public List<MediaFormat> getSupportedOutputFormats() {
		return m_lstSupportedOutputFormats;	
	}

	@Override
	public int getNumInputPins() {
		return m_lstInputPins.size();
	}

	@Override
	public List<MediaFilterInputPinIf> getInputPins() {
		return m_lstInputPins;
	}

	@Override
	public List<MediaFilterInputPinIf> getInputPins(MediaFormat fmt) {
		//TODO: check format
		return m_lstInputPins;
	}

  /**
   * Keeps the size and centres the box on c. A centre of (100,80) with a 40 × 30 box gives
   * top-left (80,65), using integer halving of width and height.
   */
  private Rect moveBBoxToCenter(Point c, Rect bbox) {
	  //TODO: check if bbox inside image bounds

	  int tlx = (int) (c.x - bbox.width/2);
	  int tly = (int) (c.y - bbox.height/2);
	  Rect ret = new Rect(tlx, tly, bbox.width, bbox.height);
	  return ret;
  }

  /**
   * Builds a list as long as m_aKeyPointTrain, where entry i is the closest match for training
   * index i or null.
   */
  private List<DMatch> pruneMatches(MatOfDMatch matches, float th) {
	  DMatch[] arrMatches = matches.toArray();
	  List<DMatch> lstRet = new ArrayList<DMatch>();

	  for (int i = 0; i < m_aKeyPointTrain.length; i++) {

		  DMatch m = getBestMatchForTrainIndex(i, arrMatches);
		  lstRet.add(m);
	  }

	  return lstRet;
  }


  /**
   * Linear scan that keeps the match with the smallest distance among those naming training index
   * i. On equal distances the first one wins.
   */
  private DMatch getBestMatchForTrainIndex(int i, DMatch[] arrMatches) {
	  DMatch ret = null;
	  float min_dist = 1000000f;

	  for (int k = 0; k < arrMatches.length; k++) {
		  DMatch m = arrMatches[k];
		  if (m.trainIdx == i
				  && m.distance < min_dist) {
			  ret = m;
			  min_dist = m.distance;
		  }
	  }

	  return ret;
  }

  /**
   * Finds the highest response and keeps points whose response exceeds max × th. With max 100 and
   * th 0.6, only responses above 60 survive. An empty list gives an empty result.
   */
  private List<KeyPoint> pruneKeyPointsByResponse(List<KeyPoint> in, float th) {
	  float min = 1000000f;
	  float max = -1000000f;

	  Iterator<KeyPoint> iter = in.iterator();
	  while(iter.hasNext()) {
		  KeyPoint p = iter.next();

		  if (p.response < min)
			  min = p.response;
		  else if (p.response > max)
			  max = p.response;
	  }

	  List<KeyPoint> sel_points = new ArrayList<KeyPoint>();

	  iter = in.iterator();
	  while(iter.hasNext()) {
		  KeyPoint p = iter.next();

		  if (p.response > max * th) {
			  sel_points.add(p);
		  }

	  }

	  return sel_points;
  }

    
    /**
     * Copies a raw resource into the app-private "cascade" directory under a fixed file name,
     * overwriting it on each call. Returns the absolute path, or null if an IOException occurs.
     */
    String prepareCascadeFile(int iCascadeRes) {
	    String strCascadeFilename = null;
	    try {
		    // load cascade file from application resources
		    Context context = m_cParent.getContext();
		    InputStream is = context.getResources().openRawResource(iCascadeRes);
		    File cascadeDir = context.getDir("cascade", Context.MODE_PRIVATE);
		    File mCascadeFile = new File(cascadeDir, "lbpcascade_frontalface.xml");
		    FileOutputStream os = new FileOutputStream(mCascadeFile);

		    byte[] buffer = new byte[4096];
		    int bytesRead;
		    while ((bytesRead = is.read(buffer)) != -1) {
		        os.write(buffer, 0, bytesRead);
		    }
		    is.close();
		    os.close();
		    strCascadeFilename = mCascadeFile.getAbsolutePath();
	    } 
	    catch (IOException e) {
	    }
	    
	    return strCascadeFilename;
    }
    
}
