/*
 * Uses the same layout as FullCardNumber plus a generation read as an unsigned byte at offset 18,
 * so it needs 19 bytes; the _G2 record passes exactly 19.
 */
package com.ralvofen.files.dataModel;

import com.ralvofen.system.ByteArray;

public class FullCardNumberAndGeneration {
	private byte[] data;
	
	public int cardType;
	public byte cardIssuingMemberState;
	public CardNumber cardNumber;
	public int generation;
	
	public FullCardNumberAndGeneration(byte[] buffer) {
		cardType = ByteArray.toUInt8(buffer, 0);
		cardIssuingMemberState = buffer[1];
		cardNumber = new CardNumber(ByteArray.subbyte(buffer, 2, 16));
		generation = ByteArray.toUInt8(buffer, 18);
	}
}
