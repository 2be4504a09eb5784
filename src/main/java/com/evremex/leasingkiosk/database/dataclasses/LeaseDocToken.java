/*
 * Data holder for one signing spot on a lease page: the kind of mark it takes, where it sits and
 * whether it has been filled; a new token is an unsigned SIGNATURE on page 0 with a zero-sized
 * box.
 */
package com.evremex.leasingkiosk.database.dataclasses;

/**
 * A spot on a lease page to sign: its kind, page and place, and whether it is signed.
 */
public class LeaseDocToken {
    /**
     * The three kinds of mark a spot can take; SIGNATURE is the kind a fresh token gets.
     */
    public enum TokenType {
        INITIALS, SIGNATURE, SIGN_DATE
    }

    private long mHmy;
    private TokenType mTokenType;
    private int mPageNumber;
    /**
     * Left, top, width and height are plain ints with no unit or range check, and all four start
     * at 0.
     */
    private int mLeft;
    private int mTop;
    private int mWidth;
    private int mHeight;
    /**
     * Stays false until setIsSigned(true) is called; nothing in this class changes it otherwise.
     */
    private boolean mIsSigned;

    public LeaseDocToken() {
        mHmy = 0;
        mTokenType = TokenType.SIGNATURE;
        mPageNumber = 0;
        mLeft = 0;
        mTop = 0;
        mWidth = 0;
        mHeight = 0;
        mIsSigned = false;
    }

    public long getHmy() {
        return mHmy;
    }

    public void setHmy(long aHmy) {
        mHmy = aHmy;
    }

    public TokenType getTokenType() {
        return mTokenType;
    }

    public void setTokenType(TokenType aTokenType) {
        mTokenType = aTokenType;
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    public void setPageNumber(int aPageNumber) {
        mPageNumber = aPageNumber;
    }

    public int getLeft() {
        return mLeft;
    }

    public void setLeft(int aLeft) {
        mLeft = aLeft;
    }

    public int getTop() {
        return mTop;
    }

    public void setTop(int aTop) {
        mTop = aTop;
    }

    public int getWidth() {
        return mWidth;
    }

    public void setWidth(int aWidth) {
        mWidth = aWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public void setHeight(int aHeight) {
        mHeight = aHeight;
    }

    public boolean isSigned() {
        return mIsSigned;
    }

    public void setIsSigned(boolean aIsSigned) {
        mIsSigned = aIsSigned;
    }
}
