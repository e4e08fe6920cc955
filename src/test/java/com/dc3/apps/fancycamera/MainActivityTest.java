package com.dc3.apps.fancycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.MotionEvent;
import android.widget.ListView;

import com.dc3.apps.fancycamera.fragments.ARCameraFragment;
import com.dc3.j3d.Scene3D;
import com.dc3.j3d.TouchSensor;
import com.dc3.media.filtergraph.FilterGraph;
import com.dc3.media.filtergraph.FilterGraphListenerIf;
import com.dc3.media.filtergraph.MediaFilterInputPinIf;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** FancyCamera's jobs, started and driven as FancyCameraStart does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	static byte[] faceNV21() throws Exception {
		try (InputStream is = MainActivityTest.class.getResourceAsStream("/face.jpg")) {
			return FancyCameraStart.nv21FromJpeg(is.readAllBytes());
		}
	}

	static MainActivity started() {
		MainActivity a = FancyCameraStart.start();
		FancyCameraStart.surfaceReady(a);
		return a;
	}

	static ARCameraFragment fragment(MainActivity a) {
		return (ARCameraFragment)a.getFragmentManager().findFragmentById(R.id.camera_container);
	}

	@Test
	public void startCreatesConnectsAndStartsTheGraph() throws Exception {
		MainActivity a = FancyCameraStart.start();
		final List<Integer> events = new ArrayList<Integer>();
		FancyCameraStart.graph(a).addFilterGraphListener(new FilterGraphListenerIf() {
			public void onFilterGraphEvent(int evt, FilterGraph fg) { events.add(evt); }
		});
		FancyCameraStart.surfaceReady(a);
		assertTrue(events.contains(FilterGraph.FG_CREATED));
		assertTrue(events.contains(FilterGraph.FG_STARTED));
		for (String f : new String[] {"OBJECT_DETECTOR", "OVERLAY_MIXER", "VIDEO_RENDERER"})
			assertTrue(f, ((MediaFilterInputPinIf)FancyCameraStart.graph(a).getFilterByName(f)).isConnected());
		assertTrue(shadowOf(FancyCameraStart.camera()).isPreviewing());
		assertEquals(2, ((ListView)a.findViewById(R.id.overlay_list)).getCount());
		assertEquals(" -OVL_HAT -OVL_GLASSES", FancyCameraStart.overlays(a).replace('+', '-'));
	}

	@Test
	public void aFaceShowsTheActiveOverlayAndABlankFrameHidesIt() throws Exception {
		MainActivity a = started();
		FancyCameraStart.chooseOverlay(a, 0);
		for (int i = 0; i < 3; i++)
			FancyCameraStart.frame(a, faceNV21());
		assertEquals(" +OVL_HAT -OVL_GLASSES", FancyCameraStart.overlays(a));
		FancyCameraStart.frame(a, FancyCameraStart.blankNV21());
		FancyCameraStart.frame(a, FancyCameraStart.blankNV21());
		assertEquals(" -OVL_HAT -OVL_GLASSES", FancyCameraStart.overlays(a));
	}

	@Test
	public void choosingAnotherOverlayShowsItInstead() throws Exception {
		MainActivity a = started();
		FancyCameraStart.chooseOverlay(a, 0);
		FancyCameraStart.frame(a, faceNV21());
		FancyCameraStart.frame(a, faceNV21());
		assertEquals("OVL_GLASSES", FancyCameraStart.chooseOverlay(a, 1));
		FancyCameraStart.frame(a, faceNV21());
		assertEquals(" -OVL_HAT +OVL_GLASSES", FancyCameraStart.overlays(a));
	}

	@Test
	public void switchCameraOpensTheOtherCamera() throws Exception {
		MainActivity a = started();
		a.findViewById(R.id.btn_switch_camera).performClick();
		assertEquals(1, fragment(a).getCurCameraIdx());
		FancyCameraStart.frame(a, FancyCameraStart.blankNV21());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(FancyCameraStart.camera()).isPreviewing());
	}

	@Test
	public void pictureAndPreviewSizesAreSetOnlyWhenSupported() throws Exception {
		MainActivity a = started();
		Camera.Size s = fragment(a).setPictureSize(640, 480);
		assertNotNull(s);
		assertEquals(640, FancyCameraStart.camera().getParameters().getPictureSize().width);
		assertNull(fragment(a).setPictureSize(123, 45));
		assertNotNull(fragment(a).setPreviewSize(640, 480));
		assertEquals(480, FancyCameraStart.camera().getParameters().getPreviewSize().height);
		assertNull(fragment(a).setPreviewSize(123, 45));
	}

	@Test
	public void touchingAnOverlayRunsItsTouchSensorHandler() throws Exception {
		MainActivity a = started();
		a.findViewById(R.id.glsurfaceview).dispatchTouchEvent(MotionEvent.obtain(1000, 1200, MotionEvent.ACTION_UP, 10, 10, 0));
		// the renderer stand-in reads back no pixels: the read-back buffer is given the pick colour
		// that the GPU would have drawn under the finger for the overlays' touch sensor
		Scene3D scene = FancyCameraStart.scene(a);
		Field sensors = Scene3D.class.getDeclaredField("m_lstTouchSensors");
		Field pointer = Scene3D.class.getDeclaredField("m_baPointerBuffer");
		sensors.setAccessible(true);
		pointer.setAccessible(true);
		short pick = ((List<TouchSensor>)sensors.get(scene)).get(0).getPickColorRGB565();
		((ByteBuffer)pointer.get(scene)).putShort(0, pick);
		FancyCameraStart.frame(a, FancyCameraStart.blankNV21());
		assertEquals("No GPS position available!", ShadowToast.getTextOfLatestToast());
	}
}
