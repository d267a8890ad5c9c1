/*
 * Holds one received file's identity (file ID, record type and occurrence), its record count, its
 * declared length and its raw bytes. FileContents keys each instance by ID, record type and
 * occurrence.
 */
package com.ralvofen.files;

/**
 * カードから受信したファイルのデータを管理します
 */

public class FileContent {
    public String fileID;
    public String recordType;
    public int fileOccurrence;
    public int noOfRecords;
    public int fileLength;
    /**
     * No constructor sets this field, so it stays null until a caller assigns the bytes.
     */
    public byte[] contents;

    public FileContent(String fileID, int fileOccurrence, int fileLength) {
        // Uses an empty record type and one record.
        this(fileID, "", fileOccurrence, 1, fileLength);
    }

    public FileContent(String fileID, String recordType, int fileLength) {
        this(fileID, recordType, 0, 1, fileLength);
    }

    public FileContent(String fileID, String recordType, int noOfRecords, int fileLength) {
        this(fileID, recordType, 0, noOfRecords, fileLength);
    }

    public FileContent(String fileID, String recordType, int fileOccurrence, int noOfRecords, int fileLength) {
        this.fileID = fileID;
        this.recordType = recordType;
        this.fileOccurrence = fileOccurrence;
        this.noOfRecords = noOfRecords;
        this.fileLength = fileLength;
    }
}
