package com.dc3.media.filtergraph;

import java.util.concurrent.Semaphore;

/**
 * Basic implementation of a filter. This implementation can be used to create
 * filters in Android Java code.
 */
public abstract class AbstractBaseFilter implements BaseFilterIf
{
    protected FilterGraph m_cParent;
    protected Object m_cLock;

    /**
     * Default constructor.
     * 
     * @param cParent
     *            The FilterGraph on which this filter is used.
     */
    public AbstractBaseFilter( FilterGraph cParent )
    {
        m_cParent = cParent;
        // This is a one-permit Semaphore stored as an Object. Subclasses may synchronize on it, or
        // cast it to acquire and release.
        m_cLock  = new Semaphore(1);
    }


    public FilterGraph getParent()
    {
        return m_cParent;
    }
}
