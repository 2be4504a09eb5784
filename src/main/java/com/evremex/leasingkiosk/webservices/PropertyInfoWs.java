/*
 * Fetches one property's details from the web service and turns the XML reply into a Property plus
 * lists of agents, sources, amenities and images. A caller sets the property code, calls
 * propertyInfo, then reads the getters. The code is sent in the request and stamped on every child
 * record as its property table key, so it must be set before the call. The SAX callbacks share
 * mBuilder: characters appends text, and endElement takes the trimmed text and resets the buffer.
 * startElement opens a new child record, or empties a list when its container tag begins. Error
 * fields come from ErrorCode, ErrorMessage and ErrorLogId elements in the same reply.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.Agent;
import com.evremex.leasingkiosk.database.dataclasses.Amenity;
import com.evremex.leasingkiosk.database.dataclasses.Image;
import com.evremex.leasingkiosk.database.dataclasses.Property;
import com.evremex.leasingkiosk.database.dataclasses.Source;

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

public class PropertyInfoWs extends DefaultHandler {
        
    /**
     * Read when each child record is created, not when it is added, so it must hold its final
     * value before propertyInfo runs.
     */
    private String mPropertyCode = "";

    /**
     * A single Property filled field by field as its elements close and never replaced, so a
     * second call on one instance overwrites the fields that reappear and keeps the rest.
     */
    private final Property mProperty = new Property();
    private final ArrayList<Agent> mAgents = new ArrayList<Agent>();
    /**
     * The Agent, Source, Amenity and Image fields each hold the record open between its start and
     * end tags, and each is set back to null once that record is added to its list.
     */
    private Agent mAgent;
    private final ArrayList<Source> mSources = new ArrayList<Source>();
    private Source mSource;
    private final ArrayList<Amenity> mAmenities = new ArrayList<Amenity>();
    private Amenity mAmenity;
    private final ArrayList<Image> mImages = new ArrayList<Image>();
    private Image mImage;
    
    /**
     * Text collected since the last end tag; SAX may deliver one element's text over several
     * characters calls, so it is gathered here and read only in endElement.
     */
    private StringBuilder mBuilder = new StringBuilder();
    
    /**
     * Stays ApplicationError unless the reply contains an ErrorCode element, which includes the
     * case of an empty reply that is never parsed.
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";
    
    public void setPropertyCode(String propertyCode) {
        mPropertyCode = propertyCode;
    }
    
    public Property getProperty() {
        return mProperty;
    }

    public ArrayList<Agent> getAgents() {
        return mAgents;
    }
    
    public ArrayList<Source> getSources() {
        return mSources;
    }
    
    public ArrayList<Amenity> getAmenities() {
        return mAmenities;
    }
    
    public ArrayList<Image> getImages() {
        return mImages;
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
    
    /**
     * Starting a container tag such as Agents empties its list, so only the entries of the latest
     * block remain. Starting a single Agent, Source, Amenity or Image creates a fresh record keyed
     * by mPropertyCode; every other tag is ignored here.
     */
    @Override
    public void startElement(String nsUri, String strippedName, String tagName, Attributes attributes) throws SAXException {
        
        if (strippedName.equals("Agents")) {
            mAgents.clear();
        } else if (strippedName.equals("Agent")) {
            mAgent = new Agent();
            mAgent.setPropertyTableKey(mPropertyCode);
        } else if (strippedName.equals("Sources")) {
            mSources.clear();
        } else if (strippedName.equals("Source")) {
            mSource = new Source();
            mSource.setPropertyTableKey(mPropertyCode);
        } else if (strippedName.equals("Amenities")) {
            mAmenities.clear();
        } else if (strippedName.equals("Amenity")) {
            mAmenity = new Amenity();
            mAmenity.setPropertyTableKey(mPropertyCode);
        } else if (strippedName.equals("Images")) {
            mImages.clear();
        } else if (strippedName.equals("Image")) {
            mImage = new Image();
            mImage.setPropertyTableKey(mPropertyCode);
        }
    }
    
    @Override
    public void endElement(String nsUri, String strippedName, String tagName) throws SAXException {

        // Reading and then replacing the buffer means each element sees only the text since the
        // previous end tag, so "<City> Springfield </City>" yields "Springfield". Trimming also
        // drops whitespace left between sibling tags.
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        
        // Numeric fields fall back to 0 when the text is empty or not an integer: "12" gives 12,
        // but "twelve" gives 0.
        if (strippedName.equals("Hmy")) {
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
        } else if (strippedName.equals("LeaseTermMin")) {
            try {
                mProperty.setLeasingTermMin(Integer.parseInt(currentValue));
            } catch (final Exception e) {
                mProperty.setLeasingTermMin(0);
            }
        } else if (strippedName.equals("LeaseTermNormal")) {
            try {
                mProperty.setLeasingTermNormal(Integer.parseInt(currentValue));
            } catch (final Exception e) {
                mProperty.setLeasingTermNormal(0);
            }
        } else if (strippedName.equals("Description")) {
            mProperty.setDescription(currentValue);
        } else if (strippedName.equals("HomepageURL")) {
            mProperty.setHomepageUrl(currentValue);
        } else if (strippedName.equals("BrochureURL")) {
            mProperty.setBrochureUrl(currentValue);
        } else if (strippedName.equals("MapURL")) {
            mProperty.setMapUrl(currentValue);
        } else if (strippedName.equals("SiteMapImageURL")) {
            mProperty.setSitemapImageUrl(currentValue);
        } else if (strippedName.equals("Images")) {
            mProperty.setPropertyImages(mImages);
        } else if (strippedName.equals("Image")) {
            mImages.add(mImage);
            mImage = null;
        } else if (strippedName.equals("ImageURL")) {
            mImage.setUrl(currentValue);
        } else if (strippedName.equals("ImageData")) {
            mImage.setData(currentValue);
        } else if (strippedName.equals("Agent")) {
            mAgent.setName(currentValue);
            mAgents.add(mAgent);
            mAgent = null;
        } else if (strippedName.equals("Source")) {
            mSource.setDescription(currentValue);
            mSources.add(mSource);
            mSource = null;
        } else if (strippedName.equals("Amenity")) {
            mAmenity.setDescription(currentValue);
            mAmenities.add(mAmenity);
            mAmenity = null;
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
        // Appends only the range the parser marks as valid, characters start through
        // start+length-1.
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }
    
    /**
     * Posts the request and parses the reply into this handler; an empty reply leaves every result
     * at its default. Exceptions from the post or the parser pass up to the caller.
     */
    public void propertyInfo(final Context context) throws Exception {

        final List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
        arguments.add(new BasicNameValuePair("requestType", "PropertyInfo"));
        arguments.add(new BasicNameValuePair("propertyCode", mPropertyCode));

        String xml = WebServiceUtil.HttpPost(context, arguments, true, false);
    
        if (xml.length() > 0) {
            Log.i("PropertyInfoWs", xml);
            
            final SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser pass the local name without a prefix as
            // strippedName, which is the value the equals checks compare against.
            spf.setNamespaceAware(true);
            final SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
