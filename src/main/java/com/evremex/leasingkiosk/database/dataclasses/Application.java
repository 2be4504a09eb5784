/*
 * Holds one person's leasing application as plain mutable state: personal and identity details,
 * current address, emergency contact, employer, extra income, screening flags, and lists of pets
 * and vehicles. Callers fill it through setters and read it back through getters, and no method
 * here checks, converts or cross-validates a value. String fields start empty, dates start null
 * and amounts start at zero, so an unfilled application reads back as blanks rather than failing.
 * The copy constructor builds a separate instance whose dates and lists can change without
 * touching the source, while the Pet and Vehicle objects inside the lists stay shared between the
 * two.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * This class represents a leasing application. Applications include personal information,
 * current address, emergency contact, employer information, income source, vehicle info, and
 * pet info.
 */
@SuppressWarnings("unused")
public class Application {
    /**
     * Marks whether the record is for the main applicant or for an additional occupant; a new
     * record starts as APPLICANT until setApplicationType changes it.
     */
    public static enum ApplicationType {
        APPLICANT,
        OCCUPANT;
    }

    /**
     * How an occupant is tied to the application; a new record starts as OTHER, whatever its
     * application type.
     */
    public static enum OccupantRelationship {
        PROSPECT,
        ROOMMATE,
        SPOUSE,
        GUARANTOR,
        OTHER;
    }

    /**
     * Screening outcomes as constants; the screening decision field further down keeps its value
     * as text rather than as one of these.
     */
    public static enum ScreeningDecision {
        ACCEPTED,
        PENDING,
        DENIED;
    }

    private ApplicationType mApplicationType = ApplicationType.APPLICANT;
    private OccupantRelationship mRelationship = OccupantRelationship.OTHER;
    /**
     * Prospect and resident codes start as empty strings rather than null, so getters return ""
     * until a code is set.
     */
    private String mProspectCode = "";
    private String mResidentCode = "";
    /**
     * Money amounts are primitive doubles that start at 0.0, so an amount never set reads the same
     * as a real zero.
     */
    private double mAdditionalIncome = 0.0;
    private String mAdditionalIncomeSource = "";
    private String mAgent = "";
    private String mCurrentAddressCity = "";
    private String mCurrentAddressLine1 = "";
    private String mCurrentAddressLine2 = "";
    private double mCurrentAddressMonthlyRent = 0.0;
    private String mCurrentAddressReasonForMoving = "";
    /**
     * Dates start null and stay null until a setter stores one, so every reader of a date getter
     * must handle null, as the copy constructor does.
     */
    private Calendar mCurrentAddressStartDate = null;
    private String mCurrentAddressState = "";
    private String mCurrentAddressZipCode = "";
    private Calendar mDateOfBirth = null;
    private String mDriversLicenseNumber = "";
    private String mDriversLicenseState = "";
    private String mEmail = "";
    private String mEmergencyContactAddressCity = "";
    private String mEmergencyContactAddressLine1 = "";
    private String mEmergencyContactAddressLine2 = "";
    private String mEmergencyContactAddressState = "";
    private String mEmergencyContactAddressZipCode = "";
    private String mEmergencyContactName = "";
    private String mEmergencyContactPhone = "";
    private String mEmergencyContactRelationship = "";
    private String mEmployerAddressCity = "";
    private String mEmployerAddressLine1 = "";
    private String mEmployerAddressLine2 = "";
    private String mEmployerAddressState = "";
    private String mEmployerAddressZipCode = "";
    private String mEmployerJobTitle = "";
    private double mEmployerMonthlyIncome = 0.0;
    private String mEmployerName = "";
    private String mEmployerPhone = "";
    private Calendar mEmployerStartDate = null;
    private String mFirstName = "";
    private String mLastName = "";
    private String mMaidenName = "";
    private String mPhone = "";
    /**
     * Held as a String, so leading zeros and any separators are kept exactly as entered.
     */
    private String mSocialSecurityNumber = "";
    private String mSource = "";
    private String mGuestCardTableKey = ""; // where this application originated
    /**
     * False by default, so a new application is left out of screening until
     * setIsIncludedInScreening(true) is called.
     */
    private boolean mIsIncludedInScreening = false;
    /**
     * Free-text decision, empty until set; nothing here ties it to the ScreeningDecision
     * constants.
     */
    private String mScreeningDecision = "";
    /**
     * Both lists are final: the list objects are never replaced, so callers reset them with
     * clearPets and clearVehicles rather than by assigning a new list.
     */
    private final ArrayList<Pet> mPets = new ArrayList<>();
    private final ArrayList<Vehicle> mVehicles = new ArrayList<>();

