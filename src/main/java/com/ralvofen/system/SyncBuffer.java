package com.ralvofen.system;

import java.io.ByteArrayOutputStream;

/**
 * The byte queue between a reading thread, which appends, and another thread, which takes bytes
 * from the front and clears it. Every method holds the buffer's lock.
 */
public class SyncBuffer {
	private byte[] data = new byte[0];
	private int position;

	public synchronized void appendBytes(byte[] bytes, int length) {
		ByteArrayOutputStream joined = new ByteArrayOutputStream();
		joined.write(data, position, data.length - position);
		joined.write(bytes, 0, length);
		data = joined.toByteArray();
		position = 0;
	}

	public synchronized int getLength() {
		return data.length - position;
	}

	/**
	 * Takes the first byte off the queue; check getLength first.
	 */
	public synchronized byte getByte() {
		return data[position++];
	}

	public synchronized void clear() {
		data = new byte[0];
		position = 0;
	}
}
