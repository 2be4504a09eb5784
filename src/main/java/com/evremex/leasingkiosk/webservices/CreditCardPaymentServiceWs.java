/*
 * Requests the HTML of a card payment page for one prospect and keeps it for the caller.
 * creditCardPaymentService posts the prospect code, plus a secure-postback flag taken from the
 * saved default website when one is stored. It then parses the XML reply with this object as the
 * SAX handler. Afterwards the caller reads getHtml and the error getters; start tags carry
 * nothing, so all values are taken at end tags.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.database.dataclasses.Website;
import com.evremex.leasingkiosk.util.Serializer;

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

public class CreditCardPaymentServiceWs extends DefaultHandler {
    private String mProspectCode = "";
    /**
     * Empty until a reply carries CreditCardPaymentServiceHTML, after which it holds that
     * element's trimmed text.
     */
    private String mHtml = "";

    private StringBuilder mBuilder = new StringBuilder();

    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";

    public void setProspectCode(String prospectCode) {
        mProspectCode = prospectCode;
    }

    public String getHtml() {
        return mHtml;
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
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        if (localName.equals("CreditCardPaymentServiceHTML")) {
            // Trimming removes whitespace around the HTML as well as between tags.
            mHtml = currentValue;
        } else if (localName.equals("PostBackURL")) {
            // The post-back URL is only written to the log at error level; it is not stored.
            Log.e("post back url", " is: " + currentValue);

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

    public void creditCardPaymentService(Context context) throws Exception {
        // Create an array of name-value pairs, setting the request type and the
        // prospect code
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
        arguments.add(new BasicNameValuePair("requestType", "CreditCardPaymentService"));
        arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));

        // Retrieve the postBackURL IsSecure value and add it to the request
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name),
                Context.MODE_PRIVATE);
        // The default website is read as a serialized string from the private preferences file
        // named after the app. When the key is absent, the default empty string is handed to
        // Serializer.
        String serializedWebsite = prefs.getString(context.getString(R.string.key_default_website), "");
        Website site = (Website) Serializer.deserialize(serializedWebsite);
        // Without a stored website the flag is omitted, and the request carries only the request
        // type and prospect code.
        if (site != null) {
            // The flag is sent as "True" or "False" with a capital first letter.
            arguments.add(new BasicNameValuePair("isSecurePostBackURL", site.isSecure() ? "True" : "False"));
        }

        String xml = WebServiceUtil.HttpPost(context, arguments, true, true);

        // An empty reply skips parsing, so getHtml keeps its earlier value and the error code
        // keeps its default.
        if (xml.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }

}
