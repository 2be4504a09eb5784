/*
 * Sends form-encoded POST requests to the kiosk web service and turns its numeric error codes into
 * enum values and display text. Both HttpPost overloads share one path: the URL-less one reads the
 * default website URL from the app's private shared preferences and passes it on. The full
 * overload checks connectivity, appends property code, interface and guest credentials, database
 * settings and app and OS details from those same preferences, logs a masked copy, posts, and
 * returns the response body. getErrorCode and getErrorCodeString are meant to be chained, raw code
 * to enum to message.
 */
package com.evremex.leasingkiosk.webservices;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.evremex.leasingkiosk.R;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;

public class WebServiceUtil 
{
	/*
	======================================================================
	Enums
	======================================================================
	 */
	public enum WebServiceErrorCode
	{
		/**
		 * The constants match, in order, the raw codes "0", "100", "200", "300", "400" and "500"
		 * handled by getErrorCode.
		 */
		OK, 
		LoginError, 
		ApplicationError, 
		ParserError, 
		ValidationError, 
		InvalidParameterError
	}
	
	/*
	======================================================================
	Constructors
	======================================================================
	 */
	//no constructor

	/*
	======================================================================
	static methods
	======================================================================
	 */
	public static String HttpPost(Context context, List<NameValuePair> postParameters, boolean guestUserRequired, boolean requirePropertyCode) throws ClientProtocolException, IOException
    {
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		// An unset URL gives the empty string, which is passed on unchanged to the full overload.
		String url = preferences.getString(context.getString(R.string.key_default_website_url), "");
		return HttpPost(context, url, postParameters, guestUserRequired, requirePropertyCode);
    }
	
