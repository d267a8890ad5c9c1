/*
 * Converts to and from java.util.Date; valueOf drops the milliseconds.
 */
package com.ralvofen.system;

import java.util.Date;

/**
 * A tachograph time: seconds since 1970-01-01 00:00 UTC, held in 4 bytes.
 */
public class TimeReal {
	public static final TimeReal minValue = new TimeReal(0);

	private final long seconds;

	public TimeReal(long seconds) {
		// Only the low 32 bits are kept, so -1 becomes 4294967295.
		this.seconds = seconds & 0xFFFFFFFFL;
	}

	public static TimeReal valueOf(Date date) {
		return new TimeReal(date.getTime() / 1000);
	}

	public long getSeconds() {
		return seconds;
	}

	public Date toDate() {
		return new Date(seconds * 1000);
	}
}
