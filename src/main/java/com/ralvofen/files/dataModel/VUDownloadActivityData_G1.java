/*
 * Reads a 4-byte downloading time at 0, an 18-byte full card number at 4 and a 36-byte name at 22,
 * so the buffer must hold 58 bytes.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

public class VUDownloadActivityData_G1 {
	public TimeReal downloadingTime;
	public FullCardNumber fullCardNumber;
	public String companyOrWorkshopName;
	
	public VUDownloadActivityData_G1(byte[] buffer) {
		downloadingTime = ByteArray.toTimeReal(buffer, 0);
		fullCardNumber = new FullCardNumber(ByteArray.subbyte(buffer, 4, 18));
		companyOrWorkshopName = ByteArray.toString(buffer, 22, 36);
	}
}
