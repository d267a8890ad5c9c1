/*
 * Reads 17 IA5 characters from the start of the buffer as the VIN.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;

public class VehicleIdentificationNumber {
	public String vehicleIdentificationNumber;
	
	public VehicleIdentificationNumber(byte[] buffer) {
		vehicleIdentificationNumber = ByteArray.toIA5String(buffer, 0, 17);
	}
}
