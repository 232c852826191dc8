/*
 * End-to-end checks of the base pages through the WebTestBase helpers (get, login, ajax, soa,
 * getAtOnce and the shared status). They cover an app's login page, logging in and what it does to
 * the permission cache, and the fresh data keys in each main-menu render. They also cover clearing
 * page data, app reloads through the designer service, concurrent app loading, and the app list
 * with size-based app choice.
 */
package ime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ime.mobile.util.PermissionUtil;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Open an app, log in, main menu, page data housekeeping, designer reload, app list and fit.
 */
public class BaseJobsTest extends WebTestBase {

	@Test
	public void openApp() throws Exception {
		String html = get("/crm/index.mxpt");
		assertEquals(200, status);
		assertTrue(html, html.contains("<title>登录</title>"));
		// The login button is rendered as an AjaxSOA call on the soa endpoint, naming the service,
		// app and page in its parameters.
		assertTrue(html.contains("var loginSOA =  new AjaxSOA(\"/svr/soa\", \"MXPTAjax\", \"call\", {\"_service_\":\"login\",\"_mapp_\":\"crm\",\"_mpage_\":\"login\"})"));
		assertTrue(html.contains("location.href = \"/crm/main.mxpt\""));
		// index and login render the same page, so an app's entry point is its login page.
		assertEquals(get("/crm/index.mxpt"), get("/crm/login.mxpt"));

		get("/nosuchapp/index.mxpt");
		// An unknown app and an unknown page both end in a server error, not a 404.
		assertEquals(500, status);
		get("/crm/nosuchpage.mxpt");
		assertEquals(500, status);
	}

	@Test
	public void logIn() throws Exception {
		login("zhangsan", "123456");
		// Checked before, after a wrong password and after the right one, so a failed login must
		// leave the rights in effect unchanged.
		assertFalse(PermissionUtil.instance().hasPermission("CRM", "客户管理.edit"));
		JSONObject answer = ajax("login", "login", "{\"loginName\":\"admin\",\"password\":\"wrong\"}");
		assertEquals("用户名或密码错误", answer.get("error"));
		assertFalse(PermissionUtil.instance().hasPermission("CRM", "客户管理.edit"));
		answer = ajax("login", "login", "{\"loginName\":\"admin\",\"password\":\"admin123\"}");
		assertTrue(answer.toString(), answer.has("result"));
		assertTrue(PermissionUtil.instance().hasPermission("CRM", "客户管理.edit"));
	}

	@Test
	public void mainMenu() throws Exception {
		String html = get("/crm/main.mxpt");
		assertTrue(html.contains("<img src=\"/docroot/attachments/icons/customer.png\" alt=\"\">客户"));
		assertTrue(html.contains("<img src=\"/m/jmt/images/desktop_icons/blue/office.png\" alt=\"\">关于</li>"));
		// The 36-character pattern of hex digits and dashes is a UUID's text form.
		Matcher m = Pattern.compile("href=\"/crm/query_customer.mxpt\\?_datakey_=([-0-9a-f]{36})\"").matcher(html);
		assertTrue(html, m.find());
		String datakey = m.group(1);
		// Every render mints new keys, so a later page never repeats the first key.
		assertFalse(get("/crm/main.mxpt").contains(datakey));
		// pages rendered at once each show keys of their own
		Set<String> keys = new HashSet<String>();
		// keys.add returns false for a key already seen, so a key shared within or across the ten
		// concurrent renders fails the test.
		for (String page : getAtOnce("/crm/main.mxpt", 10)) {
			m = Pattern.compile("_datakey_=([-0-9a-f]{36})").matcher(page);
			assertTrue(page, m.find());
			do {
				assertTrue(keys.add(m.group(1)));
			} while (m.find());
		}
	}

	@Test
	public void housekeeping() throws Exception {
		// live answers true even before any login.
		assertEquals(Boolean.TRUE, soa("MXPTAjax", "live", "{}").get("result"));
		login("admin", "admin123");
		// Follows the path a form uses to fill a field: the list's new link gives a datakey, the
		// form's first go() target is a picker, and the picker is opened under that key with an
		// empty stack.
		Matcher m = Pattern.compile("action=create&[^\"]*_datakey_=([-0-9a-f]{36})").matcher(get("/crm/query_customer.mxpt"));
		assertTrue(m.find());
		String key = m.group(1);
		String form = "/crm/form_customer.mxpt?parentQueryPageUID=query_customer&action=create&_datakey_=" + key;
		m = Pattern.compile("go\\('/crm/(\\w+)\\.mxpt'").matcher(get(form));
		assertTrue(m.find());
		get("/crm/" + m.group(1) + ".mxpt?_datakey_=" + key + "&stack_param=%7B%7D");
		// The picker's save puts the value into the page data that the form then shows.
		ajax(m.group(1), "save", "{\"_datakey_\":\"" + key + "\",\"value\":\"{\\\"id\\\":5,\\\"label\\\":\\\"零售\\\"}\"}");
		assertTrue(get(form).contains("&quot;label&quot;:&quot;零售&quot;"));
		// cleanPageData drops the data held under the key, so the form reopens without the saved
		// value.
		assertEquals(Boolean.TRUE, soa("MXPTAjax", "cleanPageData", "{\"_datakey_\":\"" + key + "\"}").get("result"));
		assertFalse(get(form).contains("零售"));
		// An unknown service name comes back as an error text naming it, not as an HTTP failure.
		assertEquals("找不到相应的服务：nothing", soa("MXPTAjax", "nothing", "{}").get("error"));
	}

