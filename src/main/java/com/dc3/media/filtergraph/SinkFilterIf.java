/*
 * Filter with input pins, listed whole or per format; FilterGraph connects and disconnects these
 * pins.
 */
package com.dc3.media.filtergraph;

import com.dc3.media.format.MediaFormat;

import java.util.List;

public interface SinkFilterIf extends BaseFilterIf {
	
	int getNumInputPins();
	
	List<MediaFilterInputPinIf> getInputPins();
	
	List<MediaFilterInputPinIf> getInputPins(MediaFormat fmt);

}
