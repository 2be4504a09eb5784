/*
 * Plain data holder for an agent's id, name and property key; every field starts at 0 or an empty
 * string, so a fresh Agent holds no nulls.
 */
package com.evremex.leasingkiosk.database.dataclasses;

/**
 * An agent of a property, stored in the agent table under its property's code.
 */
public class Agent {
    private long mId;
    private String mName;
    /**
     * Links the agent to a property by a code string, not by a numeric property id.
     */
    private String mPropertyTableKey;

    public Agent() {
        mId = 0;
        mName = "";
        mPropertyTableKey = "";
    }

    public long getId() {
        return mId;
    }

    public void setId(long aId) {
        mId = aId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String aName) {
        mName = aName;
    }

    public String getPropertyTableKey() {
        return mPropertyTableKey;
    }

    public void setPropertyTableKey(String aPropertyTableKey) {
        mPropertyTableKey = aPropertyTableKey;
    }
}
