/*
 * Data holder for a prospect's code, name, contact details, property code and guest account;
 * strings start empty and the guest user id at 0. All values arrive through the setters, and the
 * class does no validation or formatting of its own.
 */
package com.evremex.leasingkiosk.database.dataclasses;

/**
 * A prospect as the login and prospect-info services return it.
 */
public class Prospect {
    private String mProspectCode;
    private String mFirstName;
    private String mLastName;
    /**
     * Phone and email are stored exactly as given, with no format check.
     */
    private String mPhone;
    private String mEmail;
    /**
     * The property's code as a string, not a numeric property id.
     */
    private String mPropertyCode;
    /**
     * Zero until set; kept as an int, unlike the string prospect code.
     */
    private int mGuestUserId;
    private String mGuestEmail;

    public Prospect() {
        mProspectCode = "";
        mFirstName = "";
        mLastName = "";
        mPhone = "";
        mEmail = "";
        mPropertyCode = "";
        mGuestUserId = 0;
        mGuestEmail = "";
    }

    public String getProspectCode() {
        return mProspectCode;
    }

    public void setProspectCode(String aProspectCode) {
        mProspectCode = aProspectCode;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String aFirstName) {
        mFirstName = aFirstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String aLastName) {
        mLastName = aLastName;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String aPhone) {
        mPhone = aPhone;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String aEmail) {
        mEmail = aEmail;
    }

    public String getPropertyCode() {
        return mPropertyCode;
    }

    public void setPropertyCode(String aPropertyCode) {
        mPropertyCode = aPropertyCode;
    }

    public int getGuestUserId() {
        return mGuestUserId;
    }

    public void setGuestUserId(int aGuestUserId) {
        mGuestUserId = aGuestUserId;
    }

    public void setGuestEmail(String aGuestEmail) {
        mGuestEmail = aGuestEmail;
    }
}
