package apf.util;

import javax.persistence.EntityManager;

import org.hibernate.Session;

/**
 * Stand-in for the platform's session context: one open Hibernate Session, which is also the
 * EntityManager.
 */
public class SessionContext {
	private Session session;

	SessionContext(Session session) {
		this.session = session;
	}

	public Session getHibernateSession() {
		return session;
	}

	public EntityManager getEntityManager() {
		return session;
	}
}
