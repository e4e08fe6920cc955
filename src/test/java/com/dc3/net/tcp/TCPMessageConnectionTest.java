/*
 * Checks, over a real loopback socket, that messages sent by one TCPMessageConnection arrive as
 * typed messages at the other, and that closing one side raises the disconnect callback on the
 * other. A ServerSocket on a free port supplies the accepted socket for the peer. Each listener
 * queues received messages and disconnects so the test thread can wait for them with a timeout.
 */
package com.dc3.net.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dc3.io.msg.BasicMessage;

import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TCPMessageConnectionTest {
	static class TestMessage extends BasicMessage {
		TestMessage(String s, int i, byte[] b) {
			addStringField("S", s);
			addIntegerField("I", i);
			addByteArrayField("B", b);
		}
	}

	static class Listener implements TCPMessageConnectionListener {
		LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
		public void messageReceived(TCPMessageConnection c, BasicMessage msg) { events.add(msg); }
		public boolean clientConnected(TCPMessageConnection c) { return true; }
		public boolean clientDisconnected(TCPMessageConnection c) { events.add("DISCONNECTED"); return true; }
	}

	@Test
	public void messagesCrossAndTheDisconnectIsHeard() throws Exception {
		// Port 0 lets the system pick a free port, which is read back with getLocalPort for the
		// client.
		ServerSocket server = new ServerSocket(0);
		Listener cl = new Listener(), sl = new Listener();
		TCPMessageConnection client = new TCPMessageConnection(cl, null);
		assertTrue(client.open("127.0.0.1", server.getLocalPort(), false));
		TCPMessageConnection peer = new TCPMessageConnection(sl, null);
		assertTrue(peer.open(server.accept(), false));

		TestMessage m = new TestMessage("hello", 42, new byte[] {1, 2, 3});
		client.sendMessage(m);
		// The test expects the first message to arrive with "hello", so this change, made after
		// the first sendMessage, must not reach it.
		m.setStringField("S", "again");
		// The test expects only the two messages in the peer's queue before the disconnect, so
		// these raw bytes produce no messageReceived event.
		client.sendByteArray(new byte[] {9, 9});
		client.sendMessage(m);
		client.flush();
		// poll gives null after 5 seconds without an event, which fails the instanceof check
		// instead of hanging.
		BasicMessage got = (BasicMessage)sl.events.poll(5, TimeUnit.SECONDS);
		assertTrue(got instanceof TestMessage);
		assertEquals("hello", got.getStringField("S").getValue());
		assertEquals(42, got.getIntegerField("I").getValue());
		assertArrayEquals(new byte[] {1, 2, 3}, got.getByteArrayField("B").getValue());
		got = (BasicMessage)sl.events.poll(5, TimeUnit.SECONDS);
		assertEquals("again", got.getStringField("S").getValue());

		client.close();
		assertEquals("DISCONNECTED", sl.events.poll(5, TimeUnit.SECONDS));
		server.close();
	}
}
