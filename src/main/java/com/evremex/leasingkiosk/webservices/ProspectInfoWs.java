/*
 * Fetches one prospect by code from the web service and copies the fields of the XML reply into a
 * single Prospect. A caller sets the prospect code, calls prospectInfo, then reads getProspect and
 * the error getters. The reply has no nested records, so only endElement and characters are
 * overridden. characters gathers text into mBuilder, and endElement stores the trimmed value by
 * tag name and then resets the buffer.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.Prospect;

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

public class ProspectInfoWs extends DefaultHandler {
        
    /**
     * Sent as the prospectCode argument, so it must be set before prospectInfo is called.
     */
    private String mProspectCode = "";

    /**
     * Filled in place and never replaced, so a field missing from a reply keeps any value from an
     * earlier call on the same instance.
     */
    private final Prospect mProspect = new Prospect();
    
    private StringBuilder mBuilder = new StringBuilder();
    
    /**
     * Remains ApplicationError when the reply is empty or has no ErrorCode element.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";
    
    public void setProspectCode(String prospectCode) {
        mProspectCode = prospectCode;
    }
    
    public Prospect getProspect() {
        return mProspect;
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
    public void endElement(String nsUri, String strippedName, String tagName) throws SAXException {

        // Each element sees only the text since the previous end tag, trimmed, so "<GuestUserId> 7
        // </GuestUserId>" yields "7".
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        
        if (strippedName.equals("ProspectCode")) {
            mProspect.setProspectCode(currentValue);
        } else if (strippedName.equals("FirstName")) {
            mProspect.setFirstName(currentValue);
        } else if (strippedName.equals("LastName")) {
            mProspect.setLastName(currentValue);
        } else if (strippedName.equals("Phone")) {
            mProspect.setPhone(currentValue);
        } else if (strippedName.equals("Email")) {
            mProspect.setEmail(currentValue);
        } else if (strippedName.equals("PropertyCode")) {
            mProspect.setPropertyCode(currentValue);
        } else if (strippedName.equals("GuestUserId")) {
            // GuestUserId text that is not an integer is stored as 0: "7" gives 7, and "abc" gives
            // 0.
            try {
                mProspect.setGuestUserId(Integer.parseInt(currentValue));
            } catch (final Exception e) {
                mProspect.setGuestUserId(0);
            }
        } else if (strippedName.equals("GuestEmail")) {
            mProspect.setGuestEmail(currentValue);
        } else if (strippedName.equals("ErrorCode")) {
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);
        } else if (strippedName.equals("ErrorMessage")) {
            mErrorMessage = currentValue;
        } else if (strippedName.equals("ErrorLogId")) {
            mErrorLogId = currentValue;
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length)  throws SAXException {
        // Appends only the valid range the parser passes, characters start through start+length-1.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }
    
    /**
     * Posts the prospect code and parses the reply into this handler; an empty reply leaves the
     * Prospect and the error fields untouched. Exceptions from the post or the parser pass up to
     * the caller.
     */
    public void prospectInfo(final Context context) throws Exception {

        final List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
        arguments.add(new BasicNameValuePair("requestType", "ProspectInfo"));
        arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));
        
        String xml = WebServiceUtil.HttpPost(context, arguments, false, true);
    
        if (xml.length() > 0) {
            Log.i("ProspectInfoWs", xml);
            
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness supplies prefix-free local names as strippedName for the tag
            // comparisons.
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
