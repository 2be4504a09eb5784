/*
 * STAND-IN: a replacement for the leasing back end, which can't be had here, for running and testing the kiosk.
 * It serves, on 127.0.0.1 only, the kiosk's one web-service endpoint (POST /pages/LeasingKioskWebService.aspx,
 * matched ignoring case: form fields in, XML out, dispatched on requestType by Calls), the placeholder images
 * its data names, the card-payment page, a terms page and small property pages. State lives in memory (Store),
 * seeded from seed.xml beside this file. The card-payment processor, the screening bureau, the lease renderer
 * and outgoing mail are plain stand-ins inside it. JDK only: run it with `java leasingbackend.LeasingBackend PORT`.
 */
package leasingbackend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class LeasingBackend
{
	private final HttpServer mServer;
	private final Store mStore;
	private final Calls mCalls;

	private LeasingBackend(int port) throws Exception
	{
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mStore = new Store();
		mCalls = new Calls(mStore, "http://127.0.0.1:" + mServer.getAddress().getPort());
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	/** Starts the back end on 127.0.0.1; port 0 takes a free port. */
	public static LeasingBackend start(int port) throws Exception
	{
		return new LeasingBackend(port);
	}

	public int getPort()
	{
		return mServer.getAddress().getPort();
	}

	public String getBaseUrl()
	{
		return "http://127.0.0.1:" + getPort();
	}

	public void stop()
	{
		mServer.stop(0);
	}

	/** The card-processor stand-in declines every card until a test sets it to approve. */
	public void setCardPaymentsApproved(boolean approved)
	{
		mStore.mCardApproved = approved;
	}

	/** The property charges no application fees while set (the kiosk then asks for screening without payment). */
	public void setFeesWaived(boolean waived)
	{
		mStore.mFeesWaived = waived;
	}

	/** Mail the back end would have sent (outgoing-mail stand-in), oldest first. */
	public List<String> getSentMail()
	{
		synchronized (mCalls)
		{
			return new ArrayList<String>(mStore.mOutbox);
		}
	}

	public static void main(String[] args) throws Exception
	{
		LeasingBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
		System.out.println("Leasing back end (stand-in) at " + backend.getBaseUrl() + "/pages/LeasingKioskWebService.aspx");
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		try
		{
			String path = exchange.getRequestURI().getPath().toLowerCase(Locale.US);
			Map<String, String> params = params(exchange);
			boolean post = exchange.getRequestMethod().equalsIgnoreCase("POST");
			if (path.equals("/pages/leasingkioskwebservice.aspx") && post)
			{
				send(exchange, 200, "text/xml; charset=utf-8", mCalls.answer(params).getBytes(StandardCharsets.UTF_8));
			}
			else if (path.startsWith("/images/") && path.endsWith(".png") && mStore.mImageColors.containsKey(path.substring(8, path.length() - 4)))
			{
				String name = path.substring(8, path.length() - 4);
				send(exchange, 200, "image/png", Store.png(name.endsWith("sitemap") ? 600 : 640, 400, mStore.mImageColors.get(name)));
			}
			else if (path.equals("/pages/cardpayment"))
			{
				String page = post ? mCalls.cardProcessor(params) : mCalls.cardPaymentPage(params.getOrDefault("prospectCode", ""));
				send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			}
			else if (path.contains("terms") || path.equals("/") || path.equals("/brochure") || path.equals("/map"))
			{
				send(exchange, 200, "text/html; charset=utf-8", mCalls.infoPage(path).getBytes(StandardCharsets.UTF_8));
			}
			else
			{
				send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Query and form fields. A form body without a charset is ISO-8859-1, as the kiosk's HTTP client sends it. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException
	{
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		int at = type.toLowerCase(Locale.US).indexOf("charset=");
		Charset charset = at >= 0 ? Charset.forName(type.substring(at + 8).trim()) : StandardCharsets.ISO_8859_1;
		Map<String, String> params = new HashMap<String, String>();
		String query = exchange.getRequestURI().getRawQuery();
		try (InputStream in = exchange.getRequestBody())
		{
			String body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
			for (String pair : ((query == null ? "" : query) + "&" + body).split("&"))
			{
				int eq = pair.indexOf('=');
				if (eq > 0)
				{
					params.put(URLDecoder.decode(pair.substring(0, eq), charset), URLDecoder.decode(pair.substring(eq + 1), charset).trim());
				}
			}
		}
		return params;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}
}
