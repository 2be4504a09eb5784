/*
 * Data holder for one unit price row; a new object has lease term 0, rent 0.0 and both dates set
 * to the moment of construction, so its window starts empty.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.util.Calendar;

/**
 * The rent of a unit for a lease term and a move-in window from start date to end date.
 */
public class UnitPricing {
    private long mId;
    private int mLeaseTerm;
    /**
     * Calendar.getInstance gives the current time in the default time zone and locale; a separate
     * instance for each date keeps the two dates independent.
     */
    private Calendar mStartDate;
    private Calendar mEndDate;
    private double mRent;
    private String mUnitTableKey;

    public UnitPricing() {
        mId = 0;
        mLeaseTerm = 0;
        mStartDate = Calendar.getInstance();
        mEndDate = Calendar.getInstance();
        mRent = 0.0;
        mUnitTableKey = "";
    }

    public long getId() {
        return mId;
    }

    public void setId(long aId) {
        mId = aId;
    }

    public int getLeaseTerm() {
        return mLeaseTerm;
    }

    public void setLeaseTerm(int aLeaseTerm) {
        mLeaseTerm = aLeaseTerm;
    }

    /**
     * Returns the stored Calendar itself, so calling add or set on it changes this pricing's date.
     */
    public Calendar getStartDate() {
        return mStartDate;
    }

    public void setStartDate(Calendar aStartDate) {
        mStartDate = aStartDate;
    }

    public Calendar getEndDate() {
        return mEndDate;
    }

    public void setEndDate(Calendar aEndDate) {
        mEndDate = aEndDate;
    }

    public double getRent() {
        return mRent;
    }

    public void setRent(double aRent) {
        mRent = aRent;
    }

    public String getUnitTableKey() {
        return mUnitTableKey;
    }

    public void setUnitTableKey(String aUnitTableKey) {
        mUnitTableKey = aUnitTableKey;
    }
}
