/*
 * Tests the binary SIP messages: each subclass is written with toArray and read back through
 * SIPMessage.createMessage, which must rebuild the same subclass from the bytes. roundTrip checks
 * the shared header fields and that re-encoding gives identical bytes, and the other tests check
 * refusal of unknown types and cut buffers, plus SIPUserRecord expiry.
 */
package com.dc3.net.sip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dc3.net.sdp.SDPSessionDescription;

import java.io.LineNumberReader;
import java.io.StringReader;
import java.nio.ByteBuffer;

import org.junit.Test;

public class SIPMessageTest {
	/**
	 * The two terminal ids differ in length (4 and 3 bytes), so a round trip that lost a length
	 * would show.
	 */
	static final byte[] A = {1, 2, 3, 4}, B = {9, 8, 7};

	/** The message to bytes and back: the same type, fields and bytes. */
	static SIPMessage roundTrip(SIPMessage m, int type) {
		m.setTimeStamp(1234567890123L);
		m.setSeqNum(41);
		// The sequence number goes from 41 to 42, which the assert below expects.
		m.increaseSeqNum();
		SIPMessage r = SIPMessage.createMessage(ByteBuffer.wrap(m.toArray()));
		assertSame(m.getClass(), r.getClass());
		assertEquals(type, r.getType());
		assertEquals(1234567890123L, r.getTimeStamp());
		assertEquals(42, r.getSeqNum());
		assertArrayEquals(A, r.getSenderTermID());
		assertArrayEquals(B, r.getReceiverTermID());
		assertEquals("alice", r.getSendUser());
		assertEquals("bob", r.getReceiveUser());
		// Identical bytes after re-encoding show that no field was dropped or reordered.
		assertArrayEquals(m.toArray(), r.toArray());
		return r;
	}

	@Test
	public void everyMessageTypeGoesToBytesAndBack() throws Exception {
		roundTrip(new SIPRegisterMessage(A, "alice", B, "bob"), SIPMessage.REGISTER);
		roundTrip(new SIPRejectMessage(A, "alice", B, "bob"), SIPMessage.REJECT);
		roundTrip(new SIPOkMessage(A, "alice", B, "bob"), SIPMessage.OK);
		roundTrip(new SIPRingingMessage(A, "alice", B, "bob"), SIPMessage.RINGING);
		roundTrip(new SIPByeMessage(A, "alice", B, "bob"), SIPMessage.BYE);
		roundTrip(new SIPHangUpMessage(A, "alice", B, "bob"), SIPMessage.HANGUP);
		roundTrip(new SIPPingMessage(A, "alice", B, "bob"), SIPMessage.PING);
		assertEquals("busy", ((SIPErrorMessage)roundTrip(new SIPErrorMessage(A, "alice", B, "bob", "busy"), SIPMessage.ERROR)).getDescription());
		assertEquals("spam", ((SIPKickUserMessage)roundTrip(new SIPKickUserMessage(A, "alice", B, "bob", "spam"), SIPMessage.KICKUSER)).getReason());
		assertEquals("bo", ((SIPQueryUserMessage)roundTrip(new SIPQueryUserMessage(A, "alice", B, "bob", "bo"), SIPMessage.QUERYUSER)).getUserName());
		assertEquals(5004, ((SIPPortChangeMessage)roundTrip(new SIPPortChangeMessage(A, "alice", B, "bob", 5004), SIPMessage.PORTCHANGE)).getPort());
		assertEquals(5006, ((SIPPortChangeConfirmMessage)roundTrip(new SIPPortChangeConfirmMessage(A, "alice", B, "bob", 5006), SIPMessage.PORTCHANGE_CONFIRM)).getPort());

		SDPSessionDescription sdp = new SDPSessionDescription();
		// This is a minimal description with an email line, a connection, timing and one audio
		// media.
		sdp.read(new LineNumberReader(new StringReader("v=0\no=alice 7 7 IN IP4 127.0.0.1\ns=Call\ne=alice@localhost\nc=IN IP4 127.0.0.1\nt=0 0\nm=audio 49170 RTP/AVP 0\n")));
		SIPInviteMessage invite = new SIPInviteMessage(A, "alice", B, "bob");
		invite.setSessionDescription(sdp);
		assertEquals(sdp, ((SIPInviteMessage)roundTrip(invite, SIPMessage.INVITE)).getSessionDescription());
		SIPAcceptMessage accept = new SIPAcceptMessage(A, "alice", B, "bob");
		accept.setSessionDescription(sdp);
		// The accepted description read back must be a reply to the one sent.
		assertTrue(((SIPAcceptMessage)roundTrip(accept, SIPMessage.ACCEPT)).getSessionDescription().isReply(sdp));
		// "x" is not valid SDP, and the test expects both toString results to show null for the
		// description.
		invite.setByteArrayField("sdp", "x".getBytes());
		accept.setByteArrayField("sdp", "x".getBytes());
		assertTrue(invite.toString().contains("null") && accept.toString().contains("null"));

		SIPUserRecord rec = new SIPUserRecord("carol", new byte[] {5, 6}, "127.0.0.1", 5060);
		SIPUserRecordMessage m = rec.toSIPMessage(A, "alice", B, "bob");
		// The record count is a separate field from the record itself.
		m.setNumRecords(1);
		SIPUserRecordMessage r = (SIPUserRecordMessage)roundTrip(m, SIPMessage.USERRECORD);
		assertEquals(1, r.getNumRecords());
		assertEquals(rec, r.getRecord());
		assertArrayEquals(new byte[] {5, 6}, r.getRecord().getTerminalID());
		// createMessage is called directly here, because roundTrip would overwrite the sequence
		// number with 42.
		m.setNumRecords(9);
		m.setSeqNum(31);
		r = (SIPUserRecordMessage)SIPMessage.createMessage(ByteBuffer.wrap(m.toArray()));
		assertEquals(9, r.getNumRecords());
		assertEquals(31, r.getSeqNum());
	}

