/*
 * Data holder for an image's id, URL, Base64 data and owning keys; it is serialized together with
 * the unit that holds it, so every non-transient field must stay serializable.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.io.Serializable;

/**
 * An image of a property or a unit: its URL and, once fetched, its data as Base64.
 */
public class Image implements Serializable {
    /**
     * Fixed so that images serialized earlier still deserialize; changing it, or changing the
     * fields incompatibly, makes the stored images unreadable.
     */
    private static final long serialVersionUID = 1L;

    private long mId;
    private String mUrl;
    private String mData;
    /**
     * A property image and a unit image differ only in which of the two keys is filled; both keys
     * start empty.
     */
    private String mPropertyTableKey;
    private String mUnitTableKey;

    public Image() {
        mId = 0;
        mUrl = "";
        mData = "";
        mPropertyTableKey = "";
        mUnitTableKey = "";
    }

    public long getId() {
        return mId;
    }

    public void setId(long aId) {
        mId = aId;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String aUrl) {
        mUrl = aUrl;
    }

    public String getData() {
        return mData;
    }

    public void setData(String aData) {
        mData = aData;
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
