package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.LeaseDoc;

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

/**
 * Retrieves a lease document from the server
 *
 */
public class LeaseDocWs extends DefaultHandler {
    /**
     * The prospect code whose lease document is to be retrieved
     */
    private String mProspectCode;

    /**
     * The lease document retrieved
     */
    private final LeaseDoc mLeaseDoc;

    /**
     * The error code to be returned when an error occurs
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode;

    /**
     * The error message to be returned when an error occurs
     */
    private String mErrorMessage;

    /**
     * The log id for an error when an error occurs
     */
    private String mErrorLogId;

    /**
     * String builder used to build parsed element data
     */
    private StringBuilder mBuilder;

    /**
     * Create a LeaseDocWs object
     */
    public LeaseDocWs() {
        super();
        mProspectCode = "";
        // The single LeaseDoc is filled in place. On a repeat call, only the fields present in the
        // new response are overwritten, and the others keep their earlier values.
        mLeaseDoc = new LeaseDoc();
        // Stays ApplicationError unless the response carries an ErrorCode element. This includes
        // an empty response, which is never parsed.
        mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
        mErrorMessage = "";
        mErrorLogId = "";
        mBuilder = new StringBuilder();
    }

    /**
     * set prospect code
     * @param prospectCode The prospect code to set
     */
    public void setProspectCode(String prospectCode) {
        mProspectCode = prospectCode;
    }

    /**
     * Get the lease document
     * @return The lease document to get
     */
    public LeaseDoc getLeaseDoc() {
        // Returns the same object that parsing fills, not a copy.
        return mLeaseDoc;
    }

    /**
     * Get the error code received from the server
     * @return The error code to get
     */
    public WebServiceUtil.WebServiceErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * Set the error message received from the server
     * @param errorMessage the error message to set
     */
    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * Get the error message received from the server
     * @return The error message to get
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Get the error log id received from the server
     * @return The error log id to get
     */
    public String getErrorLogId() {
        return mErrorLogId;
    }

    /**
     * Left empty because values are captured only at end tags, and no element needs setup when it
     * opens.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    }

    /**
     * Handle the end tag of an element
     * @param uri   The namespace the element belongs to
     * @param localName The name of the element
     * @param qName The qualified name of the element
     * @throws SAXException Throws exceptions on failure to process the xml file
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The builder is replaced at every end tag, so text never carries from one element into
        // the next. Trimming drops the surrounding whitespace.
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        if (localName.equals("LeaseDocId")) {
            try {
                // "" or non-numeric text becomes 0L. A signed value such as "-1" parses and is
                // kept as -1.
                mLeaseDoc.setId(Long.parseLong(currentValue));
            } catch (Exception e) {
                mLeaseDoc.setId(0L);
            }
        }
        else if (localName.equals("LeaseDocFilePath")) {
            mLeaseDoc.setFilePath(currentValue);
        }
        else if (localName.equals("LeaseDocFileName")) {
            mLeaseDoc.setFileName(currentValue);
        }
        else if (localName.equals("LeaseDocFileData")) {
            // The stored data is trimmed, so any leading or trailing whitespace in the element is
            // lost.
            mLeaseDoc.setFileData(currentValue);
        }
        else if (localName.equals("ErrorCode")) {
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);
        }
        else if (localName.equals("ErrorMessage")) {
            mErrorMessage = currentValue;
        }
        else if (localName.equals("ErrorLogId")) {
            mErrorLogId = currentValue;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++) {
            // The parser may deliver one element's text in several chunks, so every chunk is
            // appended.
            mBuilder.append(ch[i]);
        }
    }

    /**
     * Reads the lease document from the server
     * @param context The current application context
     * @throws Exception Throws exceptions in the event of issues related to networking or server response parsing.
     */
    public void leaseDoc(Context context) throws Exception {
        List<NameValuePair> arguments = new ArrayList<>(4);
        arguments.add(new BasicNameValuePair("requestType", "LeaseDoc"));
        arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));
        String xml = WebServiceUtil.HttpPost(context, arguments, true, true);
        // An empty response skips parsing and leaves the document and error fields unchanged.
        if (xml.length() > 0) {
            Log.i("LeaseDocWs", xml);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Required so that localName is filled in, since every element match uses localName.
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            // Parse exceptions propagate to the caller. Document fields set before the failure
            // remain set.
            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
