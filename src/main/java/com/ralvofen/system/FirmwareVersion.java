/*
 * Parses a device version array into major, minor, edition and resources, and formats them as
 * text.
 */
package com.ralvofen.system;

public class FirmwareVersion {
	
	private int major;
	private int minor;
	private char edition;
	private int resources;
	
	public FirmwareVersion(byte[] version) {
		this.major = version[0];
		this.minor = version[1];
		// Two bytes carry no edition, so 'S' is used; otherwise byte 2 is read unsigned.
		if (version.length == 2)
			this.edition = 'S';
		else
			this.edition = (char)(version[2] & 0xff);
		// Resources are read only from a five-byte array; three or four bytes leave it 0.
		if (version.length == 5)
			resources = ByteArray.toUInt16(version, 3);
		else
			resources = 0;
	}
	
	public int getMajor() { return this.major; } 
	public int getMinor() { return this.minor; }
	public int getResources() { return this.resources; }
	public char getEdition() { return this.edition; }
	
	@Override
	public String toString() {
		// For example, 1, 5, 'S' gives "1.05 S", and with resources 12 it gives "1.05.012 S".
		if (resources == 0)
			return String.format("%1$d.%2$02d %3$c", major, minor, edition).trim();
		else
			return String.format("%1$d.%2$02d.%4$03d %3$c", major, minor, edition, resources).trim();
	}
	
}
