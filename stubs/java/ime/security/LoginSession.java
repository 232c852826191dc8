package ime.security;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.security.entity.Principal;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the platform's sign-in: checks a principal's loginId and password in the demo
 * database; no real accounts. The current HTTP session is kept per thread.
 */
public class LoginSession {
	private static ThreadLocal<HttpSession> current = new ThreadLocal<HttpSession>();

	private HttpServletRequest request;

	public LoginSession(HttpServletRequest request, HttpServletResponse response) {
		this.request = request;
	}

	public static void setHttpSession(HttpSession session) {
		current.set(session);
	}

	/**
	 * The logged-in principal's loginInfo in the current session, or null.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Object> getLoginInfo() {
		HttpSession session = current.get();
		return session == null ? null : (Map<String, Object>) session.getAttribute("loginInfo");
	}

	public Map<String, Object> login(String loginName, String password, String domainName) throws Exception {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			List<?> list = ctx.getHibernateSession().createQuery("from Principal where loginId = :loginId")
					.setParameter("loginId", loginName).list();
			Principal principal = list.isEmpty() ? null : (Principal) list.get(0);
			if (principal == null || !principal.getPassword().equals(password)) {
				throw new Exception("用户名或密码错误");
			}
			Map<String, Object> loginInfo = new HashMap<String, Object>();
			loginInfo.put("principalId", principal.getId());
			loginInfo.put("principalName", principal.getName());
			loginInfo.put("groupId", principal.getGroup().getId());
			return loginInfo;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public void setAttribute(String name, Object value) {
		request.getSession().setAttribute(name, value);
	}
}
