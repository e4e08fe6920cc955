package com.dc3.media.filtergraph;

import com.dc3.media.format.MediaFormat;

/**
 * FilterGraph connects a pin only while isConnected() is false and isFormatSupported() accepts one
 * of the source's output formats.
 */
public interface MediaFilterInputPinIf extends MediaFilterPinIf {
	/**
	 *  Passes samples to this input pin.
	 */
	boolean pushData(MediaSampleIf[] samples);
	/**
	 *  Try to connect this pin to the given source filter
	 */
	boolean connect(SourceFilterIf sender);
	/**
	 *  @return TRUE if this input pin supports the given format otherwise FALSE
	 */
	boolean isFormatSupported(MediaFormat fmt);
	/**
	 *  @return TRUE if this input pin is connected, FALSE otherwise
	 */
	boolean isConnected();
	/**
	 *  Disconnects this input pin.
	 */
	void disconnect();
}
