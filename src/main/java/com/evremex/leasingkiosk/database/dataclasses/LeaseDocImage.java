/*
 * Holds one page of a lease document as a page number and its image data kept as a string, both
 * starting at zero and empty until set.
 */
package com.evremex.leasingkiosk.database.dataclasses;

public class LeaseDocImage {
    private int mPageNumber;
    private String mImageData;

    public LeaseDocImage() {
        super();
        mPageNumber = 0;
        mImageData = "";
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int aPageNumber) {
        mPageNumber = aPageNumber;
    }

    public String getImageData() {
        return mImageData;
    }

    public void setImageData(String aImageData) {
        mImageData = aImageData;
    }
}
