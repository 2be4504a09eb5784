/*
 * Loads the saved details of one application from the web service and writes them into an
 * Application object, including its pets and vehicles. The caller sets the Application whose
 * prospect code is sent and calls applicationInfo, which posts the code and parses the XML reply
 * with this object as the SAX handler; the caller then reads the updated Application and the error
 * getters. Start tags open containers and records. End tags route each value by which record is
 * open: to the applicant when neither a pet nor a vehicle is open, otherwise to the open vehicle
 * or pet, which its own end tag adds to the application.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;

import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.Pet;
import com.evremex.leasingkiosk.database.dataclasses.Vehicle;
import com.evremex.leasingkiosk.util.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ApplicationInfoWs extends DefaultHandler {

    /**
     * Updated in place while parsing. It is a new Application until setApplication replaces it,
     * and its prospect code is what applicationInfo sends.
     */
    private Application mApplication = new Application();
    /**
     * Set between a Pet start tag and its end tag; while it is non-null, end tags fill the pet
     * instead of the applicant.
     */
    private Pet mPet = null;
    /**
     * Plays the same role for a Vehicle element. Together with mPet, it decides which branch of
     * endElement handles a value.
     */
    private Vehicle mVehicle = null;

    private StringBuilder mBuilder = new StringBuilder();

    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";

    /**
     * Stores the reference itself, so the caller's Application receives the parsed values.
     */
    public void setApplication(Application application) {
        mApplication = application;
    }

    public Application getApplication() {
        return mApplication;
    }

    public WebServiceUtil.WebServiceErrorCode getErrorCode() {
        return mErrorCode;
    }

    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }

    public String getErrorLogId() {
        return mErrorLogId;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("Pets")) {
            // Clearing when the Pets container opens makes the reply replace the existing pets
            // rather than add to them. A reply with no Pets element leaves them untouched.
            mApplication.clearPets();
        } else if (localName.equals("Pet")) {
            mPet = new Pet();
        } else if (localName.equals("Vehicles")) {
            // Vehicles are cleared the same way, so a repeated call does not duplicate them.
            mApplication.clearVehicles();
        } else if (localName.equals("Vehicle")) {
            mVehicle = new Vehicle();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        // Error elements are checked before the routing below, so they are recorded whether or not
        // a pet or vehicle is open.
        if (localName.equals("ErrorCode")) {
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);

        } else if (localName.equals("ErrorMessage")) {
            mErrorMessage = currentValue;

        } else if (localName.equals("ErrorLogId")) {
            mErrorLogId = currentValue;
        } else {
            // With neither a pet nor a vehicle open, the value is an applicant field. Applicant
            // tags that arrive while a pet or vehicle is open are ignored, except the error tags.
            if (mPet == null && mVehicle == null) {
                if (localName.equals("ProspectCode")) {
                    mApplication.setProspectCode(currentValue);

                } else if (localName.equals("FirstName")) {
                    mApplication.setFirstName(currentValue);

                } else if (localName.equals("LastName")) {
                    mApplication.setLastName(currentValue);

                } else if (localName.equals("Phone")) {
                    mApplication.setPhone(currentValue);

                } else if (localName.equals("Email")) {
                    mApplication.setEmail(currentValue);

                } else if (localName.equals("AddressLine1")) {
                    mApplication.setCurrentAddressLine1(currentValue);

                } else if (localName.equals("AddressLine2")) {
                    mApplication.setCurrentAddressLine2(currentValue);

                } else if (localName.equals("City")) {
                    mApplication.setCurrentAddressCity(currentValue);

                } else if (localName.equals("State")) {
                    mApplication.setCurrentAddressState(currentValue);

                } else if (localName.equals("ZipCode")) {
                    mApplication.setCurrentAddressZipCode(currentValue);

                } else if (localName.equals("MonthlyRent")) {
                    try {
                        // A non-numeric or empty rent falls back to 0.0; "1250" gives 1250.0.
                        mApplication.setCurrentAddressMonthlyRent(Double.parseDouble(currentValue));
                    } catch (Exception ex) {
                        mApplication.setCurrentAddressMonthlyRent(0.0);
                    }

                } else if (localName.equals("ResidencyFrom")) {
                    // Dates are passed to Formatter with "/" and, unlike the numeric fields, are
                    // not wrapped in a try. Any exception from Formatter therefore propagates out
                    // of parse and applicationInfo.
                    mApplication.setCurrentAddressStartDate(Formatter.fromStringToCalendar(currentValue, "/"));

                } else if (localName.equals("ReasonForMoving")) {
                    mApplication.setCurrentAddressReasonForMoving(currentValue);

                } else if (localName.equals("EmployerName")) {
                    mApplication.setEmployerName(currentValue);

                } else if (localName.equals("EmployerAddressLine1")) {
                    mApplication.setEmployerAddressLine1(currentValue);

                } else if (localName.equals("EmployerAddressLine2")) {
                    mApplication.setEmployerAddressLine2(currentValue);

                } else if (localName.equals("EmployerCity")) {
                    mApplication.setEmployerAddressCity(currentValue);

                } else if (localName.equals("EmployerState")) {
                    mApplication.setEmployerAddressState(currentValue);

                } else if (localName.equals("EmployerZipCode")) {
                    mApplication.setEmployerAddressZipCode(currentValue);

                } else if (localName.equals("EmployerPhone")) {
                    mApplication.setEmployerPhone(currentValue);

                } else if (localName.equals("JobTitle")) {
                    mApplication.setEmployerJobTitle(currentValue);

                } else if (localName.equals("EmployerStartDate")) {
                    mApplication.setEmployerStartDate(Formatter.fromStringToCalendar(currentValue, "/"));

                } else if (localName.equals("MonthlyIncome")) {
                    try {
                        // Monthly and additional income both fall back to 0.0 when the text is not
                        // a number.
                        mApplication.setEmployerMonthlyIncome(Double.parseDouble(currentValue));
                    } catch (Exception ex) {
                        mApplication.setEmployerMonthlyIncome(0.0);
                    }

                } else if (localName.equals("AdditionalIncome")) {
                    try {
                        mApplication.setAdditionalIncome(Double.parseDouble(currentValue));
                    } catch (Exception ex) {
                        mApplication.setAdditionalIncome(0.0);
                    }

                } else if (localName.equals("AdditionalIncomeSource")) {
                    mApplication.setAdditionalIncomeSource(currentValue);

                } else if (localName.equals("DateOfBirth")) {
                    mApplication.setDateOfBirth(Formatter.fromStringToCalendar(currentValue, "/"));

                } else if (localName.equals("MaidenName")) {
                    mApplication.setMaidenName(currentValue);

                } else if (localName.equals("SSN")) {
                    mApplication.setSocialSecurityNumber(currentValue);

                } else if (localName.equals("DriversLicenseNumber")) {
                    mApplication.setDriversLicenseNumber(currentValue);

                } else if (localName.equals("DriversLicenseState")) {
                    mApplication.setDriversLicenseState(currentValue);

                } else if (localName.equals("EmergencyContactName")) {
                    mApplication.setEmergencyContactName(currentValue);

                } else if (localName.equals("EmergencyContactRelationship")) {
                    mApplication.setEmergencyContactRelationship(currentValue);

                } else if (localName.equals("EmergencyContactPhone")) {
                    mApplication.setEmergencyContactPhone(currentValue);

                } else if (localName.equals("EmergencyContactAddressLine1")) {
                    mApplication.setEmergencyContactAddressLine1(currentValue);

                } else if (localName.equals("EmergencyContactAddressLine2")) {
                    mApplication.setEmergencyContactAddressLine2(currentValue);

                } else if (localName.equals("EmergencyContactCity")) {
                    mApplication.setEmergencyContactAddressCity(currentValue);

                } else if (localName.equals("EmergencyContactState")) {
                    mApplication.setEmergencyContactAddressState(currentValue);

                } else if (localName.equals("EmergencyContactZipCode")) {
                    mApplication.setEmergencyContactAddressZipCode(currentValue);

                } else if (localName.equals("IncludedInScreening")) {
                    // Only "true" in any letter case marks the applicant as included.
                    mApplication.setIsIncludedInScreening(Boolean.parseBoolean(currentValue));

                } else if (localName.equals("ScreeningDecision")) {
                    mApplication.setScreeningDecision(currentValue);
                }

            } else if (mVehicle != null && mPet == null) {
                // A vehicle is open. Its end tag adds it to the application and clears mVehicle,
                // which returns routing to the applicant. LicenseState is stored through setState.
                if (localName.equals("Vehicle")) {
                    mApplication.addVehicle(mVehicle);
                    mVehicle = null;

                } else if (localName.equals("Make")) {
                    mVehicle.setMake(currentValue);

                } else if (localName.equals("Model")) {
                    mVehicle.setModel(currentValue);

                } else if (localName.equals("Year")) {
                    try {
                        // Year parses as int: "2015" gives 2015, and empty or non-numeric text
                        // gives 0.
                        mVehicle.setYear(Integer.parseInt(currentValue));
                    } catch (Exception ex) {
                        mVehicle.setYear(0);
                    }

                } else if (localName.equals("Color")) {
                    // Color reaches the vehicle here only because a vehicle is the open record;
                    // the pet branch handles the same tag name.
                    mVehicle.setColor(currentValue);

                } else if (localName.equals("LicenseNumber")) {
                    mVehicle.setLicenseNumber(currentValue);

                } else if (localName.equals("LicenseState")) {
                    mVehicle.setState(currentValue);
                }

            } else if (mVehicle == null && mPet != null) {
                // A pet is open. Its end tag adds the pet and clears mPet, after which tags go to
                // the applicant again.
                if (localName.equals("Pet")) {
                    mApplication.addPet(mPet);
                    mPet = null;

                } else if (localName.equals("PetType")) {
                    mPet.setType(currentValue);

                } else if (localName.equals("Weight")) {
                    try {
                        // Weight parses as a double and age as an int, and each falls back to 0 on
                        // empty or non-numeric text; "12.5" gives a weight of 12.5.
                        mPet.setWeight(Double.parseDouble(currentValue));
                    } catch (Exception ex) {
                        mPet.setWeight(0.0);
                    }

                } else if (localName.equals("Age")) {
                    try {
                        mPet.setAge(Integer.parseInt(currentValue));
                    } catch (Exception ex) {
                        mPet.setAge(0);
                    }

                } else if (localName.equals("Color")) {
                    mPet.setColor(currentValue);

                } else if (localName.equals("Name")) {
                    mPet.setName(currentValue);
                }
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one element's text over several calls, so the characters are appended
        // here and read only at the end tag.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    public void applicationInfo(Context context) throws Exception {
        // Create an array of name-value pairs, setting the request type and the
        // prospect code
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
        arguments.add(new BasicNameValuePair("requestType", "ApplicationInfo"));
        // The prospect code comes from the held Application, which is either the one given to
        // setApplication or the default new Application.
        arguments.add(new BasicNameValuePair("prospectCode", mApplication.getProspectCode()));

        String xml = WebServiceUtil.HttpPost(context, arguments, true, true);

        // An empty reply leaves the Application and the error fields unchanged.
        if (xml.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            // Namespace awareness makes the parser fill localName, which all the tag matching
            // relies on.
            SAXParser parser = spf.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), this);

        }
    }
}
