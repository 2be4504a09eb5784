/*
 * Collects a prospect's choices and quote: selected property and unit, desired bedrooms and rent,
 * expected move-in date, lease term, quoted rent, agent, source, an approval flag, and rentable
 * item picks. Rentable items live in two maps keyed by item type code, one holding a requested
 * quantity per type and the other the set of specific items chosen for that type. Both maps are
 * final and handed out directly, so callers can read and change them in place, and nothing keeps a
 * type's quantity equal to the size of its item set.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;

/**
 * GuestCard holds a prospect's selected property and unit, preferences, quoted terms and
 * rentable item selections.
 */
@SuppressWarnings("unused")
public class GuestCard {
    private String mSelectedPropertyCode = "";
    /**
     * The property is held both as a code and as an object; the two setters are independent, so
     * each must be updated on its own.
     */
    private Property mSelectedProperty = null;
    private String mSelectedUnitCode = "";
    private int mDesiredBedrooms = 0;
    private double mDesiredRent = 0;
    private Calendar mExpectedMoveInDate = null;
    private int mLeaseTerm = 0;
    private double mQuotedRent = 0.0;
    private String mAgent = "";
    private String mSource = "";
    /**
     * False by default, so a new card is not approved until setIsApproved(true) is called.
     */
    private boolean mIsApproved = false;

    // Rentable item quantity per item type code
    private final HashMap<String, Integer> mRentableItemQuantity = new HashMap<>();

    // Rentable Item selection
    private final HashMap<String, HashSet<String>> mRentableItems = new HashMap<>();

    public String getSelectedPropertyCode() {
        return mSelectedPropertyCode;
    }

    public void setSelectedPropertyCode(String selectedPropertyCode) {
        this.mSelectedPropertyCode = selectedPropertyCode;
    }

    public Property getSelectedProperty() {
        return mSelectedProperty;
    }
    public void setSelectedProperty(Property selectedProperty) {
        mSelectedProperty = selectedProperty;
    }

    public String getSelectedUnitCode() {
        return mSelectedUnitCode;
    }

    public void setSelectedUnitCode(String selectedUnitCode) {
        mSelectedUnitCode = selectedUnitCode;
    }

    public int getDesiredBedrooms() {
        return mDesiredBedrooms;
    }

    public void setDesiredBedrooms(int desiredBedrooms) {
        mDesiredBedrooms = desiredBedrooms;
    }

    public double getDesiredRent() {
        return mDesiredRent;
    }

    public void setDesiredRent(double desiredRent) {
        mDesiredRent = desiredRent;
    }

    public Calendar getExpectedMoveInDate() {
        return mExpectedMoveInDate;
    }

    public  void setExpectedMoveInDate(Calendar calendar) {
        this.mExpectedMoveInDate = calendar;
    }

    public int getLeaseTerm() {
        return mLeaseTerm;
    }

    public void setLeaseTerm(int leaseTerm) {
        this.mLeaseTerm = leaseTerm;
    }

    public double getQuotedRent() {
        return mQuotedRent;
    }

    public void setQuotedRent(double quotedRent) {
        mQuotedRent = quotedRent;
    }

    public String getAgent() {
        return mAgent;
    }

    public void setAgent(String agent) {
        this.mAgent = agent;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    public boolean isApproved() {
        return mIsApproved;
    }

    public void setIsApproved(boolean isApproved) {
        mIsApproved = isApproved;
    }

    /**
     * Returns the live map, so changes made through it bypass the clamping in
     * setRentableItemQuantity.
     */
    public HashMap<String, Integer> getRentableItemQuantityMap() {
        return mRentableItemQuantity;
    }

    /**
     * Returns 0 for a type code with no entry, e.g. on an empty map getRentableItemQuantity("X")
     * gives 0.
     */
    public int getRentableItemQuantity(String itemTypeCode) {
        int quantity = 0;
        if (mRentableItemQuantity.containsKey(itemTypeCode)) {
            quantity = mRentableItemQuantity.get(itemTypeCode);
        }
        return quantity;
    }

    public void setRentableItemQuantity(String itemTypeCode, int quantity) {
        // Negative quantities are stored as 0, e.g. setRentableItemQuantity("X", -2) records 0 for
        // "X".
        if (quantity < 0) {
            quantity = 0;
        }
        mRentableItemQuantity.put(itemTypeCode, quantity);
    }

    /**
     * Removes every type's quantity but leaves the item selections in the other map untouched.
     */
    public void clearRentableItemQuantityMap() {
        mRentableItemQuantity.clear();
    }

    public HashMap<String, HashSet<String>> getRentableItemsMap() {
        return mRentableItems;
    }

    /**
     * Returns null, not an empty set, when the type code has no selections yet.
     */
    public HashSet<String> getRentableItems(String itemTypeCode) {
        return mRentableItems.get(itemTypeCode);
    }

    /**
     * Reuses the existing set for the type or starts a new one; because it is a HashSet, adding
     * the same item twice keeps only one entry.
     */
    public void addRentableItems(String itemTypeCode, String rentableItem) {
        HashSet<String> rentableItems;
        if (mRentableItems.containsKey(itemTypeCode)) {
            rentableItems = mRentableItems.get(itemTypeCode);
        } else {
            rentableItems = new HashSet<>();
        }

        rentableItems.add(rentableItem);
        // Needed to store a newly created set; for an existing set it puts back the same object.
        mRentableItems.put(itemTypeCode, rentableItems);
    }

    /**
     * Replaces any earlier set for the type with the caller's set object itself, not a copy.
     */
    public void setRentableItems(String itemTypeCode, HashSet<String> rentableItems) {
        mRentableItems.put(itemTypeCode, rentableItems);
    }

    /**
     * Clears every item selection but leaves the quantity map as it was.
     */
    public void clearRentableItemsMap() {
        mRentableItems.clear();
    }
}
