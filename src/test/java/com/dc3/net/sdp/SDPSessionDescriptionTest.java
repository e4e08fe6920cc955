/*
 * Tests SDP session descriptions: parsing text line by line from a LineNumberReader, writing it
 * back with toString, comparing offers and answers with isReply and equals, and rejecting bad or
 * short input with SDPFormatException or EOFException. Each test builds its variants from OFFER
 * with String.replace, which changes every occurrence, so the replaced substrings must each occur
 * once in OFFER. The round-trip tests compare text exactly, so field order and values in OFFER
 * matter.
 */
package com.dc3.net.sdp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.LineNumberReader;
import java.io.StringReader;

import org.junit.Test;

public class SDPSessionDescriptionTest {
	/**
	 * The write-back assert needs this exact line order and bare newlines.
	 */
	static final String OFFER = "v=0\n"
			+ "o=alice 2890844526 2890842807 IN IP4 127.0.0.1\n"
			+ "s=Call\n"
			+ "i=A call between two terminals\n"
			+ "u=http://localhost/call\n"
			+ "e=alice@localhost\n"
			+ "p=+1 617 555 6011\n"
			+ "c=IN IP4 127.0.0.1\n"
			+ "t=2873397496 2873404696\n"
			+ "a=recvonly\n"
			+ "m=audio 49170 RTP/AVP 0\n"
			+ "m=video 51372/2 RTP/AVP 31\n";

	static SDPSessionDescription read(String text) throws Exception {
		SDPSessionDescription d = new SDPSessionDescription();
		d.read(new LineNumberReader(new StringReader(text)));
		return d;
	}

	@Test
	public void aFullDescriptionReadsAndWritesBackToTheSameText() throws Exception {
		SDPSessionDescription d = read(OFFER);
		// toString ends lines with CRLF; turning them into \n recovers the input text.
		assertEquals(OFFER, d.toString().replace("\r\n", "\n"));
		// 2890844526 is above the int maximum 2147483647, so the session id is a long.
		assertEquals(2890844526L, d.getOrigin().getSessionID());
		assertEquals("http://localhost/call", d.getURI().getValue());
		assertEquals("127.0.0.1", d.getConnectionInfo().getIP());
		SDPMediaField[] media = d.getMediaDescriptions();
		assertEquals(2, media.length);
		// The port field "51372/2" splits into base port 51372 and a count of 2 ports.
		assertEquals(51372, media[1].getBasePort());
		assertEquals(2, media[1].getNumPorts());
		assertEquals(31, media[1].getPayload());
		// Reading toString's output gives a description equal to the original.
		assertEquals(d, read(d.toString()));
	}

	@Test
	public void anAnswerOfTheSameSessionIsAReplyAndAnotherSessionIsNot() throws Exception {
		SDPSessionDescription offer = read(OFFER);
		// A different user, version and direction still make a reply, because the session id stays
		// the same; the next line changes the id, and the result is no longer a reply.
		assertTrue(read(OFFER.replace("alice 2890844526 2890842807", "bob 2890844526 2890842999")
				.replace("recvonly", "sendonly")).isReply(offer));
		assertFalse(read(OFFER.replace("2890844526", "1234")).isReply(offer));
		// Dropping one media line also stops the description from being a reply.
		assertFalse(read(OFFER.replace("m=video 51372/2 RTP/AVP 31\n", "")).isReply(offer));
		assertFalse(read(OFFER).isReply(null));
		String noConnection = OFFER.replace("c=IN IP4 127.0.0.1\n", "");
		// Without a connection line, a description replies to another that also lacks one, but not
		// to the offer that has it.
		assertTrue(read(noConnection).isReply(read(noConnection)));
		assertFalse(read(noConnection).isReply(offer));
		assertFalse(offer.equals(read(OFFER.replace("2890844526", "1234"))));
	}

	@Test
	public void bandwidthTimingKeyAndMediaLevelLinesKeepEveryMedia() throws Exception {
		String text = OFFER.replace("t=", "b=AS:128\nt=")
				.replace("a=recvonly\n", "r=604800 3600 0\nz=2882844526 -1h\nk=prompt\na=recvonly\n")
				.replace("m=video", "c=IN IP4 127.0.0.2\na=rtpmap:0 PCMU/8000\nm=video");
		SDPSessionDescription d = read(text);
		assertEquals(2, d.getMediaDescriptions().length);
		assertEquals("127.0.0.1", d.getConnectionInfo().getIP());
		assertEquals(text, d.toString().replace("\r\n", "\n"));
	}

	@Test
	public void shortLinesAreFormatErrorsAndEndOptionalParts() throws Exception {
		// Each variant leaves a line short of fields: a bare "c=IN", an origin without its version
		// and address, and an empty "t=".
		for (String bad : new String[] {OFFER.replace("c=IN IP4 127.0.0.1", "c=IN"), OFFER.replace("2890842807 IN IP4 127.0.0.1", ""),
				OFFER.replace("t=2873397496 2873404696", "t=")}) {
			try {
				read(bad);
				fail("read: " + bad);
			} catch (SDPFormatException e) {
			}
		}
		// A bare "m=video" line drops that media, while a trailing blank line loses none.
		assertEquals(1, read(OFFER.replace("m=video 51372/2 RTP/AVP 31", "m=video")).getMediaDescriptions().length);
		assertEquals(2, read(OFFER + "\n").getMediaDescriptions().length);
	}

	@Test
	public void fieldsAreReadOneAfterAnotherFromAStream() throws Exception {
		// Both fields read from one stream, so the first read must take its whole line, \r\n
		// included, and leave the stream at "s=".
		InputStream in = new ByteArrayInputStream("v=0\r\ns=Call\n".getBytes("UTF-8"));
		new SDPVersionField().read(in);
		SDPField name = new SDPSessionNameField();
		name.read(in);
		assertEquals("Call", name.getValue());
		try {
			// The stream is exhausted by now, so the read throws EOFException.
			name.read(in);
			fail("read past the end");
		} catch (EOFException e) {
		}
	}

	@Test(expected = SDPFormatException.class)
	public void aMalformedLineRaisesAFormatException() throws Exception {
		// "o alice" lacks the '=' after the type letter.
		read(OFFER.replace("o=alice", "o alice"));
	}

	@Test(expected = SDPFormatException.class)
	public void aDescriptionWithoutEmailOrPhoneIsRejected() throws Exception {
		// A description with neither an email line nor a phone line is rejected.
		read(OFFER.replace("e=alice@localhost\n", "").replace("p=+1 617 555 6011\n", ""));
	}
}
