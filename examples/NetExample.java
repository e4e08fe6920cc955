/*
 * Builds a SIP INVITE that carries a parsed SDP offer, sends it between two TCPConnection objects
 * over a loopback socket pair, and parses it again on the receiving side. The sender writes a
 * "SIP" tag, then the byte length, then the bytes, in that order. The receiving listener sees the
 * tag and then reads the length and body off the same connection itself. A latch holds the main
 * thread until the receiver has printed the message.
 */
import com.dc3.net.sdp.SDPSessionDescription;
import com.dc3.net.sip.SIPInviteMessage;
import com.dc3.net.sip.SIPMessage;
import com.dc3.net.tcp.TCPConnection;
import com.dc3.net.tcp.TCPConnectionListener;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

/**
 * The net libraries: an SDP offer in a SIP INVITE crosses a TCP connection on this machine and is read back.
 */
public class NetExample {
	public static void main(String[] args) throws Exception {
		SDPSessionDescription offer = new SDPSessionDescription();
		offer.read(new LineNumberReader(new StringReader(
				"v=0\no=alice 2890844526 2890842807 IN IP4 127.0.0.1\ns=Call\ne=alice@localhost\n"
				+ "c=IN IP4 127.0.0.1\nt=0 0\nm=audio 49170 RTP/AVP 0\n")));
		SIPInviteMessage invite = new SIPInviteMessage(new byte[] {1}, "alice", new byte[] {2}, "bob");
		invite.setSessionDescription(offer);

		final CountDownLatch done = new CountDownLatch(1);
		// Port 0 lets the system pick a free port; the client connects to it, and accept() returns
		// the socket that the receiving connection wraps.
		try (ServerSocket server = new ServerSocket(0)) {
			TCPConnection client = new TCPConnection(new TCPConnectionListener() {
				public void messageReceived(TCPConnection c, String m, int r) {}
				public boolean clientConnected(TCPConnection c) { return true; }
			}, null);
			client.open("127.0.0.1", server.getLocalPort(), false);
			TCPConnection bob = new TCPConnection(new TCPConnectionListener() {
				public void messageReceived(TCPConnection c, String m, int r) {
					// Only the "SIP" tag starts a read; the length and body must follow on the
					// connection in the order the sender writes them.
					if (!m.equals("SIP"))
						return;
					try {
						byte[] b = new byte[c.receiveInteger()];
						c.receiveByteArray(b);
						SIPMessage msg = SIPMessage.createMessage(ByteBuffer.wrap(b));
						System.out.print("bob received " + b.length + " bytes:\n" + msg);
						done.countDown();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				public boolean clientConnected(TCPConnection c) { return true; }
			}, null);
			bob.open(server.accept(), false);

			byte[] bytes = invite.toArray();
			client.sendString3("SIP");
			client.sendInteger(bytes.length);
			client.sendByteArray(bytes);
			// await has no timeout, so main blocks until the receiver counts down.
			done.await();
			client.close();
		}
		System.exit(0);
	}
}
