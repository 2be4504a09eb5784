/*
 * Fetches the list of properties from the web service and parses the XML reply into Property
 * objects that hold basic address fields. propertyList sends the request and hands the reply to
 * this handler. startElement opens a Property, endElement fills it from the trimmed text of each
 * closing field tag, and the record is appended when Property closes. Error details are read from
 * ErrorCode, ErrorMessage and ErrorLogId elements anywhere in the reply.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.Property;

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

public class PropertyListWs extends DefaultHandler {
        
    /**
     * Grows with each Property element and is never cleared, so calling propertyList twice on one
     * instance appends the second batch after the first.
     */
    private final ArrayList<Property> mPropertyList = new ArrayList<Property>();
    /**
     * The open record between Property tags; the field branches such as Code write into it, so
     * those elements are expected inside a Property.
     */
    private Property mProperty;
    
    private StringBuilder mBuilder = new StringBuilder();
    
    /**
     * Keeps ApplicationError when the reply is empty or carries no ErrorCode element.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";
    
    public ArrayList<Property> getPropertyList() {
        return mPropertyList;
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
    public void startElement(String nsUri, String strippedName, String tagName, Attributes attributes) throws SAXException {
        
        if (strippedName.equals("Property")) {
            mProperty = new Property();
        }
    }
    
    @Override
    public void endElement(String nsUri, String strippedName, String tagName) throws SAXException {

        // Only the text since the previous end tag is used, so "<State> TX </State>" yields "TX".
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        
        if (strippedName.equals("Property")) {
            mPropertyList.add(mProperty);
            mProperty = null;
        } else if (strippedName.equals("Hmy")) {
            try {
                mProperty.setHmy(Integer.parseInt(currentValue));
            } catch (final Exception e) {
                mProperty.setHmy(0);
            }
        } else if (strippedName.equals("Code")) {
            mProperty.setCode(currentValue);
        } else if (strippedName.equals("Name")) {
            mProperty.setName(currentValue);
        } else if (strippedName.equals("AddressLine1")) {
            mProperty.setAddressLine1(currentValue);
        } else if (strippedName.equals("AddressLine2")) {
            mProperty.setAddressLine2(currentValue);
        } else if (strippedName.equals("City")) {
            mProperty.setCity(currentValue);
        } else if (strippedName.equals("State")) {
            mProperty.setState(currentValue);
        } else if (strippedName.equals("ZipCode")) {
            mProperty.setZipCode(currentValue);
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
     * Sends only the request type, with no property code; an empty reply skips parsing and leaves
     * the list empty.
     */
    public void propertyList(final Context context) throws Exception {

        final List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
        arguments.add(new BasicNameValuePair("requestType", "PropertyList"));

        String xml = WebServiceUtil.HttpPost(context, arguments, false, false);
    
        if (xml.length() > 0) {
            Log.i("PropertyListWs", xml);
            
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness supplies prefix-free local names as strippedName for the tag
            // comparisons.
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
