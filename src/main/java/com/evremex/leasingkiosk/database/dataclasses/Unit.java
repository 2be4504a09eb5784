/*
 * Holds one rental unit's listing data: size, rent and deposit figures, vacancy and lease status,
 * dates, a position on the site map, and keys linking it to its property and unit type.
 * Concessions, amenities and images are kept in final lists that the getters hand out directly, so
 * changes made through a returned list change the unit. A filter flag marks whether the unit
 * matches the current search; it is only stored here, never computed.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;

public class Unit implements Serializable {
    /**
     * Fixed at 1 so serialized units stay readable while the class shape stays compatible; change
     * it only when the fields change incompatibly.
     */
    private static final long serialVersionUID = 1L;

    private String mCode;
    private int mBedrooms;
    /**
     * A double so fractional counts such as 1.5 can be stored, unlike the int bedroom count.
     */
    private double mBathrooms;
    /**
     * The min and max pairs here and for effective rent describe a range; nothing in this class
     * checks that min is not above max, and both start at zero.
     */
    private int mSquareFeetMin;
    private int mSquareFeetMax;
    private double mMarketRent;
    private String mOccupancyStatus;
    private String mLeasedStatus;
    private double mEffectiveRentMin;
    private double mEffectiveRentMax;
    private double mDeposit;
    /**
     * Both dates start null, meaning not set, so callers must check for null before reading them.
     */
    private Calendar mVacateDate;
    private String mVacancyClass;
    private Calendar mMadeReadyDate;
    private boolean mIsWaitList;
    private int mSitemapOriginX;
    private int mSitemapOriginY;

    /**
     * Besides edits through the returned list, only addUnitConcession and clearUnitConcessions
     * change this list; no setter swaps it wholesale.
     */
    private final ArrayList<UnitConcession> mUnitConcessions;
    private final ArrayList<Amenity> mAmenities;

    private String mPropertyTableKey;
    private String mUnitTypeTableKey;
    private boolean mFitsFilteringParams;
    private final ArrayList<Image> mUnitImages;

    public Unit() {
        mCode = "";
        mBedrooms = 0;
        mBathrooms = 0.0;
        mSquareFeetMin = 0;
        mSquareFeetMax = 0;
        mMarketRent = 0.0;
        mOccupancyStatus = "";
        mLeasedStatus = "";
        mEffectiveRentMin = 0.0;
        mEffectiveRentMax = 0.0;
        mDeposit = 0.0;
        mVacateDate = null;
        mVacancyClass = "";
        mMadeReadyDate = null;
        mIsWaitList = false;
        mSitemapOriginX = 0;
        mSitemapOriginY = 0;

        mUnitConcessions = new ArrayList<>();
        mAmenities = new ArrayList<>();

        mPropertyTableKey = "";
        mUnitTypeTableKey = "";
        // Starts true, so a newly built unit counts as matching until something sets it false.
        mFitsFilteringParams = true;
        mUnitImages = new ArrayList<>();
    }

    public String getCode() {
        return mCode;
    }

    public void setCode(String aCode) {
        mCode = aCode;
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

    public int getSquareFeetMin() {
        return mSquareFeetMin;
    }

    public void setSquareFeetMin(int aSquareFeetMin) {
        mSquareFeetMin = aSquareFeetMin;
    }

    public int getSquareFeetMax() {
        return mSquareFeetMax;
    }

    public void setSquareFeetMax(int aSquareFeetMax) {
        mSquareFeetMax = aSquareFeetMax;
    }

    public double getMarketRent() {
        return mMarketRent;
    }

    public void setMarketRent(double aMarketRent) {
        mMarketRent = aMarketRent;
    }

    public String getOccupancyStatus() {
        return mOccupancyStatus;
    }

    public void setOccupancyStatus(String aOccupancyStatus) {
        mOccupancyStatus = aOccupancyStatus;
    }

    public String getLeasedStatus() {
        return mLeasedStatus;
    }

    public void setLeasedStatus(String aLeasedStatus) {
        mLeasedStatus = aLeasedStatus;
    }

    public double getEffectiveRentMin() {
        return mEffectiveRentMin;
    }

    public void setEffectiveRentMin(double aEffectiveRentMin) {
        mEffectiveRentMin = aEffectiveRentMin;
    }

    public double getEffectiveRentMax() {
        return mEffectiveRentMax;
    }

    public void setEffectiveRentMax(double aEffectiveRentMax) {
        mEffectiveRentMax = aEffectiveRentMax;
    }

    public double getDeposit() {
        return mDeposit;
    }

    public void setDeposit(double aDeposit) {
        mDeposit = aDeposit;
    }

    public Calendar getVacateDate() {
        return mVacateDate;
    }

    public void setVacateDate(Calendar aVacateDate) {
        mVacateDate = aVacateDate;
    }

    public String getVacancyClass() {
        return mVacancyClass;
    }

    public void setVacancyClass(String aVacancyClass) {
        mVacancyClass = aVacancyClass;
    }

    public Calendar getMadeReadyDate() {
        return mMadeReadyDate;
    }

    public void setMadeReadyDate(Calendar aMadeReadyDate) {
        mMadeReadyDate = aMadeReadyDate;
    }

    public boolean isWaitList() {
        return mIsWaitList;
    }

    public void setIsWaitList(boolean aIsWaitList) {
        mIsWaitList = aIsWaitList;
    }

    public int getSitemapOriginX() {
        return mSitemapOriginX;
    }

    public void setSitemapOriginX(int aSitemapOriginX) {
        mSitemapOriginX = aSitemapOriginX;
    }

    public int getSitemapOriginY() {
        return mSitemapOriginY;
    }

    public void setSitemapOriginY(int aSitemapOriginY) {
        mSitemapOriginY = aSitemapOriginY;
    }

    public ArrayList<UnitConcession> getUnitConcessions() {
        return mUnitConcessions;
    }

    /**
     * No null or duplicate check: the same concession can be added twice and each copy stays.
     */
    public void addUnitConcession(UnitConcession aUnitConcession) {
        mUnitConcessions.add(aUnitConcession);
    }

    public void clearUnitConcessions() {
        mUnitConcessions.clear();
    }

    public ArrayList<Amenity> getAmenities() {
        return mAmenities;
    }

    /**
     * Replaces the contents rather than the list object, keeping the final field; passing the list
     * returned by getAmenities would be cleared before it is copied, leaving no amenities, and a
     * null argument throws from addAll.
     */
    public void setAmenities(ArrayList<Amenity> aAmenitiesList) {
        mAmenities.clear();
        mAmenities.addAll(aAmenitiesList);
    }

    public void addAmenity(Amenity aAmenity) {
        mAmenities.add(aAmenity);
    }

    public void clearAmenities() {
        mAmenities.clear();
    }

    public String getPropertyTableKey() {
        return mPropertyTableKey;
    }

    public void setPropertyTableKey(String aPropertyTableKey) {
        mPropertyTableKey = aPropertyTableKey;
    }

    public String getUnitTypeTableKey() {
        return mUnitTypeTableKey;
    }

    public void setUnitTypeTableKey(String aUnitTypeTableKey) {
        mUnitTypeTableKey = aUnitTypeTableKey;
    }

    public boolean fitsFilteringParams() {
        return mFitsFilteringParams;
    }

    public void setFitsFilteringParams(boolean aFitsFilteringParams) {
        mFitsFilteringParams = aFitsFilteringParams;
    }

    public ArrayList<Image> getUnitImages() {
        return mUnitImages;
    }

    public void setUnitImages(ArrayList<Image> aImageList) {
        // Clearing comes first, so a null or empty argument leaves the unit with no images rather
        // than keeping the old ones.
        mUnitImages.clear();
        if (aImageList != null && aImageList.size() > 0) {
            mUnitImages.addAll(aImageList);
        }
    }
}
