package com.dc3.media.filtergraph;

import javax.microedition.khronos.opengles.GL;

/**
 * A filter belongs to a FilterGraph. create() and render() receive the GL context, and GL contexts
 * are bound to one thread, so call them where that context is current. create() and start() report
 * failure through their return value.
 */
public interface BaseFilterIf
{

    /**
     * Creates the filter.
     * 
     * @param cGL
     *            The GL context.
     * @param width
     *            The width.
     * @param height
     *            The height.
     * @return Returns true on success.
     */
    public abstract boolean create( GL cGL, int width, int height );

    /**
     * Destroys the filter.
     */
    public abstract void destroy();

    /**
     * Renders the filter.
     * 
     * @param cGL
     *            The GL context.
     */
    public abstract void render( GL cGL );

    /**
     * Starts the filter.
     * 
     * @return Returns true on success.
     * @see pause, stop
     */
    public abstract boolean start();

    /**
     * Pauses processing of the filter.
     */
    public abstract void pause();

    /**
     * Stops the filter.
     * 
     * @see start
     */
    public abstract void stop();

    /**
     * Returns the name of this filter.
     * 
     * @return The name of the filter.
     */
    public abstract String getName();

    /**
     * Returns the UI component of the filter.
     * 
     * @return the FilterUIComponent.
     * @see FilterUIComponent
     */
    public abstract FilterUIComponent getUIComponent();

    /**
     * Sets the UI component of the filter.
     * 
     * @param pComponent
     *            The component.
     * @see FilterUIComponent, getUIComponent
     */
    public abstract void setUIComponent( FilterUIComponent pComponent );

}
