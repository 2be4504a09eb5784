/*
 * Uploads an image for a prospect to the web service and reads only the error fields from the XML
 * reply, using itself as the SAX handler. The caller sets the prospect code, the image data and
 * the attachment type, calls imageAttachmentAdd(Context), then checks getErrorCode(),
 * getErrorMessage() and getErrorLogId(). characters() buffers text, and endElement() keeps the
 * trimmed text of ErrorCode, ErrorMessage and ErrorLogId; every other element is ignored.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.util.Log;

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

public class ImageAttachmentAddWs extends DefaultHandler {
    private StringBuilder mBuilder = new StringBuilder();
    /**
     * Stays ApplicationError unless the reply carries an ErrorCode element.
     */
    private WebServiceErrorCode mErrorCode = WebServiceErrorCode.ApplicationError;
    private String mErrorMessage = "";
    private String mErrorLogId = "";
    private String mProspectCode = "";
    private String mImageData = "";
    /**
     * Defaults to Signature, so a caller that never sets the type sends "Signature".
     */
    private AttachmentType mAttachmentType = AttachmentType.Signature;

    public enum AttachmentType {
        Signature, Initials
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

    public void setProspectCode(String prospectCode) {
        mProspectCode = prospectCode;
    }

    public void setImageData(String imageData) {
        mImageData = imageData;
    }

    public void setAttachmentType(AttachmentType attachmentType) {
        mAttachmentType = attachmentType;
    }

    public String getErrorLogId() {
        return mErrorLogId;
    }

    /**
     * Start tags need no handling here, because results are taken only at end tags.
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        // Each end tag takes the text gathered since the previous end tag and starts a fresh
        // buffer, so text from one element never leaks into the next.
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
    public void characters(char[] ch, int start, int length) throws SAXException {
        for (int i = start; i < start + length; i++) {
            mBuilder.append(ch[i]);
        }
    }

    public void imageAttachmentAdd(Context context) throws Exception {
        List<NameValuePair> arguments = new ArrayList<NameValuePair>(4);

        arguments.add(new BasicNameValuePair("requestType", "ImageAttachmentAdd"));
        arguments.add(new BasicNameValuePair("prospectCode", mProspectCode));
        arguments.add(new BasicNameValuePair("imageData", mImageData));
        // Only Signature maps to "Signature"; the other enum value, Initials, is sent as
        // "Initials".
        arguments.add(new BasicNameValuePair("attachmentType", mAttachmentType == AttachmentType.Signature ? "Signature" : "Initials"));

        String xml = WebServiceUtil.HttpPost(context, arguments, true, true);

        // An empty reply skips parsing and leaves the error fields unchanged.
        if (xml.length() > 0) {
            Log.i("ImageAttachmentAdd", xml);

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser parser = spf.newSAXParser();

            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
