/*
 * Posts a prospect's signature and initials data to the leasing web service and reads back any
 * error it reports. The caller sets the prospect code, signature and initials, then calls
 * saveLeaseDocSignature. A non-empty reply is parsed with this object as its SAX handler, and
 * endElement records ErrorCode, ErrorMessage and ErrorLogId for the getters.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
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

public class SaveLeaseDocSignatureWs extends DefaultHandler
{
	/**
	 * This field and the two below default to empty strings, so a value never set is sent as an
	 * empty field.
	 */
	private String mProspectCode = "";
	private String mSignatureData = "";
	private String mInitialsData = "";
	/**
	 * Stays ApplicationError unless the reply carries an ErrorCode element.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private String mErrorMessage = "";
	private String mErrorLogId = "";
	private StringBuilder mBuilder = new StringBuilder();
	
	public SaveLeaseDocSignatureWs()
	{	
	}
	
	public void setProspectCode(final String prospectCode)
	{
		mProspectCode = prospectCode;
	}
	
	public void setSignatureData(final String signatureData)
	{
		mSignatureData = signatureData;
	}
	
	public void setInitialsData(final String initialsData)
	{
		mInitialsData = initialsData;
	}
	
	public WebServiceUtil.WebServiceErrorCode getErrorCode()
	{
		return mErrorCode;
	}
	
	public void setErrorMessage(String errorMessage)
	{
		mErrorMessage = errorMessage;
	}
	
	public String getErrorMessage()
	{
		return mErrorMessage;
	}
	
	public String getErrorLogId()
	{
		return mErrorLogId;
	}
	
	// External entities in the response are never loaded
	@Override
	public InputSource resolveEntity(String publicId, String systemId) throws IOException, SAXException
	{
		return new InputSource(new StringReader(""));
	}
	
	@Override
	public void startElement(String namespaceUri, String localName, String qualifiedName, Attributes attributes) throws SAXException
	{
	}
	
	@Override
	public void endElement(String namespaceUri, String localName, String qualifiedName) throws SAXException
	{
		// Trimming drops surrounding whitespace. Replacing the builder keeps one element's text
		// from being added to the next.
		String currentValue = mBuilder.toString().trim();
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
	
	@Override
	public void characters(char ch[], int start, int length) throws SAXException 
	{
        for (int i = start; i < start + length; i++) 
        {
            mBuilder.append(ch[i]);
        }
    }
	
	public void saveLeaseDocSignature(final Context context) throws Exception
	{
		// The four fields are sent as given, with no checks on their content.
		List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
		arguments.add(new BasicNameValuePair("requestType", "SaveLeaseDocSignature"));
		arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));
		arguments.add(new BasicNameValuePair("signatureData", mSignatureData));
		arguments.add(new BasicNameValuePair("initialsData", mInitialsData));
		
		String response = WebServiceUtil.HttpPost(context, arguments, true, true);
		
		// An empty reply is not parsed, so getErrorCode returns ApplicationError, and the message
		// and log id keep whatever they held before.
		if (response.length() > 0)
		{
			Log.i("SaveLeaseDocSignatureWs", response);
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Needed so endElement receives element names in localName for the comparisons above.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(response)), this);
		}
	}
}
