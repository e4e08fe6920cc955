/*
 * Tests drive the camera app's activity through FancyCameraStart. start builds the activity,
 * surfaceReady creates and starts its filter graph, frame pushes one NV21 preview frame through,
 * and overlays and chooseOverlay read and change the overlay list. The overlays string gives each
 * overlay name with a leading '+' when shown and '-' when hidden, as the assertions expect.
 * Robolectric shadows of the camera, sound pool, toasts and broadcasts expose what the app did.
 * Private fields are reached by reflection where no shadow gives access.
 */
package com.dc3.apps.fancycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.dc3.apps.fancycamera.adapter.OverlayItemAdapter;
import com.dc3.apps.fancycamera.adapter.PhotoItem;
import com.dc3.apps.fancycamera.adapter.PhotoItemAdapter;
import com.dc3.apps.fancycamera.fragments.ARCameraFragment;
import com.dc3.apps.fancycamera.fragments.Sound;
import com.dc3.hardware.CameraExt;
import com.dc3.image.jpeg.JpegCodec;
import com.dc3.j3d.Scene3D;
import com.dc3.j3d.TouchSensor;
import com.dc3.media.filtergraph.FilterGraph;
import com.dc3.media.filtergraph.FilterGraphListenerIf;
import com.dc3.media.filtergraph.MediaFilterInputPinIf;
import com.dc3.media.filtergraph.filters.ARSettings;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

