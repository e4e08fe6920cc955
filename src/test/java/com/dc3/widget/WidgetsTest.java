/*
 * Drives the dialogs, the toast pane and the bitmap loader and writer against a Robolectric
 * Activity. Dialog tests find views by resource id and click buttons to check text, dismissal and
 * image release. Panel tests measure, lay out and draw each panel root to check the vertical order
 * of its children. Bitmap tests collect the listener's callbacks in a blocking queue and wait up
 * to ten seconds for each.
 */
package com.dc3.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.dc3.io.BitmapListener;
import com.dc3.io.BitmapLoader;
import com.dc3.io.BitmapWriter;
import com.dc3.widget.dialog.SaveImageDialog;
import com.dc3.widget.dialog.SimpleDialog;
import com.dc3.widget.forms.TextPane;
import com.dc3.widget.layout.LinearPanel;
import com.dc3.widget.layout.RelativePanel;
import com.dc3.widgets.R;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The widget dialogs, panels and the io bitmap loader and writer, on an Activity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
	/**
	 * setup takes the Activity through its creation and resume steps, so each test gets its own
	 * window context.
	 */
	static Activity activity() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void simpleDialogShowsItsMessageAndOkCancelAndHandlersAct() {
		Activity a = activity();
		SimpleDialog d = new SimpleDialog(a, "Delete?");
		d.show();
		assertEquals("Delete?", ((TextView)d.findViewById(R.id.tv_title)).getText().toString());
		d.setMessage("Really delete?");
		assertEquals("Really delete?", ((TextView)d.findViewById(R.id.tv_title)).getText().toString());
		// Cancel dismisses the dialog.
		d.findViewById(R.id.btn_cancel).performClick();
		assertFalse(d.isShowing());

		final boolean[] ran = new boolean[1];
		// With this handler set, the test expects the dialog to stay shown after OK.
		d.setOnOK(new View.OnClickListener() {
			public void onClick(View v) { ran[0] = true; }
		});
		d.show();
		d.findViewById(R.id.btn_ok).performClick();
		assertTrue(ran[0]);
		assertTrue(d.isShowing());
	}

	@Test
	public void saveImageDialogHoldsAndReleasesItsImageAndPanelsLayOut() {
		Activity a = activity();
		SaveImageDialog d = new SaveImageDialog(a, "Save?");
		d.show();
		Bitmap bm = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
		d.setImage(bm);
		assertSame(bm, d.getImage());
		// releaseImage both clears the held image to null and recycles the bitmap, so the caller's
		// bitmap must not be used after it.
		d.releaseImage();
		assertNull(d.getImage());
		assertTrue(bm.isRecycled());
		// With no handler set, OK dismisses this dialog.
		d.findViewById(R.id.btn_ok).performClick();
		assertFalse(d.isShowing());

		RelativePanel rp = (RelativePanel)d.findViewById(R.id.dlg_panel);
		LinearPanel lp = (LinearPanel)new SimpleDialog(a, "x").findViewById(R.id.dlg_panel);
		for (View p : new View[] {rp, lp}) {
			// AT_MOST 400 by 300 bounds each panel and lets it choose its own size. Layout at that
			// measured size and a draw onto an offscreen canvas run the drawing path. The only
			// size check is a positive width.
			p.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
			p.layout(0, 0, p.getMeasuredWidth(), p.getMeasuredHeight());
			p.draw(new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)));
			assertTrue(p.getMeasuredWidth() > 0);
		}
		View title = rp.findViewById(R.id.tv_title), ok = rp.findViewById(R.id.btn_ok), image = rp.findViewById(R.id.image);
		// Title above image above OK button; comparing each top with the previous bottom lets
		// touching views pass.
		assertTrue(image.getTop() >= title.getBottom());
		assertTrue(ok.getTop() >= image.getBottom());
	}

	@Test
	public void textPaneShowsItsToastAndFadesOut() throws Exception {
		Activity a = activity();
		TextPane t = new TextPane(a, "Saved");
		t.setMessage("Picture saved");
		t.showToast(10);
		Thread.sleep(500);
		// runOneTask runs a single queued main-looper task, after which the pane is expected to be
		// shown with an AlphaAnimation on its toast view.
		shadowOf(Looper.getMainLooper()).runOneTask();
		// shown, and fading out
		assertTrue(t.isShowing());
		assertTrue(t.findViewById(R.id.toast).getAnimation() instanceof android.view.animation.AlphaAnimation);
		assertEquals("Picture saved", ((TextView)t.findViewById(R.id.tv_title)).getText().toString());
		// idleFor moves the looper clock on 5 seconds, running every task due, by which time the
		// fade is expected to have dismissed the pane.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertFalse(t.isShowing());
	}

	static class Events implements BitmapListener {
		LinkedBlockingQueue<Object> q = new LinkedBlockingQueue<Object>();
		public void bitmapComplete(BitmapLoader l, Bitmap bm) { q.add(bm); }
		public void bitmapError(BitmapLoader l, String cause) { q.add("error"); }
		/**
		 * The saved path is queued as a File so tests can check its length.
		 */
		public void bitmapSaved(String path) { q.add(new File(path)); }
	}

	@Test
	public void bitmapLoaderLoadsResourcesAndReportsABadId() throws Exception {
		Activity a = activity();
		Events e = new Events();
		new BitmapLoader("res://" + android.R.drawable.ic_menu_camera, e, a).load();
		// A timeout gives null, so getWidth throws and the test fails.
		assertTrue(((Bitmap)e.q.poll(10, TimeUnit.SECONDS)).getWidth() > 0);
		new BitmapLoader("res://12345", e, a).load();
		assertEquals("error", e.q.poll(10, TimeUnit.SECONDS));
		new BitmapLoader("res://camera", e, a).load();
		assertEquals("error", e.q.poll(10, TimeUnit.SECONDS));
	}

	@Test
	public void bitmapWriterSavesABitmapAndAJpegBuffer() throws Exception {
		Activity a = activity();
		Events e = new Events();
		BitmapWriter w = new BitmapWriter(a, e);
		// The saved path arrives through bitmapSaved, which Events turns into a File.
		assertTrue(w.saveCameraBitmap(Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888)));
		File f = (File)e.q.poll(10, TimeUnit.SECONDS);
		assertTrue(f.length() > 0);
		byte[] jpeg = {(byte)0xff, (byte)0xd8, (byte)0xff, (byte)0xd9};
		assertTrue(w.saveJPEGBuffer(jpeg));
		// The four-byte buffer comes back as a file of exactly four bytes, so saveJPEGBuffer
		// writes the buffer as given.
		assertEquals(4, ((File)e.q.poll(10, TimeUnit.SECONDS)).length());
	}
}
