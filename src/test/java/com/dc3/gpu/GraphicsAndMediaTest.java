/*
 * Exercises gpu textures, FBOs and shaders, the j3d scene graph and its geometries, the filter
 * graph, and the face detector under Robolectric. The OpenGL calls there draw and read back
 * nothing. Where a test needs pixels the GPU would have drawn, it writes them into a private
 * Scene3D buffer by reflection before rendering. OpenCV's native library is loaded once, before
 * any test builds a Mat.
 */
package com.dc3.gpu;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.dc3.j3d.Group;
import com.dc3.j3d.Scene3D;
import com.dc3.j3d.Shape;
import com.dc3.j3d.TouchSensor;
import com.dc3.j3d.Transform3D;
import com.dc3.j3d.geom.Cube;
import com.dc3.j3d.geom.Cylinder;
import com.dc3.j3d.geom.Geometry3D;
import com.dc3.j3d.geom.Rectangle2D;
import com.dc3.media.MyFaceDetector;
import com.dc3.media.filtergraph.FilterGraph;
import com.dc3.media.filtergraph.FilterGraphListenerIf;
import com.dc3.media.filtergraph.FilterUIComponent;
import com.dc3.media.filtergraph.filters.ARSettings;
import com.dc3.media.filtergraph.filters.OverlayMixer;
import com.dc3.media.filtergraph.filters.VideoRenderer;
import com.dc3.media.format.PixelFormat;
import com.dc3.media.format.VideoFormat;
import com.dc3.media.views.DC3GLView;
import com.dc3.utils.Parameter;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** gpu, j3d and media library calls, with Robolectric's GLES20 as the renderer's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GraphicsAndMediaTest {
	@BeforeClass
	public static void loadOpenCV() {
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	@Test
	public void imageTextureKeepsPixelsBitmapsAndReshapes() {
		// 4x2 RGB565 is 4*2*2 = 16 bytes; the byte buffer and the OpenCV Mat must both give back
		// the same bytes.
		ImageTexture t = new ImageTexture(new VideoFormat(4, 2, PixelFormat.PIXEL_FORMAT_RGB565, 0));
		byte[] px = new byte[16];
		for (int i = 0; i < px.length; i++)
			px[i] = (byte)i;
		t.setPixels(px);
		assertArrayEquals(px, t.getPixels().array());
		assertArrayEquals(px, t.getMat().toArray());
		assertTrue(t.create(null));

		// a gray texture's new pixels go up from its buffer
		ImageTexture gray = new ImageTexture(new VideoFormat(4, 2, PixelFormat.PIXEL_FORMAT_GRAY8, 0));
		// An 8-bit gray 4x2 texture needs 8 bytes; bind after setPixels uploads them.
		assertTrue(gray.create(null));
		gray.setPixels(new byte[8]);
		gray.bind();

		// Reshaping to 8x4 RGB565 resizes the buffer to 8*4*2 = 64 bytes.
		t.reshape(new VideoFormat(8, 4, PixelFormat.PIXEL_FORMAT_RGB565, 0));
		assertEquals(64, t.getPixels().capacity());
		Bitmap bm = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		bm.eraseColor(0xff102030);
		// A 3x2 ARGB_8888 bitmap gives 3*2*4 = 24 bytes at four per pixel.
		t.setBitmap(bm);
		ByteBuffer b = t.getPixels();
		assertEquals(24, b.capacity());
		// For 0xff102030, red is 0x10, green 0x20, blue 0x30. Summing bytes 0 and 2 (0x40) lets
		// red and blue sit in either order; green stays at 1 and alpha 0xff at 3.
		assertEquals(0x10 + 0x30, b.get(0) + b.get(2));
		assertEquals(0x20, b.get(1));
		assertEquals((byte)0xff, b.get(3));
	}

	@Test
	public void fboProgramsShadersAndMovieTexturesCreateAgainstTheStandIn() {
		FBO fbo = new FBO(16, 8);
		assertTrue(fbo.create(null));
		assertTrue(fbo.isBufferInitialized());
		assertEquals(16, ((VideoFormat)fbo.getMediaFormat()).width());
		fbo.bind();
		fbo.unbind();
		GPUProgram p = new GPUProgram("void main() {}", "void main() {}");
		p.load();
		p.unload();
		new com.dc3.gpu.effects.SimpleShader().load();
		new com.dc3.gpu.effects.OverlayShader(null).load();
		// m_iRenderTarget is read directly, since the test shares MovieTexture's package.
		assertEquals(android.opengl.GLES11Ext.GL_TEXTURE_EXTERNAL_OES, new MovieTexture().m_iRenderTarget);
	}

	@Test
	public void sceneGraphOperationsReachTheTransformById() {
		Scene3D scene = new Scene3D(640, 480);
		Group root = scene.lockRoot();
		Transform3D tr = new Transform3D("T");
		Shape sh = new Shape("S");
		sh.setGeometry(new Rectangle2D());
		tr.addChild(sh);
		tr.setActive(true);
		root.addChild(tr);
		scene.releaseRoot();

		scene.setTranslation("T", 1, 2, 3);
		scene.setScale("T", 2, 2, 2);
		// bind returns a column-major model matrix: m[0] is the x scale 2, and m[12..14] the
		// translation 1, 2, 3, which the scale leaves unchanged.
		float[] m = tr.bind();
		assertEquals(2f, m[0], 1e-6);
		assertArrayEquals(new float[] {1, 2, 3}, new float[] {m[12], m[13], m[14]}, 1e-6f);
		scene.setEulerAngles("T", 0, 0, 90);
		// Turning 90 degrees about z puts cos 90 = 0 at m[0]; 1e-5 allows for float rounding.
		assertEquals(0f, tr.bind()[0], 1e-5);
		scene.setActive("T", false);
		assertFalse(tr.isActive());
		tr.setActive(true);
		// Clears the flag set just before, so the reset reaches this transform.
		scene.setAllInactive();
		assertFalse(tr.isActive());

		// siblings each start from their parent's matrix
		tr.setActive(true);
		scene.setEulerAngles("T", 0, 0, 0);
		scene.setScale("T", 1, 1, 1);
		scene.setTranslation("T", 0, 0, -10);
		Transform3D c1 = new Transform3D("C1"), c2 = new Transform3D("C2");
		c1.setTranslation(1, 0, 0);
		c2.setTranslation(0, 2, 0);
		c1.setActive(true);
		c2.setActive(true);
		tr.addChild(c1);
		tr.addChild(c2);
		// Taken before render, which is expected to fill these same arrays. With the parent at z
		// -10, c1 must end at (1, 0, -10) and c2 at (0, 2, -10); c2 would read (1, 2, -10) if it
		// started from c1's matrix.
		float[] m1 = c1.bind(), m2 = c2.bind();	// the arrays each is drawn with
		scene.create(null);
		scene.render(null, 0L);
		assertArrayEquals(new float[] {1, 0, -10}, new float[] {m1[12], m1[13], m1[14]}, 1e-5f);
		assertArrayEquals(new float[] {0, 2, -10}, new float[] {m2[12], m2[13], m2[14]}, 1e-5f);
	}

	@Test
	public void aTouchFiresOnlyTheSensorWhosePickColourIsUnderTheFinger() throws Exception {
		Scene3D scene = new Scene3D(640, 480);
		final List<String> fired = new ArrayList<String>();
		// Pick colours come from RGB (0, 0, 0) and (0, 0.125, 0). Each handler posts to the main
		// looper and records its sensor's id.
		for (final TouchSensor ts : new TouchSensor[] {new TouchSensor("BLACK", 0, 0, 0), new TouchSensor("GREEN", 0, 0.125f, 0)}) {
			ts.setActive(true);
			ts.setOnTouchHandler(new Handler(Looper.getMainLooper()), new Runnable() {
				public void run() { fired.add(ts.getID()); }
			});
			scene.addTouchSensor(ts);
		}
		scene.create(null);
		scene.onTouch(null, MotionEvent.obtain(1000, 1200, MotionEvent.ACTION_UP, 10, 10, 0));
		// the renderer stand-in reads back nothing: the buffer gets the RGB565 colour drawn under the finger
		Field pointer = Scene3D.class.getDeclaredField("m_baPointerBuffer");
		pointer.setAccessible(true);
		((ByteBuffer)pointer.get(scene)).putShort(0, (short)0x0100);
		scene.render(null, 0L);
		// Runs the posted handler, so only GREEN's id is recorded.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("GREEN"), fired);
	}

	@Test
	public void geometriesFillTheirBuffers() {
		for (Geometry3D g : new Geometry3D[] {new Rectangle2D(), new Cube(2f), new Cylinder(1f, 2f, 8)}) {
			g.create(null);
			assertTrue(g.getNumVertices() > 0);
			assertTrue(g.getCoords().remaining() > 0);
			assertTrue(g.getTexCoords().remaining() > 0);
			// One index per drawn vertex, so the index count equals getNumVertices.
			assertEquals(g.getNumVertices(), g.getCoordIndex().remaining());
		}
		// a cylinder of 8 facets: side vertices 0-15, top 16-24, bottom 25-33, each with its texture coordinate
		Cylinder c = new Cylinder(1f, 2f, 8);
		c.create(null);
		assertEquals(34, c.getCoords().remaining() / 3);
		assertEquals(34, c.getTexCoords().remaining() / 2);
		short[] ix = new short[c.getNumVertices()];
		c.getCoordIndex().get(ix);
		// Indices 16 and 17 repeat vertices 0 and 1, so the side strip's last facet ends on its
		// first edge.
		assertArrayEquals(new short[] {0, 1}, new short[] {ix[16], ix[17]});
		// one strip: a triangle that joins two parts is degenerate
		for (int i = 2; i < ix.length; i++) {
			int a = ix[i - 2], b = ix[i - 1], d = ix[i];
			if (a != b && b != d && a != d)
				assertTrue("triangle at " + i, part(a) == part(b) && part(b) == part(d));
		}
	}

	/**
	 * getDeclaredField searches only o's own class, so the field must be declared there and not in
	 * a superclass.
	 */
	static Object field(Object o, String name) throws Exception {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * Maps a cylinder vertex index to its part for 8 facets: 0-15 side, 16-24 top, 25-33 bottom;
	 * 20, for example, gives 1.
	 */
	static int part(int vertex) {
		return vertex < 16 ? 0 : vertex < 25 ? 1 : 2;
	}

	@Test
	public void aFilterGraphConnectsByFormatsAndReportsItsEvents() throws Exception {
		FilterGraph g = new DC3GLView(RuntimeEnvironment.getApplication()).getFilterGraph();
		final List<Integer> events = new ArrayList<Integer>();
		g.addFilterGraphListener(new FilterGraphListenerIf() {
			public void onFilterGraphEvent(int evt, FilterGraph fg) { events.add(evt); }
		});
		// The mixer is added before the renderer, and create connects them by their formats.
		g.add(new OverlayMixer(g));
		g.add(new VideoRenderer(g));
		assertTrue(g.create(null, ARSettings.WIDTH, ARSettings.HEIGHT));
		assertTrue(((VideoRenderer)g.getFilterByName("VIDEO_RENDERER")).isConnected());
		// a flip reaches the mixer's shader
		OverlayMixer mixer = (OverlayMixer)g.getFilterByName("OVERLAY_MIXER");
		mixer.flipVideoVertical(true);
		// After the flip, the mixer's video texture transform and its shader's copy must hold
		// equal values.
		assertArrayEquals((float[])field(mixer, "m_faVidTexTr"), (float[])field(field(mixer, "m_cOverlayShader"), "mfaVidTexTransform"), 0f);
		assertTrue(g.start());
		g.pause();
		g.stop();
		// Exactly these four events, in this order, and no others.
		assertEquals(List.of(FilterGraph.FG_CREATED, FilterGraph.FG_STARTED, FilterGraph.FG_PAUSED, FilterGraph.FG_STOPPED), events);

		FilterGraph wrong = new DC3GLView(RuntimeEnvironment.getApplication()).getFilterGraph();
		// The renderer is added before the mixer; start then returns false, so the order of adding
		// decides whether the graph can run.
		wrong.add(new VideoRenderer(wrong));
		wrong.add(new OverlayMixer(wrong));
		wrong.create(null, ARSettings.WIDTH, ARSettings.HEIGHT);
		assertFalse(wrong.start());
	}

	@Test
	public void faceDetectorAndFilterUIParameters() {
		// A bitmap larger than the detector's size still gives a non-null array, and null input
		// gives an empty one.
		assertNotNull(new MyFaceDetector(64, 48, 2).detectFaces(Bitmap.createBitmap(160, 120, Bitmap.Config.RGB_565)));
		assertEquals(0, new MyFaceDetector(64, 48, 2).detectFaces(null).length);
		// An immutable copy already at the detector's 64x48; detectFaces must not recycle the
		// caller's bitmap.
		Bitmap ofTheDetectorsSize = Bitmap.createBitmap(64, 48, Bitmap.Config.RGB_565).copy(Bitmap.Config.RGB_565, false);
		new MyFaceDetector(64, 48, 2).detectFaces(ofTheDetectorsSize);
		assertFalse(ofTheDetectorsSize.isRecycled());

		// The anonymous subclass registers two parameters in its initializer; findParameter looks
		// them up by name and gives null for an unknown one.
		FilterUIComponent ui = new FilterUIComponent(RuntimeEnvironment.getApplication()) {
			{
				addParameter(new Parameter("threshold"));
				addParameter(new Parameter("scale"));
			}
			public Parameter getParameter(String name) { return findParameter(name); }
			public void setParameter(Parameter p) {}
			protected void onLayout(boolean changed, int l, int t, int r, int b) {}
		};
		assertEquals("scale", ui.getParameter("scale").getName());
		assertEquals(null, ui.getParameter("none"));
	}
}
