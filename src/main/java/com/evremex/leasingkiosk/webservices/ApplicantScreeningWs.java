/*
 * Asks the web service for the screening results of a main applicant and writes them back onto
 * that applicant and its occupants. The caller sets the main applicant and the occupants, then
 * calls applicantScreening, which posts the main applicant's prospect code and parses the XML
 * reply with this same object as the SAX handler. Each ScreeningResult element is gathered into
 * three fields and, at its end tag, copied onto the Application with the matching prospect code.
 * Error elements fill the error fields, which the caller reads afterwards through the getters.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;

import com.evremex.leasingkiosk.database.dataclasses.Application;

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

public class ApplicantScreeningWs extends DefaultHandler {

    /**
     * Text collected by characters since the last end tag. endElement takes it and replaces it, so
     * the indentation between tags also lands here and is removed by the trim.
     */
    private StringBuilder mBuilder = new StringBuilder();

    /**
     * Stays ApplicationError unless the reply carries an ErrorCode element, so an empty or
     * unparsed reply still reads as an error.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";

    /**
     * Fields of the ScreeningResult being parsed. They are reset at its start tag and used at its
     * end tag.
     */
    private String mResultProspectCode = "";
    private Application mApplication = null;
    private final ArrayList<Application> mOccupants = new ArrayList<Application>();
    private boolean mIsIncludedInScreening = false;
    private String mScreeningDecision = "";

    public static final String APPLICANT_SCREENING_RESULT_INCLUDED = "ApplicantScreeningResultIncluded";
    public static final String APPLICANT_SCREENING_RESULT_DECISION = "ApplicantScreeningResultDecision";

    public void setApplication(Application application) {
        mApplication = application;
    }

    /**
     * Copies the given list's entries into the owned list. The Application objects themselves are
     * shared, so screening updates show on the caller's objects.
     */
    public void setOccupants(ArrayList<Application> occupants) {
        mOccupants.clear();
        mOccupants.addAll(occupants);
    }

    public Application getMainApplicant() {
        return mApplication;
    }

    public ArrayList<Application> getOccupants() {
        return mOccupants;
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
        if (localName.equals("ScreeningResult")) {
            // Reset all the variables at the beginning of the parsing of the
            // ScreeningResult element
            mResultProspectCode = "";
            mIsIncludedInScreening = false;
            mScreeningDecision = "";
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        if (localName.equals("ScreeningResult")) {
            // After parsing all ScreeningResult's variables, update the main
            // applicant or the occupant whose prospect code matches the result
            if (mApplication != null) {
                // The main applicant is matched first, and occupants are searched only when it
                // does not match. break stops at the first occupant whose code matches, ignoring
                // case, so a duplicate code updates just one occupant. With no main applicant set,
                // results are not applied to anyone.
                if (mApplication.getProspectCode().equalsIgnoreCase(mResultProspectCode)) {
                    mApplication.setIsIncludedInScreening(mIsIncludedInScreening);
                    mApplication.setScreeningDecision(mScreeningDecision);
                } else {
                    for (Application occupant : mOccupants) {
                        if (occupant.getProspectCode().equalsIgnoreCase(mResultProspectCode)) {
                            occupant.setIsIncludedInScreening(mIsIncludedInScreening);
                            occupant.setScreeningDecision(mScreeningDecision);
                            break;
                        }
                    }
                }
            }
        } else if (localName.equals("ProspectCode")) {
            mResultProspectCode = currentValue;
        } else if (localName.equals("IncludedInScreening")) {
            try {
                // Only "true" in any letter case gives true: "True" is true, while "yes" or an
                // empty value is false.
                mIsIncludedInScreening = Boolean.parseBoolean(currentValue);
            } catch (Exception ex) {
                mIsIncludedInScreening = false;
            }
        } else if (localName.equals("ScreeningDecision")) {
            mScreeningDecision = currentValue;
        } else if (localName.equals("ErrorCode")) {
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);
        } else if (localName.equals("ErrorMessage")) {
            mErrorMessage = currentValue;
        } else if (localName.equals("ErrorLogId")) {
            mErrorLogId = currentValue;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    public void applicantScreening(Context context) throws Exception {
        // Create an array of name-value pairs, setting the request type and the
        // prospect code
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
        arguments.add(new BasicNameValuePair("requestType", "ApplicantScreening"));
        // Without a main applicant, an empty prospect code is sent.
        arguments.add(new BasicNameValuePair("prospectCode", mApplication != null ? mApplication.getProspectCode() : ""));

        String xml = WebServiceUtil.HttpPost(context, arguments, true, true);

        // An empty reply skips parsing and leaves every field at its default or earlier value.
        if (xml.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which every handler method here
            // compares against.
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), this);

        }
    }

}
