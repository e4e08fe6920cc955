/*
 * Checks that waitFor returns 1 when another thread calls set within the timeout, and -1 after
 * reset once the whole timeout has passed.
 */
package com.dc3.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WaitStateTest {
	@Test
	public void setWakesTheWaiterAndResetTimesOut() {
		final WaitState w = new WaitState();
		new Thread() {
			public void run() {
				try { Thread.sleep(50); } catch (InterruptedException e) {}
				w.set();
			}
		}.start();
		assertEquals(1, w.waitFor(5000));
		w.reset();
		long t0 = System.currentTimeMillis();
		assertEquals(-1, w.waitFor(100));
		assertEquals(true, System.currentTimeMillis() - t0 >= 100);
	}
}
