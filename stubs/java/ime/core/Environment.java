/*
 * Each lookup here opens its own session and closes it before returning; getDomain throws for an
 * unknown name, and getDictionaryMap filters by type name only.
 */
package ime.core;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Dictionary;
import ime.core.entity.Domain;
import ime.core.entity.Group;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the platform's environment: groups, domains and dictionaries read from the
 * database.
 */
public class Environment {
	private static Environment _instance = new Environment();

	public static Environment instance() {
		return _instance;
	}

	public Group getGroup(Long id) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			return (Group) ctx.getHibernateSession().get("Group", id);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	public Domain getDomain(String name) throws Exception {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			List<?> list = ctx.getHibernateSession().createQuery("from Domain where name = :name")
					.setParameter("name", name).list();
			if (list.isEmpty()) {
				throw new Exception("域不存在：" + name);
			}
			return (Domain) list.get(0);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * The entries of one dictionary type, by entry name in id order.
	 */
	public Map<String, Dictionary> getDictionaryMap(String typeName, Long domainId) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			List<?> list = ctx.getHibernateSession()
					.createQuery("from Dictionary d where d.dictionaryType.name = :type order by d.id")
					.setParameter("type", typeName).list();
			Map<String, Dictionary> map = new LinkedHashMap<String, Dictionary>();
			for (Object o : list) {
				map.put(((Dictionary) o).getName(), (Dictionary) o);
			}
			return map;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}
}
