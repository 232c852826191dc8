/*
 * Drives MobileUIServlet, PageData and PermissionUtil directly, with servlet objects faked by
 * dynamic proxies backed by plain maps. proxy and render build a request, response and session
 * without a container. The permission tests swap a faked session into LoginSession before
 * reloading the shared permission cache, and the last test clears it again.
 */
package ime.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import apf.framework.Framework;

import ime.mobile.util.PermissionUtil;
import ime.security.LoginSession;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.junit.Test;

/**
 * The rules the base pages rest on: MobileUIServlet's path handling, device detection and page
 * attributes, PageData.clean, PermissionUtil.hasPermission.
 */
public class BaseRulesTest extends WebTestBase {

	/**
	 * Attribute calls read, write and remove map keys prefixed with "@". Every other method
	 * returns the map value stored under its own name and ignores its arguments, so
	 * {"getServerName": "localhost"} makes getServerName() return "localhost", and methods with no
	 * entry return null.
	 */
	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(p, method, args) -> {
					String name = method.getName();
					if (name.equals("getAttribute")) {
						return answers.get("@" + args[0]);
					} else if (name.equals("setAttribute")) {
						// put hands back the previous value, which setAttribute's void return
						// discards.
						return answers.put("@" + args[0], args[1]);
					} else if (name.equals("removeAttribute")) {
						return answers.remove("@" + args[0]);
					}
					return answers.get(name);
				});
	}

	/**
	 * Runs the servlet on a request that holds only the URI, the server name and an empty session,
	 * and returns the text it wrote.
	 */
	private static String render(String uri) throws Exception {
		Map<String, Object> req = new HashMap<String, Object>();
		req.put("getRequestURI", uri);
		req.put("getServerName", "localhost");
		req.put("getSession", proxy(HttpSession.class, new HashMap<String, Object>()));
		StringWriter out = new StringWriter();
		Map<String, Object> resp = new HashMap<String, Object>();
		resp.put("getWriter", new PrintWriter(out));
		new MobileUIServlet().service(proxy(HttpServletRequest.class, req), proxy(HttpServletResponse.class, resp));
		return out.toString();
	}

	@Test
	public void servletPathHandling() throws Exception {
		get("/crm/index.mxpt");
		String path = Framework.instance().getApplicationPath();
		Map<String, Object> context = new HashMap<String, Object>();
		context.put("getContextPath", "/ctx");
		context.put("getRealPath", path);
		Framework.init(proxy(ServletContext.class, context));
		try {
			assertTrue(render("/ctx/crm/index.mxpt").contains("<title>登录</title>"));
			// A URI that ends at the app folder falls back to the index page.
			assertTrue(render("/ctx/crm/").contains("<title>登录</title>"));
			assertTrue(render("/ctx/crm/main.mxpt").contains("<title>主菜单</title>"));
			try {
				render("/ctx/index.mxpt");
				// Reached only when render does not throw, so each of these two URIs must fail,
				// with the message shown.
				assertTrue(false);
			} catch (ServletException e) {
				assertEquals("无法找到移动应用。", e.getMessage());
			}
			try {
				render("/ctx/other/index.mxpt");
				assertTrue(false);
			} catch (ServletException e) {
				assertEquals("无法找到移动应用：other", e.getMessage());
			}
		} finally {
			// Re-initialised with an empty context path so later tests see the default again.
			context.put("getContextPath", "");
			Framework.init(proxy(ServletContext.class, context));
		}
	}

	@Test
	public void deviceAndPageAttributes() throws Exception {
		try {
			// The body class comes from the user agent: an agent naming iPhone OS gives iPhone,
			// one naming neither gives Android. isAppNative in the query fills data-native, and
			// main uses its own background image while login keeps the default one.
			userAgent = "Mozilla/5.0 (iPad; like iPhone OS)";
			String html = get("/crm/main.mxpt?isAppNative=true");
			assertTrue(html, html.contains("<body class=\"iPhone\" data-native=\"true\" style=\"color:#FFFFFF;background-image:url('/docroot/attachments/bg/main.png')\">"));
			userAgent = "curl";
			html = get("/crm/login.mxpt");
			assertTrue(html.contains("<body class=\"Android\" data-native=\"false\" style=\"color:#FFFFFF;background-image:url('/m/jmt/images/body_bg_blue.png')\">"));
		} finally {
			// Cleared so other tests send the default agent.
			userAgent = null;
		}
	}

	@Test
	public void cleanRemovesChildPageData() {
		HttpSession session = proxy(HttpSession.class, new HashMap<String, Object>());
		PageData parent = PageData.create(session);
		PageData child = PageData.create(session);
		PageData grandChild = PageData.create(session);
		// Builds parent, then child stored under its own key, then grandChild under
		// $conditionPage$, plus a plain value and an unrelated entry.
		parent.getData().put(child.getKey(), child);
		child.getData().put("$conditionPage$", grandChild);
		parent.getData().put("name", "x");
		PageData other = PageData.create(session);

		// clean follows PageData values nested in the data map, under a key or under
		// $conditionPage$, and removes each from the session while leaving other entries.
		PageData.clean(session, parent.getKey());
		assertNull(session.getAttribute(parent.getKey()));
		assertNull(session.getAttribute(child.getKey()));
		assertNull(session.getAttribute(grandChild.getKey()));
		assertEquals(other, session.getAttribute(other.getKey()));
	}

	/**
	 * Puts in a faked session whose loginInfo holds the principal id, or no loginInfo for null,
	 * then reloads permissions for CRM; the result is the shared instance, so each call replaces
	 * the previous state.
	 */
	private static PermissionUtil permissionsOf(Long principalId) {
		Map<String, Object> attributes = new HashMap<String, Object>();
		if (principalId != null) {
			Map<String, Object> loginInfo = new HashMap<String, Object>();
			loginInfo.put("principalId", principalId);
			attributes.put("@loginInfo", loginInfo);
		}
		LoginSession.setHttpSession(proxy(HttpSession.class, attributes));
		PermissionUtil.instance().loadPermission();
		PermissionUtil.instance().setApplication("CRM");
		return PermissionUtil.instance();
	}

	@Test
	public void hasPermissionBranches() {
		PermissionUtil util = permissionsOf(null);
		// Without a login, blank, "No", "null" and null points are all granted, while a real point
		// is refused.
		assertTrue(util.hasPermission("CRM", " "));
		assertTrue(util.hasPermission("CRM", "No"));
		assertTrue(util.hasPermission("CRM", "null"));
		assertTrue(util.hasPermission("CRM", null));
		assertFalse(util.hasPermission("CRM", "客户管理.view"));

		util = permissionsOf(2L);
		// Principal 2 holds view but not edit; a module the permissions never define is granted,
		// and another application is refused.
		assertTrue(util.hasPermission("CRM", "客户管理.view"));
		assertFalse(util.hasPermission("CRM", "客户管理.edit"));
		// a point is one whole item of the list, not a part of one ("create")
		assertFalse(util.hasPermission("CRM", "客户管理.eat"));
		assertFalse(util.hasPermission("CRM", "view"));
		assertTrue(util.hasPermission("CRM", "未定义.edit"));
		assertFalse(util.hasPermission("Other", "客户管理.view"));

		util = permissionsOf(1L);
		// Principal 1 passes even for another application.
		assertTrue(util.hasPermission("Other", "客户管理.edit"));
		// Cleared so later tests do not inherit this session.
		LoginSession.setHttpSession(null);
	}
}
