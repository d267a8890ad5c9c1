/*
 * Reads one TimeReal from offset 0 of the record buffer.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

public class CurrentDateTime {
	public TimeReal currentDateTime;
	
	public CurrentDateTime(byte[] buffer) {
		currentDateTime = ByteArray.toTimeReal(buffer, 0);
	}
}
