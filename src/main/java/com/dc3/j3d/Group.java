/*
 * Keeps a list of child nodes with no duplicates, guarded by this node's own lock. Each method
 * takes the lock and then releases it. The one exception is lockChildren(), which returns the live
 * list and holds the lock until releaseChildren() is called.
 */
package com.dc3.j3d;

import java.util.ArrayList;
import java.util.List;

/**
 * Scene node that holds a list of child nodes.
 */
public class Group extends SFNode {
    
    private ArrayList<SFNode>   m_lstChildren   = new ArrayList<SFNode>();

    public Group(String id) {

        super(id);
    }

    public boolean addChild(SFNode node) {
        
        boolean bRet = false;
        
        lock();
        // The check uses SFNode.equals, so a second node with the same ID is turned away and false
        // is returned.
        if (!m_lstChildren.contains(node)) {
            
            m_lstChildren.add(node);
            
            bRet = true;
        }
        unlock();
        
        return bRet;
    }
    
    public boolean removeChild(SFNode node) {
        
        boolean bRet = false;
        
        lock();
        if (m_lstChildren.contains(node)) {
            
            m_lstChildren.remove(node);
            
            bRet = true;
        }
        unlock();
        
        return bRet;
    }
    
    public void removeAllChildren() {
        
        lock();
        m_lstChildren.clear();
        unlock();
    }
    
    /**
     * Locks this node and returns its children; call releaseChildren() when done.
     */
    public List<SFNode> lockChildren() {
        
        // The lock has one permit and can't be entered twice. Calling addChild or any other
        // locking method on this group before releaseChildren() blocks forever.
        lock();
        
        return m_lstChildren;
    }
    
    public void releaseChildren() {
        
        unlock();
    }
    
    public SFNode findChild(String id) {
        
        SFNode cRet = null;
        
        lock();
        for (SFNode n : m_lstChildren) {
            
            // This finds the first child whose ID matches. If none matches, null is returned.
            if (n.getID().equals(id)) {
                
                cRet = n;
                break;
            }
        }
        unlock();
        
        return cRet;
    }
}
