/*
 * Asks the web service for the security question tied to an e-mail address and reads the XML
 * reply, using itself as the SAX handler. A caller sets the e-mail, calls
 * getSecurityQuestion(Context), and then reads getSecurityQuestion(), getErrorCode(),
 * getErrorMessage() and getErrorLogId(). characters() collects text into mBuilder, and
 * endElement() copies the trimmed text into the field that matches the element's local name, so
 * results exist only after the parse returns.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;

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

public class GetSecurityQuestionWs extends DefaultHandler {
    private String mEmail = "";
    private String mSecurityQuestion = "";

    private StringBuilder mBuilder = new StringBuilder();
    /**
     * Stays ApplicationError unless the reply contains an ErrorCode element, so an empty reply,
     * which is never parsed, leaves this default in place.
     */
    private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";

    public void setEmail(String email) {
        mEmail = email;
    }

    public String getSecurityQuestion() {
        return mSecurityQuestion;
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
        // The buffer is read and replaced at every closing tag, parent elements included, so each
        // element sees only the text since the previous closing tag. Trimming drops the
        // indentation whitespace between tags.
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        if (localName.equals("SecurityQuestion")) {
            mSecurityQuestion = currentValue;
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
        // SAX may deliver one element's text over several calls, so chunks are appended rather
        // than assigned.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    public void getSecurityQuestion(Context context) throws Exception {
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);

        arguments.add(new BasicNameValuePair("requestType", "GetSecurityQuestion"));
        arguments.add(new BasicNameValuePair("email", mEmail));

        String xml = WebServiceUtil.HttpPost(context, arguments, false, true);

        // An empty response skips parsing, leaving every result field at its prior value.
        if (xml.length() > 0) {
            Log.i("GetSecurityQuestionWs", xml);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();

            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