	public static String HttpPost(Context context, String url, List<NameValuePair> postParameters, boolean guestUserRequired, boolean requirePropertyCode) throws ClientProtocolException, IOException
    {
		// Checked before anything is appended, so with no network the caller's list is left as it
		// was.
		if (hasNetworkConnectivity(context) == false)
		{
			throw new ConnectException("No connection");
		}
		
		//append the property code when requested and configured
		if (requirePropertyCode == true)
		{
			SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
			String propertyCode = preferences.getString(context.getString(R.string.key_default_voyager_property_code), "");
			// An empty stored code adds nothing, so the server then receives no propertyCode
			// parameter at all.
			if ((propertyCode != null) && (propertyCode.length() > 0))
			{
				postParameters.add(new BasicNameValuePair("propertyCode", preferences.getString(context.getString(R.string.key_default_voyager_property_code), "")));
			}
		}
		// The caller's list is changed in place. If it already holds interfaceUsername, in any
		// case, no interface credentials from preferences are added, so the caller's own are kept.
		boolean interfaceUserRequired = true;
		for (final NameValuePair parameter : postParameters)
		{
			if (parameter.getName().equalsIgnoreCase("interfaceUsername"))
			{
				interfaceUserRequired = false;
				break;
			}
		}
		
		//shared preferences
		SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
		
		if (interfaceUserRequired == true)
		{
			postParameters.add(new BasicNameValuePair("interfaceUsername", preferences.getString(context.getString(R.string.key_interface_username), "")));
			postParameters.add(new BasicNameValuePair("interfacePassword", preferences.getString(context.getString(R.string.key_interface_password), "")));
		}
		
		//guest user access is required
		if (guestUserRequired == true)
		{
			//append guest username and password
			postParameters.add(new BasicNameValuePair("guestEmail", preferences.getString(context.getString(R.string.key_guest_email), "")));
			postParameters.add(new BasicNameValuePair("guestPassword", preferences.getString(context.getString(R.string.key_guest_password), "")));
		}
		
		//append the current database server, database and database platform
		postParameters.add(new BasicNameValuePair("server", preferences.getString(context.getString(R.string.key_default_database_server), "")));
		// These are appended on every call, so passing the same list to a second call repeats
		// them.
		postParameters.add(new BasicNameValuePair("database", preferences.getString(context.getString(R.string.key_default_database_name), "")));
		postParameters.add(new BasicNameValuePair("databasePlatform", preferences.getString(context.getString(R.string.key_default_database_platform), "")));
		postParameters.add(new BasicNameValuePair("appVersion", context.getString(R.string.app_version)));
		postParameters.add(new BasicNameValuePair("mobileOS", "Android"));
		// Sent as the numeric API level, such as "19", not a release name.
		postParameters.add(new BasicNameValuePair("mobileOSVersion",  Integer.toString(Build.VERSION.SDK_INT)));
        
		//debugging (password and answer values are masked)
		StringBuilder sb = new StringBuilder();
		// Builds a query-string style line for the log only. Any name ending in "password" or
		// "answer", in any case (such as interfacePassword, guestPassword or securityAnswer), has
		// its value masked. Other values are URL-encoded.
		for (final NameValuePair parameter : postParameters)
		{
			// The first pair gets "?" and the rest "&", giving for example
			// url?guestEmail=a%40b.com&guestPassword=****.
			sb.append(sb.length() == 0 ? "?" : "&");
			sb.append(parameter.getName());
			sb.append("=");
			if (parameter.getName().toLowerCase(Locale.US).endsWith("password") || parameter.getName().toLowerCase(Locale.US).endsWith("answer"))
			{
				sb.append("****");
			}
			else
			{
				// Encoding here is for the log line only; the request body is encoded separately
				// by UrlEncodedFormEntity below.
				sb.append(URLEncoder.encode(parameter.getValue(),"UTF-8"));
			}
		}
		Log.i("HTTP request", url + sb.toString());
		
		HttpClient client = new DefaultHttpClient();
		// Both limits are 60 000 ms: the socket timeout bounds waiting for data, the connection
		// timeout bounds setting up the connection.
		HttpConnectionParams.setSoTimeout(client.getParams(), 60 * 1000);
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 60 * 1000);
        // The whole URL is lowercased, path and query included, not just the host.
        HttpPost request = new HttpPost(url.toLowerCase(Locale.US));
        request.setEntity(new UrlEncodedFormEntity(postParameters));
        String result = "";
        try
        {
            HttpResponse response = client.execute(request);
            // A response without an entity leaves result as the empty string.
            if (response.getEntity() != null)
            {
            	result = EntityUtils.toString(response.getEntity());
            }
        }
        catch (final IllegalStateException e)
        {
        	// Rethrown with a localized message for display; the original exception is not
        	// attached.
        	throw new IllegalStateException(context.getString(R.string.dialog_connection_error));
        }
        catch (final ConnectTimeoutException e)
        {
        	throw new ConnectTimeoutException(context.getString(R.string.dialog_connection_timeout));
        }
        catch (Exception e)
        {
        	// Any other failure, such as a read timeout, is only printed, and the method then
        	// returns the empty string.
        	e.printStackTrace();
        }
        finally
        {
        	// Also reached when an exception is rethrown above.
        	client.getConnectionManager().shutdown();
        }
        return result;
    }
	
	/**
	 * Matches exact strings, so "0" gives OK but "00" or " 0" fall to the ApplicationError
	 * default, as does any unlisted code such as "999". A null argument throws
	 * NullPointerException from compareTo.
	 */
	public static WebServiceErrorCode getErrorCode(String rawErrorCode)
	{
		WebServiceErrorCode errorCode = WebServiceErrorCode.ApplicationError;
		if (rawErrorCode.compareTo("0") == 0)
		{
			errorCode = WebServiceErrorCode.OK;
		}
		else if (rawErrorCode.compareTo("100") == 0)
		{
			errorCode = WebServiceErrorCode.LoginError;
		}
		else if (rawErrorCode.compareTo("200") == 0)
		{
			errorCode = WebServiceErrorCode.ApplicationError;
		}
		else if (rawErrorCode.compareTo("300") == 0)
		{
			errorCode = WebServiceErrorCode.ParserError;
		}
		else if (rawErrorCode.compareTo("400") == 0)
		{
			errorCode = WebServiceErrorCode.ValidationError;
		}
		else if (rawErrorCode.compareTo("500") == 0)
		{
			errorCode = WebServiceErrorCode.InvalidParameterError;
		}
		return errorCode;
	}
	
	public static String getErrorCodeString(Context context, WebServiceErrorCode errorCode)
	{
		String errorString = "";
		// With a null context every code yields the empty string; OK yields the literal "OK"
		// instead of a resource string.
		if (context != null)
		{
			switch (errorCode)
			{
			case OK:
				errorString = "OK";
				break;
			case LoginError:
				errorString = context.getString(R.string.web_login_error);
				break;
			case ApplicationError:
				errorString = context.getString(R.string.web_application_error);
				break;
			case ParserError:
				errorString = context.getString(R.string.web_parser_error);
				break;
			case ValidationError:
				errorString = context.getString(R.string.web_validation_error);
				break;
			case InvalidParameterError:
				errorString = context.getString(R.string.web_invalid_parameters);
				break;
			default:
				break;
			}
		}
		return errorString;
	}
	
	public static boolean hasNetworkConnectivity(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// A network that is still connecting counts as available, so a later request can still
		// fail to connect.
		return (networkInfo != null && networkInfo.isConnectedOrConnecting());
	}
}
