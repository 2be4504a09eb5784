/*
 * Builds the web service address from a partial URL given once at construction, adding a scheme
 * and the service page path, and records whether the result uses https.
 */
package com.evremex.leasingkiosk.database.dataclasses;

import java.io.Serializable;
import java.util.Locale;

public class Website implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mFullUrl;
    private String mPartialUrl;
	private boolean mIsSecure;
	private static final String mPage = "pages/LeasingKioskWebService.aspx";

    public Website(String aPartialUrl) {
        super();
        mIsSecure = false;
        mFullUrl = "";
        mPartialUrl = aPartialUrl;

        StringBuilder urlStringBuilder = new StringBuilder(aPartialUrl);
        if (!aPartialUrl.startsWith("https://") && !aPartialUrl.startsWith("http://") &&
            !aPartialUrl.startsWith("//")) {
            urlStringBuilder.insert(0, "https://");
        }
        if (!aPartialUrl.endsWith("/")) {
            urlStringBuilder.append("/");
        }
        urlStringBuilder.append(mPage);

        mFullUrl = urlStringBuilder.toString();
        // Taken from the built URL, so "host", which becomes an https full URL, is secure too.
        mIsSecure = mFullUrl.startsWith("https://");
    }

    public String getFullUrl() {
        // Lowercases on each call with Locale.US so the result does not depend on the device
        // locale; the stored URL keeps its case.
        return mFullUrl.toLowerCase(Locale.US);
    }

    public String getPartialUrl() {
        return mPartialUrl.toLowerCase(Locale.US);
    }
	
	public boolean isSecure() {
		return mIsSecure;
	}
}
