/*
 * Tests WebServiceUtil against a real HTTP server on the loopback interface. The first test writes
 * the connection settings and credentials into the app's shared preferences, posts one caller
 * field and records what the server received. It then checks three things: the reply body is
 * returned unchanged, the request path, and the exact form-encoded body. The second test checks
 * how ErrorCode strings map to WebServiceErrorCode values, including a code with no mapping.
 */
package com.evremex.leasingkiosk.webservices;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.evremex.leasingkiosk.R;
import com.evremex.leasingkiosk.webservices.WebServiceUtil.WebServiceErrorCode;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WebServiceUtilTest {
	@Test
	public void httpPostSendsCallerFieldsThenStoredCredentialsAndDatabase() throws Exception {
		// Slot 0 gets the request path and slot 1 the raw body; an array is used because the
		// handler lambda runs on the server's thread and can only capture effectively final
		// locals.
		final String[] received = new String[2];
		// Port 0 lets the system pick a free port, which is read back through
		// getAddress().getPort() when the stored URL is built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received[0] = exchange.getRequestURI().getPath();
			// ISO-8859-1 turns each byte into one char, so the assertion sees the body exactly as
			// sent, with "@" arriving as "%40".
			received[1] = new String(exchange.getRequestBody().readAllBytes(), "ISO-8859-1");
			byte[] reply = "<Reply><ErrorCode>0</ErrorCode></Reply>".getBytes("UTF-8");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) { out.write(reply); }
		});
		server.start();
		try {
			Context context = RuntimeEnvironment.getApplication();
			// commit() writes synchronously, so every setting is stored before HttpPost runs
			// below.
			context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
					.putString(context.getString(R.string.key_default_website_url),
							"http://127.0.0.1:" + server.getAddress().getPort() + "/Pages/LeasingKioskWebService.aspx")
					.putString(context.getString(R.string.key_interface_username), "kiosk")
					.putString(context.getString(R.string.key_interface_password), "secret")
					.putString(context.getString(R.string.key_guest_email), "ann@example.com")
					.putString(context.getString(R.string.key_guest_password), "pw")
					.putString(context.getString(R.string.key_default_voyager_property_code), "p1")
					.putString(context.getString(R.string.key_default_database_server), "db1")
					.putString(context.getString(R.string.key_default_database_name), "leasing")
					.putString(context.getString(R.string.key_default_database_platform), "SqlServer").commit();
			List<NameValuePair> fields = new ArrayList<NameValuePair>();
			fields.add(new BasicNameValuePair("requestType", "Ping"));
			String reply = WebServiceUtil.HttpPost(context, fields, true, true);

			assertEquals("<Reply><ErrorCode>0</ErrorCode></Reply>", reply);
			// The stored URL uses "/Pages/LeasingKioskWebService.aspx", yet the expected path is
			// all lower case, so this also pins down that HttpPost lower-cases the URL it posts
			// to.
			assertEquals("/pages/leasingkioskwebservice.aspx", received[0]);
			// The caller's requestType comes first. After it come the property code, interface
			// login, guest login and database fields taken from preferences, then the app version
			// and OS fields.
			assertEquals("requestType=Ping&propertyCode=p1&interfaceUsername=kiosk&interfacePassword=secret"
					+ "&guestEmail=ann%40example.com&guestPassword=pw&server=db1&database=leasing&databasePlatform=SqlServer"
					+ "&appVersion=" + context.getString(R.string.app_version) + "&mobileOS=Android&mobileOSVersion=35", received[1]);
		} finally {
			// Stopping in finally frees the port even when an assertion above fails.
			server.stop(0);
		}
	}

	@Test
	public void errorCodesMap() {
		assertEquals(WebServiceErrorCode.OK, WebServiceUtil.getErrorCode("0"));
		assertEquals(WebServiceErrorCode.LoginError, WebServiceUtil.getErrorCode("100"));
		assertEquals(WebServiceErrorCode.ApplicationError, WebServiceUtil.getErrorCode("200"));
		assertEquals(WebServiceErrorCode.ParserError, WebServiceUtil.getErrorCode("300"));
		assertEquals(WebServiceErrorCode.ValidationError, WebServiceUtil.getErrorCode("400"));
		assertEquals(WebServiceErrorCode.InvalidParameterError, WebServiceUtil.getErrorCode("500"));
		// A code with no mapping, such as "42", falls back to ApplicationError, the same value
		// that "200" gives.
		assertEquals(WebServiceErrorCode.ApplicationError, WebServiceUtil.getErrorCode("42"));
	}
}
