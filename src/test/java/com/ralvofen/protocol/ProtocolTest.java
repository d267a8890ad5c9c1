/*
 * Builds command frames with RalvofenProtocol and checks them with Packet.CheckChecksum, once for
 * valid frames and once for a frame with one changed byte.
 */
package com.ralvofen.protocol;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Frames as RalvofenProtocol builds them and Packet checks them */
public class ProtocolTest {

	@Test
	public void buildsFramesThatPassTheChecksum() {
		byte[] frame = RalvofenProtocol.sdFileRead(3, 7);
		// 0x55, code 0x9A, data length 4, then file 3 and block 7 as two-byte numbers, with the
		// checksum after them.
		assertArrayEquals(new byte[] { 0x55, (byte) 0x9A, 0, 4, 0, 3, 0, 7 }, Arrays.copyOf(frame, 8));
		assertTrue(Packet.CheckChecksum(frame));
		assertTrue(Packet.CheckChecksum(RalvofenProtocol.acknowledge()));
	}

	@Test
	public void refusesAFrameWithAChangedByte() {
		byte[] frame = RalvofenProtocol.sdFileArchived(3, true);
		// Byte 6 is the first data byte after the two-byte file id, so the data changes while the
		// checksum does not.
		frame[6] = 0;
		assertFalse(Packet.CheckChecksum(frame));
	}
}
