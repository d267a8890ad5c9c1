package com.ralvofen.system;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Byte array helpers. Numbers are big-endian, as in tachograph files and in the frames' length
 * field.
 */
public class ByteArray {

	public static int toUInt8(byte[] data, int offset) {
		return data[offset] & 0xFF;
	}

	public static int toUInt16(byte[] data, int offset) {
		return (int) toUInt32(data, offset, 2);
	}

	public static int toUInt24(byte[] data, int offset) {
		return (int) toUInt32(data, offset, 3);
	}

	/**
	 * Reads length bytes (1 to 4) as one unsigned number.
	 */
	public static long toUInt32(byte[] data, int offset, int length) {
		long value = 0;
		for (int i = 0; i < length; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}

	public static byte[] fromUInt16(int value) {
		return new byte[] { (byte) (value >> 8), (byte) value };
	}

	public static byte[] fromUInt24(int value) {
		return new byte[] { (byte) (value >> 16), (byte) (value >> 8), (byte) value };
	}

	/**
	 * Copies length bytes from offset; a range past the end throws.
	 */
	public static byte[] subbyte(byte[] data, int offset, int length) {
		byte[] result = new byte[length];
		System.arraycopy(data, offset, result, 0, length);
		return result;
	}

	public static byte[] concat(byte[]... arrays) {
		int length = 0;
		for (byte[] array : arrays) {
			length += array.length;
		}
		byte[] result = new byte[length];
		int position = 0;
		for (byte[] array : arrays) {
			System.arraycopy(array, 0, result, position, array.length);
			position += array.length;
		}
		return result;
	}

	/**
	 * Upper-case hex digits with nothing between the bytes: { 0x05, 0x01 } gives "0501".
	 */
	public static String toHexString(byte[] data, int offset, int length) {
		return toHexString(data, offset, length, "");
	}

	/**
	 * Upper-case hex digits with the separator between the bytes: { 0xD3, 0x00 } and " " give
	 * "D3 00".
	 */
	public static String toHexString(byte[] data, int offset, int length, String separator) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < length; i++) {
			if (i > 0) {
				text.append(separator);
			}
			text.append(String.format("%02X", data[offset + i] & 0xFF));
		}
		return text.toString();
	}

	/**
	 * IA5 (7-bit) text with the field's trailing padding (spaces and zero bytes) dropped.
	 */
	public static String toIA5String(byte[] data, int offset, int length) {
		int end = offset + length;
		while (end > offset && (data[end - 1] == 0 || data[end - 1] == ' ')) {
			end--;
		}
		return new String(data, offset, end - offset, StandardCharsets.US_ASCII);
	}

	public static byte[] fromIA5String(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/**
	 * A tachograph name: the first byte is the code page (the part of ISO 8859), the rest the text,
	 * with its trailing padding (spaces and zero bytes) dropped. An unknown code page reads as
	 * part 1.
	 */
	public static String toString(byte[] data, int offset, int length) {
		int end = offset + length;
		while (end > offset + 1 && (data[end - 1] == 0 || data[end - 1] == ' ')) {
			end--;
		}
		Charset charset = StandardCharsets.ISO_8859_1;
		try {
			charset = Charset.forName("ISO-8859-" + toUInt8(data, offset));
		} catch (IllegalArgumentException e) {
			// Code page 0, 255 or a part this system lacks
		}
		return new String(data, offset + 1, end - offset - 1, charset);
	}

	public static TimeReal toTimeReal(byte[] data, int offset) {
		return new TimeReal(toUInt32(data, offset, 4));
	}

	public static byte[] fromTimeReal(TimeReal time) {
		long seconds = time.getSeconds();
		return new byte[] { (byte) (seconds >> 24), (byte) (seconds >> 16), (byte) (seconds >> 8), (byte) seconds };
	}

	public static DateF toDateF(byte[] data, int offset) {
		return new DateF(subbyte(data, offset, 4));
	}
}
