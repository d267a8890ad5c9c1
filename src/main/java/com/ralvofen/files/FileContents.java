/*
 * Stores FileContent entries in a HashMap under a key built from file ID, record type and
 * zero-padded occurrence, and looks them up with the same key.
 */
package com.ralvofen.files;

import java.util.HashMap;

/**
 * カードから受信したデータをFileContent型のマップで管理します
 */

public class FileContents {
    private HashMap<String, FileContent> list;

    public FileContents() {
        list = new HashMap<>();
    }

    public void Add(FileContent content) {
        // An entry whose key matches an earlier one replaces it.
        list.put(getItemKey(content), content);
    }

    public FileContent get(String fileID, int fileOccurrence) {
        // Looks up with an empty record type, which matches entries built without one.
        return get(fileID, "", fileOccurrence);
    }

    public FileContent get(String fileID, String recordType, int fileOccurrence) {
        // Returns null when no entry has that key.
        return list.get(getItemKey(fileID, recordType, fileOccurrence));
    }

    private String getItemKey(FileContent content) {
        return getItemKey(content.fileID, content.recordType, content.fileOccurrence);
    }

    private String getItemKey(String fileID, int fileOccurrence) {
        return getItemKey(fileID, "", fileOccurrence);
    }

    private String getItemKey(String fileID, String recordType, int fileOccurrence) {
        // For example, "0520", "" and 2 give "05200002".
        return fileID + recordType+ String.format("%04d", fileOccurrence);
    }
}
