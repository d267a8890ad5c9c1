/*
 * Type codes that DeviceIdentity.getDeviceType can yield; 0 means unsupported.
 */
package com.ralvofen.devices;

public class DeviceTypes 
{
	public static final int Unsupported = 0;
	public static final int digifobpro2 = 20;
}