    /**
     * Leaves every field at the defaults declared above.
     */
    public Application() {}

    /**
     * Creates a copy of the given application, cloning its dates. Pets and vehicles are
     * added to new lists by reference.
     *
     * @param applicationToDuplicate to duplicate.
     */
    public Application(Application applicationToDuplicate) {
        // Enum constants and Strings are immutable, so copying their references is enough to make
        // the copy independent for these fields.
        mApplicationType = applicationToDuplicate.getApplicationType();
        mRelationship = applicationToDuplicate.getRelationship();

        mProspectCode = applicationToDuplicate.getProspectCode();
        mResidentCode = applicationToDuplicate.getResidentCode();

        // Primitive doubles are copied by value; later changes to either object's amount do not
        // affect the other.
        mAdditionalIncome = applicationToDuplicate.getAdditionalIncome();
        mAdditionalIncomeSource = applicationToDuplicate.getAdditionalIncomeSource();
        mAgent = applicationToDuplicate.getAgent();

        mCurrentAddressCity = applicationToDuplicate.getCurrentAddressCity();
        mCurrentAddressLine1 = applicationToDuplicate.getCurrentAddressLine1();
        mCurrentAddressLine2 = applicationToDuplicate.getCurrentAddressLine2();
        mCurrentAddressMonthlyRent = applicationToDuplicate.getCurrentAddressMonthlyRent();
        mCurrentAddressReasonForMoving = applicationToDuplicate.getCurrentAddressReasonForMoving();
        // Clones the Calendar so the two applications do not share one mutable date object; a null
        // start date stays null instead of failing on clone().
        mCurrentAddressStartDate = (applicationToDuplicate.getCurrentAddressStartDate() == null) ? null : (Calendar) applicationToDuplicate.getCurrentAddressStartDate().clone();
        mCurrentAddressState = applicationToDuplicate.getCurrentAddressState();
        mCurrentAddressZipCode = applicationToDuplicate.getCurrentAddressZipCode();

        // Without the clone, calling add(Calendar.YEAR, 1) on the copy's birth date would also
        // move the source's birth date, since both would point at one Calendar.
        mDateOfBirth = (applicationToDuplicate.getDateOfBirth() == null) ? null : (Calendar) applicationToDuplicate.getDateOfBirth().clone();
        mDriversLicenseNumber = applicationToDuplicate.getDriversLicenseNumber();
        mDriversLicenseState = applicationToDuplicate.getDriversLicenseState();
        mEmail = applicationToDuplicate.getEmail();

        mEmergencyContactAddressCity = applicationToDuplicate.getEmergencyContactAddressCity();
        mEmergencyContactAddressLine1 = applicationToDuplicate.getEmergencyContactAddressLine1();
        mEmergencyContactAddressLine2 = applicationToDuplicate.getEmergencyContactAddressLine2();
        mEmergencyContactAddressState = applicationToDuplicate.getEmergencyContactAddressState();
        mEmergencyContactAddressZipCode = applicationToDuplicate.getEmergencyContactAddressZipCode();
        mEmergencyContactName = applicationToDuplicate.getEmergencyContactName();
        mEmergencyContactPhone = applicationToDuplicate.getEmergencyContactPhone();
        mEmergencyContactRelationship = applicationToDuplicate.getEmergencyContactRelationship();

        mEmployerAddressCity = applicationToDuplicate.getEmployerAddressCity();
        mEmployerAddressLine1 = applicationToDuplicate.getEmployerAddressLine1();
        mEmployerAddressLine2 = applicationToDuplicate.getEmployerAddressLine2();
        mEmployerAddressState = applicationToDuplicate.getEmployerAddressState();
        mEmployerAddressZipCode = applicationToDuplicate.getEmployerAddressZipCode();
        mEmployerJobTitle = applicationToDuplicate.getEmployerJobTitle();
        mEmployerMonthlyIncome = applicationToDuplicate.getEmployerMonthlyIncome();
        mEmployerName = applicationToDuplicate.getEmployerName();
        mEmployerPhone = applicationToDuplicate.getEmployerPhone();
        // Employer start date gets the same null-guarded clone as the other two dates.
        mEmployerStartDate = (applicationToDuplicate.getEmployerStartDate() == null) ? null : (Calendar) applicationToDuplicate.getEmployerStartDate().clone();

        mFirstName = applicationToDuplicate.getFirstName();
        mLastName = applicationToDuplicate.getLastName();
        mMaidenName = applicationToDuplicate.getMaidenName();
        mPhone = applicationToDuplicate.getPhone();
        mSocialSecurityNumber = applicationToDuplicate.getSocialSecurityNumber();
        mSource = applicationToDuplicate.getSource();
        mGuestCardTableKey = applicationToDuplicate.getGuestCardTableKey();
        // The boolean flag is copied by value, so the copy starts with the same screening
        // inclusion as the source.
        mIsIncludedInScreening = applicationToDuplicate.isIncludedInScreening();
        mScreeningDecision = applicationToDuplicate.getScreeningDecision();

        // addAll fills this instance's own list, so adding or clearing pets on the copy leaves the
        // source's list alone; each Pet object is shared, so editing one shows through both
        // applications.
        mPets.addAll(applicationToDuplicate.getPets());
        // Same as pets: a separate list holding the same Vehicle objects as the source.
        mVehicles.addAll(applicationToDuplicate.getVehicles());
    }

