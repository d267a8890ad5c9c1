/*
 * Reads 14 bytes from offset 0 with ByteArray.toString rather than the IA5 reader.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;

public class VehicleRegistrationNumber {
	public String vehicleRegistrationNumber;
	
	public VehicleRegistrationNumber(byte[] buffer) {
		vehicleRegistrationNumber = ByteArray.toString(buffer, 0, 14);
	}
}
