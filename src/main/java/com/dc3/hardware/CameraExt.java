/*
 * Wraps one android.hardware.Camera in a process-wide instance so callers can open, configure,
 * preview and photograph without handling camera exceptions. Most instance methods take the lock
 * object and act only when a device is open and the ready flag is set; otherwise they do nothing
 * and return 0, false, null or an empty result. open() or open(int) creates the shared instance,
 * opens the device and applies the focus mode chosen by enableAutoFocus; release() closes the
 * device and clears the instance so the next open starts over. takePicture stores its callbacks
 * and, in auto or macro focus mode, runs autofocus with this object as listener so onAutoFocus
 * fires the shot. Some camera calls are found by reflection and are skipped when the method is
 * absent.
 */
package com.dc3.hardware;

import android.annotation.SuppressLint;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.ErrorCallback;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public final class CameraExt implements AutoFocusCallback {

	/**
	 * Static, so the static reflection helpers and selectCamera reach the same device as the
	 * instance methods; null whenever no device is open.
	 */
	private static Camera m_cCamera;
	/**
	 * The one instance handed out by open; set back to null by release or by an open that gets no
	 * device.
	 */
	private static CameraExt m_cOnlyInstance;
	/**
	 * Lock taken by the instance methods around each camera access; open takes the lock of the
	 * shared instance.
	 */
	private Object m_cSync = new Object();
	/**
	 * True from a successful open until release; checked together with m_cCamera before any camera
	 * call.
	 */
	private boolean m_bIsReady;
	/**
	 * Picks infinity or auto focus in updateFocusMode, and in onAutoFocus decides whether m_cAFCB
	 * is notified.
	 */
	private boolean m_bAutoFocusOn;
	/**
	 * The four callbacks are kept from takePicture until onAutoFocus passes them to
	 * Camera.takePicture.
	 */
	private ShutterCallback m_cShutterCB;
	private PictureCallback m_cRawCB;
	private PictureCallback m_cJpegCB;
	private AutoFocusCallback m_cAFCB;

	/**
	 * Instances come from open, which keeps at most one at a time.
	 */
	protected CameraExt() { }

	public final void addCallbackBuffer(byte[] callbackBuffer) {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				// findMethod matches parameter types to the runtime classes of the arguments, so a
				// byte[] looks up addCallbackBuffer(byte[]); a null buffer makes getClass throw
				// inside findMethod, which logs and returns null, so nothing is invoked.
				Method m= findMethod("addCallbackBuffer", new Object[] { callbackBuffer });
				if (m != null) {
					_invokeMethodOnCamera(m, new Object[] { callbackBuffer });
				}
			}
		}
	}
	
	public void stopPreview() {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				try {
					m_cCamera.stopPreview();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	public void startPreview() {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				try {
					m_cCamera.startPreview();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The flag is stored first so updateFocusMode reads the new value; with no device open it
	 * takes effect at the next open.
	 */
	public void enableAutoFocus(boolean b) {
		synchronized (m_cSync) {
			m_bAutoFocusOn = b;
			updateFocusMode();
		}
	}
	
	/**
	 * Returns 0 when no device is open.
	 */
	public float getFocalLength() {
		float f = 0.0f;
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Parameters p = m_cCamera.getParameters();
				f = p.getFocalLength();
			}
		}
		return f;
	}

	/**
	 * Rejected parameters are printed and swallowed, so the caller cannot tell whether they were
	 * applied.
	 */
	public void setParameters(Parameters params) throws RuntimeException {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				try {
					m_cCamera.setParameters(params);
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds the size list from the comma-separated "preview-size-values" text, falling back to
	 * the current preview size when the key is absent; with no device open the list stays empty
	 * and the result is false.
	 */
	public boolean isPreviewSizeSupported(int w, int h) {
		boolean bRet = false;
		List<Size> lstPreviewSizes = new ArrayList<Camera.Size>();
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				String s = params.get("preview-size-values");
				if (s == null) {
					Size cSize = params.getPreviewSize();
					lstPreviewSizes.add(cSize);
				} else {
					String[] WxH;
					// "640x480,320x240" splits into two entries, each giving a Size of 640x480 and
					// 320x240.
					String[] straFmts = s.split(",");
					for (int i = 0; i < straFmts.length; i++) {
						WxH = straFmts[i].split("x");
						// An entry that is not a number or lacks the "x" part throws and is
						// dropped, so one bad entry does not lose the rest.
						try {
							int iw = Integer.parseInt(WxH[0]);
							int ih = Integer.parseInt(WxH[1]);
							Size cSize = m_cCamera.new Size(iw, ih);
							lstPreviewSizes.add(cSize);
						} catch (Throwable t) {
						}
					}
				}
			}
		}
		Size[] caRet = new Size[0];
		caRet = lstPreviewSizes.toArray(caRet);
		// Orders by area ascending; an exact match is found whatever the order.
		Arrays.sort(caRet, new CameraSizeComparator());
		for (int i = 0; i < caRet.length; i++) {
			int sw = caRet[i].width;
			int sh = caRet[i].height;
			if (sw == w && sh == h) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}

	/**
	 * True only when setParameters accepts the format; a rejection or a closed device gives false.
	 */
	public boolean setPreviewFormat(int fmt) {
		boolean bRet = false;
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				try {
					params.setPreviewFormat(fmt);
					m_cCamera.setParameters(params);
					bRet = true;
				} catch (RuntimeException ex) {
					bRet = false;
				}
			}
		}
		return bRet;
	}
	
	public boolean setPictureFormat(int fmt) {
		boolean bRet = false;
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				try {
					params.setPictureFormat(fmt);
					m_cCamera.setParameters(params);
					bRet = true;
				} catch (RuntimeException ex) {
					bRet = false;
				}
			}
		}
		return bRet;
	}
	

	@SuppressLint("NewApi") 
	public int[] getSupportedPreviewFormats() {
		// Stays empty when no device is open.
		int[] iaPixFmts = new int[0];
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				List<Integer> lstFormats = params.getSupportedPreviewFormats();
				int nb = lstFormats.size();
				iaPixFmts = new int[nb];
				Iterator<Integer> iter = lstFormats.iterator();
				int cnt = 0;
				while (iter.hasNext()) {
					Integer cInt = iter.next();
					iaPixFmts[cnt++] = cInt;
				}
			}
		}
		return iaPixFmts;
	}

	/**
	 * 0 when no device is open or reading the parameters fails.
	 */
	public int getPreviewFormat() {
		int iRet = 0;
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				try {
					Camera.Parameters params = m_cCamera.getParameters();
					iRet = params.getPreviewFormat();

				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return iRet;
	}

	/**
	 * A frame rate that cannot be parsed is logged and 0 is returned.
	 */
	public float getPreviewFrameRate() {
		float fRet = 0;
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				try {
					fRet = params.getPreviewFrameRate();
				} catch (NumberFormatException nfe) {
					Log.e("log","NumberFormatException in CamerExt.getPreviewFrameRate() !");
				}
			}
		}
		return fRet;
	}

	/**
	 * Null when no device is open.
	 */
	public Size getPreviewSize() {
		Size cRet = null;
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				cRet = params.getPreviewSize();
			}
		}
		return cRet;
	}
	
	public Size getPictureSize() {
		Size cRet = null;
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				cRet = params.getPictureSize();
			}
		}
		return cRet;
	}
	
	public int getPictureFormat() {
		int iRet = 0;
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				iRet = params.getPictureFormat();
			}
		}
		return iRet;
	}

	/**
	 * Returns a new list holding the driver's sizes; empty when the driver reports none or no
	 * device is open.
	 */
	public List<Size> getSupportedPreviewSizes() {
		List<Size> cRet = new ArrayList<Camera.Size>();
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				List<Size> lstSizes = m_cCamera.getParameters().getSupportedPreviewSizes();
				if (lstSizes != null) {
					for (int i = 0; i < lstSizes.size(); i++) {
						Size s = lstSizes.get(i);
						cRet.add(s);
					}
				}
			}
		}
		return cRet;
	}
	
	public void setPreviewCallback(PreviewCallback cb) {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				m_cCamera.setPreviewCallback(cb);
			}
		}
	}

	public void setOneShotPreviewCallback(PreviewCallback cb) {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				m_cCamera.setOneShotPreviewCallback(cb);
			}
		}
	}

	@SuppressLint("NewApi") 
	public final void setPreviewCallbackWithBuffer(PreviewCallback cb) {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				m_cCamera.setPreviewCallbackWithBuffer(cb);
			}
		}
	}

	/**
	 * The support check runs before the lock is taken, because isPreviewSizeSupported takes the
	 * same lock itself; an unsupported size returns false without touching the parameters.
	 */
	public boolean setPreviewSize(int w, int h) {
		boolean bRet = false;
		if (!isPreviewSizeSupported(w, h)) {
			return bRet;
		}
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				try {
					Parameters params = m_cCamera.getParameters();
					params.setPreviewSize(w, h);
					m_cCamera.setParameters(params);
					bRet = true;
				} catch (Throwable t) {
					Log.e("log", "Setting preview size " + w + " x " + h + " failed!");
				}
			}
		}
		return bRet;
	}

	public boolean setPictureSize(int w, int h) {
		// Starts true, so a closed device also returns true; only a thrown exception gives false.
		boolean bRet = true;
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				try {
					float rot = getCameraRotation(params);
					// With rotation 90 or -90 the sides are swapped: setPictureSize(1280, 720)
					// stores 720x1280.
					if (rot == 90 || rot == -90) {
						params.setPictureSize(h, w);
					} else {
						params.setPictureSize(w, h);
					}
					m_cCamera.setParameters(params);
				} catch (Throwable t) {
					bRet = false;
				}
			}
		}
		return bRet;
	}

	/**
	 * Takes no lock itself; enableAutoFocus and open call it while holding the lock. It checks the
	 * camera but not the ready flag.
	 */
	private static void updateFocusMode() {
		if (m_cOnlyInstance != null) {
			if (m_cOnlyInstance.m_cCamera != null) {
				Camera.Parameters params = m_cOnlyInstance.m_cCamera.getParameters();
				if (!m_cOnlyInstance.m_bAutoFocusOn) {
					params.setFocusMode(Parameters.FOCUS_MODE_INFINITY);
				} else {
					params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
				}
				// A rejected focus mode keeps the camera's previous mode.
				try {
					m_cOnlyInstance.m_cCamera.setParameters(params);
				} catch (RuntimeException ex) {
					// a focus mode the camera does not have leaves it as it is
				}
			}
		}
	}

	/**
	 * Reads the "rotation" parameter as an int; 0 when it is missing or not a number.
	 */
	private float getCameraRotation(Camera.Parameters params) {
		float fRet = 0.0f;
		try {
			fRet = params.getInt("rotation");
		} catch (Throwable t) {}
		return fRet;
	}

	public void takePicture(AutoFocusCallback afcb, ShutterCallback shutter, PictureCallback raw, PictureCallback jpeg) {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				m_cShutterCB = shutter;
				m_cRawCB = raw;
				m_cJpegCB = jpeg;
				m_cAFCB = afcb;
				String strFocusMode = m_cCamera.getParameters().getFocusMode();
				// In auto or macro mode the shot waits for focus: autoFocus(this) leads to
				// onAutoFocus, which calls takePicture with the stored callbacks; any other mode
				// shoots at once.
				if (strFocusMode.equals(Parameters.FOCUS_MODE_AUTO) || strFocusMode.equals(Parameters.FOCUS_MODE_MACRO)) {
					m_cCamera.autoFocus(this);
				} else {
					m_cCamera.takePicture(m_cShutterCB, m_cRawCB, m_cJpegCB);
				}
			}
		} 
	}
	
	public void setErrorCallback(ErrorCallback error) {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				m_cCamera.setErrorCallback(error);
			}
		}
	}

	/**
	 * An IOException from the camera reaches the caller.
	 */
	public void setPreviewDisplay(SurfaceHolder holder) throws IOException {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				m_cCamera.setPreviewDisplay(holder);
			}
		}
	}

	/**
	 * The ready flag is cleared before the device is released, and the instance is dropped so the
	 * next open builds a new one.
	 */
	public void release() {
		synchronized (m_cSync) {
			if (m_cCamera != null) {
				m_bIsReady = false;
				m_cCamera.release();
				m_cCamera = null;
				m_cOnlyInstance = null;
			}
		}
	}

	public final void cancelAutoFocus() {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				// Passing null arguments looks up the method with no parameters.
				Method m = findMethod("cancelAutoFocus", (Object[])null);
				if (m != null) {
					_invokeMethodOnCamera(m, (Object[])null);
				}
			}
		}
	}

	public final void lock() {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Method m = findMethod("lock", (Object[])null);
				if (m != null) {
					_invokeMethodOnCamera(m, (Object[])null);
				}
			}
		}
	}

	/**
	 * Takes no lock; a reflected static method ignores the receiver. Without that method it falls
	 * back to probing through selectCamera, which reads parameters from the open device.
	 */
	public static int getNumberOfCameras() {
		int iRet = 0;
		Method m = findMethod("getNumberOfCameras", (Object[])null);
		if (m != null) {
			Integer cRet = (Integer)_invokeMethodOnCamera(m, (Object[])null);
			iRet = cRet;
		} else {
			iRet = _getNumCameras();
		}
		return iRet;
	}

	public final void autoFocus(AutoFocusCallback cb) {
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				m_cCamera.autoFocus(cb);
			}
		}
	}

	public Parameters getParameters() {
		Camera.Parameters cParams = null;
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				try {
					cParams = m_cCamera.getParameters();
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
		}
		return cParams;
	}

	/**
	 * When a device is already open the existing instance is returned unchanged; when
	 * Camera.open() gives null the instance is cleared and null is returned.
	 */
	public static CameraExt open() {
		if (m_cOnlyInstance == null) {
			m_cOnlyInstance = new CameraExt();
		}
		synchronized (m_cOnlyInstance.m_cSync) {
			if (m_cOnlyInstance.m_cCamera == null && !m_cOnlyInstance.m_bIsReady) {
				m_cOnlyInstance.m_cCamera = Camera.open();
				m_cOnlyInstance.m_bIsReady = true;
				if (m_cOnlyInstance.m_cCamera == null) {
					m_cOnlyInstance.m_bIsReady = false;
					m_cOnlyInstance = null;
				} else {
					updateFocusMode();
				}
			}
		}
		return m_cOnlyInstance;
	}

	/**
	 * Opens the camera with the given index, falling back to the default camera
	 * when Camera.open(int) is not available.
	 * @param idx
	 * @return Camera instance
	 */
	public static CameraExt open(int idx) {
		if (m_cOnlyInstance == null) {
			m_cOnlyInstance = new CameraExt();
		}
		synchronized (m_cOnlyInstance.m_cSync) {
			if (m_cOnlyInstance.m_cCamera == null && !m_cOnlyInstance.m_bIsReady) {
				Method m = null;
				try {
					Class<?> c = Camera.class;
					Class[] args = new Class[1];
					args[0] = Integer.TYPE;
					// Looks up Camera.open(int); when absent, m stays null.
					m = c.getMethod("open", args);
				} catch (SecurityException se) {
				} catch (NoSuchMethodException nsme) {
				}
				if (m != null) {
					// m_cCamera is still null here and serves as the receiver, which a static
					// method ignores; idx is boxed to fill the varargs array.
					m_cOnlyInstance.m_cCamera = (Camera)_invokeMethodOnCamera(m, idx);
					m_cOnlyInstance.m_bIsReady = true;
				} else {
					m_cOnlyInstance.m_cCamera = Camera.open();
					m_cOnlyInstance.m_bIsReady = true;
				}
				if (m_cOnlyInstance.m_cCamera == null) {
					m_cOnlyInstance.m_bIsReady = false;
					m_cOnlyInstance = null;
				} else {
					updateFocusMode();
				}
			}
		}
		return m_cOnlyInstance;
	}


	/**
	 * Orders sizes by width times height, ascending; 640x480 and 480x640 compare as equal.
	 */
	class CameraSizeComparator implements Comparator<Size> { 
		@Override
		public int compare(Size object1, Size object2) {
			int iRet = 0;
			if (object1 == null || object2 == null) {
				throw new ClassCastException("comparable objects must not be 'null'");
			}
			if (!(object1 instanceof Size) || !(object2 instanceof Size)) {
				throw new ClassCastException("comparable objects must be of type 'Camera.Size'");
			}
			int area1 = object1.width * object1.height;
			int area2 = object2.width * object2.height;
			if (area1 < area2) {
				iRet = -1;
			} else if (area1 > area2) {
				iRet = 1;
			}
			return iRet;
		}
	}


	/**
	 * Probes ids from 1 up. nb starts at -1 and rises on every pass, so when ids 1 and 2 succeed
	 * and 3 fails the passes give 0, 1, 2 and the result is 2. The loop stops at nb 5, so at most
	 * 5 is returned. When any camera is counted, id 0 is then selected.
	 */
	private static int _getNumCameras() {
		int nb = -1;
		int id = 1;
		boolean bFound;
		do {
			bFound = selectCamera(id);
			id++;
			nb++;
		} while (bFound && nb < 5);
		if (nb > 0) {
			selectCamera(0);
		}
		return nb;
	}

	/**
	 * Invokes on m_cCamera; any failure of the call is swallowed and null is returned, and a
	 * result of a primitive type comes back boxed.
	 */
	private static Object _invokeMethodOnCamera(Method m, Object...args) {
		Object cRet = null;
		if (m != null) {
			try {
				cRet = m.invoke(m_cCamera, args);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return cRet;
	}

	/**
	 * An empty parameter list is used when args is null; a failed lookup is logged and gives null.
	 */
	private static Method findMethod(String name, Object... args) {
		Method cRet = null;
		try {
			Class<?> clz = Class.forName("android.hardware.Camera");
			if (clz != null) {
				Class<?>[] partypes;
				if (args == null) {
					partypes = new Class[0];
				} else {
					partypes = new Class[args.length];
				}
				for (int i = 0; i < partypes.length; i++) {
					partypes[i] = args[i].getClass();
				}
				cRet = clz.getMethod(name, partypes);
			}
		} catch (Throwable t) {
			Log.e("log","getMethod(" + name + ") failed");
		}
		return cRet;
	}

	public static boolean selectCamera(int id) {
		boolean bRet = false;
		boolean bError = false;
		// The device must be open: the parameters are read before any check.
		Camera.Parameters parameters = m_cCamera.getParameters();
		try {
			// Parameters.getInt parses the stored text, so a missing or non-numeric "camera-id"
			// throws NumberFormatException; then only id 1 reports true, so the probe in
			// _getNumCameras counts one camera.
			parameters.getInt("camera-id");
		} catch (NumberFormatException nfe) {
			if (id == 1) {
				bRet = true;
			}
			return bRet;
		}
		try {
			parameters.set("camera-id", id);
			// Id 2 is set with rotation 90 and every other id with 0; setPictureSize reads this
			// rotation to swap width and height.
			if (id == 2) { 
				parameters.set("rotation", 90);
			} else {
				parameters.set("rotation", 0);
			}
			m_cCamera.setParameters(parameters);
		} catch (Throwable t) {
			bError = true;
		}
		m_cCamera.getParameters();
		// True when setParameters accepted the id.
		if (!bError) {
			bRet = true;
		}
		return bRet;
	}
	

	/**
	 * A new list of the driver's picture sizes; empty when there are none or no device is open.
	 */
	public List<Size> getSupportedPictureSizes() {
		List<Size> cRet = new ArrayList<Camera.Size>();
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				List<Size> lstSizes = m_cCamera.getParameters().getSupportedPictureSizes();
				if (lstSizes != null) {
					for (int i = 0; i < lstSizes.size(); i++) {
						Size s = lstSizes.get(i);
						cRet.add(s);
					}
				}
			}
		}
		return cRet;
	}
	
	/**
	 * Parses "picture-size-values" as isPreviewSizeSupported does, falls back to the current
	 * preview size when the key is absent, and returns the sizes sorted by ascending area.
	 */
	private List<Size> _getSupportedPictureSizes() {
		List<Size> lstPictureSizes = new ArrayList<Camera.Size>();
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				String s = params.get("picture-size-values");
				if (s == null) {
					Size cSize = params.getPreviewSize();
					lstPictureSizes.add(cSize);
				} else {
					String[] WxH;
					String[] straFmts = s.split(",");
					for (int i = 0; i < straFmts.length; i++) {
						WxH = straFmts[i].split("x");
						try {
							int w = Integer.parseInt(WxH[0]);
							int h = Integer.parseInt(WxH[1]);
							Size cSize = m_cCamera.new Size(w, h);
							lstPictureSizes.add(cSize);
						} catch (Throwable t) {
						}
					}
				}
			}
		}
		Size[] caRet = new Size[0];
		caRet = lstPictureSizes.toArray(caRet);
		Arrays.sort(caRet, new CameraSizeComparator());
		lstPictureSizes = new ArrayList<Camera.Size>();
		for (int i = 0; i < caRet.length; i++) {
			lstPictureSizes.add(caRet[i]);
		}
		return lstPictureSizes;
	}
	
	/**
	 * Same parsing as for preview sizes, falling back to the current picture size; the sizes are
	 * scanned in their listed order for an exact width and height match.
	 */
	public boolean isPictureSizeSupported(int w, int h) {
		boolean bRet = false;
		List<Size> lstPictureSizes = new ArrayList<Camera.Size>();
		synchronized (m_cSync) {
			if (m_cCamera != null && m_bIsReady) {
				Camera.Parameters params = m_cCamera.getParameters();
				String s = params.get("picture-size-values");
				if (s == null) {
					Size cSize = params.getPictureSize();
					lstPictureSizes.add(cSize);
				} else {
					String[] WxH;
					String[] straFmts = s.split(",");
					for (int i = 0; i < straFmts.length; i++) {
						WxH = straFmts[i].split("x");
						try {
							int iw = Integer.parseInt(WxH[0]);
							int ih = Integer.parseInt(WxH[1]);
							Size cSize = m_cCamera.new Size(iw, ih);
							lstPictureSizes.add(cSize);
						} catch (Throwable t) {
						}
					}
				}
			}
		}
		for (int i = 0; i < lstPictureSizes.size(); i++) {
			int sw = lstPictureSizes.get(i).width;
			int sh = lstPictureSizes.get(i).height;
			if (sw == w && sh == h) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}


	/**
	 * True only when an open device has a "camera-id" parameter that parses as an int.
	 */
	private boolean hasCameraID() {
		boolean bRet = false;
		if (m_cCamera != null) {
			Camera.Parameters parameters = m_cCamera.getParameters();
			try {
				parameters.getInt("camera-id");
				bRet = true;
			} catch (NumberFormatException nfe) {}
		}
		return bRet;
	}

	@Override
	public void onAutoFocus(boolean bSuccess, Camera camera) {
		synchronized (m_cSync) {
			if (!m_bAutoFocusOn) {
				m_cCamera.takePicture(m_cShutterCB, m_cRawCB, m_cJpegCB);
			} else {
				if (bSuccess) {
					m_cCamera.takePicture(m_cShutterCB, m_cRawCB, m_cJpegCB);
					if (m_cAFCB != null) {
						m_cAFCB.onAutoFocus(bSuccess, camera);
					}
				} else {
					// out of focus, the picture asked for is still taken
					m_cCamera.takePicture(m_cShutterCB, m_cRawCB, m_cJpegCB);
				}
			}
		}
	}

}
