/*
 * Data holder for one amenity's id, text and the two keys that attach it to a property or a unit;
 * fields start at 0 or empty strings.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.io.Serializable;

/**
 * An amenity of a property or a unit. Serializable because a unit's amenities are stored serialized.
 */
public class Amenity implements Serializable {
    /**
     * Kept fixed so that amenities already stored in serialized form still read back; changing it
     * makes Java serialization reject the earlier data with an InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    private long mId;
    private String mDescription;
    /**
     * Either key may stay empty, since an amenity can belong to a property or to a unit.
     */
    private String mPropertyTableKey;
    private String mUnitTableKey;

    public Amenity() {
        mId = 0;
        mDescription = "";
        mPropertyTableKey = "";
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

    public String getPropertyTableKey() {
        return mPropertyTableKey;
    }

    public void setPropertyTableKey(String aPropertyTableKey) {
        mPropertyTableKey = aPropertyTableKey;
    }

    public String getUnitTableKey() {
        return mUnitTableKey;
    }

    public void setUnitTableKey(String aUnitTableKey) {
        mUnitTableKey = aUnitTableKey;
    }
}
