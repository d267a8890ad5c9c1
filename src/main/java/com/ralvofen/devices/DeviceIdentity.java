/*
 * Wraps a raw identity record whose bytes 0 to 25 hold the serial number as text and whose build
 * date starts at byte 26; getDeviceType derives a numeric type from the serial's leading digits.
 */
package com.ralvofen.devices;

import android.text.TextUtils;

import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

public class DeviceIdentity
{
	private byte[] data;
	
	public DeviceIdentity(byte[] data)
	{
		this.data = data;
	}
	
	public String getSerialNumber()
	{
		return ByteArray.toIA5String(data, 0, 26);
	}
	
	public TimeReal getBuildDate()
	{
        return ByteArray.toTimeReal(data, 26);
	}
	
	public int getDeviceType()
	{
		int _return = 0;
		String serialNumber = getSerialNumber();
		
        if(!TextUtils.isEmpty(serialNumber))
        {        	
        	try
        	{        		
        	    // A 7-character serial gives its first digit and an 8-character one its first two,
        	    // so "20123456" gives 20; other lengths or a non-numeric prefix leave 0.
        	    if(serialNumber.length() == 7)
        	    {
        	    	_return = Integer.parseInt(serialNumber.substring(0, 1));
        	    }
        	    else if(serialNumber.length() == 8)
        	    {
        	    	_return = Integer.parseInt(serialNumber.substring(0, 2));        	    	
        	    }
        	}
        	catch(NumberFormatException ex)
        	{        		
        	}
        }
        
        return _return;
	}
}
