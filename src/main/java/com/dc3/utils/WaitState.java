package com.dc3.utils;

/**
 * A flag one thread waits for and another sets.
 */
public class WaitState {
	private boolean m_bSet;

	public synchronized void reset() {
		m_bSet = false;
	}

	public synchronized void set() {
		m_bSet = true;
		notifyAll();
	}

	/**
	 * @return 1 once set, -1 if millis passed first.
	 */
	public synchronized int waitFor(long millis) {
		long end = System.currentTimeMillis() + millis;
		long left = millis;
		while (!m_bSet && left > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				break;
			}
			left = end - System.currentTimeMillis();
		}
		return m_bSet ? 1 : -1;
	}
}
