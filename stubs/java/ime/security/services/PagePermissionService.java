package ime.security.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.security.LoginSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's permission service: the logged-in principal's rows.
 */
public class PagePermissionService {

	public List<?> getAllPermissions() {
		Map<String, Object> loginInfo = LoginSession.getLoginInfo();
		if (loginInfo == null) {
			return new ArrayList<Object>();
		}
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			return ctx.getHibernateSession().createQuery("from PagePermission where principalId = :id order by id")
					.setParameter("id", loginInfo.get("principalId")).list();
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
