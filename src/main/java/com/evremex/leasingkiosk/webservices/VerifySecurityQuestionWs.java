/*
 * Sends an email address and a security answer to the leasing web service for checking, and reads
 * only the error elements of the XML reply. The outcome is reported solely through getErrorCode,
 * getErrorMessage and getErrorLogId, so callers set the email and answer, call
 * verifySecurityQuestion, then inspect those. The handler buffers text in characters and, in
 * endElement, keeps the text of ErrorCode, ErrorMessage and ErrorLogId.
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
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class VerifySecurityQuestionWs extends DefaultHandler
{
    private String mEmail = "";
    private String mSecurityAnswer = "";
    
    private StringBuilder mBuilder = new StringBuilder();

    /**
     * Starts as ApplicationError and changes only when the reply contains an ErrorCode element; an
     * empty reply is not parsed, so the caller then sees this default.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";

    public void setEmail(String email)
    {
        this.mEmail = email;
    }
    
    public void setSecurityAnswer(String securityAnswer)
    {
        this.mSecurityAnswer = securityAnswer;
    }
    
    public WebServiceUtil.WebServiceErrorCode getErrorCode()
    {
        return mErrorCode;
    }
    
    public void setErrorMessage(String errorMessage)
    {
        this.mErrorMessage = errorMessage;
    }
    
    public String getErrorMessage()
    {
        return mErrorMessage;
    }

    public String getErrorLogId()
    {
        return mErrorLogId;
    }
    
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        String currentValue = mBuilder.toString().trim();
        // The buffer is reset at every end tag, so each error element gets only its own text.
        mBuilder = new StringBuilder();

        if (localName.equals("ErrorCode"))
        {
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);
        }
        else if (localName.equals("ErrorMessage"))
        {
            mErrorMessage = currentValue;
        }
        else if (localName.equals("ErrorLogId"))
        {
           mErrorLogId = currentValue;
        }
    }

    public void characters(char ch[], int start, int length) throws SAXException
    {
        for (int i = start; i < start + length; i++)
        {
            mBuilder.append(ch[i]);
        }
    }

    /**
     * Posts the email and answer with false and true as HttpPost's two flags; the reply is parsed
     * only when non-empty, and any network or parser exception reaches the caller.
     */
    public void verifySecurityQuestion(Context context) throws Exception
    {
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);

        arguments.add(new BasicNameValuePair("requestType", "VerifySecurityQuestion"));
        arguments.add(new BasicNameValuePair("email", mEmail));
        arguments.add(new BasicNameValuePair("securityAnswer", mSecurityAnswer));

        String xml = WebServiceUtil.HttpPost(context, arguments, false, true);

        if (xml.length() > 0)
        {
            Log.i("VerifySecurityQuestionWs", xml);

            // Get a SAXParser from the SAXPArserFactory.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill localName, which endElement compares against.
            spf.setNamespaceAware(true);
            // Do not resolve external entities from the response.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();

            sp.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
