/*
 * Callback that receives FilterGraph event codes and the graph raising them.
 */
package com.dc3.media.filtergraph;

public interface FilterGraphListenerIf {
	void onFilterGraphEvent(int evt, FilterGraph graph);
}
