package com.dc3.media.filtergraph;

import com.dc3.media.format.MediaFormat;

import java.util.List;

public interface SourceFilterIf extends BaseFilterIf {

	int getNumOutputPins();
	/**
	 *  Connects this filter's output to the given downstream input pin.
	 */
	boolean connectPin(MediaFilterInputPinIf inputpin);

	/**
	 * FilterGraph.disconnect() calls this on every source filter in the graph.
	 */
	void disconnectPin();
	// get a list of all media formats this filter can produce
	List<MediaFormat> getSupportedOutputFormats();
}
