/*
 * Sends one guest card application to the leasing web service and reads back its result. A caller
 * sets the guest card, the main applicant and optionally the occupants, then calls
 * saveGuestCardApplication. That method flattens all three into one list of name/value form fields
 * and posts it through WebServiceUtil.HttpPost. A non-empty reply is parsed as XML with this
 * object as its own SAX handler, so characters and endElement fill the prospect code and error
 * fields that the getters then return. Parsing only overwrites the fields whose elements appear in
 * the reply, so values from an earlier reply stay when a later reply omits them.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.Application;
import com.evremex.leasingkiosk.database.dataclasses.GuestCard;
import com.evremex.leasingkiosk.database.dataclasses.Pet;
import com.evremex.leasingkiosk.database.dataclasses.Vehicle;
import com.evremex.leasingkiosk.util.Formatter;

import java.io.IOException;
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

public class SaveGuestCardApplicationWs extends DefaultHandler
{
	/**
	 * Supplies property, unit, move-in date, lease term, quoted rent and rentable items. It must
	 * be set before saveGuestCardApplication, which dereferences it without a null check.
	 */
	private GuestCard mGuestCard = null;
	/**
	 * The main applicant whose personal, address, employment, identity, emergency contact, pet and
	 * vehicle fields are sent. It is also required before saving.
	 */
	private Application mApplication = null;
	/**
	 * Final and owned by this object: setOccupants copies entries into it, and an empty list
	 * simply sends occupantCount 0.
	 */
	private final ArrayList<Application> mOccupants = new ArrayList<Application>();
	
	/**
	 * Filled from the reply's ProspectCode element; it stays empty if the reply has no such
	 * element or is empty.
	 */
	private String mProspectCode = "";	
	/**
	 * Collects the text of the element being parsed. SAX may deliver one element's text in several
	 * characters calls, so text is appended here and only read and reset at the element's end.
	 */
	private StringBuilder mBuilder = new StringBuilder();
	/**
	 * Starts as ApplicationError, so a request whose reply is empty or has no ErrorCode element
	 * still reports that code.
	 */
	private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
	private String mErrorMessage = "";
	private String mErrorLogId = "";
	
	public SaveGuestCardApplicationWs()
	{
	}
	
	public void setApplication(final Application application)
	{
		mApplication = application;
	}
	
	/**
	 * Copies the caller's entries, so later changes to the caller's list do not affect the
	 * request. A null list makes addAll throw NullPointerException.
	 */
	public void setOccupants(final ArrayList<Application> occupants)
	{
		mOccupants.clear();
		mOccupants.addAll(occupants);
	}
	
	public void setGuestCard(final GuestCard guestCard)
	{
		mGuestCard = guestCard;
	}
	
	public String getProspectCode()
	{
		return mProspectCode;
	}	
	
	public WebServiceUtil.WebServiceErrorCode getErrorCode()
	{
		return mErrorCode;
	}
	
	/**
	 * Lets the caller store its own message; an ErrorMessage element in a later reply replaces it.
	 */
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
	public void endElement(String namespaceUri, String localName, String qualifiedName) throws SAXException
	{
		// The text is trimmed so indentation and line breaks around the value are dropped. The
		// builder is then replaced so the next element starts empty and this element's text cannot
		// leak into it. Text of element names not matched below is discarded here as well.
		String currentValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();
		
		if (localName.equals("ProspectCode"))
		{
			mProspectCode = currentValue;
		}
		else if (localName.equals("ErrorCode"))
		{
			// WebServiceUtil.getErrorCode maps the reply's text to the error code enum.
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
        // Copies only the slice from start up to start + length, because the parser's array may
        // hold other data outside it.
        for (int i = start; i < start + length; i++) 
        {
            mBuilder.append(ch[i]);
        }
    }
	
	/**
	 * Builds the request fields in a fixed order, posts them, and parses a non-empty reply into
	 * this object's fields. It throws whatever the post or XML parsing throws, and
	 * NullPointerException if setGuestCard or setApplication was not called first.
	 */
	public void saveGuestCardApplication(final Context context) throws Exception
	{
		// The capacity of 4 only sizes the initial array; the list grows to hold every field added
		// below.
		List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
		arguments.add(new BasicNameValuePair("requestType", "SaveGuestCardApplication"));
		arguments.add(new BasicNameValuePair("propertyCode", mGuestCard.getSelectedPropertyCode()));
		arguments.add(new BasicNameValuePair("prospectCode", mApplication.getProspectCode()));
		arguments.add(new BasicNameValuePair("unitCode", mGuestCard.getSelectedUnitCode()));
		// Dates go through Formatter.fromCalendarToString and numbers through Integer.toString or
		// Double.toString, so a rent of 1250 is sent as "1250.0".
		arguments.add(new BasicNameValuePair("moveInDate", Formatter.fromCalendarToString(mGuestCard.getExpectedMoveInDate())));
		arguments.add(new BasicNameValuePair("leaseTerm", Integer.toString(mGuestCard.getLeaseTerm())));
		arguments.add(new BasicNameValuePair("quotedRent", Double.toString(mGuestCard.getQuotedRent())));
		arguments.add(new BasicNameValuePair("firstName", mApplication.getFirstName()));
		arguments.add(new BasicNameValuePair("lastName", mApplication.getLastName()));
		arguments.add(new BasicNameValuePair("phone", mApplication.getPhone()));
		arguments.add(new BasicNameValuePair("email", mApplication.getEmail()));
		arguments.add(new BasicNameValuePair("agent", mApplication.getAgent()));
		arguments.add(new BasicNameValuePair("source", mApplication.getSource()));
		arguments.add(new BasicNameValuePair("addressLine1", mApplication.getCurrentAddressLine1()));
		arguments.add(new BasicNameValuePair("addressLine2", mApplication.getCurrentAddressLine2()));
		arguments.add(new BasicNameValuePair("city", mApplication.getCurrentAddressCity()));
		arguments.add(new BasicNameValuePair("state", mApplication.getCurrentAddressState()));
		arguments.add(new BasicNameValuePair("zipCode", mApplication.getCurrentAddressZipCode()));
		arguments.add(new BasicNameValuePair("residencyFrom", Formatter.fromCalendarToString(mApplication.getCurrentAddressStartDate())));
		arguments.add(new BasicNameValuePair("monthlyRent", Double.toString(mApplication.getCurrentAddressMonthlyRent())));
		arguments.add(new BasicNameValuePair("reasonForMoving", mApplication.getCurrentAddressReasonForMoving()));

		// Rentable items are sent as a count, then one block per type. Types are numbered from 1
		// in the map's key iteration order, and item codes within a type are numbered from 0. For
		// a map {GAR: 2} with items [G1, G2], this yields rentableItemType1_code=GAR,
		// rentableItemType1_quantity=2, rentableItemType1_itemCount=2,
		// rentableItemType1_item0_code=G1 and rentableItemType1_item1_code=G2.
		arguments.add(new BasicNameValuePair("rentableItemTypeCount", Integer.toString(mGuestCard.getRentableItemQuantityMap().size())));
		int typeNumber = 1;
		for (String rentableItemTypeCode : mGuestCard.getRentableItemQuantityMap().keySet())
		{
			arguments.add(new BasicNameValuePair("rentableItemType" + typeNumber + "_code", rentableItemTypeCode));
			arguments.add(new BasicNameValuePair("rentableItemType" + typeNumber + "_quantity", Integer.toString(mGuestCard.getRentableItemQuantityMap().get(rentableItemTypeCode))));
			
			// A type whose item list is null reports itemCount 0 and sends no item codes, while
			// its quantity from the map is still sent.
			arguments.add(new BasicNameValuePair("rentableItemType" + typeNumber + "_itemCount", Integer.toString(mGuestCard.getRentableItems(rentableItemTypeCode) == null ? 0 : mGuestCard.getRentableItems(rentableItemTypeCode).size())));
			int itemNumber = 0;
			if (mGuestCard.getRentableItems(rentableItemTypeCode) != null)
			{
				for (String rentableItemCode : mGuestCard.getRentableItems(rentableItemTypeCode))
				{
					arguments.add(new BasicNameValuePair("rentableItemType" + typeNumber + "_item" + itemNumber + "_code", rentableItemCode));
					++itemNumber;
				}
			}
			
			++typeNumber;
		}

		arguments.add(new BasicNameValuePair("employerName", mApplication.getEmployerName()));
		arguments.add(new BasicNameValuePair("employerAddressLine1", mApplication.getEmployerAddressLine1()));
		arguments.add(new BasicNameValuePair("employerAddressLine2", mApplication.getEmployerAddressLine2()));
		arguments.add(new BasicNameValuePair("employerCity", mApplication.getEmployerAddressCity()));
		arguments.add(new BasicNameValuePair("employerState", mApplication.getEmployerAddressState()));
		arguments.add(new BasicNameValuePair("employerZipCode", mApplication.getEmployerAddressZipCode()));
		arguments.add(new BasicNameValuePair("employerPhone", mApplication.getEmployerPhone()));
		arguments.add(new BasicNameValuePair("jobTitle", mApplication.getEmployerJobTitle()));
		arguments.add(new BasicNameValuePair("employerStartDate", Formatter.fromCalendarToString(mApplication.getEmployerStartDate())));
		arguments.add(new BasicNameValuePair("monthlyIncome", Double.toString(mApplication.getEmployerMonthlyIncome())));
		arguments.add(new BasicNameValuePair("additionalIncome", Double.toString(mApplication.getAdditionalIncome())));
		arguments.add(new BasicNameValuePair("additionalIncomeSource", mApplication.getAdditionalIncomeSource()));
		
		arguments.add(new BasicNameValuePair("dateOfBirth", Formatter.fromCalendarToString(mApplication.getDateOfBirth())));
		arguments.add(new BasicNameValuePair("maidenName", mApplication.getMaidenName()));
		arguments.add(new BasicNameValuePair("ssn", mApplication.getSocialSecurityNumber()));
		arguments.add(new BasicNameValuePair("driversLicenseNumber", mApplication.getDriversLicenseNumber()));
		arguments.add(new BasicNameValuePair("driversLicenseState", mApplication.getDriversLicenseState()));
		
		arguments.add(new BasicNameValuePair("emergencyContactName", mApplication.getEmergencyContactName()));
		arguments.add(new BasicNameValuePair("emergencyContactRelationship", mApplication.getEmergencyContactRelationship()));
		arguments.add(new BasicNameValuePair("emergencyContactPhone", mApplication.getEmergencyContactPhone()));
		arguments.add(new BasicNameValuePair("emergencyContactAddressLine1", mApplication.getEmergencyContactAddressLine1()));
		arguments.add(new BasicNameValuePair("emergencyContactAddressLine2", mApplication.getEmergencyContactAddressLine2()));
		arguments.add(new BasicNameValuePair("emergencyContactCity", mApplication.getEmergencyContactAddressCity()));
		arguments.add(new BasicNameValuePair("emergencyContactState", mApplication.getEmergencyContactAddressState()));
		arguments.add(new BasicNameValuePair("emergencyContactZipCode", mApplication.getEmergencyContactAddressZipCode()));
						
		// Pets are numbered from 1, and each sends type, weight, age, color and name. With no pets
		// only petCount 0 is sent.
		arguments.add(new BasicNameValuePair("petCount", Integer.toString(mApplication.getPets().size())));				
		for (int i = 0; i < mApplication.getPets().size(); ++i)
		{
			Pet pet = mApplication.getPets().get(i);			
			arguments.add(new BasicNameValuePair("pet" + (i + 1) + "_petType", pet.getType()));
			arguments.add(new BasicNameValuePair("pet" + (i + 1) + "_weight", Double.toString(pet.getWeight())));
			arguments.add(new BasicNameValuePair("pet" + (i + 1) + "_age", Integer.toString(pet.getAge())));
			arguments.add(new BasicNameValuePair("pet" + (i + 1) + "_color", pet.getColor()));
			arguments.add(new BasicNameValuePair("pet" + (i + 1) + "_name", pet.getName()));
		}		
		
		// vehicleCount counts every vehicle, but only vehicles with a year above 0 send fields,
		// and each keeps its list position as its number. With three vehicles where the second has
		// year 0, fields go out for vehicle1 and vehicle3 while vehicleCount is 3.
		arguments.add(new BasicNameValuePair("vehicleCount", Integer.toString(mApplication.getVehicles().size())));
		for (int i = 0; i < mApplication.getVehicles().size(); ++i)
		{
			Vehicle vehicle = mApplication.getVehicles().get(i);
			if (vehicle.getYear() > 0)
			{
				arguments.add(new BasicNameValuePair("vehicle" + (i + 1) + "_make", vehicle.getMake()));
				arguments.add(new BasicNameValuePair("vehicle" + (i + 1) + "_model", vehicle.getModel()));
				arguments.add(new BasicNameValuePair("vehicle" + (i + 1) + "_year", Integer.toString(vehicle.getYear())));
				arguments.add(new BasicNameValuePair("vehicle" + (i + 1) + "_color", vehicle.getColor()));
				arguments.add(new BasicNameValuePair("vehicle" + (i + 1) + "_licenseNumber", vehicle.getLicenseNumber()));
				arguments.add(new BasicNameValuePair("vehicle" + (i + 1) + "_licenseState", vehicle.getState()));
			}
		}
		
		// Occupants are numbered from 1 in list order. Each sends its prospect code, a
		// relationship turned into text through Formatter.fromEnumToString with the context, and
		// the same personal, address and employment fields as the applicant, but no emergency
		// contact, pets or vehicles.
		arguments.add(new BasicNameValuePair("occupantCount", Integer.toString(mOccupants.size())));
		for (int i = 0; i < mOccupants.size(); ++i)
		{
			Application occupant = mOccupants.get(i);
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_prospectCode", occupant.getProspectCode()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_relationship", Formatter.fromEnumToString(context, occupant.getRelationship())));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_firstName", occupant.getFirstName()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_lastName", occupant.getLastName()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_phone", occupant.getPhone()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_email", occupant.getEmail()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_dateOfBirth", Formatter.fromCalendarToString(occupant.getDateOfBirth())));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_maidenName", occupant.getMaidenName()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_ssn", occupant.getSocialSecurityNumber()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_driversLicenseNumber", occupant.getDriversLicenseNumber()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_driversLicenseState", occupant.getDriversLicenseState()));
			
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_addressLine1", occupant.getCurrentAddressLine1()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_addressLine2", occupant.getCurrentAddressLine2()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_city", occupant.getCurrentAddressCity()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_state", occupant.getCurrentAddressState()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_zipCode", occupant.getCurrentAddressZipCode()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_residencyFrom", Formatter.fromCalendarToString(occupant.getCurrentAddressStartDate())));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_monthlyRent", Double.toString(occupant.getCurrentAddressMonthlyRent())));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_reasonForMoving", occupant.getCurrentAddressReasonForMoving()));
			
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_employerName", occupant.getEmployerName()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_employerAddressLine1", occupant.getEmployerAddressLine1()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_employerAddressLine2", occupant.getEmployerAddressLine2()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_employerCity", occupant.getEmployerAddressCity()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_employerState", occupant.getEmployerAddressState()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_employerZipCode", occupant.getEmployerAddressZipCode()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_employerPhone", occupant.getEmployerPhone()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_jobTitle", occupant.getEmployerJobTitle()));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_employerStartDate", Formatter.fromCalendarToString(occupant.getEmployerStartDate())));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_monthlyIncome", Double.toString(occupant.getEmployerMonthlyIncome())));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_additionalIncome", Double.toString(occupant.getAdditionalIncome())));
			arguments.add(new BasicNameValuePair("occupant" + (i + 1) + "_additionalIncomeSource", occupant.getAdditionalIncomeSource()));
		}
				
		String response = WebServiceUtil.HttpPost(context, arguments, true, false);
		
		// An empty reply skips parsing, leaving the prospect code empty and the error code at
		// ApplicationError.
		if (response.length() > 0)
		{
			Log.i("SaveGuestCardApplication", response);
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser pass element names as localName, which
			// endElement compares. Without it localName may be empty and no field would be filled.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			// This object is the handler, so parse fills its fields and returns only after the
			// whole reply has been read. Malformed XML throws SAXException to the caller.
			sp.parse(new InputSource(new StringReader(response)), this);
		}
	}
}
