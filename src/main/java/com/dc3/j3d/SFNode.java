/*
 * Gives each scene node an ID, an active flag and a lock with one permit. Two nodes count as equal
 * when their IDs are equal.
 */
package com.dc3.j3d;

import java.util.Objects;
import java.util.concurrent.Semaphore;

/**
 * Base class for any scene node in a j3d scene graph.
 */
public class SFNode {

    /**
     * With one permit, only one holder at a time can get through lock(). The same thread can't
     * take it twice, and unlock() may come from any thread.
     */
    private Semaphore           m_cLock         = new Semaphore(1);
    private boolean             m_bIsActive     = false;
    private String              m_strID;
    
    public SFNode(String id) {

        m_strID  = id;
    }
    
    public void lock() {
        
        m_cLock.acquireUninterruptibly();
    }
    
    public void unlock() {
        
        m_cLock.release();
    }
    
    public void setActive(boolean b) {
        
        m_bIsActive = b;
    }
    
    public boolean isActive() {
        
        return m_bIsActive;
    }
    
    public String getID() {
        
        return m_strID;
    }
    
    @Override
    public boolean equals(Object o) {
        
        boolean bRet = false;
        
        if (o instanceof SFNode) {
            
            // Objects.equals lets two null IDs match instead of throwing.
            bRet = Objects.equals(m_strID, ((SFNode) o).m_strID);
        }
        
        return bRet;
    }
    
    @Override
    public int hashCode() {
       
        // This hashes the same ID that equals compares, so equal nodes give equal hashes.
        return m_strID.hashCode();
    }
}
