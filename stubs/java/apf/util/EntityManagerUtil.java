/*
 * In this stub, start is synchronized and returns at once while a factory exists, and stop closes
 * it and clears it so that a later start rebuilds everything. Each demo file is split into
 * statements at a semicolon followed by whitespace and a newline, so a semicolon in the middle of
 * a line does not split. currentContext opens a new Session on every call, which the caller closes
 * through closeSession.
 */
package apf.util;

import ime.document.DocumentStorage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Statement;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;

/**
 * Stand-in for the platform's persistence: Hibernate 5 on an in-memory H2 database. The platform
 * classes come from platform.hbm.xml; each entity XML under rootdm/entities becomes a dynamic-map
 * entity (entity-name = its name, table E_name). The schema is created from the mappings and
 * the demo rows of rootdm/*.sql are loaded once at start, in name order.
 */
public class EntityManagerUtil {
	private static Logger logger = Logger.getLogger(EntityManagerUtil.class);
	private static SessionFactory factory;

	public static synchronized void start() {
		if (factory != null) {
			return;
		}
		try {
			Configuration cfg = new Configuration();
			cfg.setProperty("hibernate.connection.driver_class", "org.h2.Driver");
			cfg.setProperty("hibernate.connection.url", "jdbc:h2:mem:ime;DB_CLOSE_DELAY=-1");
			cfg.setProperty("hibernate.connection.username", "sa");
			cfg.setProperty("hibernate.connection.password", "");
			cfg.setProperty("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
			cfg.setProperty("hibernate.hbm2ddl.auto", "create-drop");
			cfg.addResource("ime/platform.hbm.xml");
			File[] files = new File(DocumentStorage.getAbsolutePath("rootdm", "entities")).listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				String hbm = toMapping(new SAXReader().read(files[i]).getRootElement());
				cfg.addInputStream(new ByteArrayInputStream(hbm.getBytes(StandardCharsets.UTF_8)));
			}
			factory = cfg.buildSessionFactory();
			File[] demos = new File(DocumentStorage.getAbsolutePath("", "rootdm")).listFiles((dir, name) -> name.endsWith(".sql"));
			Arrays.sort(demos);
			for (File demo : demos) {
				final String sql = new String(Files.readAllBytes(demo.toPath()), StandardCharsets.UTF_8);
				Session session = factory.openSession();
				try {
					session.doWork(connection -> {
						try (Statement st = connection.createStatement()) {
							for (String line : sql.split(";\\s*\n")) {
								if (line.trim().length() > 0) {
									st.execute(line);
								}
							}
						}
					});
				} finally {
					session.close();
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
			throw new RuntimeException(e);
		}
	}

	public static synchronized void stop() {
		if (factory != null) {
			factory.close();
			factory = null;
		}
	}

	/**
	 * The column type of each property type; relation and principal take two columns.
	 */
	private static String toMapping(Element entity) {
		StringBuilder sb = new StringBuilder();
		sb.append("<!DOCTYPE hibernate-mapping PUBLIC \"-//Hibernate/Hibernate Mapping DTD 3.0//EN\" ")
				.append("\"http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd\">")
				.append("<hibernate-mapping><class entity-name=\"").append(entity.attributeValue("name"))
				.append("\" table=\"E_").append(entity.attributeValue("name")).append("\">")
				.append("<id name=\"id\" type=\"long\"><generator class=\"identity\"/></id>");
		for (Object o : entity.elements("property")) {
			Element p = (Element) o;
			String name = p.attributeValue("name");
			String type = p.attributeValue("type");
			if ("relation".equals(type)) {
				property(sb, name + "_id", "long");
				property(sb, name + "_label", "string");
			} else if ("principal".equals(type)) {
				property(sb, name + "_id", "long");
				property(sb, name + "_name", "string");
			} else if ("long".equals(type) || "double".equals(type) || "boolean".equals(type)
					|| "timestamp".equals(type)) {
				property(sb, name, type);
			} else {
				property(sb, name, "string");
			}
		}
		return sb.append("</class></hibernate-mapping>").toString();
	}

	private static void property(StringBuilder sb, String name, String type) {
		sb.append("<property name=\"").append(name).append("\" type=\"").append(type).append("\"/>");
	}

	public static SessionContext currentContext() {
		start();
		return new SessionContext(factory.openSession());
	}

	public static void closeSession(SessionContext ctx) {
		if (ctx != null && ctx.getHibernateSession().isOpen()) {
			ctx.getHibernateSession().close();
		}
	}
}
