/*
 * Records one concession on a unit: an id, description, term and value, plus the key of the unit
 * it belongs to; every field starts at zero or an empty string.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.io.Serializable;

public class UnitConcession implements Serializable {
    /**
     * Fixed serial version so saved instances stay readable while the fields are unchanged.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 and only setId changes it.
     */
    private long mId;
    private String mDescription;
    private int mTerm;
    private double mValue;
    private String mUnitTableKey;

    public UnitConcession() {
        mId = 0;
        mDescription = "";
        mTerm = 0;
        mValue = 0.0;
        mUnitTableKey = "";
    }

    public long getId() {
        return mId;
    }

    public void setId(long aId) {
        mId = aId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String aDescription) {
        mDescription = aDescription;
    }

    public int getTerm() {
        return mTerm;
    }

    public void setTerm(int aTerm) {
        mTerm = aTerm;
    }

    public double getValue() {
        return mValue;
    }

    public void setValue(double aValue) {
        mValue = aValue;
    }

    public String getUnitTableKey() {
        return mUnitTableKey;
    }

    public void setUnitTableKey(String aUnitTableKey) {
        mUnitTableKey = aUnitTableKey;
    }
}