    public ApplicationType getApplicationType() {
        return mApplicationType;
    }

    public void setApplicationType(ApplicationType applicationType) {
        mApplicationType = applicationType;
    }

    public OccupantRelationship getRelationship() {
        return mRelationship;
    }

    public void setRelationship(OccupantRelationship relationship) {
        mRelationship = relationship;
    }

    public String getProspectCode() {
        return mProspectCode;
    }

    public void setProspectCode(String prospectCode) {
        mProspectCode = prospectCode;
    }

    public String getResidentCode() {
        return mResidentCode;
    }

    public void setResidentCode(String residentCode) {
        mResidentCode = residentCode;
    }

    /**
     * Amount of income from sources other than the employer; kept apart from
     * getEmployerMonthlyIncome and never summed with it here.
     */
    public double getAdditionalIncome() {
        return mAdditionalIncome;
    }

    public void setAdditionalIncome(double additionalIncome) {
        mAdditionalIncome = additionalIncome;
    }

    public String getAdditionalIncomeSource() {
        return mAdditionalIncomeSource;
    }

    public void setAdditionalIncomeSource(String additionalIncomeSource) {
        mAdditionalIncomeSource = additionalIncomeSource;
    }

    public String getAgent() {
        return mAgent;
    }

    public void setAgent(String agent) {
        mAgent = agent;
    }

    public String getCurrentAddressCity() {
        return mCurrentAddressCity;
    }

    public void setCurrentAddressCity(String currentAddressCity) {
        mCurrentAddressCity = currentAddressCity;
    }

    public String getCurrentAddressLine1() {
        return mCurrentAddressLine1;
    }

    public void setCurrentAddressLine1(String currentAddressLine1) {
        mCurrentAddressLine1 = currentAddressLine1;
    }

    public String getCurrentAddressLine2() {
        return mCurrentAddressLine2;
    }

    public void setCurrentAddressLine2(String currentAddressLine2) {
        mCurrentAddressLine2 = currentAddressLine2;
    }

    /**
     * Monthly rent at the current address; 0.0 until set.
     */
    public double getCurrentAddressMonthlyRent() {
        return mCurrentAddressMonthlyRent;
    }

    public void setCurrentAddressMonthlyRent(double currentAddressMonthlyRent) {
        mCurrentAddressMonthlyRent = currentAddressMonthlyRent;
    }

    public String getCurrentAddressReasonForMoving() {
        return mCurrentAddressReasonForMoving;
    }

    public void setCurrentAddressReasonForMoving(String currentAddressReasonForMoving) {
        mCurrentAddressReasonForMoving = currentAddressReasonForMoving;
    }

