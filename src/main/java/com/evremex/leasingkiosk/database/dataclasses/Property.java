/*
 * Data holder for a property's identity, address, lease terms, links and image list. Every string
 * starts empty, every number at 0 and the image list as an empty ArrayList, so a new Property can
 * be read without null checks until a setter is given null. The getters and setters copy nothing:
 * the list and strings are shared with the caller.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.util.ArrayList;

/**
 * A property with its address, lease terms, links and images.
 */
public class Property {
    /**
     * An int here, while the other data classes keep their ids as long.
     */
    private int mHmy;
    /**
     * The code that other records use as their property table key.
     */
    private String mCode;
    private String mName;
    private String mAddressLine1;
    private String mAddressLine2;
    private String mCity;
    private String mState;
    private String mZipCode;
    /**
     * Both lease terms are plain ints with no unit or ordering check; nothing enforces that the
     * minimum is at most the normal term.
     */
    private int mLeasingTermMin;
    private int mLeasingTermNormal;
    private String mDescription;
    /**
     * The URL fields are plain strings, stored as given with no format check.
     */
    private String mHomepageUrl;
    private String mBrochureUrl;
    private String mMapUrl;
    private String mSitemapImageUrl;
    /**
     * Starts as an empty list and is never null unless setPropertyImages is given null.
     */
    private ArrayList<Image> mPropertyImages;

    public Property() {
        mHmy = 0;
        mCode = "";
        mName = "";
        mAddressLine1 = "";
        mAddressLine2 = "";
        mCity = "";
        mState = "";
        mZipCode = "";
        mLeasingTermMin = 0;
        mLeasingTermNormal = 0;
        mDescription = "";
        mHomepageUrl = "";
        mBrochureUrl = "";
        mMapUrl = "";
        mSitemapImageUrl = "";
        mPropertyImages = new ArrayList<Image>();
    }

    public int getHmy() {
        return mHmy;
    }

    public void setHmy(int aHmy) {
        mHmy = aHmy;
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

    public String getAddressLine1() {
        return mAddressLine1;
    }

    public void setAddressLine1(String aAddressLine1) {
        mAddressLine1 = aAddressLine1;
    }

    public String getAddressLine2() {
        return mAddressLine2;
    }

    public void setAddressLine2(String aAddressLine2) {
        mAddressLine2 = aAddressLine2;
    }

    public String getCity() {
        return mCity;
    }

    public void setCity(String aCity) {
        mCity = aCity;
    }

    public String getState() {
        return mState;
    }

    public void setState(String aState) {
        mState = aState;
    }

    public String getZipCode() {
        return mZipCode;
    }

    public void setZipCode(String aZipCode) {
        mZipCode = aZipCode;
    }

    public int getLeasingTermMin() {
        return mLeasingTermMin;
    }

    public void setLeasingTermMin(int aLeasingTermMin) {
        mLeasingTermMin = aLeasingTermMin;
    }

    public int getLeasingTermNormal() {
        return mLeasingTermNormal;
    }

    public void setLeasingTermNormal(int aLeasingTermNormal) {
        mLeasingTermNormal = aLeasingTermNormal;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String aDescription) {
        mDescription = aDescription;
    }

    public String getHomepageUrl() {
        return mHomepageUrl;
    }

    public void setHomepageUrl(String aHomepageUrl) {
        mHomepageUrl = aHomepageUrl;
    }

    public String getBrochureUrl() {
        return mBrochureUrl;
    }

    public void setBrochureUrl(String aBrochureUrl) {
        mBrochureUrl = aBrochureUrl;
    }

    public String getMapUrl() {
        return mMapUrl;
    }

    public void setMapUrl(String aMapUrl) {
        mMapUrl = aMapUrl;
    }

    public String getSitemapImageUrl() {
        return mSitemapImageUrl;
    }

    public void setSitemapImageUrl(String aSitemapImageUrl) {
        mSitemapImageUrl = aSitemapImageUrl;
    }

    /**
     * Returns the live list, so adding or removing images through it changes this property.
     */
    public ArrayList<Image> getPropertyImages() {
        return mPropertyImages;
    }

    /**
     * Keeps the caller's list itself, not a copy, so later changes to that list show up here.
     */
    public void setPropertyImages(ArrayList<Image> aPropertyImages) {
        mPropertyImages = aPropertyImages;
    }
}
