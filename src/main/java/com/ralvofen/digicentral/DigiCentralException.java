/*
 * Checked exception for digiCentral connection, upload and authorisation failures, with a message
 * and optional cause.
 */
package com.ralvofen.digicentral;

public class DigiCentralException extends Exception 
{
	private static final long serialVersionUID = 1L;

	public DigiCentralException(String message)
	{
		super(message);		
	}	
	
	public DigiCentralException(String message, Exception ex)
	{
		super(message, ex);		
	}	

}
