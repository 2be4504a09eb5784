/*
 * Data holder for a marketing source's id, description and property key; fields start at 0 or
 * empty strings, so a new Source holds no nulls.
 */
package com.evremex.leasingkiosk.database.dataclasses;

/**
 * A marketing source (how the prospect heard of the property), keyed by its property's code.
 */
public class Source {
    private long mId;
    private String mDescription;
    /**
     * A code string, matched by value rather than by a numeric property id.
     */
    private String mPropertyTableKey;

    public Source() {
        mId = 0;
        mDescription = "";
        mPropertyTableKey = "";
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
}
