/*
 * Data holder for a concession's id, description, term, value and unit type key; numbers start at
 * 0 and strings start empty.
 */
package com.evremex.leasingkiosk.database.dataclasses;

/**
 * A concession tied to a unit type through its unit type table key.
 */
public class UnitTypeConcession {
    private long mId;
    private String mDescription;
    /**
     * The term is an int and the value a double, both unchecked: zero or negative numbers are kept
     * as given.
     */
    private int mTerm;
    private double mValue;
    /**
     * Ties the concession to a unit type by a key string, not to a single unit.
     */
    private String mUnitTypeTableKey;

    public UnitTypeConcession() {
        mId = 0;
        mDescription = "";
        mTerm = 0;
        mValue = 0.0;
        mUnitTypeTableKey = "";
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

    public String getUnitTypeTableKey() {
        return mUnitTypeTableKey;
    }

    public void setUnitTypeTableKey(String aUnitTypeTableKey) {
        mUnitTypeTableKey = aUnitTypeTableKey;
    }
}
