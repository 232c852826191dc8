/*
 * In this stub, newInstance fills the column list, where expanding relation and principal fields
 * to two columns, and the head XML. Then add appends each non-blank condition as a parameter named
 * p0, p1 and so on, in exp order. Both result methods reuse the same where clause and parameters.
 * For example, a between exp on a long field age with the values "1" and "5" gives " where age >=
 * :p0 and age <= :p1". A like exp wraps its value in % on both sides.
 */
package ime.core.query;

import apf.util.SessionContext;

import ime.core.services.WorkshopService;
import ime.core.utils.NumberUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.hibernate.query.Query;

/**
 * Stand-in for the platform's XML query: the xmlQuery's Entity element becomes an HQL query over its
 * dynamic-map entity, ordered by id. A field whose uid is no property of the entity names its
 * column itself (name, type). Each where exp takes its value from the condition form under its uid,
 * else under "&lt;leftEntity&gt;_&lt;leftField&gt;" ("...2" for the second bound of between); an exp
 * with no value is left out. Values are parameters converted to the property's type.
 */
public class XmlQuery {
	private String columns = "", from, where = "";
	private Map<String, Object> params = new LinkedHashMap<String, Object>();
	private Element head = DocumentHelper.createElement("head");

	@SuppressWarnings("unchecked")
	public static XmlQuery newInstance(EntityManager em, Element xmlQuery, Object params, Map<String, String> conditionForm)
			throws Exception {
		XmlQuery q = new XmlQuery();
		Element entityEl = xmlQuery.element("Entity");
		Element entityXml = WorkshopService.getEntityXml(entityEl.attributeValue("uid")).getRootElement();
		q.from = entityXml.attributeValue("name");
		Element headEntity = q.head.addElement("Entity").addAttribute("uid", entityEl.attributeValue("uid"));
		for (Element field : (List<Element>) entityEl.elements("field")) {
			Element prop = (Element) entityXml.selectSingleNode("property[@uid='" + field.attributeValue("uid") + "']");
			Element col = prop == null ? field : prop;
			String name = col.attributeValue("name"), type = col.attributeValue("type");
			headEntity.addElement("field").addAttribute("uid", field.attributeValue("uid"))
					.addAttribute("name", name).addAttribute("type", type);
			if ("relation".equals(type)) {
				name += "_id, " + name + "_label";
			} else if ("principal".equals(type)) {
				name += "_id, " + name + "_name";
			}
			q.columns += (q.columns.length() == 0 ? "" : ", ") + name;
		}
		for (Element exp : (List<Element>) xmlQuery.selectNodes("where//exp")) {
			String key = exp.attribute("uid") != null ? exp.attributeValue("uid")
					: exp.attributeValue("leftEntity") + "_" + exp.attributeValue("leftField");
			String name = exp.attributeValue("leftField"), op = exp.attributeValue("operator");
			Element prop = (Element) entityXml.selectSingleNode("property[@name='" + name + "']");
			String type = prop == null ? "string" : prop.attributeValue("type");
			if ("relation".equals(type) || "principal".equals(type)) {
				name += "_id";
				type = "long";
			}
			String value = conditionForm.get(key);
			if ("between".equals(op)) {
				q.add(name, ">=", type, value);
				q.add(name, "<=", type, conditionForm.get(key + "2"));
			} else if ("like".equals(op)) {
				q.add(name, op, op, value);
			} else {
				q.add(name, op, type, value);
			}
		}
		return q;
	}

	private void add(String name, String op, String type, String value) throws Exception {
		if (value == null || value.trim().length() == 0) {
			return;
		}
		String param = "p" + params.size();
		where += (where.length() == 0 ? " where " : " and ") + name + " " + op + " :" + param;
		Object v = value;
		if ("like".equals(type)) {
			v = "%" + value + "%";
		} else if ("long".equals(type)) {
			v = NumberUtil.toLong(value);
		} else if ("double".equals(type)) {
			v = Double.valueOf(value);
		} else if ("boolean".equals(type)) {
			v = Boolean.valueOf(value);
		} else if ("timestamp".equals(type)) {
			v = new SimpleDateFormat(value.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(value);
		}
		params.put(param, v);
	}

	private Query<?> query(SessionContext ctx, String hql) {
		Query<?> query = ctx.getHibernateSession().createQuery(hql);
		for (Map.Entry<String, Object> e : params.entrySet()) {
			query.setParameter(e.getKey(), e.getValue());
		}
		return query;
	}

	public long getResultCount(SessionContext ctx) {
		return ((Number) query(ctx, "select count(*) from " + from + where).uniqueResult()).longValue();
	}

	public List<Object> getResultList(SessionContext ctx, int startNo, int size) {
		Query<?> query = query(ctx, "select " + columns + " from " + from + where + " order by id");
		query.setFirstResult(startNo);
		if (size > 0) {
			query.setMaxResults(size);
		}
		return new ArrayList<Object>(query.list());
	}

	public String getHeadXml() {
		return head.asXML();
	}
}
