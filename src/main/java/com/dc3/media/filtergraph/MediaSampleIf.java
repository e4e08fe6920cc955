package com.dc3.media.filtergraph;

import com.dc3.media.format.MediaFormat;

import javax.microedition.khronos.opengles.GL;

/**
 *  Implementations of this interface hold a reference to a media
 *  sample but not the data itself.
 */
public interface MediaSampleIf {
	
	byte[] lockData();
	
	void releaseData(boolean bModified);
	
	MediaFormat getMediaFormat();
	
	boolean isBufferInitialized();
	
	boolean create(GL ctx);
	
	/**
	 * FilterGraph.destroyGPUBuffer() always calls this on the GL thread.
	 */
	void destroy();
	
	void bindBuffer();
	
	void unbindBuffer();

}
