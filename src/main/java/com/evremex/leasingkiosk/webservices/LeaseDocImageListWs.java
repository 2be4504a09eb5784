/*
 * Asks the web service for the page images of a prospect's lease document and parses the XML reply
 * into a list of LeaseDocImage objects. Set the prospect code, then call leaseDocImageList. It
 * posts the request and, if the reply is not empty, runs a SAX parser with this object as the
 * handler. The callbacks share mBuilder for element text and mImage for the image being filled,
 * and take the error fields from the ErrorCode, ErrorMessage and ErrorLogId elements; results are
 * read through the getters afterwards.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.LeaseDocImage;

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

public class LeaseDocImageListWs extends DefaultHandler {
    private String mProspectCode;
    private final ArrayList<LeaseDocImage> mImageList;
    private LeaseDocImage mImage;
    private WebServiceUtil.WebServiceErrorCode mErrorCode;
    private String mErrorMessage;
    private String mErrorLogId;
    private StringBuilder mBuilder;

    public LeaseDocImageListWs() {
        super();
        mProspectCode = "";
        mImageList = new ArrayList<>();
        // Stays ApplicationError unless the reply holds an ErrorCode element, so an empty reply
        // reads as an error.
        mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
        mErrorMessage = "";
        mErrorLogId = "";
        mBuilder = new StringBuilder();
    }

    public void setProspectCode(String prospectCode) {
        mProspectCode = prospectCode;
    }

    public ArrayList<LeaseDocImage> getImageList() {
        return mImageList;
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
        // Clearing on the opening list element stops a second call on the same object from
        // appending to earlier results.
        if (localName.equals("LeaseDocImages")) {
            mImageList.clear();
        }
        else if (localName.equals("LeaseDocImage")) {
            mImage = new LeaseDocImage();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Resetting the builder on every end tag means each value holds only the text since the
        // previous end tag, trimmed of surrounding whitespace.
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        if (localName.equals("LeaseDocImage")) {
            // Adds the image whose child fields were set since its start tag.
            mImageList.add(mImage);
        }
        else if (localName.equals("PageNumber")) {
            try {
                // Empty or non-numeric text, such as "", throws NumberFormatException, and the
                // page number falls back to 0.
                mImage.setPageNumber(Integer.parseInt(currentValue));
            } catch (Exception e) {
                mImage.setPageNumber(0);
            }
        }
        else if (localName.equals("ImageData")) {
            mImage.setImageData(currentValue);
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
        // SAX may split one element's text over several calls, so chunks build up here until
        // endElement reads them.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    public void leaseDocImageList(Context context) throws Exception {
        List<NameValuePair> arguments = new ArrayList<>(4);
        arguments.add(new BasicNameValuePair("requestType", "LeaseDocImageList"));
        arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));
        String xml = WebServiceUtil.HttpPost(context, arguments, true, true);
        // An empty reply skips parsing, leaving the list empty and the error code at
        // ApplicationError.
        if (xml.length() > 0) {
            Log.i("LeaseDocImageListWs", xml);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace awareness on, the parser fills localName, which both element
            // callbacks match on.
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
