/*
 * Tests TCPConnection, TCPDataConnection and TCPMessageConnection over loopback sockets. Listener
 * reads the value each command string announces and records it, and the echoing listener sends it
 * back with the same send helper, so one exchange checks both directions and the order of values.
 * Other tests check that an SSL open of a plain socket throws SecurityException, that SSL opens
 * succeed only to the host a generated certificate names, and that a large raw transfer reports
 * progress and ends with a disconnect.
 */
package com.dc3.net.tcp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

public class TCPConnectionTest {
	/** Reads the value each command string announces; the echoing side sends it back the same way. */
	static class Listener implements TCPConnectionListener {
		/**
		 * Both values and IOExceptions go on this queue, so a failed read surfaces in the test
		 * thread.
		 */
		final LinkedBlockingQueue<Object> received = new LinkedBlockingQueue<Object>();
		final boolean echo;
		Listener(boolean echo) { this.echo = echo; }

		public boolean clientConnected(TCPConnection c) { return true; }

		public void messageReceived(TCPConnection c, String msg, int result) {
			try {
				Object value = msg;
				// A typed command is followed by its value; any other string is recorded as it is.
				if (msg.equals("STR"))
					value = c.receiveString();
				else if (msg.equals("INT"))
					value = c.receiveInteger();
				else if (msg.equals("LONG"))
					value = c.receiveLong();
				else if (msg.equals("BYTES")) {
					// The length comes first, then exactly that many bytes.
					byte[] b = new byte[c.receiveInteger()];
					c.receiveByteArray(b);
					value = b;
				}
				received.add(value);
				// The disconnect notice is recorded but never echoed.
				if (echo && !msg.equals(TCPConnection.CLIENT_DISAPPEARED))
					send(c, msg, value);
			} catch (IOException e) {
				received.add(e);
			}
		}
	}

	static void send(TCPConnection c, String cmd, Object value) throws IOException {
		c.sendString3(cmd);
		// A plain command equal to its value is sent alone, and the Listener records the command
		// string itself.
		if (value instanceof String && !value.equals(cmd))
			c.sendString((String)value);
		else if (value instanceof Integer)
			c.sendInteger((Integer)value);
		else if (value instanceof Long)
			c.sendLong((Long)value);
		else if (value instanceof byte[]) {
			c.sendInteger(((byte[])value).length);
			c.sendByteArray((byte[])value);
		}
		// The flush pushes the buffered bytes to the peer now.
		c.flush();
	}

	@Test
	public void stringsNumbersAndBytesGoBothWaysAndTheCloseIsHeard() throws Exception {
		// Port 0 asks for any free port.
		try (ServerSocket server = new ServerSocket(0)) {
			Listener mine = new Listener(false), peers = new Listener(true);
			TCPConnection client = new TCPConnection(mine, null);
			// The client connects before accept is called; the backlog holds the connection, and
			// accept then hands the server end to peer.
			assertTrue(client.open("127.0.0.1", server.getLocalPort(), false));
			TCPConnection peer = new TCPConnection(peers, null);
			assertTrue(peer.open(server.accept(), false));
			assertEquals("127.0.0.1", peer.getClientIP().getHostAddress());

			// -123456 checks the sign, and (1L << 40) + 5 = 1099511627781 does not fit in an int.
			Object[] values = {"hello world", -123456, (1L << 40) + 5, new byte[] {1, 2, 3}, "plain"};
			String[] cmds = {"STR", "INT", "LONG", "BYTES", "plain"};
			for (int i = 0; i < values.length; i++)
				send(client, cmds[i], values[i]);
			// The echoing side receives the originals first, and mine then receives the echoes in
			// the same order.
			for (Listener l : new Listener[] {peers, mine})
				for (Object v : values) {
					Object got = l.received.poll(5, TimeUnit.SECONDS);
					if (v instanceof byte[])
						assertArrayEquals((byte[])v, (byte[])got);
					else
						assertEquals(v, got);
				}

			client.close();
			// Closing the client must make the peer's listener receive CLIENT_DISAPPEARED.
			assertEquals(TCPConnection.CLIENT_DISAPPEARED, peers.received.poll(10, TimeUnit.SECONDS));
		}
	}

	@Test(expected = SecurityException.class)
	public void anSSLOpenOfAPlainSocketIsRefused() throws Exception {
		try (ServerSocket server = new ServerSocket(0); Socket s = new Socket("127.0.0.1", server.getLocalPort())) {
			new TCPConnection(new Listener(false), null).open(s, true);
		}
	}

