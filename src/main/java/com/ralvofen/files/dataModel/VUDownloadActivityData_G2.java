/*
 * Like the _G1 layout, except that the card number block is 19 bytes because it carries a
 * generation byte, which moves the 36-byte name to offset 23 and makes the buffer 59 bytes.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

public class VUDownloadActivityData_G2 {
	public TimeReal downloadingTime;
	public FullCardNumberAndGeneration fullCardNumberAndGeneration;
	public String companyOrWorkshopName;	
	
	public VUDownloadActivityData_G2(byte[] buffer) {
		downloadingTime = ByteArray.toTimeReal(buffer, 0);
		fullCardNumberAndGeneration = new FullCardNumberAndGeneration(ByteArray.subbyte(buffer, 4, 19));
		companyOrWorkshopName = ByteArray.toString(buffer, 23, 36);
	}
}
