package com.dc3.io.msg;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Base class for a thread that processes queued messages on its own thread.
 * 
 * How to use:
 * 1. Extend this class.
 * 2. Implement nextMessage() however you'd like.
 * 3. The constructor starts the thread.
 * 4. stop() ends the processing loop and waits up to 2 seconds for the thread to finish;
 *    finalize() calls it.
 * 5. Use postMessage() to add a BasicMessage to the queue for processing. 
 * 
 */
public abstract class MessageThread implements Runnable {
    
	protected ConcurrentLinkedQueue<BasicMessage> m_cMsgQueue = new ConcurrentLinkedQueue<BasicMessage>();
	private final Object m_cSyncObj = new Object();
	private Thread m_cThread;
	private volatile boolean m_bKilled;
	
	public MessageThread() {
	
		this.start();
	}
	
    /**
     * Puts a message on the queue to be processed by the message thread. Synchronized because it is used by threads other
     * than the message thread.
     * 
     * @param msg
     *            Message to process.
     */
    public synchronized void postMessage(BasicMessage msg) {
        // Adding and notifying under the same lock the loop waits on means a post can't land
        // between the loop's empty check and its wait(), so no wakeup is lost.
        // ConcurrentLinkedQueue rejects null, so posting null throws.
        synchronized (m_cSyncObj) {
        	
            m_cMsgQueue.add(msg);       	        	    
            m_cSyncObj.notifyAll();            	            
        }
    }
	
	@Override
	protected void finalize() throws Throwable {
	
		stop();
	}
	
	public void start() {
		
	    m_bKilled = false;
	    m_cThread = new Thread(this);
	    m_cThread.start();
	}

	
	public void stop() {
	
		// wake the waiting loop so it sees the kill flag
		synchronized (m_cSyncObj) {
			// Setting the flag under the lock means the loop either sees it before waiting or is
			// already waiting and gets woken.
			m_bKilled = true;
			m_cSyncObj.notifyAll();
		}
		
		try {
		
			// Returns after at most 2000 ms even if the thread is still running; an interrupt here
			// is swallowed.
			m_cThread.join(2000);
		}
		catch (InterruptedException e) {}
	}
	
	public void run() {
	
	    while (!m_bKilled) {
	    	
	        synchronized (m_cSyncObj) {
	            // The whole queue is drained while holding the lock, so postMessage() callers
	            // block until nextMessage() finishes the current batch.
	            while (!m_cMsgQueue.isEmpty()) {
	                processMessages();
	                Thread.yield();
	            }
	
	            try {
	                // Rechecks the flag so a stop() that came after the outer test doesn't leave
	                // the thread waiting forever.
	                if (!m_bKilled) {
	                    m_cSyncObj.wait();
	                }
	            } catch (InterruptedException e) {}
	        }
	    }
	
	   System.out.println("MsgThread stopped ...");
	}
	
    private void processMessages() {
        BasicMessage msg;
        do {
    		
            // poll() returns null once the queue is empty, which ends the drain.
            msg = m_cMsgQueue.poll();
        
        	if (msg != null) {
            
        		nextMessage(msg);
        	}
        
        } while (msg != null);
    }
    
	protected abstract void nextMessage(BasicMessage msg);
}
