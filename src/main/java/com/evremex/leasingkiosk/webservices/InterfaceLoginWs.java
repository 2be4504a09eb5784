/*
 * Logs in an interface user by username and password against the web service. It reads the XML
 * reply, using itself as the SAX handler, into a user id, a user code, a set of supported
 * web-service versions and the error fields. Callers set the username and password, call
 * interfaceLogin(Context), then read the getters. characters() buffers element text, and
 * endElement() stores the trimmed text according to its local name. Unlike the other requests in
 * this package shown here, it passes false for both flag arguments of HttpPost.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class InterfaceLoginWs extends DefaultHandler {
    /**
     * Stays 0 when no InterfaceUserId element arrives or when its text is not an integer.
     */
    private int mInterfaceUserId = 0;
    private String mUserCode = "";
    private String mInterfaceUsername = "";
    private String mInterfacePassword = "";
    /**
     * Collects every Version element across calls on this instance; a duplicate version is kept
     * once.
     */
    private final HashSet<String> mSupportedWebServiceVersions = new HashSet<String>();

    private StringBuilder mBuilder = new StringBuilder();
    private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";

    public int getInterfaceUserId() {
        return mInterfaceUserId;
    }

    public String getUserCode() {
        return mUserCode;
    }

    public void setInterfaceUsername(String interfaceUsername) {
        mInterfaceUsername = interfaceUsername;
    }

    public void setInterfacePassword(String interfacePassword) {
        mInterfacePassword = interfacePassword;
    }

    public HashSet<String> getSupportedWebServiceVersions() {
        return mSupportedWebServiceVersions;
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
    public void endElement(String uri, String localName, String name) throws SAXException {
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        // For example, "42" stores 42, while an empty or non-numeric value makes parseInt throw
        // and stores 0.
        if (localName.equals("InterfaceUserId")) {
            try {
                mInterfaceUserId = Integer.parseInt(currentValue);
            } catch (Exception e) {
                mInterfaceUserId = 0;
            }
        } else if (localName.equals("Code")) {
            mUserCode = currentValue;
        } else if (localName.equals("ErrorCode")) {
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);
        } else if (localName.equals("ErrorMessage")) {
            mErrorMessage = currentValue;
        } else if (localName.equals("ErrorLogId")) {
            mErrorLogId = currentValue;
        } else if (localName.equals("Version")) {
            mSupportedWebServiceVersions.add(currentValue);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Chunks are appended because SAX may split one element's text across several calls.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    public void interfaceLogin(Context context) throws Exception {
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);

        arguments.add(new BasicNameValuePair("requestType", "InterfaceLogin"));
        arguments.add(new BasicNameValuePair("interfaceUsername", mInterfaceUsername));
        arguments.add(new BasicNameValuePair("interfacePassword", mInterfacePassword));

        String xml = WebServiceUtil.HttpPost(context, arguments, false, false);

        // An empty reply skips parsing, so on a fresh instance the id stays 0 and the error code
        // stays ApplicationError.
        if (xml.length() > 0) {
            Log.i("InterfaceLoginWs", xml);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();

            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
