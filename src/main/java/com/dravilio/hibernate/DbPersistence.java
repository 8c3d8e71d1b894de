/*
 * Builds one Hibernate configuration and session factory the first time they are needed, opens
 * sessions and jBPM contexts from them, and keeps a separate stack of DBContext objects for each
 * thread. getSessionFactory calls getConfiguration, and both are synchronized on the class, so
 * threads that arrive together on first use still build only one instance. DBContext pushes itself
 * on creation and removes itself on close.
 */
package com.dravilio.hibernate;

import java.util.Stack;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.jbpm.JbpmConfiguration;
import org.jbpm.JbpmConfiguration.Configs;
import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.db.hibernate.HibernateHelper;

public class DbPersistence {
	static Configuration configuration = null;
	static String sessionFactoryJndiName = null;
	static SessionFactory sessionFactory = null;
	static ThreadLocal WFContextStacks = new ThreadLocal();
	/**
	 * Parsed once when the class loads; createJbpmContext draws every context from this one
	 * configuration.
	 */
	static JbpmConfiguration jbpmConfiguration = JbpmConfiguration.parseResource("org/jbpm/jbpm.cfg.xml");

	private static synchronized Configuration getConfiguration() {
		if (configuration == null) {
			String hibernateCfgXmlResource = null;
			// Either resource name stays null when its key is not configured, and that null is
			// handed on to HibernateHelper.
			if (Configs.hasObject("resource.hibernate.cfg.xml")) {
				hibernateCfgXmlResource = Configs.getString("resource.hibernate.cfg.xml");
			}

			String hibernatePropertiesResource = null;
			if (Configs.hasObject("resource.hibernate.properties")) {
				hibernatePropertiesResource = Configs.getString("resource.hibernate.properties");
			}

			configuration = HibernateHelper.createConfiguration(hibernateCfgXmlResource, hibernatePropertiesResource);
		}
		return configuration;
	}

	private static synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration configuration = getConfiguration();
			// Built only once and then reused; every later getSession call opens its session from
			// this factory.
			sessionFactory = configuration.buildSessionFactory();
		}
		return sessionFactory;
	}

	/**
	 * to create an hibernate session for accessing the database.
	 */
	public static Session getSession() {
		// Each call opens a new session that the caller owns and must close, as DBContext.close
		// does for both of its sessions.
		return getSessionFactory().openSession();
	}

	public static JbpmContext createJbpmContext() {
		return jbpmConfiguration.createJbpmContext();
	}

	/**
	 * get the stack of dbContexts. if that stack is not present, it is created
	 * while getting.
	 */
	public static Stack getWFContextStack() {
		// The stack lives in a ThreadLocal, so contexts pushed on one thread are never seen on
		// another.
		Stack stack = (Stack) WFContextStacks.get();
		if (stack == null) {
			stack = new Stack();
			WFContextStacks.set(stack);
		}
		return stack;
	}

	/**
	 * pushes a DBContext onto the stack.
	 */
	public static void pushDBContext(DBContext dbContext) {
		getWFContextStack().push(dbContext);
	}

	/**
	 * returns the top of the stack without removing it.
	 */
	public static DBContext popDBContext() {
		Stack stack = getWFContextStack();
		if (stack.isEmpty()) {
			throw new JbpmException(
					"closed JbpmContext more then once... check your try-finally's" + " around JbpmContexts blocks");
		}
		// peek leaves the context on the stack; it is taken off only when DBContext.close removes
		// it.
		return (DBContext) stack.peek();
	}
}
