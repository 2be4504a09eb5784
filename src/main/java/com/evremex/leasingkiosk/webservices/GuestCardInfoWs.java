/*
 * Fetches a prospect's guest card from the web service by prospect code and fills a GuestCard, a
 * main applicant and a list of occupants from the XML reply, using itself as the SAX handler.
 * startElement() opens a new Application when an Applicant or Occupant element starts, and
 * characters() buffers text. endElement() routes the trimmed text by local name, first to the
 * error and guest-card fields and then to whichever applicant or occupant is open. Callers set the
 * prospect code, call guestCardInfo(Context), then read the getters; the guest card and occupant
 * list are created once per instance, so a second call on the same object adds to them.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.Application.ApplicationType;
import com.evremex.leasingkiosk.database.dataclasses.Application.OccupantRelationship;
import com.evremex.leasingkiosk.database.dataclasses.GuestCard;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;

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

public class GuestCardInfoWs extends DefaultHandler {
    private String mProspectCode = "";
    private final GuestCard mGuestCard = new GuestCard();
    /**
     * Set when an Applicant element starts and never cleared. From then on it receives Type,
     * ProspectCode and ResidentCode whenever no occupant is open.
     */
    private Application mMainApplicant = null;
    /**
     * Non-null only between an Occupant start tag and its end tag; whether it is set decides if
     * person fields go to the occupant or to the main applicant.
     */
    private Application mOccupant = null;
    private final ArrayList<Application> mOccupants = new ArrayList<Application>();
    /**
     * Type code of the rentable-item group being read. Quantity and RentableItemCode are filed
     * under it, so it must arrive before them inside each group.
     */
    private String mRentableItemTypeCode = "";

    private StringBuilder mBuilder = new StringBuilder();
    private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";

    public GuestCard getGuestCard() {
        return mGuestCard;
    }

    public Application getMainApplicant() {
        return mMainApplicant;
    }

    /**
     * Returns the field itself rather than a copy, so the caller's changes show in this object.
     */
    public ArrayList<Application> getOccupants() {
        return mOccupants;
    }

    public void setProspectCode(String prospectCode) {
        mProspectCode = prospectCode;
    }

    public WebServiceErrorCode getErrorCode() {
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
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
        if (localName.equals("Applicant")) {
            mMainApplicant = new Application();
            mMainApplicant.setApplicationType(ApplicationType.APPLICANT);
        } else if (localName.equals("Occupant")) {
            mOccupant = new Application();
            mOccupant.setApplicationType(ApplicationType.OCCUPANT);
        }
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        // Error and guest-card elements are matched before any person check, so the guest card
        // takes these names even when they appear inside an Applicant or Occupant.
        if (localName.equals("ErrorCode")) {
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);
        } else if (localName.equals("ErrorMessage")) {
            mErrorMessage = currentValue;
        } else if (localName.equals("ErrorLogId")) {
            mErrorLogId = currentValue;
        } else if (localName.equals("PropertyCode")) {
            mGuestCard.setSelectedPropertyCode(currentValue);
        } else if (localName.equals("SelectedUnitCode")) {
            mGuestCard.setSelectedUnitCode(currentValue);
        } else if (localName.equals("DesiredBedrooms")) {
            // A missing or non-numeric value makes the parse throw, and the field falls back to
            // zero. The numeric fields below use the same pattern, e.g. DesiredRent "1250.50"
            // gives 1250.5 while "" gives 0.0.
            try {
                mGuestCard.setDesiredBedrooms(Integer.parseInt(currentValue));
            } catch (Exception e) {
                mGuestCard.setDesiredBedrooms(0);
            }
        } else if (localName.equals("DesiredRent")) {
            try {
                mGuestCard.setDesiredRent(Double.parseDouble(currentValue));
            } catch (Exception e) {
                mGuestCard.setDesiredRent(0.0);
            }
        } else if (localName.equals("ExpectedMoveInDate")) {
            mGuestCard.setExpectedMoveInDate(Formatter.fromStringToCalendar(currentValue, "/"));
        } else if (localName.equals("LeaseTerm")) {
            try {
                mGuestCard.setLeaseTerm(Integer.parseInt(currentValue));
            } catch (Exception e) {
                mGuestCard.setLeaseTerm(0);
            }
        } else if (localName.equals("QuotedRent")) {
            try {
                mGuestCard.setQuotedRent(Double.parseDouble(currentValue));
            } catch (Exception e) {
                mGuestCard.setQuotedRent(0.0);
            }
        } else if (localName.equals("Agent")) {
            mGuestCard.setAgent(currentValue);
        } else if (localName.equals("Source")) {
            mGuestCard.setSource(currentValue);
        } else if (localName.equals("Approved")) {
            // parseBoolean gives true only for "true" in any letter case; any other text,
            // including empty text, gives false.
            mGuestCard.setIsApproved(Boolean.parseBoolean(currentValue));
        } else if (localName.equals("RentableItemType")) {
            // Closing a group clears the type code, so items after it are not filed under the
            // previous group's type.
            mRentableItemTypeCode = "";
        } else if (localName.equals("RentableItemTypeCode")) {
            mRentableItemTypeCode = currentValue;
        } else if (localName.equals("Quantity")) {
            // Within a group whose RentableItemTypeCode is X, Quantity "2" calls
            // setRentableItemQuantity("X", 2). A non-numeric quantity still makes the call, with
            // 0.
            int quantity = 0;

            try {
                quantity = Integer.parseInt(currentValue);
            } catch (Exception e) {
                quantity = 0;
            }

            mGuestCard.setRentableItemQuantity(mRentableItemTypeCode, quantity);
        } else if (localName.equals("RentableItemCode")) {
            // Empty item codes are skipped, so an empty RentableItemCode element adds nothing.
            if (currentValue.length() > 0) {
                mGuestCard.addRentableItems(mRentableItemTypeCode, currentValue);
            }
        } else if ((mMainApplicant != null) && (mOccupant == null)) {
            // Any Type value marks the main applicant as PROSPECT; the element's text is not
            // inspected.
            if (localName.equals("Type")) {
                mMainApplicant.setRelationship(OccupantRelationship.PROSPECT);
            } else if (localName.equals("ProspectCode")) {
                mMainApplicant.setProspectCode(currentValue);
            } else if (localName.equals("ResidentCode")) {
                mMainApplicant.setResidentCode(currentValue);
            }
        } else if (mOccupant != null) {
            // The occupant joins the list only at its end tag and is then cleared, so later person
            // fields fall back to the main applicant.
            if (localName.equals("Occupant")) {
                mOccupants.add(mOccupant);
                mOccupant = null;
            } else if (localName.equals("Type")) {
                // Type text matches case-insensitively, e.g. "spouse" gives SPOUSE. Any other
                // value leaves the relationship unchanged.
                if (currentValue.equalsIgnoreCase("Roommate")) {
                    mOccupant.setRelationship(OccupantRelationship.ROOMMATE);
                } else if (currentValue.equalsIgnoreCase("Spouse")) {
                    mOccupant.setRelationship(OccupantRelationship.SPOUSE);
                } else if (currentValue.equalsIgnoreCase("Guarantor")) {
                    mOccupant.setRelationship(OccupantRelationship.GUARANTOR);
                } else if (currentValue.equalsIgnoreCase("Other")) {
                    mOccupant.setRelationship(OccupantRelationship.OTHER);
                }
            } else if (localName.equals("ProspectCode")) {
                mOccupant.setProspectCode(currentValue);
            } else if (localName.equals("ResidentCode")) {
                mOccupant.setResidentCode(currentValue);
            }
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    public void guestCardInfo(Context context) throws Exception {
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);

        arguments.add(new BasicNameValuePair("requestType", "GuestCardInfo"));
        arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));

        String xml = WebServiceUtil.HttpPost(context, arguments, true, true);

        // An empty reply skips parsing, and the error code then remains ApplicationError unless an
        // earlier call on this object changed it.
        if (xml.length() > 0) {
            Log.i("GuestCardInfoWs", xml);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();

            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
