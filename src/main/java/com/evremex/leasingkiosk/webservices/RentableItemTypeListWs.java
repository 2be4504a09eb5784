/*
 * Asks the web service for a property's rentable item types and SAX-parses the XML reply, with
 * this object as its own handler, into a list of item types that each hold their rentable items.
 * Call setPropertyCode first, then rentableItemTypeList, then read the getters. During parsing,
 * characters buffers text and startElement opens a new type or item. endElement fills the open
 * object from the buffered text and adds it to its parent once it closes. ErrorCode, ErrorMessage
 * and ErrorLogId are picked up at any depth.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.RentableItem;
import com.evremex.leasingkiosk.database.dataclasses.RentableItemType;
import com.evremex.leasingkiosk.util.Formatter;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;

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

/**
 * Handles reading and parsing of the rentable item type list.
 * 
 */
public class RentableItemTypeListWs extends DefaultHandler {

	/**
	 * Sent as the propertyCode argument and stamped as the property key on every parsed type;
	 * empty unless set beforehand.
	 */
	private String mPropertyCode = "";
	private final ArrayList<RentableItemType> mRentableItemTypes = new ArrayList<RentableItemType>();
	/**
	 * The type element now open; it is null between types and is added to the list when its
	 * closing tag arrives.
	 */
	private RentableItemType mRentableItemType;
	/**
	 * The item element now open. Whether it is null decides if Code, Description and Rent go to
	 * the item or to its enclosing type.
	 */
	private RentableItem mRentableItem;
	private StringBuilder mBuilder = new StringBuilder();
	/**
	 * Stays ApplicationError unless the reply holds an ErrorCode element, as when the reply is
	 * empty.
	 */
	private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
	private String mErrorMessage = "";
	private String mErrorLogId = "";

	public void setPropertyCode(String propertyCode) {
		mPropertyCode = propertyCode;
	}

	public ArrayList<RentableItemType> getRentableItemTypes() {
		return mRentableItemTypes;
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
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		if (localName.equals("RentableItemType")) {
			mRentableItemType = new RentableItemType();
			// Copied at creation, so the property code must be set before parsing for types to
			// carry it.
			mRentableItemType.setPropertyTableKey(mPropertyCode);
		} else if (localName.equals("RentableItem")) {
			mRentableItem = new RentableItem();
			if (mRentableItemType != null) {
				// The key is read when the item opens, so it holds the type's code only if the
				// type's Code element came earlier in the document.
				mRentableItem.setRentableItemTypeTableKey(mRentableItemType.getCode());
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Text is buffered per closing tag and the buffer is reset here. Whitespace between
		// elements is cleared by trim and each value stays separate.
		String currentValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		if (localName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(currentValue);
		} else if (localName.equals("ErrorMessage")) {
			mErrorMessage = currentValue;
		} else if (localName.equals("ErrorLogId")) {
			mErrorLogId = currentValue;
		} else if (mRentableItem == null) {
			if (localName.equals("RentableItemType")) {
				mRentableItemTypes.add(mRentableItemType);
				mRentableItemType = null;
			} else if (localName.equals("Code")) {
				mRentableItemType.setCode(currentValue);
			} else if (localName.equals("Description")) {
				mRentableItemType.setDescription(currentValue);
			} else if (localName.equals("Rent")) {
				try {
					// Non-numeric or empty text falls back to 0.0: "12.50" gives 12.5, but ""
					// gives 0.0.
					mRentableItemType.setRent(Double.parseDouble(currentValue));
				} catch (Exception ex) {
					mRentableItemType.setRent(0.0);
				}
			} else if (localName.equals("IsServiceCharge")) {
				// Boolean.parseBoolean gives true only for "true" in any case, so "1" or "yes"
				// become false.
				mRentableItemType.setIsServiceCharge(Boolean.parseBoolean(currentValue));
			}
		} else if (mRentableItem != null) {
			if (localName.equals("RentableItem")) {
				mRentableItemType.addRentableItem(mRentableItem);
				mRentableItem = null;
			} else if (localName.equals("Code")) {
				mRentableItem.setCode(currentValue);
			} else if (localName.equals("Description")) {
				mRentableItem.setDescription(currentValue);
			} else if (localName.equals("Rent")) {
				try {
					mRentableItem.setRent(Double.parseDouble(currentValue));
				} catch (Exception ex) {
					mRentableItem.setRent(0.0);
				}
			} else if (localName.equals("ReservedUntil")) {
				mRentableItem.setReservedUntil(Formatter.fromStringToCalendar(currentValue, "/"));
			} else if (localName.equals("ReservedForProspect")) {
				mRentableItem.setReservedForProspect(currentValue);
			}
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// SAX may split one text node over several calls, so chunks are appended rather than
		// replaced.
		for (int i = start; i < start + length; i += 1) {
			mBuilder.append(ch[i]);
		}
	}

	/**
	 * Send a request to the various rentables web service, then handle the
	 * results (including parsing).
	 */
	public void rentableItemTypeList(Context context) throws Exception {
		List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
		arguments.add(new BasicNameValuePair("requestType", "RentableItemTypeList"));
		arguments.add(new BasicNameValuePair("propertyCode", mPropertyCode));

		final String xml = WebServiceUtil.HttpPost(context, arguments, true, false);
		// An empty reply skips parsing, leaving the list empty and the error code at its default.
		if (xml.length() > 0) {
			Log.i("RentableItemTypeListWs", xml);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness makes the parser fill in localName, which every element check
			// above compares against.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(xml)), this);
		}
	}
}
