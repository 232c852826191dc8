/*
 * Starts one embedded Jetty on a free port serving src/main/webapp and gives subclasses
 * HttpURLConnection helpers that talk to it. A JVM-wide CookieManager holds the session cookie, so
 * all requests share one server session until newSession or login replaces the jar. get and post
 * both go through request, which records the last status. soa and ajax wrap a service call in a
 * form post, and getAtOnce issues parallel GETs.
 */
package ime.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.json.JSONObject;
import org.junit.BeforeClass;

/**
 * One Jetty for all tests, with the web app as web.xml joins it; real HTTP, one cookie jar.
 */
public abstract class WebTestBase {
	private static Server server;
	protected static String base;
	/**
	 * Holds the status of the most recent request and is overwritten by every call, including
	 * those made from getAtOnce's threads.
	 */
	protected static int status;
	/**
	 * When set, it is sent as the User-Agent header of every request.
	 */
	protected static String userAgent;

	@BeforeClass
	public static void startServer() throws Exception {
		// @BeforeClass runs once for each test class; the static server lets later classes reuse
		// the first one.
		if (server != null) {
			return;
		}
		// HttpURLConnection consults the default CookieHandler, so the session cookie is kept
		// across requests.
		CookieHandler.setDefault(new CookieManager());
		// Port 0 lets Jetty pick a free port; the real port is read back after start.
		server = new Server(0);
		WebAppContext webapp = new WebAppContext("src/main/webapp", "/");
		// Classes load from the test classpath first.
		webapp.setParentLoaderPriority(true);
		server.setHandler(webapp);
		server.start();
		base = "http://localhost:" + server.getURI().getPort();
	}

	/** Forgets the cookies: the next request starts a new session. */
	protected static void newSession() {
		CookieHandler.setDefault(new CookieManager());
	}

	protected static String get(String path) throws Exception {
		return request(path, null, null);
	}

	protected static String post(String path, String contentType, String body) throws Exception {
		return request(path, contentType, body);
	}

	private static String request(String path, String contentType, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (userAgent != null) {
			c.setRequestProperty("User-Agent", userAgent);
		}
		if (body != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", contentType);
			OutputStream out = c.getOutputStream();
			out.write(body.getBytes("UTF-8"));
			out.close();
		}
		status = c.getResponseCode();
		// From status 400 upward the body is in the error stream, which may be null; in that case
		// an empty string is returned.
		InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; in != null && (n = in.read(buffer)) > 0;) {
			bytes.write(buffer, 0, n);
		}
		return bytes.toString("UTF-8");
	}

	/** A call to the SOA endpoint; the answer holds "result" or "error". */
	protected static JSONObject soa(String service, String method, String params) throws Exception {
		// service and method are sent as they are, and only params is URL-encoded.
		return new JSONObject(post("/svr/soa", "application/x-www-form-urlencoded",
				"service=" + service + "&method=" + method + "&params=" + URLEncoder.encode(params, "UTF-8")));
	}

	/** An ajax call of a page of the demo app crm. */
	protected static JSONObject ajax(String page, String service, String params) throws Exception {
		// params is spliced into the wrapper: "{\"id\":1}" loses its opening brace and follows a
		// comma, while "{}" (two characters) just closes the wrapper.
		return soa("MXPTAjax", "call", "{\"_service_\":\"" + service + "\",\"_mapp_\":\"crm\",\"_mpage_\":\"" + page
				+ "\"" + (params.length() > 2 ? "," + params.substring(1) : "}"));
	}

	/** The pages of one path, got by four requests at once, again and again. */
	protected static List<String> getAtOnce(String path, int times) throws Exception {
		// Four threads each fetch the path times times, giving 4 * times pages; a failure is
		// stored as exception text, so the caller's content checks fail on it.
		List<String> pages = Collections.synchronizedList(new ArrayList<String>());
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread(() -> {
				for (int n = 0; n < times; n++) {
					try {
						pages.add(get(path));
					} catch (Exception e) {
						pages.add(e.toString());
					}
				}
			});
			threads[i].start();
		}
		for (Thread t : threads) {
			t.join();
		}
		return pages;
	}

	protected static void login(String loginName, String password) throws Exception {
		// Cookies are reset first so the login does not reuse the previous user's session.
		newSession();
		ajax("login", "login", "{\"loginName\":\"" + loginName + "\",\"password\":\"" + password + "\"}");
	}
}
