/*
 * Each test fixes one ByteArray rule by exact bytes, so a change in byte order, letter case or
 * padding fails here before it affects parsing. The last test runs SyncBuffer with a writer thread
 * and a reader that busy-waits.
 */
package com.ralvofen.system;

import com.ralvofen.devices.DeviceIdentity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The byte rules that the files, the frames and the device details rest on */
@RunWith(RobolectricTestRunner.class)
public class ByteArrayTest {

	@Test
	public void readsAndWritesBigEndianNumbers() {
		byte[] data = { 0x12, 0x34, 0x56, (byte) 0x89 };
		// Numbers are big-endian and unsigned, so 0x89 reads as 137, not -119; toUInt32 also takes
		// how many bytes to read.
		assertEquals(0x1234, ByteArray.toUInt16(data, 0));
		assertEquals(0x345689, ByteArray.toUInt24(data, 1));
		assertEquals(0x12345689L, ByteArray.toUInt32(data, 0, 4));
		assertEquals(0x89, ByteArray.toUInt8(data, 3));
		assertArrayEquals(new byte[] { 0x12, 0x34 }, ByteArray.fromUInt16(0x1234));
		assertArrayEquals(new byte[] { 0x34, 0x56, (byte) 0x89 }, ByteArray.fromUInt24(0x345689));
	}

	@Test
	public void writesUpperCaseHex() {
		byte[] data = { 0x55, (byte) 0xD3, 0x00 };
		// The arguments are offset, count and separator; without a separator the digits run
		// together.
		assertEquals("D3 00", ByteArray.toHexString(data, 1, 2, " "));
		assertEquals("55D3", ByteArray.toHexString(data, 0, 2));
	}

	@Test
	public void dropsPaddingOfTextFields() {
		byte[] identity = new byte[30];
		System.arraycopy(ByteArray.fromIA5String("20012345"), 0, identity, 0, 8);
		// The 26-byte field holds 20012345 followed by zeros, and the zeros are dropped.
		assertEquals("20012345", ByteArray.toIA5String(identity, 0, 26));
		// The 30-byte identity, with the serial first, must give device type 20.
		assertEquals(20, new DeviceIdentity(identity).getDeviceType());

		// Code page 7 is ISO 8859-7: 0xC1 is the Greek capital alpha
		byte[] name = { 7, (byte) 0xC1, 'B', ' ', 'C', ' ', ' ', 0 };
		// The first byte picks the charset for the rest; trailing spaces and the zero are dropped
		// while the inner spaces are kept.
		assertEquals("\u0391B C", ByteArray.toString(name, 0, name.length));
	}

	@Test
	public void keepsTimesInSecondsSince1970() {
		TimeReal time = TimeReal.valueOf(new Date(1741595400000L));
		byte[] bytes = ByteArray.fromTimeReal(time);
		// 1741595400 seconds is 0x67CEA308, written high byte first.
		assertArrayEquals(new byte[] { 0x67, (byte) 0xCE, (byte) 0xA3, 0x08 }, bytes);
		assertEquals(new Date(1741595400000L), ByteArray.toTimeReal(bytes, 0).toDate());
		DateF date = ByteArray.toDateF(new byte[] { 0x19, (byte) 0x80, 0x05, 0x17 }, 0);
		// BCD: each hex digit is one decimal digit, so 0x80 gives 80, not 128.
		assertEquals(1980 * 10000 + 5 * 100 + 17, date.year * 10000 + date.month * 100 + date.day);
	}

	@Test
	public void passesBytesBetweenThreadsInOrder() throws InterruptedException {
		SyncBuffer buffer = new SyncBuffer();
		Thread writer = new Thread(() -> {
			for (int i = 0; i < 1000; i++) {
				// Each call appends only the first two of the three bytes, so the zero never
				// enters the buffer and 2000 bytes arrive in all.
				buffer.appendBytes(new byte[] { (byte) i, (byte) (i + 1), 0 }, 2);
			}
		});
		writer.start();
		List<Byte> read = new ArrayList<>();
		// The reader spins on getLength and calls getByte only when a byte is waiting.
		while (read.size() < 2000) {
			if (buffer.getLength() > 0) {
				read.add(buffer.getByte());
			}
		}
		writer.join();
		for (int i = 0; i < 1000; i++) {
			// Pair i sits at 2i and 2i+1; the byte casts let values wrap past 255 the same way on
			// both sides.
			assertEquals((byte) i, (byte) read.get(2 * i));
			assertEquals((byte) (i + 1), (byte) read.get(2 * i + 1));
		}
		// clear empties the buffer even while a byte is still waiting.
		buffer.appendBytes(new byte[] { 1 }, 1);
		buffer.clear();
		assertEquals(0, buffer.getLength());
	}
}
