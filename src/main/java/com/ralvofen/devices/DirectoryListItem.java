/*
 * Holds one entry of a device's file directory and decodes its display name and identification
 * from the entry's raw bytes, using offsets chosen by the file type.
 */
package com.ralvofen.devices;

import android.text.TextUtils;

import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

public class DirectoryListItem 
{
	private int fileID;
	private int type;
	private int size;
	private TimeReal downloadDate;
	private String name;
	private String identification;
	
	public DirectoryListItem(int fileID, byte equipmentType, byte fileType, int fileSize, TimeReal downloadDate, byte[] fileData)
	{
		this.fileID = fileID;
		// Masked to 0 to 255 so the switch compares positive file-type codes.
		this.type = fileType & 0xFF;		
		this.size = fileSize;
		this.downloadDate = downloadDate;
		// Any other type leaves name and identification null.
		switch(type)
		{
			case DeviceFile.FILE_TYPE_VEHICLE_UNIT:
				//name, identification
				identification = ByteArray.toIA5String(fileData, 14, 17);
				name = ByteArray.toString(fileData, 0, 14);
				break;
			case DeviceFile.FILE_TYPE_DRIVER_CARD:
			case DeviceFile.FILE_TYPE_WORKSHOP_CARD:
				//name, identification
				identification = ByteArray.toIA5String(fileData, 0, 16);
				CharSequence fN = ByteArray.toString(fileData, 16, 36);
				CharSequence sN = ByteArray.toString(fileData, 52, 36);
				// The two 36-byte name parts are joined by a space and trimmed at both ends.
				name = TextUtils.concat(fN, " ", sN).toString().trim();
				break;
			case DeviceFile.FILE_TYPE_CUSTOM:
				name = ByteArray.toString(fileData, 0, fileData.length);
				break;
		}
	}
	
	public int getFileID()
	{
		return fileID;
	}
	
	public int getType()
	{
		return type;
	}
	
	public int getSize()
	{
		return size;
	}

	public TimeReal getDownloadDate()
	{
		return downloadDate;
	}

	public String getName()
	{
		return name;
	}
}
