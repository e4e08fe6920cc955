/*
 * Pin contract: its media format and its direction, either IN or OUT.
 */
package com.dc3.media.filtergraph;

import com.dc3.media.format.MediaFormat;

public interface MediaFilterPinIf {

	int IN = 1;
	int OUT = 2;
	
	MediaFormat mediaformat();
	
	int direction();
}
