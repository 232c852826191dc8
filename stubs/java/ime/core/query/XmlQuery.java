package ime.core.query;

import apf.util.SessionContext;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import org.dom4j.Element;

/**
 * Stand-in for the platform's XML query. TODO: filled by the issue "Browse, filter and delete records".
 */
public class XmlQuery {

	public static XmlQuery newInstance(EntityManager em, Element xmlQuery, Object params, Map<String, String> conditionForm) {
		throw new UnsupportedOperationException("XmlQuery");
	}

	public long getResultCount(SessionContext ctx) {
		throw new UnsupportedOperationException("XmlQuery");
	}

	public List<Object> getResultList(SessionContext ctx, int startNo, int size) {
		throw new UnsupportedOperationException("XmlQuery");
	}

	public String getHeadXml() {
		throw new UnsupportedOperationException("XmlQuery");
	}
}
