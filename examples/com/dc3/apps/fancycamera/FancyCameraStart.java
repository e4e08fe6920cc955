/*
 * Drives MainActivity under Robolectric by making the calls a device would make. It registers two
 * cameras, brings the activity up, gives the view's FilterGraph a surface and draw calls through a
 * GL10 proxy, and pushes NV21 frames through the shadow of the camera that CameraExt holds. Each
 * step ends with idle() so tasks posted to the main looper run before the next step. run picks the
 * first overlay, loops frame() with a blank or JPEG-derived frame, presses the shutter, then
 * prints the photo list and the visible view tree.
 */
package com.dc3.apps.fancycamera;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dc3.apps.fancycamera.adapter.PhotoItem;
import com.dc3.apps.fancycamera.fragments.ObjectDescriptor;
import com.dc3.hardware.CameraExt;
import com.dc3.image.jpeg.JpegCodec;
import com.dc3.j3d.Group;
import com.dc3.j3d.Scene3D;
import com.dc3.j3d.SFNode;
import com.dc3.media.filtergraph.FilterGraph;
import com.dc3.media.filtergraph.FilterGraphListenerIf;
import com.dc3.media.filtergraph.filters.ARSettings;
import com.dc3.media.filtergraph.filters.OverlayMixer;
import com.dc3.media.views.DC3GLView;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;

/**
 * Starts FancyCamera under Robolectric and plays the host parts Robolectric does not drive:
 * the GL thread (onSurfaceChanged, then onDrawFrame in a loop, on the view's FilterGraph) and the
 * camera (preview frames, NV21 made from a JPEG file, through the shadow camera).
 *
 *   mvn -q test-compile exec:exec -Dexample=com.dc3.apps.fancycamera.FancyCameraStart -Dargs="FACE.jpg FRAMES"
 */
@RunWith(RobolectricTestRunner.class)
public class FancyCameraStart {
	public static void main(String[] args) {
		// The arguments travel through system properties because JUnitCore creates the test
		// instance itself. Missing arguments become an empty image path, which gives a blank grey
		// frame, and 10 frames.
		System.setProperty("fancycamera.image", args.length > 0 ? args[0] : "");
		System.setProperty("fancycamera.frames", args.length > 1 ? args[1] : "10");
		for (Failure f : JUnitCore.runClasses(FancyCameraStart.class).getFailures())
			System.out.println("FAILED: " + f.getTrace());
		System.exit(0);
	}

	@Test
	public void run() throws Exception {
		String image = System.getProperty("fancycamera.image", "");
		int frames = Integer.parseInt(System.getProperty("fancycamera.frames", "10"));
		MainActivity a = start();
		FilterGraph g = graph(a);
		g.addFilterGraphListener(new FilterGraphListenerIf() {
			public void onFilterGraphEvent(int evt, FilterGraph fg) {
				// Render-finished events are left out, so only the other graph events are printed.
				if (evt != FilterGraph.FG_RENDER_FINISHED)
					System.out.println("graph event " + evt);
			}
		});
		surfaceReady(a);
		System.out.println("active overlay: " + chooseOverlay(a, 0));
		byte[] nv21 = image.isEmpty() ? blankNV21() : nv21FromJpeg(Files.readAllBytes(Paths.get(image)));
		for (int i = 0; i < frames; i++) {
			frame(a, nv21);
			System.out.println("frame " + i + ": overlays " + overlays(a));
		}
		a.findViewById(R.id.btn_shutter).performClick();
		frame(a, nv21);
		ListView photos = (ListView)a.findViewById(R.id.photo_list);
		System.out.println("took a picture; photos listed: " + photos.getCount() + ", newest "
				+ ((PhotoItem)photos.getItemAtPosition(photos.getCount() - 1)).getImageUri());
		System.out.println("preview " + ARSettings.WIDTH + "x" + ARSettings.HEIGHT + ", views on screen:");
		printViews(a.getWindow().getDecorView(), "  ");
	}

	/** The device: two cameras, back and front; then the activity comes up. */
	public static MainActivity start() {
		// Camera ids 0 and 1 get facing 0 and 1, which are CAMERA_FACING_BACK and
		// CAMERA_FACING_FRONT. They are registered before the activity is built.
		for (int i = 0; i < 2; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			ShadowCamera.addCameraInfo(i, info);
		}
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		return a;
	}

	public static FilterGraph graph(MainActivity a) {
		return ((DC3GLView)a.findViewById(R.id.glsurfaceview)).getFilterGraph();
	}

