/*
 * Data holder for a pet's type, weight, age, colour and name; text fields start empty and numbers
 * at zero, so a pet that was never filled in reads as weight 0.0 and age 0.
 */
package com.evremex.leasingkiosk.database.dataclasses;

/**
 * A pet of an application.
 */
public class Pet {
    private String mType;
    /**
     * A double with no unit or range enforced; negative values are kept as given.
     */
    private double mWeight;
    private int mAge;
    private String mColor;
    private String mName;

    public Pet() {
        mType = "";
        mWeight = 0.0;
        mAge = 0;
        mColor = "";
        mName = "";
    }

    public String getType() {
        return mType;
    }

    public void setType(String aType) {
        mType = aType;
    }

    public double getWeight() {
        return mWeight;
    }

    public void setWeight(double aWeight) {
        mWeight = aWeight;
    }

    public int getAge() {
        return mAge;
    }

    public void setAge(int aAge) {
        mAge = aAge;
    }

    public String getColor() {
        return mColor;
    }

    public void setColor(String aColor) {
        mColor = aColor;
    }

    public String getName() {
        return mName;
    }

    public void setName(String aName) {
        mName = aName;
    }
}
