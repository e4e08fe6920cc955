/*
 * Loads a bitmap from a resource url into a SaveImageDialog, then presses the dialog's OK button
 * so its handler saves the bitmap through BitmapWriter and dismisses the dialog. One listener
 * serves both the loader and the writer: bitmapComplete hands the bitmap to the dialog, and
 * bitmapSaved reports the path.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Looper;

import com.dc3.io.BitmapListener;
import com.dc3.io.BitmapLoader;
import com.dc3.io.BitmapWriter;
import com.dc3.widget.dialog.SaveImageDialog;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The widget and io libraries on an Activity under Robolectric: a bitmap loaded from a res:// url is shown
 * in a SaveImageDialog, and its OK button saves it with the BitmapWriter.
 */
@RunWith(RobolectricTestRunner.class)
public class WidgetsExample {
	public static void main(String[] args) {
		JUnitCore.runClasses(WidgetsExample.class).getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(0);
	}

	@Test
	public void example() throws Exception {
		final Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		final SaveImageDialog dlg = new SaveImageDialog(a, "Save this picture?");
		BitmapListener l = new BitmapListener() {
			public void bitmapComplete(BitmapLoader loader, Bitmap bm) {
				System.out.println("loaded " + loader.getURL() + ": " + bm.getWidth() + "x" + bm.getHeight());
				dlg.setImage(bm);
			}
			public void bitmapError(BitmapLoader loader, String cause) { System.out.println("error: " + cause); }
			public void bitmapSaved(String path) { System.out.println("saved " + path); }
		};
		BitmapLoader loader = new BitmapLoader("res://" + android.R.drawable.ic_menu_camera, l, a);
		loader.load();
		// waitFinish blocks until loading ends, so the dialog already holds the image when the OK
		// handler reads it with getImage.
		loader.waitFinish();
		final BitmapWriter writer = new BitmapWriter(a, l);
		dlg.setOnOK(v -> {
			writer.saveCameraBitmap(dlg.getImage());
			dlg.dismiss();
		});
		dlg.show();
		System.out.println("dialog showing: " + dlg.isShowing() + "; pressing OK");
		dlg.findViewById(com.dc3.widgets.R.id.btn_ok).performClick();
		// Runs the main-looper tasks posted by the click, so the save and the dismissal have
		// happened before isShowing is printed again.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("dialog showing: " + dlg.isShowing());
	}
}
