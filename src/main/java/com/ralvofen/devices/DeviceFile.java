/*
 * Numeric file-type codes; isTachographFile is true only for driver-card, vehicle-unit and
 * workshop-card codes, not the custom code 12.
 */
package com.ralvofen.devices;

public class DeviceFile 
{
	public static final int FILE_TYPE_DRIVER_CARD = 1;
	public static final int FILE_TYPE_VEHICLE_UNIT = 2;
	public static final int FILE_TYPE_WORKSHOP_CARD = 3;
	public static final int FILE_TYPE_CUSTOM = 12;
	
	public static boolean isTachographFile(int fileType)
	{
		return (fileType == FILE_TYPE_DRIVER_CARD || fileType == FILE_TYPE_VEHICLE_UNIT || fileType == FILE_TYPE_WORKSHOP_CARD);
	}
}
