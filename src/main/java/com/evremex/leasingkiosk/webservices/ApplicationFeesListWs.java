/*
 * Fetches the list of application fees for one prospect and parses the XML reply into
 * ApplicationFee objects. The caller sets the prospect code and calls applicationFeeList, which
 * posts the code and runs this object as the SAX handler; the caller then reads getFees and the
 * error getters. An ApplicationFee start tag creates a fresh fee, the child end tags fill it, and
 * its own end tag appends it to the list.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;

import com.evremex.leasingkiosk.database.dataclasses.ApplicationFee;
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

public class ApplicationFeesListWs extends DefaultHandler {
    private StringBuilder mBuilder = new StringBuilder();

    private WebServiceUtil.WebServiceErrorCode mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";

    private String mProspectCode = "";

    /**
     * The fee currently open. It is non-null only between an ApplicationFee start tag and its end
     * tag, and every fee child element writes into it.
     */
    private ApplicationFee mApplicationFee = null;
    /**
     * Only ever appended to, so calling applicationFeeList twice on one instance keeps the first
     * call's fees ahead of the second's.
     */
    private final ArrayList<ApplicationFee> mApplicationFees = new ArrayList<ApplicationFee>();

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

    public void setProspectCode(String code) {
        mProspectCode = code;
    }

    public ArrayList<ApplicationFee> getFees() {
        return mApplicationFees;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("ApplicationFee")) {
            mApplicationFee = new ApplicationFee();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Trimming drops the whitespace picked up between tags. The builder is replaced so the
        // next element starts empty.
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();

        if (localName.equals("ApplicationFee")) {
            // Adding the open fee and then clearing the reference closes it, so a later fee never
            // overwrites this one.
            mApplicationFees.add(mApplicationFee);
            mApplicationFee = null;

        } else if (localName.equals("Description")) {
            mApplicationFee.setDescription(currentValue);

        } else if (localName.equals("Amount")) {
            try {
                // A value that is not a number, including an empty element, falls back to 0;
                // "12.50" becomes 12.5.
                mApplicationFee.setAmount(Double.parseDouble(currentValue));
            } catch (Exception ex) {
                mApplicationFee.setAmount(0);
            }

        } else if (localName.equals("AmountPaid")) {
            try {
                mApplicationFee.setAmountPaid(Double.parseDouble(currentValue));
            } catch (Exception ex) {
                mApplicationFee.setAmountPaid(0);
            }

        } else if (localName.equals("PaymentStatus")) {
            mApplicationFee.setPaymentStatus(currentValue);

        } else if (localName.equals("PaymentConfirmationNumber")) {
            try {
                // Confirmation numbers parse as long. An empty or non-numeric value becomes 0.
                mApplicationFee.setPaymentConfirmationNumber(Long.parseLong(currentValue));
            } catch (Exception ex) {
                mApplicationFee.setPaymentConfirmationNumber(0);
            }

        } else if (localName.equals("PaymentDate")) {
            try {
                // Parsing is delegated to Formatter, and any exception it throws leaves the
                // payment date null.
                mApplicationFee.setPaymentDate(Formatter.fromStringToCalendarWithTime(currentValue));
            } catch (Exception ex) {
                mApplicationFee.setPaymentDate(null);
            }

        } else if (localName.equals("IsConvenienceFee")) {
            // Only "true" in any letter case sets the flag.
            mApplicationFee.setIsConvenienceFee(Boolean.parseBoolean(currentValue));

        } else if (localName.equals("ConvenienceFeePaymentType")) {
            // Matched ignoring case, so "creditcard" gives CREDIT_CARD, and an empty or unknown
            // value gives NA.
            if (currentValue.equalsIgnoreCase("BankAccount")) {
                mApplicationFee.setConvenienceFeePaymentType(ApplicationFee.ConvenienceFeePaymentType.BANK_ACCOUNT);
            } else if (currentValue.equalsIgnoreCase("CreditCard")) {
                mApplicationFee.setConvenienceFeePaymentType(ApplicationFee.ConvenienceFeePaymentType.CREDIT_CARD);
            } else {
                mApplicationFee.setConvenienceFeePaymentType(ApplicationFee.ConvenienceFeePaymentType.NA);
            }

        } else if (localName.equals("ErrorCode")) {
            // Error elements are read wherever they appear in the reply, inside or outside a fee.
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);

        } else if (localName.equals("ErrorMessage")) {
            mErrorMessage = currentValue;

        } else if (localName.equals("ErrorLogId")) {
            mErrorLogId = currentValue;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    public void applicationFeeList(Context context) throws Exception {
        // Create an array of name-value pairs, setting the request type and the
        // prospect code
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);
        arguments.add(new BasicNameValuePair("requestType", "ApplicationFeeList"));
        arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));

        String xml = WebServiceUtil.HttpPost(context, arguments, true, true);

        // An empty reply leaves the list as it was and the error code at its current value.
        if (xml.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), this);

        }
    }
}
