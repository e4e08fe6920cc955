package com.dc3.media.format;

/**
 *  Base class for audio / video formats
 */
public class MediaFormat {
	
	public static final int VIDEO_FORMAT = 1;   ///< for video format type
	public static final int AUDIO_FORMAT = 2;   ///< for audio format type
	
	/**
	 * Any int is stored unchecked; a type other than VIDEO_FORMAT or AUDIO_FORMAT makes both
	 * isVideoFormat() and isAudioFormat() return false.
	 */
	private int m_iType;  ///< audio or video
	
	public MediaFormat(int type) {
		m_iType = type;
	}
	public int getMediaType() { return m_iType; }
	
	public boolean isVideoFormat() {
		boolean bRet = false;
		if (m_iType == VIDEO_FORMAT) {
			bRet = true;
		}
		return bRet;
	}
	
	public boolean isAudioFormat() {
		boolean bRet = false;
		if (m_iType == AUDIO_FORMAT) {
			bRet = true;
		}
		return bRet;
	}
}
