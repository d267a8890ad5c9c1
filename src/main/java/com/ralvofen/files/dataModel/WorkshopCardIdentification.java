/*
 * Decodes a workshop card identification record. Through offset 64 it matches the driver card
 * layout: the state byte, the 16-byte card number, the 36-byte authority name and three 4-byte
 * dates. Then the 36-byte workshop name and address at 65 and 101 push the holder surname and
 * first names to 137 and 173, with 2 language characters at 209, so the buffer must hold 211
 * bytes. There is no birth date. The empty constructor leaves the state at 0 and every other field
 * null, and WorkshopCard caches that instance as its fallback.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

public class WorkshopCardIdentification {
	public byte cardIssuingMemberState;
	public CardNumber cardNumber;
	public String cardIssuingAuthorityName;
	public TimeReal cardIssueDate;
	public TimeReal cardValidityBegin;
	public TimeReal cardExpiryDate;
	
	public String workshopName;
	public String workshopAddress;
	public String cardHolderSurname;
	public String cardHolderFirstNames;
	public String cardHolderPreferredLanguage;
	
	public WorkshopCardIdentification() {
		
	}
	
	public WorkshopCardIdentification(byte[] buffer) {
		cardIssuingMemberState = buffer[0];
		cardNumber = new CardNumber(ByteArray.subbyte(buffer, 1, 16));
		cardIssuingAuthorityName = ByteArray.toString(buffer, 17, 36);
		cardIssueDate = ByteArray.toTimeReal(buffer, 53);
		cardValidityBegin = ByteArray.toTimeReal(buffer, 57);
		cardExpiryDate = ByteArray.toTimeReal(buffer, 61);
		workshopName = ByteArray.toString(buffer, 65, 36);
		workshopAddress = ByteArray.toString(buffer, 101, 36);
		cardHolderSurname = ByteArray.toString(buffer, 137, 36);
		cardHolderFirstNames = ByteArray.toString(buffer, 173, 36);
		cardHolderPreferredLanguage = ByteArray.toIA5String(buffer, 209, 2);
	}
}