/** FancyCamera's jobs, started and driven as FancyCameraStart does. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Reads the face.jpg resource afresh on each call and converts it to an NV21 frame, so every
	 * frame gets its own array.
	 */
	static byte[] faceNV21() throws Exception {
		try (InputStream is = MainActivityTest.class.getResourceAsStream("/face.jpg")) {
			return FancyCameraStart.nv21FromJpeg(is.readAllBytes());
		}
	}

	/**
	 * Most tests need the graph already running; the first test calls the two steps apart instead.
	 */
	static MainActivity started() {
		MainActivity a = FancyCameraStart.start();
		FancyCameraStart.surfaceReady(a);
		return a;
	}

	/**
	 * The cast holds only while the camera container hosts an ARCameraFragment.
	 */
	static ARCameraFragment fragment(MainActivity a) {
		return (ARCameraFragment)a.getFragmentManager().findFragmentById(R.id.camera_container);
	}

	@Test
	public void startCreatesConnectsAndStartsTheGraph() throws Exception {
		// start and surfaceReady are split so the listener is attached before the graph is created
		// and started; attached afterwards, it would miss FG_CREATED and FG_STARTED.
		MainActivity a = FancyCameraStart.start();
		final List<Integer> events = new ArrayList<Integer>();
		FancyCameraStart.graph(a).addFilterGraphListener(new FilterGraphListenerIf() {
			public void onFilterGraphEvent(int evt, FilterGraph fg) { events.add(evt); }
		});
		FancyCameraStart.surfaceReady(a);
		assertTrue(events.contains(FilterGraph.FG_CREATED));
		assertTrue(events.contains(FilterGraph.FG_STARTED));
		// Each named filter's input pin must be connected once the graph has started.
		for (String f : new String[] {"OBJECT_DETECTOR", "OVERLAY_MIXER", "VIDEO_RENDERER"})
			assertTrue(f, ((MediaFilterInputPinIf)FancyCameraStart.graph(a).getFilterByName(f)).isConnected());
		assertTrue(shadowOf(FancyCameraStart.camera()).isPreviewing());
		assertEquals(2, ((ListView)a.findViewById(R.id.overlay_list)).getCount());
		// replace('+', '-') turns every mark into '-', so this checks only the names, their order
		// and their count, not which overlay start leaves shown.
		assertEquals(" -OVL_HAT -OVL_GLASSES", FancyCameraStart.overlays(a).replace('+', '-'));
	}

	@Test
	public void aFaceShowsTheActiveOverlayAndABlankFrameHidesIt() throws Exception {
		MainActivity a = started();
		// Position 0 is OVL_HAT; the test expects three face frames to show it, and two blank
		// frames afterwards to hide it again.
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
		// chooseOverlay returns the name at the chosen position; one further face frame then shows
		// glasses and hides the hat.
		assertEquals("OVL_GLASSES", FancyCameraStart.chooseOverlay(a, 1));
		FancyCameraStart.frame(a, faceNV21());
		assertEquals(" -OVL_HAT +OVL_GLASSES", FancyCameraStart.overlays(a));

		// a row drawn again is the holder of its position
		ListView list = (ListView)a.findViewById(R.id.overlay_list);
		OverlayItemAdapter adapter = (OverlayItemAdapter)list.getAdapter();
		// Rows are made for position 1 before position 0, so the holder lookup is checked by
		// position rather than by the order of creation.
		View row1 = adapter.getView(1, null, list), row0 = adapter.getView(0, null, list);
		assertSame(row0.getTag(), adapter.getViewHolderAtPosition(0));
		assertSame(row1.getTag(), adapter.getViewHolderAtPosition(1));
	}

	@Test
	public void switchCameraOpensTheOtherCamera() throws Exception {
		MainActivity a = started();
		// The click alone moves the fragment to index 1; the shadow's last opened id is checked
		// only after a frame has gone through.
		a.findViewById(R.id.btn_switch_camera).performClick();
		assertEquals(1, fragment(a).getCurCameraIdx());
		FancyCameraStart.frame(a, FancyCameraStart.blankNV21());
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(shadowOf(FancyCameraStart.camera()).isPreviewing());
	}

	@Test
	public void pictureAndPreviewSizesAreSetOnlyWhenSupported() throws Exception {
		MainActivity a = started();
		// A supported size is returned and applied; an unsupported one such as 123x45 gives null
		// and is not applied.
		Camera.Size s = fragment(a).setPictureSize(640, 480);
		assertNotNull(s);
		assertEquals(640, FancyCameraStart.camera().getParameters().getPictureSize().width);
		assertNull(fragment(a).setPictureSize(123, 45));
		assertNotNull(fragment(a).setPreviewSize(640, 480));
		assertEquals(480, FancyCameraStart.camera().getParameters().getPreviewSize().height);
		assertNull(fragment(a).setPreviewSize(123, 45));

		// without the start's size, the 4:3 size that comes last; without any 4:3 size, the size asked for
		Camera c = FancyCameraStart.camera();
		// The shadow's parameters let the test replace the supported preview sizes; the original
		// list is copied first so it can be put back at the end.
		ShadowCamera.ShadowParameters p = shadowOf(c.getParameters());
		List<Camera.Size> sizes = new ArrayList<Camera.Size>(c.getParameters().getSupportedPreviewSizes());
		p.initSupportedPreviewSizes();
		p.addSupportedPreviewSize(1280, 720);
		p.addSupportedPreviewSize(320, 240);
		// Asking for 1280x720 (16:9) with 320x240 (4:3) listed last gives a 320-wide preview, the
		// last 4:3 size.
		assertNotNull(fragment(a).setPreviewSize(1280, 720));
		assertEquals(320, c.getParameters().getPreviewSize().width);
		// frames of the new size are converted at that size
		FancyCameraStart.frame(a, new byte[320 * 240 * 3 / 2]);
		FancyCameraStart.frame(a, new byte[320 * 240 * 3 / 2]);
		p.initSupportedPreviewSizes();
		p.addSupportedPreviewSize(1280, 720);
		p.addSupportedPreviewSize(640, 360);
		// With 1280x720 and 640x360 both 16:9 and no 4:3 size, the size asked for, 1280 wide, is
		// kept.
		assertNotNull(fragment(a).setPreviewSize(1280, 720));
		assertEquals(1280, c.getParameters().getPreviewSize().width);
		// the camera as it was, for the tests after this one
		p.initSupportedPreviewSizes();
		// Restores the copied sizes and the ARSettings preview size, since the shadow camera's
		// state would otherwise carry into later tests.
		for (Camera.Size size : sizes)
			p.addSupportedPreviewSize(size.width, size.height);
		fragment(a).setPreviewSize(ARSettings.WIDTH, ARSettings.HEIGHT);
	}

	@Test
	public void theCameraListsItsPreviewFormatsAndTakesAPictureEvenOutOfFocus() throws Exception {
		started();
		Camera c = FancyCameraStart.camera();
		// The test expects this wrapper of camera 0 to see the parameters set through
		// FancyCameraStart.camera() just below.
		CameraExt ext = CameraExt.open(0);
		c.getParameters().set("preview-format-values", "yuv420sp,rgb565");
		c.getParameters().set("picture-format-values", "jpeg");
		// "yuv420sp" must map to NV21 and "rgb565" to RGB_565, in the order listed.
		assertEquals(List.of(ImageFormat.NV21, ImageFormat.RGB_565), java.util.Arrays.stream(ext.getSupportedPreviewFormats()).boxed().toList());
		final List<byte[]> jpegs = new ArrayList<byte[]>();
		ext.takePicture(null, null, null, new Camera.PictureCallback() {
			public void onPictureTaken(byte[] data, Camera cam) { jpegs.add(data); }
		});
		// The autofocus callback reports failure, and exactly one JPEG is still expected, so a
		// picture is taken even when focus fails.
		shadowOf(c).invokeAutoFocusCallback(false, c);
		assertEquals(1, jpegs.size());
	}

	@Test
	public void soundResourcesAndSoundFilesPlayFromOnePool() throws Exception {
		// One sound is registered by resource id and one by asset path; playSound indexes 0 and 1
		// follow that order. initSounds and enableSound come before any play.
		Sound s = new Sound(RuntimeEnvironment.getApplication());
		s.registerSound(R.layout.item_thumbnail);
		s.registerSound("sounds/camera_shutter.mp3");
		s.initSounds();
		s.enableSound(true);
		s.playSound(0);
		s.playSound(1);
		// m_cSoundPool is private; reflection exposes it so its shadow can confirm that both
		// sounds went through the same pool.
		Field f = Sound.class.getDeclaredField("m_cSoundPool");
		f.setAccessible(true);
		assertTrue(shadowOf((SoundPool)f.get(s)).wasResourcePlayed(R.layout.item_thumbnail));
		assertTrue(shadowOf((SoundPool)f.get(s)).wasPathPlayed("sounds/camera_shutter.mp3"));
	}

	@Test
	public void touchingAnOverlayRunsItsTouchSensorHandler() throws Exception {
		MainActivity a = started();
		// An ACTION_UP at (10, 10) on the GL view; the pick is resolved when the next frame
		// renders.
		a.findViewById(R.id.glsurfaceview).dispatchTouchEvent(MotionEvent.obtain(1000, 1200, MotionEvent.ACTION_UP, 10, 10, 0));
		// the renderer stand-in reads back no pixels: the read-back buffer is given the pick colour
		// that the GPU would have drawn under the finger for the overlays' touch sensor
		Scene3D scene = FancyCameraStart.scene(a);
		Field sensors = Scene3D.class.getDeclaredField("m_lstTouchSensors");
		Field pointer = Scene3D.class.getDeclaredField("m_baPointerBuffer");
		sensors.setAccessible(true);
		pointer.setAccessible(true);
		// The first registered sensor's pick colour is written at offset 0 of the private
		// read-back buffer before the frame that resolves the touch.
		short pick = ((List<TouchSensor>)sensors.get(scene)).get(0).getPickColorRGB565();
		((ByteBuffer)pointer.get(scene)).putShort(0, pick);
		FancyCameraStart.frame(a, FancyCameraStart.blankNV21());
		// The test expects that sensor's handler to show this toast, since no GPS position is
		// available in the test run.
		assertEquals("No GPS position available!", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Photos go to a FancyCamera folder under the shared pictures directory, with thumbnails in
	 * its .thumbnails subfolder.
	 */
	static File photoDir() {
		return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FancyCamera");
	}

	/** A photo and its thumbnail already on storage. */
	static File storedPhoto() throws Exception {
		// A thumbnail has the same file name as its photo, inside .thumbnails.
		File thumbs = new File(photoDir(), ".thumbnails");
		thumbs.mkdirs();
		// A blank 32x24 RGB565 image (32*24*2 = 1536 bytes) encoded at quality 90; the same JPEG
		// is written as both photo and thumbnail.
		byte[] jpg = JpegCodec.encodeBufferRGB565ToBufferJpeg(new byte[32 * 24 * 2], 90, 32, 24, false);
		File photo = new File(photoDir(), "20260101_120000_1.jpg");
		Files.write(photo.toPath(), jpg);
		Files.write(new File(thumbs, photo.getName()).toPath(), jpg);
		return photo;
	}

	@Test
	public void aPictureTakenIsStoredWithItsThumbnailScannedAndListed() throws Exception {
		MainActivity a = started();
		// The test expects the photo to be written only once a frame follows the shutter click.
		a.findViewById(R.id.btn_shutter).performClick();
		FancyCameraStart.frame(a, faceNV21());
		File[] photos = photoDir().listFiles((d, n) -> n.endsWith(".jpg"));
		assertEquals(1, photos.length);
		BitmapFactory.Options o = JpegCodec.decodeHeader(photos[0].getPath());
		// The stored JPEG has the ARSettings frame size.
		assertEquals(ARSettings.WIDTH, o.outWidth);
		assertEquals(ARSettings.HEIGHT, o.outHeight);
		assertTrue(new File(new File(photoDir(), ".thumbnails"), photos[0].getName()).length() > 0);
		// The first broadcast carries the new photo's file Uri, which asks the media scanner to
		// index it.
		List<Intent> scans = shadowOf(a.getApplication()).getBroadcastIntents();
		assertEquals(Uri.fromFile(photos[0]), scans.get(0).getData());
		ListView list = (ListView)a.findViewById(R.id.photo_list);
		assertEquals(1, list.getCount());
		assertEquals(Uri.fromFile(photos[0]), ((PhotoItem)list.getItemAtPosition(0)).getImageUri());
	}

	@Test
	public void theListShowsThePhotosAlreadyStored() throws Exception {
		// Stored before start so the list built at start already contains it.
		File photo = storedPhoto();
		MainActivity a = started();
		ListView list = (ListView)a.findViewById(R.id.photo_list);
		assertEquals(1, list.getCount());
		assertEquals(Uri.fromFile(photo), ((PhotoItem)list.getItemAtPosition(0)).getImageUri());

		// a row's view taken for another photo holds that photo
		PhotoItemAdapter adapter = (PhotoItemAdapter)list.getAdapter();
		// A second item for the same file gives the adapter two rows.
		adapter.add(new PhotoItem(Uri.fromFile(photo), Uri.fromFile(photo)));
		View row = adapter.getView(0, null, list);
		// The row view made for position 0 is passed back as the convertView for position 1, so
		// its holder must move to item 1.
		adapter.getView(1, row, list);
		assertSame(row.getTag(), adapter.getItem(1).getViewHolder());
		// Yields null unless item 0 still holds the reused row's holder, so the assertion fails if
		// both items keep it.
		assertNull(adapter.getItem(0).getViewHolder() == row.getTag() ? row.getTag() : null);
	}

	static void openFirstPhoto(MainActivity a) {
		ListView list = (ListView)a.findViewById(R.id.photo_list);
		// Clicking the first row opens the viewer; idle runs the posted work so the viewer's
		// buttons exist before a test clicks them.
		list.performItemClick(list.getChildAt(0), 0, 0);
		FancyCameraStart.idle();
	}

	@Test
	public void deletingAPhotoRemovesItsFilesAndItsEntry() throws Exception {
		File photo = storedPhoto();
		MainActivity a = started();
		openFirstPhoto(a);
		a.findViewById(R.id.imageviewer_btn_erase).performClick();
		// Deletion runs as posted work; after idle, both files are gone, the list is empty and the
		// viewer is closed, so its erase button is no longer found.
		FancyCameraStart.idle();
		assertFalse(photo.exists());
		assertFalse(new File(new File(photoDir(), ".thumbnails"), photo.getName()).exists());
		assertEquals(0, ((ListView)a.findViewById(R.id.photo_list)).getCount());
		assertNull(a.findViewById(R.id.imageviewer_btn_erase));
	}

	@Test
	public void sharingAPhotoSendsItsUri() throws Exception {
		File photo = storedPhoto();
		MainActivity a = started();
		openFirstPhoto(a);
		a.findViewById(R.id.imageviewer_btn_share).performClick();
		// Share starts a chooser; the ACTION_SEND intent it wraps must have the JPEG type and the
		// photo's Uri.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(photo), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}
}
