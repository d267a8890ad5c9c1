/*
 * Parses a fixed-layout card identification record from raw bytes into public fields. The layout
 * is: member state at byte 0, card number at bytes 1–16, authority name at bytes 17–52, and three
 * 4-byte REAL times at offsets 53, 57 and 61, so it spans 65 bytes.
 */
package com.ralvofen.files;

import com.ralvofen.system.ByteArray;
import com.ralvofen.system.TimeReal;

public class CardIdentification {
    
    /** 1 byte */
    public byte cardIssuingMemberState;
    
    /** 16 characters */
    public CardNumber cardNumber;
    
    /** 36 characters */
    public String cardIssuingAuthorityName;
    
    /** 4 bytes REAL */
    public TimeReal cardIssueDate;
    
    /** 4 bytes REAL */
    public TimeReal cardValidityBegin;
    
    /** 4 bytes REAL */
    public TimeReal cardExpiryDate;


    /**
     * Constructor
     * @param data raw {@link CardIdentification} bytes
     */
    public CardIdentification(byte[] data) {
        this.cardIssuingMemberState = data[0];
        this.cardNumber = new CardNumber(ByteArray.subbyte(data, 1, 16));
        // The name starts right after the 16 card-number bytes and covers 36 bytes, which is why
        // the first date starts at 53.
        this.cardIssuingAuthorityName = ByteArray.toString(data, 17, 36);
        this.cardIssueDate = ByteArray.toTimeReal(data, 53);
        this.cardValidityBegin = ByteArray.toTimeReal(data, 57);
        this.cardExpiryDate = ByteArray.toTimeReal(data, 61);
    }
}