    /**
     * Returns the stored Calendar itself, so calling set or add on the result changes this
     * application's date directly.
     */
    public Calendar getCurrentAddressStartDate() {
        return mCurrentAddressStartDate;
    }

    /**
     * Stores the caller's Calendar object without copying it; only the copy constructor clones
     * dates.
     */
    public void setCurrentAddressStartDate(Calendar currentAddressStartDate) {
        mCurrentAddressStartDate = currentAddressStartDate;
    }

    public String getCurrentAddressState() {
        return mCurrentAddressState;
    }

    public void setCurrentAddressState(String currentAddressState) {
        mCurrentAddressState = currentAddressState;
    }

    public String getCurrentAddressZipCode() {
        return mCurrentAddressZipCode;
    }

    public void setCurrentAddressZipCode(String currentAddressZipCode) {
        mCurrentAddressZipCode = currentAddressZipCode;
    }

    public Calendar getDateOfBirth() {
        return mDateOfBirth;
    }

    /**
     * Null may be passed to mean no date of birth; the copy constructor already guards against a
     * null date.
     */
    public void setDateOfBirth(Calendar dateOfBirth) {
        mDateOfBirth = dateOfBirth;
    }

    public String getDriversLicenseNumber() {
        return mDriversLicenseNumber;
    }

    public void setDriversLicenseNumber(String driversLicenseNumber) {
        mDriversLicenseNumber = driversLicenseNumber;
    }

    public String getDriversLicenseState() {
        return mDriversLicenseState;
    }

    public void setDriversLicenseState(String driversLicenseState) {
        mDriversLicenseState = driversLicenseState;
    }

    public String getEmail() {
        return mEmail;
    }

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getEmergencyContactAddressCity() {
        return mEmergencyContactAddressCity;
    }

    public void setEmergencyContactAddressCity(String emergencyContactAddressCity) {
        mEmergencyContactAddressCity = emergencyContactAddressCity;
    }

    public String getEmergencyContactAddressLine1() {
        return mEmergencyContactAddressLine1;
    }

    public void setEmergencyContactAddressLine1(String emergencyContactAddressLine1) {
        mEmergencyContactAddressLine1 = emergencyContactAddressLine1;
    }

    public String getEmergencyContactAddressLine2() {
        return mEmergencyContactAddressLine2;
    }

    public void setEmergencyContactAddressLine2(String emergencyContactAddressLine2) {
        mEmergencyContactAddressLine2 = emergencyContactAddressLine2;
    }

    public String getEmergencyContactAddressState() {
        return mEmergencyContactAddressState;
    }

    public void setEmergencyContactAddressState(String emergencyContactAddressState) {
        mEmergencyContactAddressState = emergencyContactAddressState;
    }

    public String getEmergencyContactAddressZipCode() {
        return mEmergencyContactAddressZipCode;
    }

    public void setEmergencyContactAddressZipCode(String emergencyContactAddressZipCode) {
        mEmergencyContactAddressZipCode = emergencyContactAddressZipCode;
    }

    public String getEmergencyContactName() {
        return mEmergencyContactName;
    }

    public void setEmergencyContactName(String emergencyContactName) {
        mEmergencyContactName = emergencyContactName;
    }

    public String getEmergencyContactPhone() {
        return mEmergencyContactPhone;
    }

    public void setEmergencyContactPhone(String emergencyContactPhone) {
        mEmergencyContactPhone = emergencyContactPhone;
    }

    public String getEmergencyContactRelationship() {
        return mEmergencyContactRelationship;
    }

    public void setEmergencyContactRelationship(String emergencyContactRelationship) {
        mEmergencyContactRelationship = emergencyContactRelationship;
    }

    public String getEmployerAddressCity() {
        return mEmployerAddressCity;
    }

    public void setEmployerAddressCity(String employerAddressCity) {
        mEmployerAddressCity = employerAddressCity;
    }

    public String getEmployerAddressLine1() {
        return mEmployerAddressLine1;
    }

    public void setEmployerAddressLine1(String employerAddressLine1) {
        mEmployerAddressLine1 = employerAddressLine1;
    }

    public String getEmployerAddressLine2() {
        return mEmployerAddressLine2;
    }

    public void setEmployerAddressLine2(String employerAddressLine2) {
        mEmployerAddressLine2 = employerAddressLine2;
    }

