package com.ralvofen.protocol;

/**
 * Checks received frames, whose last byte is the checksum that Instruction writes.
 */
public class Packet {

	/**
	 * The checksum of the first length bytes: their sum, modulo 256.
	 */
	static byte checksum(byte[] frame, int length) {
		int sum = 0;
		for (int i = 0; i < length; i++) {
			sum += frame[i];
		}
		return (byte) sum;
	}

	public static boolean CheckChecksum(byte[] frame) {
		return frame.length > 0 && frame[frame.length - 1] == checksum(frame, frame.length - 1);
	}
}
