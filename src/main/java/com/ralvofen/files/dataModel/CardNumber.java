/*
 * Splits a 16-character card number into overlapping IA5 views: all 16 characters, the first 14 as
 * driverIdentification, the first 13 as ownerIdentification, and the single characters at 13, 14
 * and 15. The empty constructor leaves every field null, so toString then returns null.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;

public class CardNumber {
	public String ownerIdentification;
	public String cardConsecutiveIndex;
	public String cardReplacementIndex;
	public String cardRenewalIndex;
	
	public String driverIdentification;
	
	private String cardNumber;
	
	public CardNumber() {
		
	}
	
	public CardNumber(byte[] buffer) {
		cardNumber = ByteArray.toIA5String(buffer, 0, 16);
		driverIdentification = ByteArray.toIA5String(buffer, 0, 14);
		ownerIdentification = ByteArray.toIA5String(buffer, 0, 13);
		cardConsecutiveIndex = ByteArray.toIA5String(buffer, 13, 1);
		cardReplacementIndex = ByteArray.toIA5String(buffer, 14, 1);
		cardRenewalIndex = ByteArray.toIA5String(buffer, 15, 1);
	}
	
	public String toString() {
		return cardNumber;
	}
}
