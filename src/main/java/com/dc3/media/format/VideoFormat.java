/*
 * Describes one video stream by width, height, pixel format code and frame rate, and derives bytes
 * per pixel from the format. That count is recomputed whenever the format is set through the
 * four-argument constructor or pixfmt(int). The no-argument constructor marks every number as
 * unset with -1 (frame rate 0) until the setters run. Equality compares only the pixel format and
 * the dimensions.
 */
package com.dc3.media.format;

public class VideoFormat extends MediaFormat {

	private int m_iWidth;
	private int m_iHeight;
	private int m_iPixFmt;
	private float m_fFrameRate;
	private int m_iBpp;  ///< bytes per pixel
	
	public VideoFormat() { 
		super(VIDEO_FORMAT);
		m_iWidth = -1; 
		m_iHeight = -1;
		m_iPixFmt = -1;
		m_fFrameRate = 0.0f;
		m_iBpp = -1;
	}
	
	public VideoFormat(int w, int h, int pixfmt, float framerate) { 
		super(VIDEO_FORMAT);
		m_iWidth = w;
		m_iHeight = h;
		m_iPixFmt = pixfmt;
		m_fFrameRate = framerate;
		m_iBpp = calcBpp(pixfmt);
	}
	
	public void width(int w) {
		// Values below 1 are clamped, so width(0) and width(-5) both store 1; the height setter
		// works the same way.
		m_iWidth = (w<1) ? 1 : w;
	}
	public void height(int h) {
		m_iHeight = (h<1) ? 1 : h;
	}
	public void pixfmt(int p) {
		m_iPixFmt = p;
		// Recomputing here keeps m_iBpp in step with the format; setting only the code would leave
		// an old count behind.
		m_iBpp = calcBpp(p);
	}
	public void framerate(float f) {
		m_fFrameRate = f;
	}
	
	public int width() { return m_iWidth; }
	public int height() { return m_iHeight; }
	public int pixfmt() { return m_iPixFmt; }
	public float framerate() { return m_fFrameRate; }
	public int bpp() { return m_iBpp; }
	
	/**
	 * Override Object equals()
	 */
	@Override
	public boolean equals(Object o) {
		boolean bRet = false;
		if (!(o instanceof VideoFormat)) {
			return false;
		}
		// compare pixel format and dimensions
		VideoFormat in = (VideoFormat)o;
		// Frame rate and bpp are not compared, so 640x480 RGB24 at 15 fps equals 640x480 RGB24 at
		// 30 fps.
		if (m_iPixFmt != in.m_iPixFmt) {
			return false;
		}
		if (m_iWidth != in.m_iWidth) {
			return false;
		}
		if (m_iHeight != in.m_iHeight) {
			return false;
		}
		bRet = true;
		return bRet;
	}
	
	/**
	 * For supported pixel formats, calculate
	 * how many bytes per each pixel is
	 * @param pix_fmt
	 * 			the pixel format
	 * @return
	 * 			bytes per pixel, 0 if unsupported
	 */
	private int calcBpp(int pix_fmt) {
		// Codes without a case, such as NV21, fall through and return 0; JPEG is counted as 1.
		int iRet = 0;
		switch(pix_fmt) {
		case(PixelFormat.PIXEL_FORMAT_GRAY8):
		case(PixelFormat.PIXEL_FORMAT_JPEG):
			iRet = 1;
			break;
		case(PixelFormat.PIXEL_FORMAT_RGB565):
			iRet = 2;
			break;
		case(PixelFormat.PIXEL_FORMAT_RGB24):
		case(PixelFormat.PIXEL_FORMAT_BGR24):
			iRet = 3;
			break;
		case(PixelFormat.PIXEL_FORMAT_ARGB32):
		case(PixelFormat.PIXEL_FORMAT_RGBA32):
		case(PixelFormat.PIXEL_FORMAT_BGRA32):
			iRet = 4;
			break;
		}
		return iRet;
	}
}
