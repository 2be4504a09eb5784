/*
 * Requests unit availability for one property and unit code from the leasing web service and turns
 * the XML reply into unit types, units and images through SAX callbacks. Callers set the property
 * and unit codes, call unitAvailability, then read the lists and the error fields. During parsing,
 * startElement opens a new record, characters gathers text into a shared buffer, and endElement
 * stores that text on whichever record is open and adds finished records to their lists. A child
 * element with a shared name such as Code or Bedrooms goes to a unit type or to a unit depending
 * on which of the two is open at that moment.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.Amenity;
import com.evremex.leasingkiosk.database.dataclasses.Image;
import com.evremex.leasingkiosk.database.dataclasses.Unit;
import com.evremex.leasingkiosk.database.dataclasses.UnitConcession;
import com.evremex.leasingkiosk.database.dataclasses.UnitType;
import com.evremex.leasingkiosk.database.dataclasses.UnitTypeConcession;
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

public class UnitAvailabilityWs extends DefaultHandler
{
    /**
     * Sent as propertyCode in the request and stamped as the property key on every UnitType and
     * Unit created while parsing, so it must be set before unitAvailability runs.
     */
    private String mPropertyCode = "";
	private String mUnitCode = "";
	
	/**
	 * The unit type being built, set when a UnitType element starts and cleared when it ends;
	 * endElement checks it together with mUnit to decide where child elements go.
	 */
	private UnitType mUnitType = null;
	private final ArrayList<UnitType> mUnitTypes = new ArrayList<UnitType>();

    /**
     * The unit being built, set when a Unit element starts and cleared when it ends; unit fields
     * are recorded only while this is set and mUnitType is null.
     */
    private Unit mUnit = null;
    private UnitConcession mUnitConcession = null;
    private UnitTypeConcession mUnitTypeConcession = null;
    private Amenity mAmenity = null;
    private Image mImage = null;
	private final ArrayList<Unit> mUnits = new ArrayList<Unit>();
    private final ArrayList<UnitConcession> mUnitConcessions = new ArrayList<UnitConcession>();
    /**
     * Reused for every unit: cleared when an Amenities element starts and handed to the open unit
     * when it ends.
     */
    private final ArrayList<Amenity> mAmenities = new ArrayList<Amenity>();
    /**
     * Reused in the same way for Images; because getImages returns this list, after a parse it
     * holds only the images of the last Images element that started.
     */
    private final ArrayList<Image> mImages = new ArrayList<Image>();

	/**
	 * Text collected by characters since the previous end tag; endElement reads it and then
	 * replaces it.
	 */
	private StringBuilder mBuilder = new StringBuilder();
	
	/**
	 * Stays ApplicationError unless the reply contains an ErrorCode element, so an empty reply,
	 * which is never parsed, leaves this value in place.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private String mErrorMessage = "";
    private String mErrorLogId = "";
	
	private final Context mContext;
	
	public UnitAvailabilityWs(Context context)
	{
		this.mContext = context;
	}

	public void setPropertyCode(String propertyCode)
	{
        this.mPropertyCode = propertyCode;
	}

    public void setUnitCode(String unitCode)
    {
        this.mUnitCode = unitCode;
    }
	
	/**
	 * Returns the list the parser fills, not a copy; a unit is appended each time a Unit element
	 * closes.
	 */
	public ArrayList<Unit> getUnits()
	{
		return mUnits;
	}

    /**
     * Live list, cleared when a UnitTypes element starts and appended to as each UnitType element
     * closes.
     */
    public ArrayList<UnitType> getUnitTypes()
    {
        return mUnitTypes;
    }

    public ArrayList<Image> getImages()
    {
        return mImages;
    }

	public WebServiceUtil.WebServiceErrorCode getErrorCode()
	{
		return mErrorCode;
	}
	
	/**
	 * Lets the caller overwrite the message taken from the reply.
	 */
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
	
	/**
	 * Opens a record for each repeating element and clears the list that a container element
	 * collects into. Child records such as concessions, amenities and images copy their parent's
	 * code as table key at this moment, so the parent's Code element must come before them in the
	 * XML or they carry whatever code has been set so far.
	 */
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException
	{
        if (localName.equals("UnitTypes"))
        {
            mUnitTypes.clear();
        }
		else if(localName.equals("UnitType"))
		{
			mUnitType = new UnitType();
            mUnitType.setPropertyTableKey(mPropertyCode);
		}
        else if (localName.equals("UnitTypeConcessions") && null != mUnitType)
        {
            mUnitType.clearUnitTypeConcessions();
        }
        else if(localName.equals("UnitTypeConcession") && null != mUnitType)
        {
            mUnitTypeConcession = new UnitTypeConcession();
            mUnitTypeConcession.setUnitTypeTableKey(mUnitType.getCode());
        }
        else if(localName.equals("Unit"))
        {
            mUnit = new Unit();
            mUnit.setPropertyTableKey(mPropertyCode);
        }
        else if (localName.equals("UnitConcessions"))
        {
            mUnitConcessions.clear();
        }
        else if(localName.equals("UnitConcession") && null != mUnit)
        {
            mUnitConcession = new UnitConcession();
            mUnitConcession.setUnitTableKey(mUnit.getCode());
        }
        else if (localName.equals("Amenities") && null != mUnit)
        {
            mAmenities.clear();
        }
        else if(localName.equals("Amenity") && null != mUnit)
        {
            mAmenity = new Amenity();
            mAmenity.setUnitTableKey(mUnit.getCode());
        }
        else if (localName.equals("Images") && null != mUnit)
        {
            mImages.clear();
        }
        else if(localName.equals("Image") && null != mUnit)
        {
            mImage = new Image();
            mImage.setUnitTableKey(mUnit.getCode());
        }
	}

	/**
	 * Takes the trimmed text gathered since the last end tag, then dispatches on the element name.
	 * Error elements are matched first, wherever they appear; every other element goes to the open
	 * unit type or the open unit, and is ignored when both or neither are open.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
        String currentValue = mBuilder.toString().trim();
		// A fresh buffer for each element keeps one element's text from running into the next; the
		// trim above strips the whitespace between tags.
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
        else if(null == mUnit && null != mUnitType)
        {
            if(localName.equals("UnitType"))
            {
                mUnitTypes.add(mUnitType);
                // Clearing the type here is what lets later Unit elements reach the unit branch
                // below.
                mUnitType = null;
            }
            else if(localName.equals("Code"))
            {
                mUnitType.setCode(currentValue);
            }
            else if(localName.equals("Name"))
            {
                mUnitType.setName(currentValue);
            }
            else if(localName.equals("Bedrooms"))
            {
                try
                {
                    // Non-integer text falls back to 0: "2" gives 2, but "2.5" or an empty element
                    // gives 0.
                    mUnitType.setBedrooms(Integer.parseInt(currentValue));
                }
                catch(Exception ex)
                {
                    mUnitType.setBedrooms(0);
                }
            }
            else if(localName.equals("Bathrooms"))
            {
                try
                {
                    // Bathrooms may be fractional: "1.5" gives 1.5, and unparseable text gives
                    // 0.0.
                    mUnitType.setBathrooms(Double.parseDouble(currentValue));
                }
                catch(Exception ex)
                {
                    mUnitType.setBathrooms(0.0);
                }
            }
            else if(localName.equals("UnitTypeConcession"))
            {
                mUnitType.addUnitTypeConcession(mUnitTypeConcession);
                mUnitTypeConcession = null;
            }
            else if(localName.equals("Description"))
            {
                mUnitTypeConcession.setDescription(currentValue);
            }
            else if(localName.equals("Value"))
            {
                try
                {
                    mUnitTypeConcession.setValue(Double.parseDouble(currentValue));
                }
                catch(Exception ex)
                {
                    mUnitTypeConcession.setValue(0.0);
                }
            }
            else if(localName.equals("Term"))
            {
                try
                {
                    mUnitTypeConcession.setTerm(Integer.parseInt(currentValue));
                }
                catch(Exception ex)
                {
                    mUnitTypeConcession.setTerm(0);
                }
            }
        }
        else if(null != mUnit && null == mUnitType)
        {
            if(localName.equals("Unit"))
            {
                mUnits.add(mUnit);
                mUnit = null;
            }
            else if(localName.equals("Code"))
            {
                mUnit.setCode(currentValue);
            }
            else if(localName.equals("UnitTypeCode"))
            {
                mUnit.setUnitTypeTableKey(currentValue);
            }
            else if(localName.equals("Bedrooms"))
            {
                try
                {
                    mUnit.setBedrooms(Integer.parseInt(currentValue));
                }
                catch(Exception ex)
                {
                    mUnit.setBedrooms(0);
                }
            }
            else if(localName.equals("Bathrooms"))
            {
                try
                {
                    mUnit.setBathrooms(Double.parseDouble(currentValue));
                }
                catch(Exception ex)
                {
                    mUnit.setBathrooms(0.0);
                }
            }
            else if(localName.equals("SquareFeetMin"))
            {
                try
                {
                    // Square footage must be a whole number: "850" gives 850, but "850.5" fails
                    // Integer.parseInt and is stored as 0.
                    mUnit.setSquareFeetMin(Integer.parseInt(currentValue));
                }
                catch(Exception ex)
                {
                    mUnit.setSquareFeetMin(0);
                }
            }
            else if(localName.equals("SquareFeetMax"))
            {
                try
                {
                    mUnit.setSquareFeetMax(Integer.parseInt(currentValue));
                }
                catch(Exception ex)
                {
                    mUnit.setSquareFeetMax(0);
                }
            }
            else if(localName.equals("MarketRent"))
            {
                try
                {
                    mUnit.setMarketRent(Double.parseDouble(currentValue));
                }
                catch(Exception ex)
                {
                    mUnit.setMarketRent(0.0);
                }
            }
            else if(localName.equals("OccupancyStatus"))
            {
                mUnit.setOccupancyStatus(currentValue);
            }
            else if(localName.equals("LeasedStatus"))
            {
                mUnit.setLeasedStatus(currentValue);
            }
            else if(localName.equals("EffectiveRentMin"))
            {
                try
                {
                    mUnit.setEffectiveRentMin(Double.parseDouble(currentValue));
                }
                catch(Exception ex)
                {
                    mUnit.setEffectiveRentMin(0.0);
                }
            }
            else if(localName.equals("EffectiveRentMax"))
            {
                try
                {
                    mUnit.setEffectiveRentMax(Double.parseDouble(currentValue));
                }
                catch(Exception ex)
                {
                    mUnit.setEffectiveRentMax(0.0);
                }
            }
            else if(localName.equals("Deposit"))
            {
                try
                {
                    mUnit.setDeposit(Double.parseDouble(currentValue));
                }
                catch(Exception ex)
                {
                    mUnit.setDeposit(0.0);
                }
            }
            else if(localName.equals("VacateDate"))
            {
                mUnit.setVacateDate(Formatter.fromStringToCalendar(currentValue, "/"));
            }
            else if(localName.equals("VacancyClass"))
            {
                mUnit.setVacancyClass(currentValue);
            }
            else if(localName.equals("MadeReadyDate"))
            {
                mUnit.setMadeReadyDate(Formatter.fromStringToCalendar(currentValue, "/"));
            }
            else if(localName.equals("IsWaitList"))
            {
                // Boolean.parseBoolean gives true only for "true" in any letter case; "1", "yes"
                // or an empty element all give false.
                mUnit.setIsWaitList(Boolean.parseBoolean(currentValue));
            }
            else if(localName.equals("OriginX"))
            {
                try
                {
                    // Site map coordinates default to 0 when the text is missing or not an
                    // integer, so a stored 0 may mean either.
                    mUnit.setSitemapOriginX(Integer.parseInt(currentValue));
                }
                catch(Exception ex)
                {
                    mUnit.setSitemapOriginX(0);
                }
            }
            else if(localName.equals("OriginY"))
            {
                try
                {
                    mUnit.setSitemapOriginY(Integer.parseInt(currentValue));
                }
                catch(Exception ex)
                {
                    mUnit.setSitemapOriginY(0);
                }
            }
            else if (localName.equals("Amenities"))
            {
                // The shared mAmenities list is passed as it is; it is cleared again when the next
                // unit's Amenities element starts.
                mUnit.setAmenities(mAmenities);
            }
            else if (localName.equals("Amenity"))
            {
                // An amenity's text content is its description.
                mAmenity.setDescription(currentValue);
                mAmenities.add(mAmenity);
            }
            else if (localName.equals("Images"))
            {
                // Same shared-list handover as Amenities, using mImages.
                mUnit.setUnitImages(mImages);
            }
            else if(localName.equals("Image"))
            {
                // The image closes after its ImageURL and ImageData children have filled it, so
                // those two are only expected inside an Image.
                mImages.add(mImage);
                mImage = null;
            }
            else if(localName.equals("ImageURL"))
            {
                mImage.setUrl(currentValue);
            }
            else if(localName.equals("ImageData"))
            {
                mImage.setData(currentValue);
            }
        }
	}

	/**
	 * SAX may deliver one element's text in several chunks, so each chunk is appended to the
	 * buffer rather than replacing it.
	 */
	public void characters(char ch[], int start, int length) throws SAXException
	{
		for (int i = start; i < start + length; i++)
		{
			mBuilder.append(ch[i]);
		}
	}
	
	/**
	 * Posts the request with the current property and unit codes and, if the reply is non-empty,
	 * parses it with this object as the handler, filling the lists and error fields; network and
	 * parser exceptions reach the caller.
	 */
	public void unitAvailability(Context context) throws Exception
	{
		List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
		
		arguments.add(new BasicNameValuePair("requestType", "UnitAvailability"));
		arguments.add(new BasicNameValuePair("propertyCode", mPropertyCode));
        arguments.add(new BasicNameValuePair("unitCode", mUnitCode));
		
		String xml = WebServiceUtil.HttpPost(context, arguments, true, false);
		
		if(xml.length() > 0)
		{
            // Logs the full reply text before parsing.
            Log.i("UnitAvailabilityWs", xml);

            // Get a SAXParser from the SAXPArserFactory.
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes SAX fill localName, which every test in the handler
            // compares against; without it localName can be empty.
            spf.setNamespaceAware(true);
            // Do not resolve external entities from the response.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();

            sp.parse(new InputSource(new StringReader(xml)), this);
		}
	}
}
