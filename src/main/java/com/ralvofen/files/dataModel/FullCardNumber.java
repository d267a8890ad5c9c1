/*
 * Decodes an 18-byte full card number: the card type as an unsigned byte 0, the issuing state at
 * byte 1, and the card number from bytes 2 to 17.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;

public class FullCardNumber {
	public int cardType;
	public byte cardIssuingMemberState;
	public CardNumber cardNumber;
	
	public FullCardNumber(byte[] buffer) {
		cardType = ByteArray.toUInt8(buffer, 0);
		cardIssuingMemberState = buffer[1];
		cardNumber = new CardNumber(ByteArray.subbyte(buffer, 2, 16));
	}
}
