/*
 * Reads two consecutive 4-byte TimeReal values, the minimum at offset 0 and the maximum at offset
 * 4, from an 8-byte buffer.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

public class VUDownloadablePeriod {
	public TimeReal minDownloadableTime;
	public TimeReal maxDownloadableTime;
	
	public VUDownloadablePeriod(byte[] buffer) {
		minDownloadableTime = ByteArray.toTimeReal(buffer, 0);
		maxDownloadableTime = ByteArray.toTimeReal(buffer, 4);
	}
}
