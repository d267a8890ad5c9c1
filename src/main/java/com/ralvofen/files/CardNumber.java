/*
 * Reads a 16-character card number into one full string plus several overlapping sub-fields.
 * Driver and owner identifications are prefixes of 14 and 13 characters. The characters at
 * positions 13, 14 and 15 are also exposed singly as consecutive, replacement and renewal indices.
 */
package com.ralvofen.files;

import com.ralvofen.system.ByteArray;

public class CardNumber {
    
    /** 16 characters */
    private String cardNumber;
    
    /** 14 characters */
    public String driverIdentification;

    /** 13 characters */
    public String ownerIdentification;
    
    /** 1 character */
    public String cardConsecutiveIndex;
    
    /** 1 character */
    public String cardReplacementIndex;
    
    /** 1 character */
    public String cardRenewalIndex;

    /**
     * Constructor
     */
    public CardNumber(byte[] data) {
        this.cardNumber = ByteArray.toIA5String(data, 0, 16);
        // The 14-character prefix also covers position 13, the character read separately as
        // cardConsecutiveIndex.
        this.driverIdentification = ByteArray.toIA5String(data, 0, 14);
        this.ownerIdentification = ByteArray.toIA5String(data, 0, 13);
        this.cardConsecutiveIndex = ByteArray.toIA5String(data, 13, 1);
        this.cardReplacementIndex = ByteArray.toIA5String(data, 14, 1);
        this.cardRenewalIndex = ByteArray.toIA5String(data, 15, 1);
    }

    /**
     * Print the card number
     */
    @Override
    public String toString() {
        // Returns the full 16 characters, not any of the sub-fields.
        return this.cardNumber;
    }
}
