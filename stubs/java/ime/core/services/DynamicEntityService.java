/*
 * In this stub, every create and modify call goes through saveFamily, which uses one session and
 * transaction for the whole family. It saves the main record, then the child lists under keys
 * sorted as strings, then runs WorkflowService.process when a WorkflowContext is given, and
 * commits; any exception rolls all of it back. save loads the stored row for an update, fills the
 * FM_ fields the entity declares, and converts the values through put, so a property absent from
 * the values keeps its stored value. getEntity returns a copy of the stored map, and removeEntity
 * deletes by id in its own transaction.
 */
package ime.core.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.utils.NumberUtil;
import ime.core.workflow.WorkflowContext;
import ime.document.DocumentStorage;
import ime.security.LoginSession;
import ime.workflow.services.WorkflowService;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Stand-in for the platform's dynamic entity store: each workshop entity is a Hibernate dynamic
 * map (entity-name = its name). Text values are converted to the property types of the entity
 * XML ("" and "null" are null; timestamps as epoch milliseconds or text); the FM_* fields the
 * entity has come from the logged-in principal.
 */
public class DynamicEntityService {

	@SuppressWarnings("unchecked")
	public static Map<String, Object> getEntity(Long id, String entityName) throws Exception {
		SessionContext sc = EntityManagerUtil.currentContext();
		try {
			Map<String, Object> entity = (Map<String, Object>) sc.getHibernateSession().get(entityName, id);
			return entity == null ? null : new HashMap<String, Object>(entity);
		} finally {
			EntityManagerUtil.closeSession(sc);
		}
	}

	public static Long createEntity(String entityName, Map<String, String> values, WorkflowContext ctx) throws Exception {
		return saveFamily(entityName, values, true, null, ctx);
	}

	public static void modifyEntity(String entityName, Map<String, String> values, WorkflowContext ctx) throws Exception {
		saveFamily(entityName, values, false, null, ctx);
	}

	public static void removeEntity(Long id, String entityName, WorkflowContext ctx) throws Exception {
		SessionContext sc = EntityManagerUtil.currentContext();
		try {
			Transaction tx = sc.getHibernateSession().beginTransaction();
			sc.getHibernateSession().createQuery("delete from " + entityName + " where id = :id")
					.setParameter("id", id).executeUpdate();
			tx.commit();
		} finally {
			EntityManagerUtil.closeSession(sc);
		}
	}

	public static Long createEntityFamily(String entityName, Map<String, String> values,
			Map<String, List<Map<String, String>>> children, WorkflowContext ctx) throws Exception {
		return saveFamily(entityName, values, true, children, ctx);
	}

	public static void modifyEntityFamily(String entityName, Map<String, String> values,
			Map<String, List<Map<String, String>>> children, WorkflowContext ctx) throws Exception {
		saveFamily(entityName, values, false, children, ctx);
	}

