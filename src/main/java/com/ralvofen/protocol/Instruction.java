package com.ralvofen.protocol;

import com.ralvofen.system.ByteArray;

/**
 * One command frame: 0x55, the instruction code, the 2-byte data length, the data, then the
 * checksum of all the bytes before it.
 */
public class Instruction {
	public static final byte START = 0x55;

	private final byte code;
	private final byte[] data;

	public Instruction(byte code) {
		this(code, new byte[0]);
	}

	public Instruction(byte code, byte[] data) {
		this.code = code;
		this.data = data;
	}

	public byte[] ToBytes() {
		byte[] frame = ByteArray.concat(new byte[] { START, code }, ByteArray.fromUInt16(data.length), data, new byte[1]);
		frame[frame.length - 1] = Packet.checksum(frame, frame.length - 1);
		return frame;
	}
}