	/** A key store with one self-signed certificate for the host name localhost. */
	static KeyStore localhostKeys() throws Exception {
		File f = File.createTempFile("localhost", ".p12");
		// createTempFile makes an empty file; deleting it leaves only the path, where keytool
		// writes the new store.
		f.delete();
		// keytool from the running JDK creates an RSA key pair with a self-signed certificate
		// whose common name and DNS alternative name are localhost.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "server", "-keyalg", "RSA",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
				"-keystore", f.getPath(), "-storepass", "secret").inheritIO().start();
		// A nonzero exit code means no store was written.
		assertEquals(0, p.waitFor());
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(f)) {
			ks.load(in, "secret".toCharArray());
		}
		f.delete();
		return ks;
	}

	@Test
	public void anSSLConnectionOpensOnlyToTheHostItsServerCertificateNames() throws Exception {
		KeyStore ks = localhostKeys();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "secret".toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);
		// TCPDataConnection takes the default factory: it trusts the certificate
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A trust manager built from the same store trusts the self-signed certificate.
		tmf.init(ks);
		SSLContext trusting = SSLContext.getInstance("TLS");
		trusting.init(null, tmf.getTrustManagers(), null);
		// This sets the default for the whole JVM, so every later SSL socket made with the default
		// factory trusts this certificate.
		SSLContext.setDefault(trusting);
		final SSLServerSocket server = (SSLServerSocket)serverContext.getServerSocketFactory().createServerSocket(0);
		final List<Socket> clients = new ArrayList<Socket>();
		// The accept loop handshakes with each client; a failed handshake is ignored so that the
		// loop goes on, and closing the server ends the loop.
		new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						SSLSocket c = (SSLSocket)server.accept();
						clients.add(c);
						try {
							c.startHandshake();
						} catch (IOException e) {
						}
					}
				} catch (IOException e) {
				}
			}
		}).start();
		int port = server.getLocalPort();
		assertTrue(new TCPConnection(new Listener(false), ks).open("localhost", port, true));
		assertFalse(new TCPConnection(new Listener(false), ks).open("127.0.0.1", port, true));
		TCPDataConnectionListener dl = new TCPDataConnectionListener() {
			public void dataSendComplete(TCPDataConnection c, int n) {}
			public void dataReceiveComplete(TCPDataConnection c, byte[] msg) {}
			public void receiveProgress(TCPDataConnection c, int n) {}
			public boolean clientConnected(TCPDataConnection c) { return true; }
			public boolean clientDisconnected(TCPDataConnection c) { return true; }
		};
		assertTrue(new TCPDataConnection(dl).open("localhost", port, true));
		assertFalse(new TCPDataConnection(dl).open("127.0.0.1", port, true));
		TCPMessageConnectionListener ml = new TCPMessageConnectionTest.Listener();
		assertTrue(new TCPMessageConnection(ml, ks).open("localhost", port, true));
		assertFalse(new TCPMessageConnection(ml, ks).open("127.0.0.1", port, true));
		// Closing the server makes accept throw, which ends the thread.
		server.close();
	}

	@Test
	public void rawDataArrivesWithProgressAndTheEndIsHeard() throws Exception {
		try (ServerSocket server = new ServerSocket(0)) {
			final List<Integer> progress = new ArrayList<Integer>();
			final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
			final List<Integer> sent = new ArrayList<Integer>();
			// A one-element array lets the anonymous listener see the connection assigned after it
			// is created.
			final TCPDataConnection[] receiving = new TCPDataConnection[1];
			// what the receiving side hears is recorded; only the sender sends
			TCPDataConnectionListener l = new TCPDataConnectionListener() {
				public void dataSendComplete(TCPDataConnection c, int n) { sent.add(n); }
				// Both ends share the listener, so only events on the receiving end are recorded.
				public void dataReceiveComplete(TCPDataConnection c, byte[] msg) { if (c == receiving[0]) events.add(msg); }
				public void receiveProgress(TCPDataConnection c, int n) { if (c == receiving[0]) progress.add(n); }
				public boolean clientConnected(TCPDataConnection c) { return true; }
				public boolean clientDisconnected(TCPDataConnection c) { if (c == receiving[0]) events.add("DISCONNECTED"); return true; }
			};
			TCPDataConnection sender = new TCPDataConnection(l);
			assertTrue(sender.open("127.0.0.1", server.getLocalPort(), false));
			receiving[0] = new TCPDataConnection(l);
			assertTrue(receiving[0].open(server.accept(), false));

			byte[] data = new byte[100000];
			Arrays.fill(data, (byte)7);
			sender.sendByteArray(data);
			// One completion for the full 100000 bytes is already listed when sendByteArray
			// returns.
			assertEquals(Arrays.asList(100000), sent);
			// Closing after the send lets the data arrive first and the disconnect after it, the
			// order the asserts expect.
			sender.close();
			assertArrayEquals(data, (byte[])events.poll(10, TimeUnit.SECONDS));
			assertEquals("DISCONNECTED", events.poll(10, TimeUnit.SECONDS));
			// The last progress value is the total, and more than one call shows that the data
			// arrived in pieces.
			assertEquals(100000, (int)progress.get(progress.size() - 1));
			assertTrue(progress.size() > 1);
		}
	}
}
