package com.dravilio.hibernate;

import org.hibernate.HibernateException;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jbpm.JbpmContext;
import org.jbpm.db.ContextSession;
import org.jbpm.db.GraphSession;
import org.jbpm.db.JobSession;
import org.jbpm.db.LoggingSession;
import org.jbpm.db.TaskMgmtSession;

/**
 * Holds one Hibernate session for workflow data, a separate log session, and a JbpmContext bound
 * to the first. Every constructor leaves both a transaction and a log transaction open.
 */
public class DBContext {
	private Session session = null;
	private JbpmContext jbpmContext = null;
	private GraphSession graphSession = null;
	private TaskMgmtSession taskMgmtSession = null;
	private ContextSession contextSession = null;

	private Session logsession = null;
	private Transaction logtransaction = null;

	private JobSession schedulerSession = null;
	private LoggingSession loggingSession = null;
	private JobSession messagingSession = null;
	/**
	 * a pointer to the Hibernate transaction
	 */
	private Transaction transaction = null;

	/**
	 * creates a DBContext on the given session, with a new log session.
	 */
	public DBContext(Session session) {
		this.session = session;
		// The log session is opened here on its own, so log writes commit apart from the main
		// transaction.
		logsession = DbPersistence.getSession();
		jbpmContext = DbPersistence.createJbpmContext();
		// beginTransaction opens a new session first if the one passed in is null or closed, so
		// the context is never bound to no session and left to open one of its own.
		beginTransaction();
		// Must follow createJbpmContext: initializeMembers binds the context to session before
		// reading the jbpm sub-sessions from it.
		initializeMembers();
		beginLogTransaction();
		DbPersistence.pushDBContext(this);
	}

	public DBContext(Session session, Session logSession) {
		this.session = session;
		this.logsession = logSession;
		jbpmContext = DbPersistence.createJbpmContext();
		initializeMembers();
		beginTransaction();
		beginLogTransaction();
		DbPersistence.pushDBContext(this);
	}

	/**
	 * creates a DBContext with new sessions.
	 */
	public DBContext() {
		this.session = DbPersistence.getSession();
		this.logsession = DbPersistence.getSession();
		jbpmContext = DbPersistence.createJbpmContext();
		initializeMembers();
		beginTransaction();
		beginLogTransaction();
		DbPersistence.pushDBContext(this);
	}

	/**
	 * get the current DBContext. Note that this only works in case there is an
	 * outstanding DBContext on the stack.
	 */
	public static DBContext getCurrentDBContext() {
		// Returns this thread's top DBContext without removing it; throws JbpmException when the
		// stack is empty.
		return DbPersistence.popDBContext();
	}

	/**
	 * closes the jbpm context and sets all convenience getter variables to null.
	 */
	private void closeJbpmContext() {
		// The getters are cleared before closing, so they return null once the context is gone.
		resetMembers();
		jbpmContext.close();
	}

	/**
	 * initializes the convenience getters for graphSession, etc to become
	 * available after a session has been created or re-created.
	 */
	private void initializeMembers() {
		jbpmContext.setSession(session);
		this.graphSession = jbpmContext.getGraphSession();
		this.taskMgmtSession = jbpmContext.getTaskMgmtSession();
		this.loggingSession = jbpmContext.getLoggingSession();
		this.schedulerSession = jbpmContext.getJobSession();
		this.contextSession = jbpmContext.getContextSession();
		this.messagingSession = jbpmContext.getJobSession();
	}

	/**
	 * sets all convenience getter variables to null.
	 * 
	 * @see #initializeMembers
	 */
	private void resetMembers() {
		this.graphSession = null;
		this.taskMgmtSession = null;
		this.loggingSession = null;
		this.schedulerSession = null;
		this.contextSession = null;
		this.messagingSession = null;
	}

	/**
	 * commitTransaction clears transaction, so beginTransaction starts a fresh one instead of
	 * keeping the old.
	 */
	public void commitAndNewTransaction() {
		commitTransaction();
		beginTransaction();
	}

	public void commitAndNewLogTransaction() {
		commitLogTransaction();
		beginLogTransaction();
	}

	/**
	 * Reopens the log session if it is null or closed. Unlike beginTransaction, this always begins
	 * a new transaction and replaces logtransaction.
	 */
	public void beginLogTransaction() {
		try {
			if ((logsession == null) || !logsession.isOpen()) {
				logsession = DbPersistence.getSession();
			}
			logtransaction = logsession.beginTransaction();
		} catch (HibernateException e) {
			throw new RuntimeException("couldn't begin a transaction", e);
		}
	}

	public void commitLogTransaction() {
		if (logtransaction == null) {
			throw new RuntimeException("can't rollback : no transaction started");
		}
		try {
			// Flush first, so pending log changes are written inside the transaction being
			// committed.
			logsession.flush();
			logtransaction.commit();
		} catch (HibernateException e) {
			throw new RuntimeException("couldn't commit transaction", e);
		}
		// Cleared only on success; if commit throws, the field still holds the transaction.
		logtransaction = null;
	}

