/*
 * Tests OpenCV-based detection under Robolectric: a face cascade run on the test photo, the
 * turning of a gray VideoFrame, and three temporal filters that smooth a detected box over time.
 * The OpenCV native library is loaded once before any test, since Mat and Imgproc need it.
 * faceGray decodes the photo to RGB565 with JpegCodec and converts it to gray, and
 * followsDetections puts each filter through one shared sequence of hits and misses.
 */
package com.dc3.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import com.dc3.image.jpeg.JpegCodec;
import com.dc3.media.format.PixelFormat;
import com.dc3.media.format.VideoFormat;

import java.io.InputStream;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DetectionTest {
	@BeforeClass
	public static void loadOpenCV() {
		// This must run before the first Mat is created.
		System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
	}

	/** The test's face photo (160x120) as a gray Mat. */
	static Mat faceGray() throws Exception {
		InputStream is = DetectionTest.class.getResourceAsStream("/face.jpg");
		byte[] jpg = is.readAllBytes();
		// The buffer holds 2 bytes per pixel for a 160x120 image.
		ByteBuffer rgb565 = ByteBuffer.allocate(160 * 120 * 2);
		JpegCodec.decodeBufferToBufferRGB565(jpg, rgb565);
		// The Mat has 120 rows and 160 columns, and its two 8-bit channels hold the two RGB565
		// bytes of each pixel, which COLOR_BGR5652GRAY then reads as one 565 value.
		Mat m = new Mat(120, 160, CvType.CV_8UC2);
		m.put(0, 0, rgb565.array());
		Mat gray = new Mat();
		Imgproc.cvtColor(m, gray, Imgproc.COLOR_BGR5652GRAY);
		return gray;
	}

	@Test
	public void cascadeFindsTheFaceAndNothingInABlankFrame() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		MultiObjectDetector d = new MultiObjectDetector(ctx);
		// The cascade is added at index 0, and getFilteredResult(0) reads back its result.
		assertTrue(d.addDetector(ctx.getAssets(), "lbpcascade_frontalface.xml", 0));
		d.detect(faceGray(), 1f, 1f);
		Rect[] r = d.getFilteredResult(0);
		assertEquals(1, r.length);
		// The point (62, 48) lies inside the face of the test photo.
		assertTrue(r[0].contains(new org.opencv.core.Point(62, 48)));

		// found on an image twice the size, scaled back to this image
		MultiObjectDetector half = new MultiObjectDetector(ctx);
		assertTrue(half.addDetector(ctx.getAssets(), "lbpcascade_frontalface.xml", 0));
		Mat big = new Mat();
		Imgproc.resize(faceGray(), big, new org.opencv.core.Size(320, 240));
		// The factors 0.5 map boxes found on the 320x240 copy back to 160x120 coordinates, so the
		// same point must be inside the box.
		half.detect(big, 0.5f, 0.5f);
		assertTrue(half.getFilteredResult(0)[0].contains(new org.opencv.core.Point(62, 48)));

		Mat blank = new Mat(120, 160, CvType.CV_8UC1);
		blank.setTo(new org.opencv.core.Scalar(128));
		d.detect(blank, 1f, 1f);
		// With no detection the result is null, not an empty array.
		assertNull(d.getFilteredResult(0));
	}

	@Test
	public void videoFrameTransposeAndFlipTurnsTheGrayFrame() {
		VideoFrame f = new VideoFrame(new VideoFormat(4, 2, PixelFormat.PIXEL_FORMAT_GRAY8, 0));
		assertTrue(f.create(null));
		byte[] px = {1, 2, 3, 4, 5, 6, 7, 8};
		f.setPixels(px);
		// For a 4x2 frame, reversing all eight bytes is a turn by 180 degrees.
		f.transposeAndFlip();
		// Every lockData is paired with a releaseData.
		byte[] out = f.lockData();
		f.releaseData(false);
		// a frame of one byte a pixel turns as the RGB565 frame does with both flips
		assertArrayEquals(new byte[] {8, 7, 6, 5, 4, 3, 2, 1}, java.util.Arrays.copyOf(out, 8));

		// what is written into a locked frame stays when it is released invalidated
		VideoFrame2 f2 = new VideoFrame2(new VideoFormat(4, 2, PixelFormat.PIXEL_FORMAT_GRAY8, 0));
		assertTrue(f2.create(null));
		// The byte is written straight into the locked buffer and released with true.
		f2.lockData()[0] = 7;
		f2.releaseData(true);
		assertEquals(7, f2.lockData()[0]);
		f2.releaseData(false);
	}

	private static void followsDetections(TemporalFilterIf f) {
		// Each filter starts from the box (100, 50, 40, 40).
		f.reset(new Rect(100, 50, 40, 40));
		for (int i = 0; i < 8; i++)
			f.update(new Rect(100 + (i % 2) * 4, 50, 40, 40));
		float p = f.probability();
		assertTrue(p > 0.8f);
		Rect r = f.response();
		assertTrue(r.x >= 100 && r.x <= 104 && r.y == 50 && r.width == 40);
		for (int i = 0; i < 5; i++)
			f.update(null);
		// Five misses in a row must lower the probability by more than 0.3.
		assertTrue(f.probability() < p - 0.3f);
	}

	@Test
	public void temporalFiltersRaiseAndDropTheProbabilityAndSmoothTheBox() {
		followsDetections(new AverageFilter());
		followsDetections(new TemporalFilter(4));
		followsDetections(new KalmanFilter());

		// the average of a box that moves by a few pixels, and of a target lost for long
		AverageFilter a = new AverageFilter();
		a.reset(new Rect(100, 50, 40, 40));
		a.update(new Rect(100, 50, 40, 40));
		a.update(new Rect(104, 50, 40, 40));
		// The reset box counts as a sample: (100 + 100 + 104) / 3 = 101.33, which gives 101,
		// whereas without it the mean would be 102.
		assertEquals(101, a.response().x);
		// After twelve misses the probability must fall below 0.3.
		for (int i = 0; i < 12; i++)
			a.update(null);
		assertTrue(a.probability() < 0.3f);
	}
}