	/**
	 * One transaction: the record, then its children level by level, keyed
	 * "$level$Parent$Child$collection$relationField". A child whose "collection$relationField_id"
	 * names "$parent.id" or "$tempId.id" points at that row saved before it (its name as the label);
	 * "$delete$" true deletes, a numeric id updates, any other id inserts.
	 */
	private static Long saveFamily(String entityName, Map<String, String> values, boolean insert,
			Map<String, List<Map<String, String>>> children, WorkflowContext ctx) throws Exception {
		SessionContext sc = EntityManagerUtil.currentContext();
		Session session = sc.getHibernateSession();
		Transaction tx = session.beginTransaction();
		try {
			Map<String, Object> entity = save(session, entityName, values, insert);
			Map<String, Map<String, Object>> saved = new HashMap<String, Map<String, Object>>();
			saved.put("$parent", entity);
			List<String> keys = new ArrayList<String>(children == null ? new HashMap<String, Object>().keySet()
					: children.keySet());
			Collections.sort(keys);
			for (int i = 0; i < keys.size(); i++) {
				String[] part = keys.get(i).split("\\$");
				for (Map<String, String> row : children.get(keys.get(i))) {
					String id = row.get("id");
					boolean stored = NumberUtil.isNumber(id);
					if ("true".equals(row.get("$delete$"))) {
						Object old = stored ? session.get(part[3], Long.valueOf(id)) : null;
						if (old != null) {
							session.delete(part[3], old);
						}
						continue;
					}
					Map<String, String> v = new HashMap<String, String>(row);
					String ref = String.valueOf(row.get(part[4] + "$" + part[5] + "_id"));
					Map<String, Object> to = ref.endsWith(".id") ? saved.get(ref.substring(0, ref.length() - 3)) : null;
					if (to != null) {
						v.put(part[5] + "_id", String.valueOf(to.get("id")));
						v.put(part[5] + "_label", String.valueOf(to.get("name")));
					}
					saved.put(stored ? "$" + part[3] + "." + id : id, save(session, part[3], v, !stored));
				}
			}
			if (ctx != null) {
				new WorkflowService().process(entityName, entity, ctx);
			}
			tx.commit();
			return (Long) entity.get("id");
		} catch (Exception e) {
			tx.rollback();
			throw e;
		} finally {
			EntityManagerUtil.closeSession(sc);
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> save(Session session, String entityName, Map<String, String> values,
			boolean insert) throws Exception {
		Map<String, Object> entity = insert ? new HashMap<String, Object>()
				: (Map<String, Object>) session.get(entityName, Long.valueOf(values.get("id")));
		if (entity == null) {
			throw new Exception("实体" + entityName + "对应的记录不存在");
		}
		Map<String, Object> login = LoginSession.getLoginInfo();
		Map<String, Object> system = new HashMap<String, Object>();
		for (String when : insert ? new String[] { "Create", "Update" } : new String[] { "Update" }) {
			system.put("FM_" + when + "PrinId", login == null ? null : login.get("principalId"));
			system.put("FM_" + when + "PrinName", login == null ? null : login.get("principalName"));
			system.put("FM_" + when + "Time", new Timestamp(System.currentTimeMillis()));
		}
		for (Object o : entityXml(entityName).elements("property")) {
			String name = ((Element) o).attributeValue("name"), type = ((Element) o).attributeValue("type");
			if (system.containsKey(name)) {
				entity.put(name, system.get(name));
			} else if ("relation".equals(type) || "principal".equals(type)) {
				put(entity, values, name + "_id", "long");
				put(entity, values, name + ("relation".equals(type) ? "_label" : "_name"), "string");
			} else {
				put(entity, values, name, type);
			}
		}
		if (insert) {
			session.save(entityName, entity);
		}
		return entity;
	}

	/**
	 * Only the names the values hold are set.
	 */
	private static void put(Map<String, Object> entity, Map<String, String> values, String name, String type) {
		if (!values.containsKey(name)) {
			return;
		}
		String text = values.get(name) == null ? "" : values.get(name).trim();
		Object value = values.get(name);
		if (text.length() == 0 || "null".equals(text)) {
			value = null;
		} else if ("long".equals(type)) {
			value = new BigDecimal(text).longValue();
		} else if ("double".equals(type)) {
			value = Double.valueOf(text);
		} else if ("boolean".equals(type)) {
			value = "true".equals(text) || "1".equals(text);
		} else if ("timestamp".equals(type)) {
			value = text.matches("-?\\d+") ? new Timestamp(Long.parseLong(text))
					: Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
		}
		entity.put(name, value);
	}

	/**
	 * The entity XML whose name is entityName, found among the workshop's entity files.
	 */
	private static Element entityXml(String entityName) throws Exception {
		File[] files = new File(DocumentStorage.getAbsolutePath("rootdm", "entities")).listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			Element el = WorkshopService.getEntityXml(files[i].getName().replaceAll("\\.xml$", "")).getRootElement();
			if (entityName.equals(el.attributeValue("name"))) {
				return el;
			}
		}
		throw new Exception("实体不存在：" + entityName);
	}
}
