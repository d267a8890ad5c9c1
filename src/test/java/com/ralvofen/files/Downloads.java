/*
 * Every file built here is made of fixed-width fields. Each card section is a two-byte tag, a zero
 * byte, a two-byte length and then its body. A text value shorter than its field is padded with
 * spaces, so parsers must drop the padding.
 */
package com.ralvofen.files;

import com.ralvofen.system.ByteArray;

import java.nio.charset.StandardCharsets;

/**
 * Builds small tachograph downloads for the tests: a card file's first sections (0002, 0501 with
 * the equipment type, 0520 identification) and a vehicle unit's 7601 overview, with 7612 for a
 * special vehicle unit.
 */
public final class Downloads {
	/**
	 * The one nation byte every download here carries, in the card identification and after the
	 * VIN.
	 */
	public static final int NATION_D = 13;

	private Downloads() {
	}

	public static byte[] driverCard(String cardNumber, String firstNames, String surname) {
		// 143 bytes: nation at 0, card number at 1 to 16, authority name at 17, surname at 65 and
		// first names at 101, each name taking 36 bytes.
		byte[] identification = cardIdentification(143, cardNumber);
		name(identification, 65, surname);
		name(identification, 101, firstNames);
		// The last six bytes, 137 to 142: four BCD bytes that ByteArray.toDateF reads as year,
		// month and day, then two language letters.
		System.arraycopy(new byte[] { 0x19, (byte) 0x80, 0x05, 0x17, 'e', 'n' }, 0, identification, 137, 6);
		return card(1, identification);
	}

	public static byte[] workshopCard(String cardNumber, String firstNames, String surname) {
		// 211 bytes, with the WORKSHOP name at 65, surname at 137 and first names at 173.
		byte[] identification = cardIdentification(211, cardNumber);
		name(identification, 65, "WORKSHOP");
		name(identification, 137, surname);
		name(identification, 173, firstNames);
		return card(2, identification);
	}

	public static byte[] vehicleUnit(String vin, String registration, boolean special) {
		byte[] overview = new byte[621];
		// VIN (17), nation and a 1 (2) and registration (13) make 32 bytes, placed at 388 and
		// ending at 420 inside the 621-byte overview.
		byte[] vehicle = ByteArray.concat(text(vin, 17), new byte[] { NATION_D, 1 }, text(registration, 13));
		System.arraycopy(vehicle, 0, overview, 388, vehicle.length);
		byte[] file = ByteArray.concat(new byte[] { 0x76, 0x01 }, overview);
		// The file is 623 bytes, or 626 with the trailing 7612 section.
		return special ? ByteArray.concat(file, new byte[] { 0x76, 0x12, 0 }) : file;
	}

	private static byte[] card(int equipmentType, byte[] identification) {
		byte[] application = new byte[10];
		// The first byte of the 0501 body is the equipment type: 1 for driver cards, 2 for
		// workshop cards.
		application[0] = (byte) equipmentType;
		return ByteArray.concat(section(0x0002, new byte[25]), section(0x0501, application), section(0x0520, identification));
	}

	private static byte[] cardIdentification(int length, String cardNumber) {
		byte[] identification = new byte[length];
		identification[0] = NATION_D;
		System.arraycopy(text(cardNumber, 16), 0, identification, 1, 16);
		name(identification, 17, "AUTHORITY");
		return identification;
	}

	private static byte[] section(int tag, byte[] body) {
		// For the driver identification the header is 05 20, 00, then 00 8F for its 143 bytes,
		// followed by the body.
		return ByteArray.concat(ByteArray.fromUInt16(tag), new byte[] { 0 }, ByteArray.fromUInt16(body.length), body);
	}

	/** A 36-byte name: code page 1, then the text padded with spaces */
	private static void name(byte[] target, int offset, String value) {
		target[offset] = 1;
		System.arraycopy(text(value, 35), 0, target, offset + 1, 35);
	}

	private static byte[] text(String value, int length) {
		// Pads with spaces up to length; a longer value comes back longer, and name copies only
		// its first 35 bytes.
		return String.format("%-" + length + "s", value).getBytes(StandardCharsets.ISO_8859_1);
	}
}
