/*
 * Stand-in support: reads and writes the frames of the project's own Instruction and Packet for
 * the stand-in key (DigiFobStandIn) and the stand-in upload server (UploadServerStandIn).
 */
package com.ralvofen.stubs;

import com.ralvofen.protocol.Instruction;
import com.ralvofen.protocol.Packet;
import com.ralvofen.system.ByteArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class Frames {
	static final byte DATA = (byte) 0xA0;
	static final byte ERROR = (byte) 0xAE;

	private Frames() {
	}

	/**
	 * The next whole frame (start byte, code, length, data, checksum), skipping bytes before the
	 * start byte; null when the stream ends.
	 */
	static byte[] read(InputStream in) throws IOException {
		int b;
		do {
			b = in.read();
			if (b < 0) {
				return null;
			}
		} while (b != 0x55);
		byte[] header = { 0x55, (byte) in.read(), (byte) in.read(), (byte) in.read() };
		byte[] rest = in.readNBytes(ByteArray.toUInt16(header, 2) + 1);
		return ByteArray.concat(header, rest);
	}

	static byte code(byte[] frame) {
		return frame[1];
	}

	static byte[] data(byte[] frame) {
		return ByteArray.subbyte(frame, 4, frame.length - 5);
	}

	static boolean valid(byte[] frame) {
		return frame.length == ByteArray.toUInt16(frame, 2) + 5 && Packet.CheckChecksum(frame);
	}

	static void reply(OutputStream out, byte[] data) throws IOException {
		out.write(new Instruction(DATA, data).ToBytes());
		out.flush();
	}

	static void error(OutputStream out, int high, int low) throws IOException {
		out.write(new Instruction(ERROR, new byte[] { (byte) high, (byte) low }).ToBytes());
		out.flush();
	}
}
