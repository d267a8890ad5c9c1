package com.ralvofen.system;

/**
 * A tachograph date: 4 BCD bytes, yyyy then mm then dd (2024-03-15 is 20 24 03 15).
 */
public class DateF {
	public final int year;
	public final int month;
	public final int day;

	public DateF(byte[] data) {
		year = bcd(data[0]) * 100 + bcd(data[1]);
		month = bcd(data[2]);
		day = bcd(data[3]);
	}

	private static int bcd(byte value) {
		return ((value >> 4) & 0x0F) * 10 + (value & 0x0F);
	}
}
