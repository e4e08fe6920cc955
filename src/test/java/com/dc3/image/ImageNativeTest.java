/*
 * Tests the image code under Robolectric: colour conversion of a tiny NV21 frame to RGB565, ARGB
 * and BGR24, an RGB565 round trip through JPEG, a 2D Kalman filter on steady motion, and SURF
 * extraction and matching. Extraction results come back through a listener that puts each finished
 * descriptor on a blocking queue, and the test polls that queue with a 30-second timeout, so the
 * work may finish on another thread. The concurrency test compares the descriptors from parallel
 * and nested extractions with the bytes of one lone extraction of the same image.
 */
package com.dc3.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dc3.image.jpeg.JpegCodec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageNativeTest {
	/** 4x2 NV21 frame: left half white (Y=235), right half black (Y=16), no colour. */
	private static byte[] nv21() {
		// NV21 holds 8 luma bytes followed by 4 interleaved chroma bytes, one pair for each of the
		// two 2x2 blocks, so the frame is 12 bytes.
		byte[] f = new byte[4 * 2 * 3 / 2];
		// Because the width is 4, i % 4 is the column: columns 0 and 1 of both rows get 235 and
		// columns 2 and 3 get 16.
		for (int i = 0; i < 8; i++)
			f[i] = (byte)((i % 4) < 2 ? 235 : 16);
		// Chroma 128 is zero colour, so every output pixel is a gray.
		for (int i = 8; i < f.length; i++)
			f[i] = (byte)128;
		return f;
	}

	@Test
	public void nv21ConvertsToRgb565AndArgbWithFlips() {
		ColorConverter c = new ColorConverter();
		byte[] rgb565 = new byte[4 * 2 * 2];
		c.decodeYUV420SPToRGB565(nv21(), 4, 2, rgb565, false, false);
		// White in RGB565 is 0xffff, so both bytes of pixel 0 read 0xff whatever the byte order;
		// the test expects Y=235 to reach full white.
		assertEquals((byte)0xff, rgb565[0]);
		assertEquals((byte)0xff, rgb565[1]);
		// Byte 6 is the low byte of pixel 3, which is column 3 of row 0 and therefore black.
		assertEquals(0, rgb565[6]);
		// With both flips, pixel 0 takes pixel 7 (black, column 3 of row 1) and pixel 3 takes
		// pixel 4 (white, column 0 of row 1).
		c.decodeYUV420SPToRGB565(nv21(), 4, 2, rgb565, true, true);
		assertEquals(0, rgb565[0]);
		assertEquals((byte)0xff, rgb565[6]);

		int[] argb = new int[8];
		c.decodeYUV420SP(nv21(), 4, 2, argb, false, false);
		// The ARGB output is opaque: white is 0xffffffff and column 3 is 0xff000000.
		assertEquals(0xffffffff, argb[0]);
		assertEquals(0xff000000, argb[3]);

		byte[] bgr = new byte[4 * 2 * 3];
		// Bytes 0x00, 0xf8 read low byte first give 0xf800, which is full red with no green or
		// blue; BGR24 stores blue, green, red, so red lands in the third byte.
		c.convertRGB565ToBGR24(new byte[] {0x00, (byte)0xf8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, 4, 2, bgr);
		assertArrayEquals(new byte[] {0, 0, (byte)0xff}, new byte[] {bgr[0], bgr[1], bgr[2]});
	}

	@Test
	public void rgb565EncodesToJpegAndDecodesBack() {
		int w = 32, h = 16;
		byte[] rgb565 = new byte[w * h * 2];
		for (int i = 0; i < w * h; i++) {
			// The low byte stays 0, so each pixel is 0xf800: the 5-bit red field is full and the
			// other fields are empty.
			rgb565[2 * i + 1] = (byte)0xf8; // red
		}
		// As the asserts on the header show, the stored JPEG has width and height exchanged: 16
		// wide and 32 high.
		byte[] jpg = JpegCodec.encodeBufferRGB565ToBufferJpeg(rgb565, 90, w, h, true);
		BitmapFactory.Options opts = JpegCodec.decodeHeader(jpg);
		assertEquals(h, opts.outWidth);
		assertEquals(w, opts.outHeight);
		assertEquals("image/jpeg", opts.outMimeType);

		ByteBuffer out = ByteBuffer.allocate(w * h * 2);
		assertTrue(JpegCodec.decodeBufferToBufferRGB565(jpg, out));
		// Pixel 0 is read low byte first.
		int p = (out.get(0) & 0xff) | (out.get(1) & 0xff) << 8;
		// Red sits in bits 11 to 15 (0 to 31), green in bits 5 to 10 and blue in bits 0 to 4; JPEG
		// is lossy, so the test only checks that red stays above 28 and the other two stay below
		// 4.
		assertTrue(((p >> 11) & 0x1f) > 28 && ((p >> 5) & 0x3f) < 4 && (p & 0x1f) < 4);
		// Three arbitrary bytes are not a JPEG, so the decode reports false.
		assertEquals(false, JpegCodec.decodeBufferToBufferRGB565(new byte[] {1, 2, 3}, out));
	}

	@Test
	public void kalmanFollowsConstantSpeed() {
		KalmanFilter2D kf = new KalmanFilter2D();
		kf.init(0, 0);
		float[] r = null;
		// Each step moves +2 in x and -1 in y, so after 50 steps the position is (100, -50); the
		// asserts read the position from elements 0 and 1 and the velocity from elements 2 and 3.
		for (int t = 1; t <= 50; t++)
			r = kf.predict(2 * t, -t);
		assertEquals(100, r[0], 1);
		assertEquals(-50, r[1], 1);
		assertEquals(2, r[2], 0.1);
		assertEquals(-1, r[3], 0.1);
	}

	private static Bitmap texture(long seed) {
		// A fixed seed always draws the same texture, so equal seeds must give equal descriptors.
		Bitmap bm = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
		Random rnd = new Random(seed);
		int[] px = new int[160 * 120];
		java.util.Arrays.fill(px, 0xff808080);
		for (int k = 0; k < 40; k++) {
			// The largest square, starting at x0 139 with side 15, ends at column 154, and the
			// lowest ends at row 114, so every square lies inside the 160x120 frame.
			int x0 = rnd.nextInt(140), y0 = rnd.nextInt(100), s = 4 + rnd.nextInt(12), g = rnd.nextInt(256);
			for (int y = y0; y < Math.min(120, y0 + s); y++)
				for (int x = x0; x < Math.min(160, x0 + s); x++)
					px[y * 160 + x] = 0xff000000 | g << 16 | g << 8 | g;
		}
		bm.setPixels(px, 0, 160, 0, 0, 160, 120);
		return bm;
	}

	private static FeatureDescriptor extract(Bitmap bm) throws InterruptedException {
		// poll returns null on timeout, so a lost extraction shows up at the caller's data() call.
		return start(bm).poll(30, TimeUnit.SECONDS);
	}

	private static LinkedBlockingQueue<FeatureDescriptor> start(Bitmap bm) {
		// The listener fills this queue, possibly from another thread, and the blocking queue
		// hands each result to the test thread.
		final LinkedBlockingQueue<FeatureDescriptor> q = new LinkedBlockingQueue<FeatureDescriptor>();
		SURFExtractor ex = new SURFExtractor();
		ex.addFeatureExtractionListener(new FeatureExtractionListener() {
			public void extractionStarted(FeatureExtractorBase e) {}
			public void extractionFinished(FeatureExtractorBase e, FeatureDescriptor d) { q.add(d); }
		});
		ex.extractFeatures(bm, 1);
		return q;
	}

	@Test
	public void twoExtractionsAtOnceFindTheKeypointsOfOneAtATime() throws Exception {
		// These are the reference bytes from one extraction running alone.
		byte[] one = extract(BitmapFactory.decodeFile("src/test/resources/face.jpg")).data();
		// In each of five rounds, two separate extractors run at once on the same photo, and each
		// must give exactly the reference bytes.
		for (int round = 0; round < 5; round++) {
			LinkedBlockingQueue<FeatureDescriptor> a = start(BitmapFactory.decodeFile("src/test/resources/face.jpg"));
			LinkedBlockingQueue<FeatureDescriptor> b = start(BitmapFactory.decodeFile("src/test/resources/face.jpg"));
			assertArrayEquals(one, a.poll(30, TimeUnit.SECONDS).data());
			assertArrayEquals(one, b.poll(30, TimeUnit.SECONDS).data());
		}
		// an extractor asked again while it extracts extracts each image in turn
		byte[] tex = extract(texture(1)).data();
		final LinkedBlockingQueue<FeatureDescriptor> q = new LinkedBlockingQueue<FeatureDescriptor>();
		final SURFExtractor ex = new SURFExtractor();
		ex.addFeatureExtractionListener(new FeatureExtractionListener() {
			public void extractionStarted(FeatureExtractorBase e) {
				// The queue is empty only until the first result arrives; the test expects the
				// face first and the texture second, so the nested request must wait behind the
				// running extraction.
				if (q.isEmpty())	// during the first extraction
					ex.extractFeatures(texture(1), 1);
			}
			public void extractionFinished(FeatureExtractorBase e, FeatureDescriptor d) { q.add(d); }
		});
		ex.extractFeatures(BitmapFactory.decodeFile("src/test/resources/face.jpg"), 1);
		assertArrayEquals(one, q.poll(30, TimeUnit.SECONDS).data());
		assertArrayEquals(tex, q.poll(30, TimeUnit.SECONDS).data());
	}

	@Test
	public void surfMatchesAnImageWithItselfAndTheDescriptorRoundTrips() throws Exception {
		FeatureDescriptor a = extract(texture(1)), b = extract(texture(2));
		assertTrue(a.getNumPoints() > 5);
		SURFMatcher m = new SURFMatcher();
		// Order matters: b is added first and a second, and the assert expects getMatches with 1
		// to exceed three times getMatches with 0.
		m.getDescriptors().add(b);
		m.getDescriptors().add(a);
		assertTrue(m.getMatches(a, 1) > 3 * m.getMatches(a, 0));
		final LinkedBlockingQueue<Object> q = new LinkedBlockingQueue<Object>();
		m.addFeatureMatchListener(new FeatureMatchListener() {
			public void matchingStarted(FeatureMatcherBase mb) {}
			// A null result is stored as "none" because LinkedBlockingQueue refuses null elements.
			public void matchingFinished(FeatureMatcherBase mb, FeatureDescriptor d) { q.add(d == null ? "none" : d); }
		});
		m.match(a);
		// assertSame: the listener must receive the very instance held in the list, not a copy.
		assertSame(a, q.poll(30, TimeUnit.SECONDS));
		// a second descriptor as good as the best makes the match ambiguous
		m.getDescriptors().add(a);
		m.match(a);
		assertEquals("none", q.poll(30, TimeUnit.SECONDS));

		// The description has to survive the write and the read along with the points and the
		// thumbnail.
		a.setDescription("textured");
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		a.write(os);
		FeatureDescriptor r = new FeatureDescriptor();
		r.read(new ByteArrayInputStream(os.toByteArray()));
		assertArrayEquals(a.data(), r.data());
		assertEquals(a.getNumPoints(), r.getNumPoints());
		assertEquals("textured", r.getDescription());
		assertNotNull(r.getThumbnailData());
	}
}
