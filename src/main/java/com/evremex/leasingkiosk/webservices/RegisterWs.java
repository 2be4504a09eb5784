/*
 * Registers a user account through the web service and reads back the new user's numeric id,
 * property code, prospect code and the service versions the server lists. A caller sets the
 * personal, password and security question fields, calls register, then reads the getters. The
 * request also carries a default prospect code read from the app's shared preferences. characters
 * gathers text into mBuilder, and endElement stores the trimmed text by tag name. Version elements
 * add to a set, while the other tags overwrite single fields.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evremex.leasingkiosk.R;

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

public class RegisterWs extends DefaultHandler {
        
    /**
     * Request fields sent as they are under their own argument names; each defaults to an empty
     * string, so an unset field is still sent.
     */
    private String mFirstName = "";
    private String mLastName = "";
    private String mEmail = "";
    private String mPhone = "";
    private String mPassword = "";

    private String mSecurityQuestion = "";
    private String mSecurityAnswer = "";
    
    /**
     * Stays 0 until an Hmy element parses as an integer, and is set to 0 when the Hmy text is not
     * one.
     */
    private int mUserHmy = 0;
    private String mPropertyCode = "";
    private String mProspectCode = "";

    /**
     * Filled from every Version element; the set drops repeats and is never cleared, so repeated
     * register calls on one instance accumulate versions.
     */
    private final HashSet<String> mSupportedWebServiceVersions = new HashSet<String>();
    
    private StringBuilder mBuilder = new StringBuilder();
    
    /**
     * Remains ApplicationError when the reply is empty or has no ErrorCode element.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";

    public void setFirstName(String firstName) {
        mFirstName = firstName;
    }
    
    public void setLastName(String lastName) {
        mLastName = lastName;
    }
    
    public void setEmail(String email) {
        mEmail = email;
    }

    public void setPhone(String phone) {
        mPhone = phone;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setSecurityQuestion(String securityQuestion) {
        mSecurityQuestion = securityQuestion;
    }

    public void setSecurityAnswer(String securityAnswer) {
        mSecurityAnswer = securityAnswer;
    }
    
    public int getUserHmy() {
        return mUserHmy;
    }

    public String getPropertyCode() {
        return mPropertyCode;
    }

    public String getProspectCode() {
        return mProspectCode;
    }
    
    public HashSet<String> getSupportedWebServiceVersions() {
        return mSupportedWebServiceVersions;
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

        // Each element sees only the trimmed text since the previous end tag, so "<Hmy> 42 </Hmy>"
        // gives 42.
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        
        if (strippedName.equals("Hmy")) {
            try {
                mUserHmy = Integer.parseInt(currentValue);
            } catch (final Exception e) {
                mUserHmy = 0;
            }
        } else if (strippedName.equals("PropertyCode")) {
            mPropertyCode = currentValue;
        } else if (strippedName.equals("ProspectCode")) {
            mProspectCode = currentValue;
        } else if (strippedName.equals("ErrorCode")) {
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);
        } else if (strippedName.equals("ErrorMessage")) {
            mErrorMessage = currentValue;
        } else if (strippedName.equals("ErrorLogId")) {
            mErrorLogId = currentValue;
        } else if (strippedName.equals("Version")) {
            mSupportedWebServiceVersions.add(currentValue);
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length)  throws SAXException {
        // Appends only the valid range the parser passes, characters start through start+length-1.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }
    
    public void register(final Context context) throws Exception {

        // The 4 is only the initial capacity; the list grows as nine pairs are added.
        final List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
        arguments.add(new BasicNameValuePair("requestType", "Register"));
        arguments.add(new BasicNameValuePair("firstName", mFirstName));
        arguments.add(new BasicNameValuePair("lastName", mLastName));
        arguments.add(new BasicNameValuePair("phone", mPhone));
        arguments.add(new BasicNameValuePair("email", mEmail));
        arguments.add(new BasicNameValuePair("password", mPassword));
        arguments.add(new BasicNameValuePair("securityQuestion", mSecurityQuestion));
        arguments.add(new BasicNameValuePair("securityAnswer", mSecurityAnswer));

        // Uses the preferences file named by the app_name string resource. The stored default
        // prospect code is sent, or an empty string when none is stored.
        final SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        arguments.add(new BasicNameValuePair("prospectCode", prefs.getString(context.getString(R.string.key_default_prospect), "")));
        
        String xml = WebServiceUtil.HttpPost(context, arguments, false, true);
    
        // An empty reply skips parsing, so the results keep their defaults and the error code
        // stays ApplicationError.
        if (xml.length() > 0) {
            Log.i("RegisterWs", xml);
            
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness supplies prefix-free local names as strippedName for the tag
            // comparisons.
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