	/** The GL thread's context: it answers every call with nothing (an empty string for the extensions). */
	static final GL10 GL = (GL10)Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class},
			new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) {
					// Methods that return String get an empty string, so the extensions string can
					// be searched; every other call gets null.
					return m.getReturnType() == String.class ? "" : null;
				}
			});

	/** The GL thread: the surface comes up. */
	public static void surfaceReady(MainActivity a) {
		FilterGraph g = graph(a);
		// Follows a GL thread's order: surface created, then sized to the preview dimensions, then
		// a first frame. The idle between lets main-thread work posted by the size change run
		// before drawing.
		g.onSurfaceCreated(GL, null);
		g.onSurfaceChanged(GL, ARSettings.WIDTH, ARSettings.HEIGHT);
		idle();
		g.onDrawFrame(GL);
		idle();
	}

	/** The user touches the overlay thumbnail at the position; returns the overlay's id. */
	public static String chooseOverlay(MainActivity a, int position) {
		ListView l = (ListView)a.findViewById(R.id.overlay_list);
		// getChildAt counts only visible rows, so position matches the row only while the list is
		// scrolled to its start. The click reaches MainActivity's item listener, which activates
		// the overlay with this id.
		l.performItemClick(l.getChildAt(position), position, l.getItemIdAtPosition(position));
		idle();
		return ((ObjectDescriptor.Overlay)l.getItemAtPosition(position)).id();
	}

	/** The camera delivers a preview frame, if asked for one; the GL thread draws. */
	public static void frame(MainActivity a, byte[] nv21) throws Exception {
		Camera c = camera();
		// camera() is null until CameraExt holds an instance; until then only a draw happens.
		// Otherwise the frame goes to the shadow camera's preview callback.
		if (c != null)
			shadowOf(c).invokePreviewCallback(nv21);
		idle();
		graph(a).onDrawFrame(GL);
		idle();
	}

	public static Camera camera() throws Exception {
		// Reads CameraExt's private singleton and its Camera by reflection, because frames must go
		// through the shadow of that same Camera.
		Field f = CameraExt.class.getDeclaredField("m_cOnlyInstance");
		f.setAccessible(true);
		Object ext = f.get(null);
		if (ext == null)
			return null;
		Field c = CameraExt.class.getDeclaredField("m_cCamera");
		c.setAccessible(true);
		return (Camera)c.get(ext);
	}

	public static Scene3D scene(MainActivity a) throws Exception {
		Field f = OverlayMixer.class.getDeclaredField("m_cScene");
		f.setAccessible(true);
		return (Scene3D)f.get(graph(a).getOverlayMixer());
	}

	/** The overlays of the scene, '+' before an active one. */
	public static String overlays(MainActivity a) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The root and its child list are locked while iterating and released in reverse order.
		Group root = scene(a).lockRoot();
		for (SFNode n : root.lockChildren())
			sb.append(n.isActive() ? " +" : " -").append(n.getID());
		root.releaseChildren();
		scene(a).releaseRoot();
		return sb.toString();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static byte[] blankNV21() {
		// The size is 3/2 of the pixel count: a full Y plane plus interleaved chroma at quarter
		// resolution. For 640x480 that is 307200 + 153600 = 460800 bytes. Filling with 128 gives
		// mid-grey luma and neutral chroma.
		byte[] f = new byte[ARSettings.WIDTH * ARSettings.HEIGHT * 3 / 2];
		java.util.Arrays.fill(f, (byte)128);
		return f;
	}

	/** A JPEG scaled to the preview size, as the NV21 frame a camera delivers. */
	public static byte[] nv21FromJpeg(byte[] jpg) {
		android.graphics.BitmapFactory.Options o = JpegCodec.decodeHeader(jpg);
		// Two bytes per RGB565 pixel, at the JPEG's own size.
		ByteBuffer rgb = ByteBuffer.allocate(o.outWidth * o.outHeight * 2);
		JpegCodec.decodeBufferToBufferRGB565(jpg, rgb);
		int w = ARSettings.WIDTH, h = ARSettings.HEIGHT;
		byte[] nv21 = blankNV21();
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Nearest-neighbour scaling: for a source twice the preview size, preview pixel
				// (x, y) reads source pixel (2x, 2y).
				int i = (y * o.outHeight / h) * o.outWidth + x * o.outWidth / w;
				int p = (rgb.get(2 * i) & 0xff) | (rgb.get(2 * i + 1) & 0xff) << 8;
				// Pixels are read low byte first, and each 5- or 6-bit field is moved to the top
				// of a byte. White 0xFFFF gives r=248, g=252, b=248, and the BT.601 luma formula
				// gives Y = 16 + (55076 + 128 >> 8) = 231.
				int r = (p >> 8) & 0xf8, g = (p >> 3) & 0xfc, b = (p << 3) & 0xf8;
				nv21[y * w + x] = (byte)(16 + (66 * r + 129 * g + 25 * b + 128 >> 8));
				// Chroma comes from the top-left pixel of each 2x2 block, without averaging. uv is
				// that block's even offset in the chroma rows, and V is stored before U, as NV21
				// orders them.
				if ((x & 1) == 0 && (y & 1) == 0) {
					int uv = w * h + (y >> 1) * w + x;
					nv21[uv] = (byte)(128 + (112 * r - 94 * g - 18 * b + 128 >> 8));
					nv21[uv + 1] = (byte)(128 + (-38 * r - 74 * g + 112 * b + 128 >> 8));
				}
			}
		}
		return nv21;
	}

	static void printViews(View v, String indent) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Only ids whose top byte is 0x7f are looked up by name; other views print without an id.
		String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f ? " " + v.getResources().getResourceEntryName(v.getId()) : "";
		System.out.println(indent + v.getClass().getSimpleName() + id);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				printViews(((ViewGroup)v).getChildAt(i), indent + "  ");
	}
}
