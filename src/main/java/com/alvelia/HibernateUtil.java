/*
 * Holds one process-wide Hibernate SessionFactory built from a configuration file and gives each
 * thread its own Session through a ThreadLocal. initialize must run before getSession, because
 * sessionFactory stays null until then. getSession opens a session lazily and reuses it on that
 * thread until closeSession clears it. Hibernate failures are rethrown as InfrastructureException.
 */
package com.alvelia;

import java.io.File;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

public class HibernateUtil {

	static Logger log = Logger.getLogger(HibernateUtil.class);
	private static SessionFactory sessionFactory;
	private static final ThreadLocal<Session> threadSession = new ThreadLocal<Session>();

	public static synchronized void initialize(File file) {
		try {
			Configuration cfg = new Configuration().configure(file);
			// The service registry is built from the same properties the Configuration loaded, so
			// both use one set of settings.
			sessionFactory = cfg.buildSessionFactory(
					new StandardServiceRegistryBuilder().applySettings(cfg.getProperties()).build());
			log.info("Hibernate session factory built from " + file);
		} catch (HibernateException e) {
			throw new InfrastructureException(e);
		}
	}

	public static Session getSession() {
		Session s = threadSession.get();
		try {
			if(s == null) {
				s = sessionFactory.openSession();
				threadSession.set(s);
			}
		} catch (HibernateException e) {
			throw new InfrastructureException(e);
		}
		return s;
	}

	public static void closeSession() {
		Session s = threadSession.get();
		// The slot is cleared before closing, so if close throws, the next getSession on this
		// thread still opens a fresh session.
		threadSession.set(null);
		try {
			if(s != null && s.isOpen()) {
				s.close();
			}
		} catch (HibernateException e) {
			throw new InfrastructureException(e);
		}
	}
}
