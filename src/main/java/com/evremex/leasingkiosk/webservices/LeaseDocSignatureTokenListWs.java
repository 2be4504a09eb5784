package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

import com.evremex.leasingkiosk.database.dataclasses.LeaseDocToken;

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
 * Retrieves a list of signature tokens given a prospect code
 *
 */
public class LeaseDocSignatureTokenListWs extends DefaultHandler {
    /**
     * The prospect code for which tokens will be returned
     */
    private String mProspectCode;

    /**
     * The list of signature tokens
     */
    private final ArrayList<LeaseDocToken> mTokenList;

    /**
     * The token currently being parsed
     */
    private LeaseDocToken mToken;

    /**
     * String builder used to build parsed element data
     */
    private StringBuilder mBuilder;

    /**
     * The error code to be returned when an error occurs
     */
    private WebServiceUtil.WebServiceErrorCode mErrorCode;

    /**
     * The error message to be returned when an error occurs
     */
    private String mErrorMessage;

    /**
     * The log id for an error when an error occurs
     */
    private String mErrorLogId;

    /**
     * Create a LeaseDocSignatureTokenListWs object
     */
    public LeaseDocSignatureTokenListWs() {
        super();
        mProspectCode = "";
        mTokenList = new ArrayList<>();
        mToken = null;
        mBuilder = new StringBuilder();
        // Stays ApplicationError unless the response carries an ErrorCode element. This includes
        // an empty response, which is never parsed.
        mErrorCode = WebServiceUtil.WebServiceErrorCode.ApplicationError;
        mErrorMessage = "";
        mErrorLogId = "";
    }

    /**
     * Set prospect code
     * @param prospectCode The prospect code to set
     */
    public void setProspectCode(String prospectCode) {
        mProspectCode = prospectCode;
    }

    /**
     * Get the token list
     * @return The token list to get
     */
    public ArrayList<LeaseDocToken> getTokenList() {
        // Returns the live list. Nothing clears it, so calling leaseDocSignatureTokenList twice on
        // one instance appends a second set of tokens.
        return mTokenList;
    }

    /**
     * Get the error code received from the server
     * @return The error code to get
     */
    public WebServiceUtil.WebServiceErrorCode getErrorCode() {
        return mErrorCode;
    }

    /**
     * Set the error message received from the server
     * @param errorMessage the error message to set
     */
    public void setErrorMessage(String errorMessage) {
        mErrorMessage = errorMessage;
    }

    /**
     * Get the error message received from the server
     * @return The error message to get
     */
    public String getErrorMessage() {
        return mErrorMessage;
    }

    /**
     * Get the error log id received from the server
     * @return The error log id to get
     */
    public String getErrorLogId() {
        return mErrorLogId;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        if (localName.equals("SignatureToken")) {
            // Each SignatureToken start tag begins a fresh token, and the fields that follow are
            // set on it.
            mToken = new LeaseDocToken();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The builder is replaced at every end tag, so text from one element never carries into
        // the next. Trimming removes the whitespace gathered since the previous end tag.
        String currentValue = mBuilder.toString().trim();
        mBuilder = new StringBuilder();
        if (localName.equals("SignatureToken")) {
            mTokenList.add(mToken);
            // Cleared so that a field element outside a SignatureToken cannot alter a token
            // already in the list.
            mToken = null;
        }
        else if (localName.equals("Hmy")) {
            try {
                // A missing or non-numeric value is stored as 0L.
                mToken.setHmy(Long.parseLong(currentValue));
            } catch (Exception e) {
                mToken.setHmy(0L);
            }
        }
        else if (localName.equals("TokenType")) {
            // Matching is exact and case-sensitive. Any other value, such as "initials", leaves
            // the token's type as it was.
            switch (currentValue) {
                case "Initials":
                    mToken.setTokenType(LeaseDocToken.TokenType.INITIALS);
                    break;
                case "Signature":
                    mToken.setTokenType(LeaseDocToken.TokenType.SIGNATURE);
                    break;
                case "SignDate":
                    mToken.setTokenType(LeaseDocToken.TokenType.SIGN_DATE);
                    break;
            }
        }
        else if (localName.equals("PageNumber")) {
            try {
                // PageNumber, Left, Top, Width and Height all fall back to 0 when unparsable. For
                // example, "12.5" becomes 0 because Integer.parseInt rejects decimals.
                mToken.setPageNumber(Integer.parseInt(currentValue));
            } catch (Exception e) {
                mToken.setPageNumber(0);
            }
        }
        else if (localName.equals("Left")) {
            try {
                mToken.setLeft(Integer.parseInt(currentValue));
            } catch (Exception e) {
                mToken.setLeft(0);
            }
        }
        else if (localName.equals("Top")) {
            try {
                mToken.setTop(Integer.parseInt(currentValue));
            } catch (Exception e) {
                mToken.setTop(0);
            }
        }
        else if (localName.equals("Width")) {
            try {
                mToken.setWidth(Integer.parseInt(currentValue));
            } catch (Exception e) {
                mToken.setWidth(0);
            }
        }
        else if (localName.equals("Height")) {
            try {
                mToken.setHeight(Integer.parseInt(currentValue));
            } catch (Exception e) {
                mToken.setHeight(0);
            }
        }
        else if (localName.equals("ErrorCode")) {
            mErrorCode = WebServiceUtil.getErrorCode(currentValue);
        }
        else if (localName.equals("ErrorMessage")) {
            mErrorMessage = currentValue;
        }
        else if (localName.equals("ErrorLogId")) {
            mErrorLogId = currentValue;
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++) {
            // The parser may deliver one element's text in several chunks, so every chunk is
            // appended.
            mBuilder.append(ch[i]);
        }
    }

    /**
     * Retrieve signature tokens from the server
     * @param context The current application context
     * @throws Exception Throws exceptions on issues with networking and server response parsing
     */
    public void leaseDocSignatureTokenList(Context context) throws Exception {
        List<NameValuePair> arguments = new ArrayList<>(4);
        arguments.add(new BasicNameValuePair("requestType", "LeaseDocSignatureTokenList"));
        arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));
        String xml = WebServiceUtil.HttpPost(context, arguments, true, true);
        if (xml.length() > 0) {
            Log.i("LeaseDocSignatureTokenListWs", xml);
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Required so that localName is filled in, since every element match uses localName.
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();
            // Parse exceptions propagate to the caller. Any tokens and error fields set before the
            // failure remain set.
            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
