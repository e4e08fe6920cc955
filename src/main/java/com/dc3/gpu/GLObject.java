/*
 * Contract for GL-backed objects that are created, rendered and released against a GL context.
 */
package com.dc3.gpu;

import javax.microedition.khronos.opengles.GL;

public interface GLObject {
	
	@SuppressWarnings( "javadoc" )
	public void render( GL ctx );
	
	@SuppressWarnings( "javadoc" )
	public boolean create( GL ctx );
	
	@SuppressWarnings( "javadoc" )
	public void release();
	
}
