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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Checks for connection to a server. This is part of the checking for connectivity process; is the network connected? is the server available?
 *
 */
public class PingWs extends DefaultHandler {
    /**
     * The url of the server to be pinged
     */
    private String mUrl;

    /**
     * String builder used to build parsed element data
     */
    private StringBuilder mBuilder;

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
     * Create a PingWs object
     */
    public PingWs() {
        super();
        mUrl = "";
        mBuilder = new StringBuilder();
        // Stays ApplicationError until an ErrorCode element arrives. A reply that lacks one still
        // reads as ApplicationError, as does an empty reply.
        mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
        mErrorMessage = "";
        mErrorLogId = "";
    }

    /**
     * Set the url for the server to be pinged
     * @param url The url to set
     */
    public void setUrl(String url) {
        // ping posts to this url. The other requests pass no url to WebServiceUtil.HttpPost.
        mUrl = url;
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
     * Handle the end tag of an element
     * @param uri   The namespace the element belongs to
     * @param localName The name of the element
     * @param qName The qualified name of the element
     * @throws SAXException Throws exceptions on failure to process the xml file
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The builder is replaced at every end tag. Trimming removes the whitespace gathered since
        // the previous end tag.
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        if (localName.equals("ErrorCode")) {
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
     * Pings the server to check that it is reachable
     * @param context The current application context
     * @throws Exception Throws exceptions for issues related to networking and server responses
     */
    public void ping(Context context) throws Exception {
        List<NameValuePair> arguments = new ArrayList<>(4);
        arguments.add(new BasicNameValuePair("requestType", "Ping"));
        // Only requestType is sent. No prospect code is involved in a ping.
        String xml = WebServiceUtil.HttpPost(context, mUrl, arguments, false, false);
        // An empty reply skips parsing and leaves the error code at ApplicationError.
        if (xml.length() > 0) {
            Log.i("PingWs", xml);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Required so that localName is filled in, since every element match uses localName.
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            // Parse exceptions propagate to the caller, and so does any exception thrown by
            // HttpPost.
            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
