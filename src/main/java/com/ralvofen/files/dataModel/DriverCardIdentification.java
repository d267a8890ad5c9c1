/*
 * Decodes a driver card identification record from fixed offsets: the issuing state at byte 0, a
 * 16-byte card number at 1, a 36-byte authority name at 17, three 4-byte TimeReal values at 53, 57
 * and 61, surname and first names of 36 bytes each at 65 and 101, the birth date at 137 and 2
 * language characters at 141, so the buffer must hold at least 143 bytes.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;
import com.ralvofen.system.DateF;
import com.ralvofen.system.TimeReal;

// EF_Identification
public class DriverCardIdentification {
	public byte cardIssuingMemberState;
	public CardNumber cardNumber;
	public String cardIssuingAuthorityName;
	public TimeReal cardIssueDate;
	public TimeReal cardValidityBegin;
	public TimeReal cardExpiryDate;
	
	public String cardHolderSurname;
	public String cardHolderFirstNames;
	public DateF cardHolderBirthDate;
	public String cardHolderPreferredLanguage;
	
	public DriverCardIdentification() {
		
	}
	
	public DriverCardIdentification(byte[] buffer) {
		cardIssuingMemberState = buffer[0];
		cardNumber = new CardNumber(ByteArray.subbyte(buffer, 1, 16));
		cardIssuingAuthorityName = ByteArray.toString(buffer, 17, 36);
		cardIssueDate = ByteArray.toTimeReal(buffer, 53);
		cardValidityBegin = ByteArray.toTimeReal(buffer, 57);
		cardExpiryDate = ByteArray.toTimeReal(buffer, 61);
		cardHolderSurname = ByteArray.toString(buffer, 65, 36);
		cardHolderFirstNames = ByteArray.toString(buffer, 101, 36);
		cardHolderBirthDate = ByteArray.toDateF(buffer, 137);
		cardHolderPreferredLanguage = ByteArray.toIA5String(buffer, 141, 2);
	}
}
