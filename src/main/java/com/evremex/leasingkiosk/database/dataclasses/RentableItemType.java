/*
 * Describes a type of rentable item with its rent, service-charge flag and property key, and owns
 * the list of items of that type. Items are added through addRentableItem, which drops code
 * duplicates and re-sorts, and read through getRentableItems, which sorts again before returning
 * the same list.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RentableItemType {
    private String mCode;
    private String mDescription;
    private double mRent;
    private boolean mIsServiceCharge;
    private String mPropertyTableKey;
    /**
     * Final, so one list object lives as long as the type; getRentableItems returns this very
     * list, so callers share it.
     */
    private final ArrayList<RentableItem> mRentableItems;

    public RentableItemType() {
        super();
        mCode = "";
        mDescription = "";
        mRent = 0;
        mIsServiceCharge = false;
        mPropertyTableKey = "";
        mRentableItems = new ArrayList<>();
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

    public boolean isServiceCharge() {
        return mIsServiceCharge;
    }

    public void setIsServiceCharge(boolean aIsServiceCharge) {
        mIsServiceCharge = aIsServiceCharge;
    }

    public String getPropertyTableKey() {
        return mPropertyTableKey;
    }

    public void setPropertyTableKey(String aPropertyTableKey) {
        mPropertyTableKey = aPropertyTableKey;
    }

    public ArrayList<RentableItem> getRentableItems() {
        // Sorting here keeps the order by code even if a caller changed the returned list since
        // the last add.
        Collections.sort(mRentableItems, new RentableItem.RentableItemComparator());
        return mRentableItems;
    }

    public void addRentableItem(RentableItem aRentableItem) {
        boolean rentableItemAlreadyAdded = false;
        for (RentableItem rentableItem : mRentableItems) {
            // Duplicates are matched ignoring case, so with "A1" stored, adding "a1" changes
            // nothing; the first item with a code is kept and later ones are dropped.
            if (rentableItem.getCode().equalsIgnoreCase(aRentableItem.getCode())) {
                rentableItemAlreadyAdded = true;
                break;
            }
        }
        if (!rentableItemAlreadyAdded) {
            mRentableItems.add(aRentableItem);
        }
        Collections.sort(mRentableItems, new RentableItem.RentableItemComparator());
    }

    public static class RentableItemTypeComparator implements Comparator<RentableItemType> {
        @Override
        public int compare(RentableItemType aRentableItemType1, RentableItemType aRentableItemType2) {
            return aRentableItemType1.getCode().compareTo(aRentableItemType2.getCode());
        }
    }
}
