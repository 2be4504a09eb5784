/*
 * Logs a guest in by e-mail and password against the web service. It reads the XML reply, using
 * itself as the SAX handler, into a Prospect, a set of supported web-service versions and the
 * error fields. The caller sets the e-mail and password, calls guestLogin(Context), then reads the
 * getters. characters() buffers element text, and endElement() stores the trimmed text according
 * to the element's local name. The Prospect and the version set are created once per instance, so
 * repeated calls on the same object overwrite or add to them rather than starting fresh.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.Prospect;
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

public class GuestLoginWs extends DefaultHandler {
    private String mEmail = "";
    private String mPassword = "";
    private final Prospect mProspect = new Prospect();
    /**
     * Filled from every Version element; because it is a set, a version listed twice is kept once.
     */
    private final HashSet<String> mSupportedWebServiceVersions = new HashSet<String>();

    private StringBuilder mBuilder = new StringBuilder();
    private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";

    public void setEmail(String email) {
        mEmail = email;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    /**
     * Returns the set itself, so the caller sees, and can change, this handler's state.
     */
    public HashSet<String> getSupportedWebServiceVersions() {
        return mSupportedWebServiceVersions;
    }

    public Prospect getProspect() {
        return mProspect;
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

        // A missing or non-numeric id makes parseInt throw, and the id is stored as 0.
        if (localName.equals("GuestUserId")) {
            try {
                mProspect.setGuestUserId(Integer.parseInt(currentValue));
            } catch (Exception e) {
                mProspect.setGuestUserId(0);
            }
        } else if (localName.equals("FirstName")) {
            mProspect.setFirstName(currentValue);
        } else if (localName.equals("LastName")) {
            mProspect.setLastName(currentValue);
        } else if (localName.equals("Phone")) {
            mProspect.setPhone(currentValue);
        } else if (localName.equals("Email")) {
            mProspect.setEmail(currentValue);
        } else if (localName.equals("PropertyCode")) {
            mProspect.setPropertyCode(currentValue);
        } else if (localName.equals("ProspectCode")) {
            mProspect.setProspectCode(currentValue);
        } else if (localName.equals("ErrorCode")) {
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);
        } else if (localName.equals("ErrorMessage")) {
            mErrorMessage = currentValue;
        } else if (localName.equals("ErrorLogId")) {
            mErrorLogId = currentValue;
        } else if (localName.equals("Version")) {
            // Versions accumulate across calls on the same instance, since the set is never
            // cleared.
            mSupportedWebServiceVersions.add(currentValue);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    public void guestLogin(Context context) throws Exception {
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);

        arguments.add(new BasicNameValuePair("requestType", "GuestLogin"));
        arguments.add(new BasicNameValuePair("guestEmail", mEmail));
        arguments.add(new BasicNameValuePair("guestPassword", mPassword));

        String xml = WebServiceUtil.HttpPost(context, arguments, false, true);

        // Parsing runs only for a non-empty reply; otherwise the Prospect keeps its earlier values
        // and the error code stays as it was.
        if (xml.length() > 0) {
            Log.i("GuestLoginWs", xml);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();

            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
