/*
 * Runs a linear chain of filters as the GLSurfaceView renderer, in the order the filters were
 * added. onSurfaceChanged records the GL thread and rebuilds the chain. Rebuilding stops,
 * disconnects and destroys every filter, then creates each filter in turn and connects each
 * adjacent pair from output pin to input pin. render runs each filter only while the graph is both
 * initialized and connected. One lock object guards the filters, their order and both state flags.
 * Calls made off the GL thread queue their GL work on the view.
 */
package com.dc3.media.filtergraph;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.dc3.media.filtergraph.filters.CameraSource;
import com.dc3.media.filtergraph.filters.OverlayMixer;
import com.dc3.media.format.MediaFormat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class FilterGraph implements GLSurfaceView.Renderer {

	public static final String TAG 						= "ARCamera";

	/**
	 * Event codes passed to listeners; besides the ones raised here, postFilterEvent forwards
	 * whatever code a filter passes.
	 */
	public static final int FG_CREATED                  = 1;
	public static final int FG_DESTROYED                = 2;
	public static final int FG_STARTED                  = 3;
	public static final int FG_STOPPED                  = 4;
	public static final int FG_PAUSED                   = 5;
	public static final int FG_RENDER_FINISHED			= 6;
	public static final int FG_CHANGED                  = 7; // FilterGraph has changed in anyway
	public static final int FG_FIRST_FRAME_RENDERED	    = 8;
	public static final int FG_SOURCE_CHANGED           = 9;

	private GLSurfaceView m_cView;
	/**
	 * Lookup by name; m_straFilterNames holds the same keys in insertion order, which is the
	 * pipeline order for create, connect, render and start.
	 */
	private HashMap<String, BaseFilterIf> m_caFilters;
	private ArrayList<String> m_straFilterNames;
	private Vector<FilterGraphListenerIf> m_vecListeners;
	private Object m_cSync;
	/**
	 * True only after create succeeded for every filter; cleared by destroy.
	 */
	private boolean m_bInitialized;
	/**
	 * Set from connect() inside create; render and start refuse to run while false.
	 */
	private boolean m_bIsConnected;

	public FilterGraph(GLSurfaceView view) {
		m_caFilters = new HashMap<String, BaseFilterIf>();
		m_straFilterNames = new ArrayList<String>();
		m_cSync = new Object();
		m_cView = view;
		m_vecListeners = new Vector<FilterGraphListenerIf>();
	}

	public void addFilterGraphListener(FilterGraphListenerIf l) {
		synchronized (m_cSync) {
			if (m_vecListeners.contains(l) == false) m_vecListeners.addElement(l);}
	}

	/**
	 * Events arriving before a successful create, or after destroy, are dropped.
	 */
	public void postFilterEvent(int evt, BaseFilterIf f) {
		if (m_bInitialized == true) {
			informListeners(evt);
		}
	}

	public void requestRender() {
		m_cView.requestRender();
	}

	public Context getContext() {
		return m_cView.getContext();
	}

	public void queueGLEvent(Runnable r) {
		m_cView.queueEvent(r);
	}

	/**
	 *  Call this method after any filter inside the filter graph has
	 *  changed its configuration, i.e. the SoI
	 */
	public void rebuild(final GL ctx, final int w, final int h) {

		// Stopping first halts the filters before they are torn down.
		this.stop();

		final Thread me = Thread.currentThread();

		// mGLThread is null until the first onSurfaceChanged, so until then this always queues; on
		// the GL thread the rebuild runs inline.
		if (me != mGLThread) {
			m_cView.queueEvent(new Runnable(){ 

				public void run() {
					synchronized(m_cSync) {
						// This runs on the GL thread, so destroy takes its inline branch; m_cSync
						// is reentrant, so the nested synchronized blocks do not deadlock.
						destroy();
						create(ctx, w, h);
					}
				}
			});
		} else {
			this.destroy();
			this.create(ctx, w, h);
		}
	}


	/**
	 *  Disconnect all filters.
	 */
	public void disconnect() {
		synchronized (m_cSync) {
			for (String fname : m_straFilterNames) {
				BaseFilterIf flt = getFilterByName(fname);
				// A filter may be both source and sink, so both checks run on every filter.
				if (flt != null && flt instanceof SourceFilterIf) ((SourceFilterIf)flt).disconnectPin();
				if (flt instanceof SinkFilterIf) {
					List<MediaFilterInputPinIf> input_pins = ((SinkFilterIf)flt).getInputPins();
					for (MediaFilterInputPinIf inpin : input_pins) {
						inpin.disconnect();
					}
				}
			}
			m_bIsConnected = false;
		}
	}

	/**
	 * Adds a filter unless a filter with the same name is already present.
	 */
	public void add(BaseFilterIf filter) {
		String name = filter.getName();
		synchronized (m_cSync) {
			// A second filter with an existing name is silently discarded and the first one is
			// kept.
			if (m_caFilters.containsKey(name) == false) {
				m_caFilters.put(name, filter);
				m_straFilterNames.add(name);
			}
		}
	}

	public BaseFilterIf get(int idx) {
		BaseFilterIf cRet = null;
		// Out-of-range indexes return null; with three filters, get(3) gives null.
		if (idx >= 0 && idx <= (m_straFilterNames.size() - 1)) {
			String name = m_straFilterNames.get(idx);
			cRet = m_caFilters.get(name);
		}
		return cRet;
	}

	public boolean create(GL ctx, int w, int h) {
		boolean bRet = false;
		synchronized (m_cSync) {
			// Returns early without informing listeners; a graph that is initialized but not
			// connected gets all its filters created again.
			if (m_bInitialized == true && m_bIsConnected == true) {
				return true;
			}

			Log.i("log", "FilterGraph: create() called");

			for (int i = 0; i < m_straFilterNames.size(); i++) {
				BaseFilterIf filter = this.get(i);
				Log.d(this.getClass().toString(), "Filtergraph:create(" + filter.getName() + ")");
				// Stops at the first failure, leaving the later filters uncreated; with no filters
				// bRet stays false, so the graph never initializes.
				bRet = filter.create(ctx, w, h);
				if (bRet == false) {
					break;
				}
			}
			m_bInitialized = bRet;
			// connect() requires m_bInitialized, so the flag must be set before this call.
			if (m_bInitialized == true) m_bIsConnected = connect();

		}// synchronized
		// FG_CREATED fires outside the lock, even when creation failed.
		this.informListeners(FilterGraph.FG_CREATED);
		return bRet;
	}
	public CameraSource getCameraSource() {
		CameraSource cRet = null;

		// HashMap order is unspecified, so if several CameraSource filters exist, which one is
		// returned is not defined; null if there is none.
		Set<String> keys = m_caFilters.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			BaseFilterIf filter = m_caFilters.get(iter.next());
			if (filter instanceof CameraSource) { 
				cRet = (CameraSource)filter;
				break;
			}
		}

		return cRet;
	}


	public OverlayMixer getOverlayMixer() {
		OverlayMixer cRet = null;

		Set<String> keys = m_caFilters.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			BaseFilterIf filter = m_caFilters.get(iter.next());
			if (filter instanceof OverlayMixer) { 
				cRet = (OverlayMixer)filter;
				break;
			}
		}

		return cRet;
	}

	public BaseFilterIf getFilterByName(String name) {
		BaseFilterIf cRet = null;

		// Scans every filter and compares its current getName() with the argument; a null name
		// matches nothing and gives null.
		Set<String> keys = m_caFilters.keySet();
		Iterator<String> iter = keys.iterator();
		while (iter.hasNext()) {
			BaseFilterIf filter = m_caFilters.get(iter.next());
			if (filter.getName().equals(name) == true) {
				cRet = filter;
				break;
			}
		}

		return cRet;
	}
	public void destroy() {
		this.stop();

		final Thread me = Thread.currentThread();

		// Same thread split as rebuild: the teardown is queued when called off the GL thread.
		if (me != mGLThread) {
			m_cView.queueEvent(new Runnable(){ 

				public void run() {
					synchronized(m_cSync) {
						disconnect();
						for (String fname : m_straFilterNames) {
							BaseFilterIf filter = getFilterByName(fname);
							if (filter != null) filter.destroy();
						}
						m_bInitialized = false;
					}// synchronized
				}
			});
		} else {
			synchronized (m_cSync) {
				disconnect();
				for (String fname : m_straFilterNames) {
					BaseFilterIf filter = getFilterByName(fname);
					if (filter != null) filter.destroy();
				}
				m_bInitialized = false;
			}// synchronized
		}
	}


	public void render(GL ctx) {
		synchronized (m_cSync) {
			// Frames are skipped until both create and connect have succeeded.
			if (m_bInitialized == true && m_bIsConnected == true) {
				for (String fname : m_straFilterNames) {
					BaseFilterIf filter = this.getFilterByName(fname);
					// Each filter's failure is caught and printed, so later filters still render.
					try {
						Log.i(TAG, filter.getName() + ".render() called");
						filter.render(ctx);
					} catch (Throwable t) {
						System.err.println(t);
					}
				}
			}
		}// synchronized
	}

	/**
	 * @return true if all filters could be connected otherwise false
	 */
	public boolean connect() {
		boolean bRet = false;
		synchronized (m_cSync) {
			// Fewer than two filters counts as not connected, so a single-filter graph never
			// renders or starts.
			if (m_bInitialized == false || m_straFilterNames.size() < 2) return bRet;
			// Check that all filter interfaces match !
			BaseFilterIf source = this.get(0);
			// Chains neighbours: for [A, B, C] it connects A to B, then B to C, so every middle
			// filter must be both sink and source.
			for (int i=1; i < m_straFilterNames.size(); i++) {
				BaseFilterIf dest = this.get(i);
				bRet = checkInterfaces(source, dest);
				if (bRet == false) break;

				// now connect the pins of the two filters
				bRet = connectFilters((SourceFilterIf)source, (SinkFilterIf) dest);
				if (bRet == false) break;
				source = dest;
			}
		}// synchronized
		return bRet;
	}

	/**
	 * Start the filters within the graph
	 */
	public boolean start() {
		boolean bRet = false;

		// Reads the flags without taking m_cSync.
		if (m_bInitialized == false) {
			Log.e("log", " Starting filter graph failed ! Reason: not initialized -> call create() first! ");
		} else if (m_bIsConnected == false) {
			Log.e("log", " Starting filter graph failed ! Reason: not entirely connected ");
		} else {
			for (int i=0; i < m_straFilterNames.size(); i++) {
				BaseFilterIf filter = this.get(i);
				bRet = filter.start();
				// On the first failing filter the loop stops, yet a render is still requested and
				// FG_STARTED is still sent, while false is returned.
				if (bRet == false) break;
			}
			// redraw
			m_cView.requestRender();
			informListeners(FilterGraph.FG_STARTED);
		}
		return bRet;
	}

	/**
	 * Stop the filters within the graph
	 */
	public void stop() {
		synchronized (m_cSync) {

			if (m_bInitialized == true) {
				// Walks the map in hash order, not in pipeline order.
				Set<String> keys = m_caFilters.keySet();
				Iterator<String> iter = keys.iterator();
				while (iter.hasNext()) {
					BaseFilterIf filter = m_caFilters.get(iter.next());
					filter.stop();
				}
			}
		}// synchronized
		// FG_STOPPED is sent even when the graph was never initialized.
		informListeners(FilterGraph.FG_STOPPED);
	}

	/**
	 * Pauses the filters within the graph
	 */
	public void pause() {
		synchronized (m_cSync) {
			Set<String> keys = m_caFilters.keySet();
			if (m_bInitialized == true) {
				Iterator<String> iter = keys.iterator();
				while (iter.hasNext()) {
					BaseFilterIf filter = m_caFilters.get(iter.next());
					filter.pause();
				}
			}
		}// synchronized
		informListeners(FilterGraph.FG_PAUSED);
	}
	
	/**
	 * Implementation of GLSurfaceView.Renderer interface
	 */
	private Thread mGLThread;

	public void onDrawFrame(GL10 gl) {
		try {
			// FG_RENDER_FINISHED is sent after every frame, even when render skipped all filters.
			render(gl);
			informListeners(FilterGraph.FG_RENDER_FINISHED);
		} catch(Throwable t) {
			Log.e(TAG, "FilterGraph::onDrawFrame: " + t.getMessage());
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		Log.i(TAG, "FilterGraph:onSurfaceChanged: wxh = "+width+"x"+height);

		// Recorded before rebuild so that the rebuild takes its inline branch on this thread.
		mGLThread = Thread.currentThread();
		try {
			// Every surface size change tears down and recreates all filters at the new size.
			rebuild(gl, width, height);

		}catch(Throwable t) {
			Log.e(this.getClass().toString(),"FilterGraph::onSurfaceChanged: " + t.getMessage());
		}
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		Log.i(TAG, "onSurfaceCreated");		
	}

	/**
	 * The handle has to be destroyed by the GL thread, therefore
	 * we must run on the surface view's queue.
	 */
	public void destroyGPUBuffer(final MediaSampleIf handle) {
		 if (handle != null) {
			 synchronized (m_cSync) {
				 // When the graph is not initialized, the handle is not destroyed at all.
				 if (m_bInitialized == true) m_cView.queueEvent(new Runnable() {
					public void run() {
						 handle.destroy();
					}
				 });
			 }
		 }
	 }

	/// Private helper methods
	private void informListeners(int evt) {
		// Runs on the caller's thread without m_cSync; each Vector access is synchronized on its
		// own.
		for (int i=0; i < m_vecListeners.size(); i++) {
			FilterGraphListenerIf l = m_vecListeners.elementAt(i);
			l.onFilterGraphEvent(evt, this);
		}
	}

	/**
	 * For each input pin of dest, tries the source formats in list order and connects the pin on
	 * the first format it supports. Returns true when at least one pin was connected.
	 */
	private boolean connectFilters(SourceFilterIf source, SinkFilterIf dest) {
		boolean bRet = false;

		List<MediaFormat> lstSourceFmts = source.getSupportedOutputFormats();
		List<MediaFilterInputPinIf> lstInputPins = dest.getInputPins();
		Iterator<MediaFilterInputPinIf> inpin_iter = lstInputPins.iterator();
		int iNbPinsConnected = 0;
		while (inpin_iter.hasNext() == true) {
			MediaFilterInputPinIf inpin = inpin_iter.next();
			// each pin looks through all the formats
			Iterator<MediaFormat> fmt_iter = lstSourceFmts.iterator();
			while (fmt_iter.hasNext() == true) {
				MediaFormat wanted_fmt = fmt_iter.next();
				// Pins that are already connected are skipped, so each pin gets connectPin at most
				// once per call.
				if (inpin.isFormatSupported(wanted_fmt) == true &&
						inpin.isConnected() == false) {
					// We found an unconnected input pin which supports the format
					// ask the source filter to connect its output pin with the found input pin
					source.connectPin(inpin);
					bRet = true;
					break;
				}
			}
			if (bRet == true) iNbPinsConnected++;
		}
		if (iNbPinsConnected > 0) bRet = true; else bRet = false;

		return bRet;
	}

	/**
	 * Returns true only when both filters are non-null, source is a SourceFilterIf and dest is a
	 * SinkFilterIf; otherwise it logs the reason.
	 */
	private boolean checkInterfaces(BaseFilterIf source, BaseFilterIf dest) {
		boolean bRet = false;
		if (source == null) {
			Log.e(TAG, "Filtergraph: Can't connect filters! Reason: NULL is invalid source filter");
		} else if (dest == null) {
			Log.e(TAG, "Filtergraph: Can't connect filters! Reason: NULL is invalid sink filter");
		} else if (source instanceof SourceFilterIf == false) {
			String reason = source.getName() + " is not a source filter";
			Log.e(TAG, "Filtergraph: Can't connect filters! Reason: " + reason);
		} else if (dest instanceof SinkFilterIf == false) {
			String reason = dest.getName() + " is not a sink filter";
			Log.e(TAG, "Filtergraph: Can't connect filters! Reason: " + reason);
		} else {
			bRet = true;
		}
		return bRet;
	}
}
