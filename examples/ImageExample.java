import android.graphics.BitmapFactory;

import com.dc3.image.ColorConverter;
import com.dc3.image.KalmanFilter2D;
import com.dc3.image.jpeg.JpegCodec;

import java.io.FileOutputStream;

/**
 * The image library: an NV21 camera frame to RGB565, to a JPEG file, and its header read back;
 * a Kalman filter smoothing a moving point.
 */
public class ImageExample {
	public static void main(String[] args) throws Exception {
		int w = 64, h = 48;
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int i = 0; i < w * h; i++)
			nv21[i] = (byte)(16 + (i % w) * 3);	// a horizontal grey ramp
		for (int i = w * h; i < nv21.length; i++)
			nv21[i] = (byte)128;
		byte[] rgb565 = new byte[w * h * 2];
		new ColorConverter().decodeYUV420SPToRGB565(nv21, w, h, rgb565, false, false);
		byte[] jpg = JpegCodec.encodeBufferRGB565ToBufferJpeg(rgb565, 90, w, h, false);
		String name = args.length > 0 ? args[0] : "target/example.jpg";
		try (FileOutputStream os = new FileOutputStream(name)) {
			os.write(jpg);
		}
		BitmapFactory.Options opts = JpegCodec.decodeHeader(name);
		System.out.println("wrote " + name + ": " + jpg.length + " bytes, " + opts.outWidth + "x" + opts.outHeight + " " + opts.outMimeType);

		KalmanFilter2D kf = new KalmanFilter2D();
		kf.init(0, 0);
		float[] r = null;
		for (int t = 1; t <= 20; t++)
			r = kf.predict(t + (t % 2 == 0 ? 0.5f : -0.5f), 2 * t);
		System.out.println("Kalman: x=" + r[0] + " y=" + r[1] + " vx=" + r[2] + " vy=" + r[3]);
	}
}