	@Test
	public void designerReload() throws Exception {
		String lite = "{\"_mapp_\":\"lite\",\"_mpath_\":\"/app-crm/Mobile/lite.mxpt\"}";
		newSession();
		// A fresh session has no login, so del is refused and lite stays loaded.
		assertEquals("请先登录", soa("MobileUIService", "del", lite).get("error"));
		assertNotNull(MobileUI.getMobileApp("lite"));
		login("admin", "admin123");
		soa("MobileUIService", "del", lite);
		assertNull(MobileUI.getMobileApp("lite"));
		// A path that climbs out of the application folder loads nothing, so lite stays absent.
		soa("MobileUIService", "load", "{\"_mapp_\":\"lite\",\"_mpath_\":\"/../../../../pom.xml\"}");
		assertNull(MobileUI.getMobileApp("lite"));
		soa("MobileUIService", "load", lite);
		assertNotNull(MobileUI.getMobileApp("lite"));
		MobileApp before = MobileUI.getMobileApp("lite");
		// rename, given the same app and path, replaces the loaded MobileApp with a new instance.
		soa("MobileUIService", "rename", lite);
		assertEquals(200, status);
		assertNotSame(before, MobileUI.getMobileApp("lite"));
		assertNotNull(MobileUI.getMobileApp("lite"));
	}

	@Test
	public void loadingApps() throws Exception {
		// a malformed app file, listed before lite.mxpt, leaves the other apps loading
		File folder = new File("stubs/data/rootdm/applications/app-crm/Mobile");
		File bad = null;
		// bad0, bad1 and so on are tried until one lists before lite.mxpt in listFiles order,
		// which the platform leaves unspecified; any try that lands later is deleted at once, with
		// up to 50 tries.
		for (int i = 0; bad == null && i < 50; i++) {
			File f = new File(folder, "bad" + i + ".mxpt");
			// An unfinished XML tag, so parsing this file fails.
			Files.write(f.toPath(), "<MobileApp enabled=".getBytes("UTF-8"));
			List<File> files = Arrays.asList(folder.listFiles());
			if (files.indexOf(f) < files.indexOf(new File(folder, "lite.mxpt"))) {
				bad = f;
			} else {
				f.delete();
			}
		}
		assertNotNull(bad);
		try {
			// Both apps are removed so that every thread below finds crm missing.
			MobileUI.removeMobileApp(MobileUI.getMobileApp("crm"));
			MobileUI.removeMobileApp(MobileUI.getMobileApp("lite"));
			// requests that find no app loaded at the same time load each app once
			Thread[] threads = new Thread[8];
			for (int i = 0; i < threads.length; i++) {
				// Only crm is asked for; lite coming back too shows that loading a missing app
				// reads the whole folder, skipping the bad file.
				threads[i] = new Thread(() -> MobileUI.getMobileApp("crm"));
				threads[i].start();
			}
			for (Thread t : threads) {
				t.join();
			}
			assertNotNull(MobileUI.getMobileApp("crm"));
			assertNotNull(MobileUI.getMobileApp("lite"));
			MobileUI.removeMobileApp(MobileUI.getMobileApp("lite"));
			assertNull(MobileUI.getMobileApp("lite"));
		} finally {
			bad.delete();
			// Deleting the bad file and reloading lite leaves the folder and the app list as later
			// tests expect.
			MobileUI.loadApp(new File(folder, "lite.mxpt"));
		}
	}

	@Test
	public void appListAndFit() throws Exception {
		get("/crm/index.mxpt");
		assertEquals("移动CRM", MobileUI.getMobileApps().get("crm"));
		// getFitApp chooses by screen width and height: 300x400 gets lite, 480x800 gets crm, and
		// 200x200 fits no app.
		assertEquals("lite", MobileUI.getFitApp(300, 400).getName());
		assertEquals("crm", MobileUI.getFitApp(480, 800).getName());
		assertNull(MobileUI.getFitApp(200, 200));
	}
}