	@Test
	public void unknownTypesAndShortBuffersAreRefused() throws Exception {
		byte[] bytes = new SIPOkMessage(A, "alice", B, "bob").toArray();
		// The test treats the first byte as the type; 16 is no known type, so createMessage
		// returns null.
		bytes[0] = 16;
		assertNull(SIPMessage.createMessage(ByteBuffer.wrap(bytes)));
		// Type 0 makes a message that is not valid.
		assertFalse(new SIPMessage(0, A, "alice", B, "bob").isValid());
		// A message cut to 40 bytes must throw BufferUnderflowException, not yield a partial
		// message.
		byte[] cut = java.util.Arrays.copyOf(new SIPErrorMessage(A, "alice", B, "bob", "busy").toArray(), 40);
		try {
			SIPMessage.createMessage(ByteBuffer.wrap(cut));
			throw new AssertionError("a cut message was read");
		} catch (java.nio.BufferUnderflowException e) {
		}
		byte[] record = new SIPUserRecord("carol", A, "127.0.0.1", 5060).toSIPMessage(A, "alice", B, "bob").toArray();
		// ISO-8859-1 maps each byte to one char, so indexOf gives the byte offset of "carol"; the
		// 4 bytes before it become -1, and reading a negative length must underflow.
		ByteBuffer.wrap(record).putInt(new String(record, "ISO-8859-1").indexOf("carol") - 4, -1);
		try {
			SIPMessage.createMessage(ByteBuffer.wrap(record));
			throw new AssertionError("a negative user length was read");
		} catch (java.nio.BufferUnderflowException e) {
		}
	}

	@Test
	public void userRecordsExpireAMinuteAfterTheirRefreshButTheMasterServerNever() throws Exception {
		// now is taken before the record is made, so the record's stamp is at least now; expiry at
		// now + 61000 then holds as long as the record is made within a second.
		long now = System.currentTimeMillis();	// no later than the record's time stamp
		SIPUserRecord rec = new SIPUserRecord("carol", new byte[] {5, 6}, "127.0.0.1", 5060);
		// The FQN is the name, "@", then each terminal id byte followed by a space.
		assertEquals("carol@5 6 ", rec.getFQN());
		// At exactly 60000 ms the record still lives; at 61000 ms it has expired.
		assertFalse(rec.hasExpired(now + 60000));
		assertTrue(rec.hasExpired(now + 61000));
		// A refresh restarts the minute from the given time.
		rec.refresh(now + 61000);
		assertFalse(rec.hasExpired(now + 62000));
		// A record named MasterServer has not expired even an hour later.
		assertFalse(new SIPUserRecord("MasterServer", A, "127.0.0.1", 5060).hasExpired(now + 3600000));
	}
}
