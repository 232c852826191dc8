package ime.core.services;

import apf.util.EntityManagerUtil;
import apf.util.SessionContext;

import ime.core.entity.Group;
import ime.document.DocumentStorage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;

/**
 * Stand-in for the platform's workshop (the designer's store): entity XML under
 * rootdm/entities/&lt;uid&gt;.xml, form files under rootdm/forms/&lt;uid&gt;.xml, an application's XML
 * at rootdm/applications/&lt;appUid&gt;/application.xml and the items of a workshop node as its child
 * groups of that type.
 */
public class WorkshopService {

	public static Document getEntityXml(String uid) throws Exception {
		File f = new File(DocumentStorage.getAbsolutePath("rootdm/entities", uid + ".xml"));
		if (!f.isFile()) {
			throw new Exception("实体不存在：" + uid);
		}
		return new SAXReader().read(f);
	}

	public static File getFormFile(String uid) {
		return new File(DocumentStorage.getAbsolutePath("rootdm/forms", uid + ".xml"));
	}

	public Set<Group> getEntityItem(Long nodeID, String type) {
		SessionContext ctx = EntityManagerUtil.currentContext();
		try {
			List<?> list = ctx.getHibernateSession()
					.createQuery("from Group g where g.parent.id = :node and g.type = :type order by g.id")
					.setParameter("node", nodeID).setParameter("type", type).list();
			Set<Group> set = new LinkedHashSet<Group>();
			for (Object o : list) {
				set.add((Group) o);
			}
			return set;
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
	}

	/**
	 * The application of that name is a child of group 16 whose privateValue names its uid.
	 */
	public String getApplicationXml(String appName) throws Exception {
		SessionContext ctx = EntityManagerUtil.currentContext();
		String privateValue;
		try {
			List<?> list = ctx.getHibernateSession()
					.createQuery("select g.privateValue from Group g where g.parent.id = 16 and g.name = :name")
					.setParameter("name", appName).list();
			if (list.isEmpty()) {
				throw new Exception("应用不存在：" + appName);
			}
			privateValue = (String) list.get(0);
		} finally {
			EntityManagerUtil.closeSession(ctx);
		}
		String uid = org.dom4j.DocumentHelper.parseText(privateValue).getRootElement().attributeValue("uid");
		File f = new File(DocumentStorage.getAbsolutePath("rootdm/applications", uid + "/application.xml"));
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}
}
