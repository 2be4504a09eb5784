/*
 * Sends a prospect's bank account details to the web service and reads only the error fields from
 * the XML reply. Set the prospect, account name, routing number, account number and account type
 * before calling saveBankPaymentInfo, then read the error getters. The object is its own SAX
 * handler: characters buffers text and endElement stores it when an error element closes.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.views.workflow.TabApplicationFeesBankAccountFragment.PaymentAccountType;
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
 * Handles writing the bank payment information to the server.
 * 
 */
public class SaveBankPaymentInfoWs extends DefaultHandler {

	private String mProspectCode = "";
	private String mAccountName = "";
	/**
	 * Kept as a number and zero-padded to nine digits only when sent.
	 */
	private long mRoutingNumber = 0;
	private String mAccountNumber = "";
	/**
	 * Any value other than CHECKING is sent as "Savings".
	 */
	private PaymentAccountType mPaymentAccountType = PaymentAccountType.CHECKING;
	private StringBuilder mBuilder = new StringBuilder();
	/**
	 * Remains ApplicationError when the reply is empty or has no ErrorCode element.
	 */
	private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
	private String mErrorMessage = "";
	private String mErrorLogId = "";

	public void setProspectCode(String prospectCode) {
		mProspectCode = prospectCode;
	}

	public void setAccountName(String accountName) {
		mAccountName = accountName;
	}

	public void setRoutingNumber(long routingNumber) {
		mRoutingNumber = routingNumber;
	}

	public void setAccountNumber(String accountNumber) {
		mAccountNumber = accountNumber;
	}

	public void setAccountType(PaymentAccountType paymentAccountType) {
		mPaymentAccountType = paymentAccountType;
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
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The buffer is emptied at every closing tag so each error value holds only its own text,
		// trimmed of surrounding whitespace.
		String currentValue = mBuilder.toString().trim();
		mBuilder = new StringBuilder();

		if (localName.equals("ErrorCode")) {
			mErrorCode = WebServiceUtil.getErrorCode(currentValue);
		} else if (localName.equals("ErrorMessage")) {
			mErrorMessage = currentValue;
		} else if (localName.equals("ErrorLogId")) {
			mErrorLogId = currentValue;
		}
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// Text may arrive in several chunks per element, hence the appending.
		for (int i = start; i < start + length; i += 1) {
			mBuilder.append(ch[i]);
		}
	}

	/**
	 * Send a request to the save bank payment info web service, then handle
	 * the results (including parsing).
	 */
	public void saveBankPaymentInfo(Context context) throws Exception {
		List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
		arguments.add(new BasicNameValuePair("requestType", "SaveBankPaymentInfo"));
		arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));
		arguments.add(new BasicNameValuePair("accountName", mAccountName));
		// Leading zeros lost by storing a long are restored: 1234567 is sent as "001234567".
		arguments.add(new BasicNameValuePair("routingNumber", String.format("%09d", mRoutingNumber)));
		arguments.add(new BasicNameValuePair("accountNumber", mAccountNumber));
		// Maps the enum to the literal strings in the request: CHECKING sends "Checking" and
		// anything else sends "Savings".
		arguments.add(new BasicNameValuePair("accountType", mPaymentAccountType == PaymentAccountType.CHECKING ? "Checking" : "Savings"));

		final String xml = WebServiceUtil.HttpPost(context, arguments, true, true);

		// With an empty reply nothing is parsed, so the error fields keep their defaults.
		if (xml.length() > 0) {
			Log.i("SaveBankPaymentInfoWs", xml);
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// Namespace awareness fills in localName, which endElement matches on.
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(xml)), this);
		}
	}
}
