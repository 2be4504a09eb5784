/*
 * Carries one rentable item's code, description, rent, reservation details and the key of its item
 * type, with a comparator that orders items by code.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.util.Calendar;
import java.util.Comparator;

public class RentableItem {
    private String mCode;
    private String mDescription;
    private double mRent;
    /**
     * Null until a reservation date is set; every other field starts as an empty string or zero,
     * so only this getter can return null on a new item.
     */
    private Calendar mReservedUntil;
    private String mReservedForProspect;
    private String mRentableItemTypeTableKey;

    public RentableItem() {
        super();
        mCode = "";
        mDescription = "";
        mRent = 0;
        mReservedUntil = null;
        mReservedForProspect = "";
        mRentableItemTypeTableKey = "";
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String aCode) {
        mCode = aCode;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String aDescription) {
        mDescription = aDescription;
    }

    public double getRent() {
        return mRent;
    }

    public void setRent(double aRent) {
        mRent = aRent;
    }

    public Calendar getReservedUntil() {
        return mReservedUntil;
    }

    public void setReservedUntil(Calendar aReservedUntil) {
        mReservedUntil = aReservedUntil;
    }

    public String getReservedForProspect() {
        return mReservedForProspect;
    }

    public void setReservedForProspect(String aReservedForProspect) {
        mReservedForProspect = aReservedForProspect;
    }

    public String getRentableItemTypeTableKey() {
        return mRentableItemTypeTableKey;
    }

    public void setRentableItemTypeTableKey(String aRentableItemTypeTableKey) {
        mRentableItemTypeTableKey = aRentableItemTypeTableKey;
    }

    /**
     * Orders by String.compareTo on the codes, so the order is case-sensitive: "B2" sorts before
     * "a1" because uppercase letters come first; a null code throws NullPointerException.
     */
    public static class RentableItemComparator implements Comparator<RentableItem> {
        @Override
        public int compare(RentableItem aRentableItem1, RentableItem aRentableItem2) {
            return aRentableItem1.getCode().compareTo(aRentableItem2.getCode());
        }
    }
}