	public void rollbackLogTransaction() {
		if (logtransaction == null) {
			throw new RuntimeException("can't rollback : no transaction started");
		}
		try {
			logtransaction.rollback();
		} catch (HibernateException e) {
			throw new RuntimeException("couldn't rollback transaction", e);
		}
		logtransaction = null;
	}

	public void rollbackAndNewLogTransaction() {
		rollbackLogTransaction();
		beginLogTransaction();
	}

	public void rollbackAndNewTransaction() {
		rollbackTransaction();
		beginTransaction();
	}

	/**
	 * begins a Hibernate transaction.
	 * 
	 * @see Transaction
	 */
	private void beginTransaction() {
		try {
			// A new session needs a new JbpmContext, because the old context is bound to the old
			// session.
			if ((session == null) || !session.isOpen()) {
				session = DbPersistence.getSession();
				if (jbpmContext != null) {
					closeJbpmContext();
				}
				jbpmContext = DbPersistence.createJbpmContext();
				initializeMembers();
			}
			// beging an hibernate transaction if necessary
			if (transaction == null) {
				transaction = session.beginTransaction();
			}
		} catch (HibernateException e) {
			throw new RuntimeException("couldn't begin a transaction", e);
		}
	}

	/**
	 * commits the hibernate transaction.
	 * 
	 * @see Transaction#commit
	 */
	public void commitTransaction() {
		if (transaction == null) {
			throw new RuntimeException("can't rollback : no transaction started");
		}
		try {
			// Flush before commit, so pending changes go to the database inside this transaction.
			session.flush();
			transaction.commit();
		} catch (HibernateException e) {
			throw new RuntimeException("couldn't commit transaction", e);
		}
		transaction = null;
	}

	/**
	 * rollback the hibernate transaction. The session is cleared as well, so what it held is not
	 * written again by a later commit.
	 * 
	 * @see Transaction#rollback
	 */
	public void rollbackTransaction() {
		if (transaction == null) {
			throw new RuntimeException("can't rollback : no transaction started");
		}
		try {
			transaction.rollback();
			session.clear();
		} catch (HibernateException e) {
			throw new RuntimeException("couldn't rollback transaction", e);
		}
		transaction = null;
	}

	/**
	 * closes the hibernate session and sets all variables that had a pointer to
	 * the session to null.
	 * 
	 * @see Session#close
	 */
	public void close() {
		try {
			resetMembers();
			closeJbpmContext();
			// Both transactions are dropped without commit or rollback; commit first to keep their
			// work.
			transaction = null;
			logtransaction = null;
			session.close();
			logsession.close();
			DbPersistence.getWFContextStack().remove(this);
		} catch (HibernateException e) {
			throw new RuntimeException("couldn't close the hibernate connection", e);
		}
	}

	public ContextSession getContextSession() {
		return contextSession;
	}

	public GraphSession getGraphSession() {
		return graphSession;
	}

	public JbpmContext getJbpmContext() {
		return jbpmContext;
	}

	public LoggingSession getLoggingSession() {
		return loggingSession;
	}

	public Session getLogsession() {
		return logsession;
	}

	public JobSession getMessagingSession() {
		return messagingSession;
	}

	public JobSession getSchedulerSession() {
		return schedulerSession;
	}

	public Session getSession() {
		return session;
	}

	public TaskMgmtSession getTaskMgmtSession() {
		return taskMgmtSession;
	}

	public Transaction getTransaction() {
		return transaction;
	}

	public void setContextSession(ContextSession contextSession) {
		this.contextSession = contextSession;
	}

	public void setGraphSession(GraphSession graphSession) {
		this.graphSession = graphSession;
	}

	public void setJbpmContext(JbpmContext jbpmContext) {
		this.jbpmContext = jbpmContext;
	}

	public void setLoggingSession(LoggingSession loggingSession) {
		this.loggingSession = loggingSession;
	}

	public void setLogsession(Session logsession) {
		this.logsession = logsession;
	}

	public void setMessagingSession(JobSession messagingSession) {
		this.messagingSession = messagingSession;
	}

	public void setSchedulerSession(JobSession schedulerSession) {
		this.schedulerSession = schedulerSession;
	}

	/**
	 * Does not rebind jbpmContext; the jbpm getters stay bound to the previous session until
	 * beginTransaction finds it null or closed.
	 */
	public void setSession(Session session) {
		this.session = session;
	}

	public void setTaskMgmtSession(TaskMgmtSession taskMgmtSession) {
		this.taskMgmtSession = taskMgmtSession;
	}

	public void setTransaction(Transaction transaction) {
		this.transaction = transaction;
	}

}
