/*
 * Reads a 17-character IA5 VIN at offset 0, the registration nation byte at 17 and a 14-byte
 * registration number at 18, using 32 bytes in all.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;

public class VehicleIdentification {
	public String vehicleIdentificationNumber;
	public byte vehicleRegistrationNation;
	public String vehicleRegistrationNumber;
	
	public VehicleIdentification(byte[] buffer) {
		vehicleIdentificationNumber = ByteArray.toIA5String(buffer, 0, 17);
		vehicleRegistrationNation = buffer[17];
		vehicleRegistrationNumber = ByteArray.toString(buffer, 18, 14);		
	}
}
