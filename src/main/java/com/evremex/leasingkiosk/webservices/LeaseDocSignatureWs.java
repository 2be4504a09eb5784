/*
 * Asks the web service for a prospect's signature and initials data and keeps the text of the
 * SignatureData and InitialsData elements from the XML reply. Set the prospect code, call
 * leaseDocSignature, then read the getters. The parse callbacks gather element text in mBuilder
 * and copy it into the matching field when each element closes.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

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

public class LeaseDocSignatureWs extends DefaultHandler {
    private String mProspectCode;
    private String mSignatureData;
    private String mInitialsData;
    private WebServiceUtil.WebServiceErrorCode mErrorCode;
    private String mErrorMessage;
    private String mErrorLogId;
    private StringBuilder mBuilder;

    public LeaseDocSignatureWs() {
        super();
        mProspectCode = "";
        // Both data fields stay empty strings when the reply lacks those elements.
        mSignatureData = "";
        mInitialsData = "";
        // Remains ApplicationError when no ErrorCode element is parsed, including when the reply
        // is empty.
        mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
        mErrorMessage = "";
        mErrorLogId = "";
        mBuilder = new StringBuilder();
    }

    public void setProspectCode(String prospectCode) {
        mProspectCode = prospectCode;
    }

    public String getSignatureData() {
        return mSignatureData;
    }

    public String getInitialsData() {
        return mInitialsData;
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

    /**
     * Nothing is needed on start tags, since every value is taken when its element ends.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Read and reset on each end tag; for <SignatureData> abc </SignatureData> the stored
        // value is "abc".
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        if (localName.equals("SignatureData")) {
            mSignatureData = currentValue;
        }
        else if (localName.equals("InitialsData")) {
            mInitialsData = currentValue;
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
        // Text may arrive in several chunks, so it builds up here until the next end tag.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    public void leaseDocSignature(Context context) throws Exception {
        List<NameValuePair> arguments = new ArrayList<>(4);
        arguments.add(new BasicNameValuePair("requestType", "LeaseDocSignature"));
        arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));
        String xml = WebServiceUtil.HttpPost(context, arguments, true, true);
        // An empty reply skips parsing and leaves every field at its constructor default.
        if (xml.length() > 0) {
            Log.i("LeaseDocSignatureWs", xml);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser fill localName, which endElement compares
            // against.
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
