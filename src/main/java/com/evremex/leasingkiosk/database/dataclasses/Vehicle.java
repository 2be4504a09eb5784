/*
 * Holds a vehicle's color, license number, make, model, state and year as plain fields with
 * getters and setters.
 */
package com.evremex.leasingkiosk.database.dataclasses;

public class Vehicle {
    private String mColor;
    private String mLicenseNumber;
    private String mMake;
    private String mModel;
    /**
     * Stored as free text; nothing here checks it against a list of states.
     */
    private String mState;
    private int mYear;

    /**
     * Strings start empty rather than null, so callers can read or compare them on a new vehicle
     * without a null check; the year starts at 0 until set.
     */
    public Vehicle() {
        super();
        mColor = "";
        mLicenseNumber = "";
        mMake = "";
        mModel = "";
        mState = "";
        mYear = 0;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String aColor) {
        mColor = aColor;
    }

    public String getLicenseNumber() {
        return mLicenseNumber;
    }

    public void setLicenseNumber(String aLicenseNumber) {
        mLicenseNumber = aLicenseNumber;
    }

    public String getMake() {
        return mMake;
    }

    public void setMake(String aMake) {
        mMake = aMake;
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String aModel) {
        mModel = aModel;
    }

    public String getState() {
        return mState;
    }

    public void setState(String aState) {
        mState = aState;
    }

    public int getYear() {
        return mYear;
    }

    public void setYear(int aYear) {
        mYear = aYear;
    }
}
