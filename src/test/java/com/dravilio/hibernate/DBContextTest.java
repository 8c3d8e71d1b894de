/*
 * Checks DBContext transaction rules on the shared in-memory database: commit keeps work, rollback
 * and close drop it, a context built on a null Session opens its own, the log session commits
 * apart from the main transaction, and the current context is the newest one open on the thread.
 */
package com.dravilio.hibernate;

import static org.junit.Assert.*;

import com.dravilio.ReturnType;
import com.dravilio.Workflow;
import com.dravilio.constant.ConstantManage;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.def.LogType;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.organize.User;
import com.dravilio.organize.UserManage;

import org.hibernate.Session;
import org.jbpm.JbpmException;
import org.junit.Test;

public class DBContextTest {

	/**
	 * Opens and closes its own context, so only rows that were committed count; e.g. a user
	 * dropped by close gives size 0 and false.
	 */
	private static boolean userExists(User user) {
		DBContext dbContext = new DBContext();
		try {
			return new UserManage(dbContext).getUserInfo(ReturnType.TypeID, 0, user.getLoginid(), null, null).size() == 1;
		} finally {
			dbContext.close();
		}
	}

	@Test
	public void commitKeepsWorkAndRollbackOrCloseDropsIt() {
		String classid = Workflow.unique("class");
		DBContext dbContext = new DBContext();
		User renamed = Workflow.addUser(dbContext, "renamed");
		dbContext.commitAndNewTransaction();
		User rolledBack = Workflow.addUser(dbContext, "rolledBack");
		// The rename of the loaded user and the new constant share the transaction that the next
		// rollback throws away.
		new UserManage(dbContext).loadUser(renamed.getId()).setName("changed");
		new ConstantManage(dbContext).setConstant(Workflow.constant(classid, "1", "a", null));
		dbContext.rollbackAndNewTransaction();
		User committed = Workflow.addUser(dbContext, "committed");
		dbContext.commitAndNewTransaction();
		User dropped = Workflow.addUser(dbContext, "dropped");
		// Closing without a commit must discard the dropped user.
		dbContext.close();
		// a later commit, on whatever connection, must not carry the dropped work
		DBContext later = new DBContext();
		later.commitAndNewTransaction();
		later.commitAndNewLogTransaction();
		// The name is still "renamed" because the rollback undid the rename, just as it undid the
		// constant checked next.
		assertEquals("renamed", new UserManage(later).loadUser(renamed.getId()).getName());
		assertEquals(0, new ConstantManage(later).getConstant(classid, "1").size());
		later.close();

		assertFalse(userExists(rolledBack));
		assertTrue(userExists(committed));
		assertFalse(userExists(dropped));
	}

	@Test
	public void aContextOnNoSessionOpensOneOnTheSameDatabase() {
		String classid = Workflow.unique("class");
		DBContext dbContext = new DBContext();
		new ConstantManage(dbContext).setConstant(Workflow.constant(classid, "1", "a", null));
		dbContext.commitAndNewTransaction();
		dbContext.close();

		// The cast picks the Session constructor; given null, the context opens its own session,
		// which still sees the committed constant.
		DBContext onNoSession = new DBContext((Session) null);
		try {
			assertEquals(1, new ConstantManage(onNoSession).getConstant(classid, "1").size());
		} finally {
			onNoSession.close();
		}
	}

	@Test
	public void logSessionCommitsApartFromTheMainTransaction() {
		String message = Workflow.unique("log");
		DBContext dbContext = new DBContext();
		ISC_SystemLog log = new ISC_SystemLog();
		log.setlogmessage(message);
		// The log is written and then the main transaction is rolled back, yet the reader must
		// still find the message.
		new LogManage(new Log4DB(dbContext)).write(log);
		dbContext.rollbackAndNewTransaction();
		dbContext.close();

		DBContext reader = new DBContext();
		try {
			boolean found = false;
			for (Object each : new LogManage(new Log4DB(reader)).read(LogType.SystemLog)) {
				found |= message.equals(((ISC_SystemLog) each).getlogmessage());
			}
			assertTrue(found);
		} finally {
			reader.close();
		}
	}

	@Test
	public void currentContextIsTheNewestOpenOneOfTheThread() {
		DBContext outer = new DBContext();
		DBContext inner = new DBContext();
		// Contexts stack per thread: closing inner makes outer current again, and once none is
		// open the lookup throws JbpmException.
		assertSame(inner, DBContext.getCurrentDBContext());
		inner.close();
		assertSame(outer, DBContext.getCurrentDBContext());
		outer.close();
		try {
			DBContext.getCurrentDBContext();
			fail("no context is open");
		} catch (JbpmException expected) {
		}
	}
}