    public String getEmployerAddressState() {
        return mEmployerAddressState;
    }

    public void setEmployerAddressState(String employerAddressState) {
        mEmployerAddressState = employerAddressState;
    }

    public String getEmployerAddressZipCode() {
        return mEmployerAddressZipCode;
    }

    public void setEmployerAddressZipCode(String employerAddressZipCode) {
        mEmployerAddressZipCode = employerAddressZipCode;
    }

    public String getEmployerJobTitle() {
        return mEmployerJobTitle;
    }

    public void setEmployerJobTitle(String employerJobTitle) {
        mEmployerJobTitle = employerJobTitle;
    }

    /**
     * Monthly income from the employer; 0.0 until set, and used nowhere else in this class.
     */
    public double getEmployerMonthlyIncome() {
        return mEmployerMonthlyIncome;
    }

    public void setEmployerMonthlyIncome(double employerMonthlyIncome) {
        mEmployerMonthlyIncome = employerMonthlyIncome;
    }

    public String getEmployerName() {
        return mEmployerName;
    }

    public void setEmployerName(String employerName) {
        mEmployerName = employerName;
    }

    public String getEmployerPhone() {
        return mEmployerPhone;
    }

    public void setEmployerPhone(String employerPhone) {
        mEmployerPhone = employerPhone;
    }

    public Calendar getEmployerStartDate() {
        return mEmployerStartDate;
    }

    /**
     * Stores the caller's Calendar directly, like the other date setters; later edits by the
     * caller show through here.
     */
    public void setEmployerStartDate(Calendar employerStartDate) {
        mEmployerStartDate = employerStartDate;
    }

    public String getFirstName() {
        return mFirstName;
    }

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }

    public String getLastName() {
        return mLastName;
    }

    public void setLastName(String lastName) {
        mLastName = lastName;
    }

    public String getMaidenName() {
        return mMaidenName;
    }

    public void setMaidenName(String maidenName) {
        mMaidenName = maidenName;
    }

    public String getPhone() {
        return mPhone;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public String getSocialSecurityNumber() {
        return mSocialSecurityNumber;
    }

    public void setSocialSecurityNumber(String socialSecurityNumber) {
        mSocialSecurityNumber = socialSecurityNumber;
    }

    public String getSource() {
        return mSource;
    }

    public void setSource(String source) {
        mSource = source;
    }

    /**
     * Returns "" until a key is set, since the field starts empty.
     */
    public String getGuestCardTableKey() {
        return mGuestCardTableKey;
    }

    public void setGuestCardTableKey(String guestCardTableKey) {
        mGuestCardTableKey = guestCardTableKey;
    }

    public boolean isIncludedInScreening() {
        return mIsIncludedInScreening;
    }

    /**
     * The setter is named setIsIncludedInScreening while the getter is isIncludedInScreening; pass
     * true to include this person in screening.
     */
    public void setIsIncludedInScreening(boolean includedInScreening) {
        mIsIncludedInScreening = includedInScreening;
    }

    public String getScreeningDecision() {
        return mScreeningDecision;
    }

    /**
     * Accepts any text; no check against the ScreeningDecision constants is made.
     */
    public void setScreeningDecision(String screeningDecision) {
        mScreeningDecision = screeningDecision;
    }

    /**
     * Returns the live list, not a copy, so adding or removing through the result changes this
     * application directly.
     */
    public ArrayList<Pet> getPets() {
        return mPets;
    }

    /**
     * Appends with no check for null or duplicates, so the same Pet can appear in the list more
     * than once.
     */
    public void addPet(Pet pet) {
        mPets.add(pet);
    }

    /**
     * Empties the existing list in place, so any list reference obtained earlier from getPets is
     * emptied too.
     */
    public void clearPets() {
        mPets.clear();
    }

    /**
     * Returns the live list; changes made through it go straight into this application.
     */
    public ArrayList<Vehicle> getVehicles() {
        return mVehicles;
    }

    /**
     * Appends with no duplicate or null check, just like addPet.
     */
    public void addVehicle(Vehicle vehicle) {
        mVehicles.add(vehicle);
    }

    /**
     * Empties the list in place; references from getVehicles see the empty list as well.
     */
    public void clearVehicles() {
        mVehicles.clear();
    }
}
