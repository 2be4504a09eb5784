/*
 * Data holder for a lease document's id, path, name and data, set through the setters only; all
 * values start at 0 or empty strings, so a new object holds no nulls.
 */
package com.evremex.leasingkiosk.database.dataclasses;

/**
 * A lease document file.
 */
public class LeaseDoc {
    private long mId;
    private String mFilePath;
    private String mFileName;
    private String mFileData;

    public LeaseDoc() {
        mId = 0;
        mFilePath = "";
        mFileName = "";
        mFileData = "";
    }

    public void setId(long aId) {
        mId = aId;
    }

    public void setFilePath(String aFilePath) {
        mFilePath = aFilePath;
    }

    public void setFileName(String aFileName) {
        mFileName = aFileName;
    }

    public void setFileData(String aFileData) {
        mFileData = aFileData;
    }
}
