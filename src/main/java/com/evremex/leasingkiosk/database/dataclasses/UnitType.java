/*
 * Describes a unit type by code, name and room counts, tied to a property key, and keeps its
 * concessions in one final list that callers read directly and change through the add and clear
 * methods.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.util.ArrayList;

public class UnitType {
    private String mCode;
    private String mName;
    private int mBedrooms;
    /**
     * A double, as in Unit, so fractional bath counts fit.
     */
    private double mBathrooms;
    private final ArrayList<UnitTypeConcession> mUnitTypeConcessions;
    private String mPropertyTableKey;

    public UnitType() {
        mCode = "";
        mName = "";
        mBedrooms = 0;
        mBathrooms = 0.0;
        mUnitTypeConcessions = new ArrayList<>();
        mPropertyTableKey = "";
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String aCode) {
        mCode = aCode;
    }

    public String getName() {
        return mName;
    }

    public void setName(String aName) {
        mName = aName;
    }

    public int getBedrooms() {
        return mBedrooms;
    }

    public void setBedrooms(int aBedrooms) {
        mBedrooms = aBedrooms;
    }

    public double getBathrooms() {
        return mBathrooms;
    }

    public void setBathrooms(double aBathrooms) {
        mBathrooms = aBathrooms;
    }

    public ArrayList<UnitTypeConcession> getUnitTypeConcessions() {
        return mUnitTypeConcessions;
    }

    public void addUnitTypeConcession(UnitTypeConcession aUnitTypeConcession) {
        // Null is skipped without error, so this method never puts a null into the list.
        if (aUnitTypeConcession != null) {
            mUnitTypeConcessions.add(aUnitTypeConcession);
        }
    }

    /**
     * Replaces rather than appends: the list is cleared first, so a null argument leaves it empty,
     * and passing the list from getUnitTypeConcessions would empty it before copying.
     */
    public void addAllUnitTypeConcessions(ArrayList<UnitTypeConcession> aUnitTypeConcessionsList) {
        mUnitTypeConcessions.clear();
        if (aUnitTypeConcessionsList != null) {
            mUnitTypeConcessions.addAll(aUnitTypeConcessionsList);
        }
    }

    public void clearUnitTypeConcessions() {
        mUnitTypeConcessions.clear();
    }

    public String getPropertyTableKey() {
        return mPropertyTableKey;
    }

    public void setPropertyTableKey(String aPropertyTableKey) {
        mPropertyTableKey = aPropertyTableKey;
    }
}
