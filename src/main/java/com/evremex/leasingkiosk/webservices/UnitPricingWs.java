/*
 * Requests the pricing matrix for one unit of a property from the leasing web service and parses
 * the XML reply into UnitPricing records through SAX callbacks. Callers set the property and unit
 * codes, call unitPricing, then read getUnitPricingsList and the error fields. startElement opens
 * a record for each UnitPricing element, characters buffers text, and endElement writes LeaseTerm,
 * StartDate, EndDate and Rent into the open record and appends the record when its element closes.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.UnitPricing;
import com.evremex.leasingkiosk.util.Formatter;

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

public class UnitPricingWs extends DefaultHandler
{
	private String mPropertyCode = "";
	/**
	 * Sent as unitCode and also used as the unit key of every parsed pricing record, so it must be
	 * set before unitPricing runs.
	 */
	private String mUnitCode = "";
	
	private UnitPricing mUnitPricing = null;
	private final ArrayList<UnitPricing> mUnitPricings = new ArrayList<UnitPricing>();
	
	private StringBuilder mBuilder = new StringBuilder();
	
	/**
	 * Stays ApplicationError unless the reply carries an ErrorCode element, including when the
	 * reply is empty and nothing is parsed.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private String mErrorMessage = "";
    private String mErrorLogId = "";

	public void setPropertyCode(String propertyCode)
	{
		this.mPropertyCode = propertyCode;
	}
	
	public void setUnitCode(String unitCode)
	{
		this.mUnitCode = unitCode;
	}
	
	public ArrayList<UnitPricing> getUnitPricingsList()
	{
        return mUnitPricings;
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
	
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
		if (localName.equals("UnitPricingMatrix"))
		{
			// Clearing here means a second call on the same instance replaces the previous matrix
			// instead of adding to it, provided the reply wraps its rows in UnitPricingMatrix.
			mUnitPricings.clear();
		}
		else if(localName.equals("UnitPricing"))
		{
			mUnitPricing = new UnitPricing();
			mUnitPricing.setUnitTableKey(mUnitCode);
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException
	{
        String currentValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		// Error elements are matched by name wherever they appear in the reply.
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
		else if(localName.equals("UnitPricing"))
		{
			// The record is appended when its element closes, after its child elements have filled
			// its fields.
			mUnitPricings.add(mUnitPricing);
		}
		else if(localName.equals("LeaseTerm"))
		{
            try
            {
                // The lease term must be a whole number: "12" gives 12, while "12.0" or empty text
                // gives 0.
                mUnitPricing.setLeaseTerm(Integer.parseInt(currentValue));
            }
            catch(Exception ex)
            {
                mUnitPricing.setLeaseTerm(0);
            }
		}
		else if(localName.equals("StartDate"))
		{
            mUnitPricing.setStartDate(Formatter.fromStringToCalendar(currentValue, "/"));
		}
		else if(localName.equals("EndDate"))
		{
            mUnitPricing.setEndDate(Formatter.fromStringToCalendar(currentValue, "/"));
		}
		else if(localName.equals("Rent"))
		{
            try
            {
                // Rent falls back to 0.0 when the text is not a number.
                mUnitPricing.setRent(Double.parseDouble(currentValue));
            }
            catch(Exception ex)
            {
                mUnitPricing.setRent(0.0);
            }
		}
	}

	public void characters(char ch[], int start, int length) throws SAXException
	{
		// Text can arrive in several chunks, so chunks are appended until the next end tag.
		for (int i = start; i < start + length; i++)
		{
			mBuilder.append(ch[i]);
		}
	}
	
	public void unitPricing(Context context) throws Exception
	{
		List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
		
		arguments.add(new BasicNameValuePair("requestType", "UnitPricing"));
		arguments.add(new BasicNameValuePair("propertyCode", mPropertyCode));
		arguments.add(new BasicNameValuePair("unitCode", mUnitCode));
		
		String xml = WebServiceUtil.HttpPost(context, arguments, true, false);
		
		if(xml.length() > 0)
		{
            Log.i("UnitPricingWs", xml);

            // Get a SAXParser from the SAXPArserFactory.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill localName, which every test in this handler
            // matches on.
            spf.setNamespaceAware(true);
            // Do not resolve external entities from the response.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();

            sp.parse(new InputSource(new StringReader(xml)), this);
		}
	}
}
