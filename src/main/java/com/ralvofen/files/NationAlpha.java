/*
 * Maps a one-byte numeric nation code to an alphabetic code. Values 0 to 55 index a 56-entry
 * table, the three highest byte values have fixed codes, and every other value gives "RFU".
 */
package com.ralvofen.files;

public class NationAlpha {
    private static final String[] nationAlphas = new String[] {
            " ",
            "A",
            "AL",
            "AND",
            "ARM",
            "AZ",

            "B",
            "BG",
            "BIH",
            "BY",
            "CH",
            "CY",
            "CZ",
            "D",
            "DK",
            "E",
            "EST",
            "F",
            "FIN",
            "FL",
            "FO",
            "UK",
            "GE",
            "GR",
            "H",
            "HR",
            "I",
            "IRL",
            "IS",
            "KZ",
            "L",
            "LT",
            "LV",
            "M",
            "MC",
            "MD",
            "MK",
            "N",
            "NL",
            "P",
            "PL",
            "RO",
            "RSM",
            "RUS",
            "S",
            "SK",
            "SLO",
            "TM",
            "TR",
            "UA",
            "V",
            "YU",
            "MNE",
            "SRB",
            "UZ",
            "TJ",
    };
    public static String GetNationAlpha (byte nationNumeric) {
        // マイナスの場合は正数に変換
        int num = nationNumeric & 0xFF;
        if (num < nationAlphas.length) {
            return nationAlphas[num];
        }
        // The switch tests the signed byte, so 0xFD, 0xFE and 0xFF appear as -3, -2 and -1. For
        // example, byte 0xFE gives num 254, which is past the table, so the result is "EUR".
        switch (nationNumeric) {
            case -3:
                return "EC";
            case -2:
                return "EUR";
            case -1:
                return "WLD";
        }
        // Reached for every value from 56 to 252.
        return "RFU";
    }
}
