package com.dravilio.manage;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.exception.ActionExecuteException;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ProcessLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.organize.User;
import com.dravilio.query.ProcessInstanceManage;
import com.dravilio.query.ProcessNodeManage;

import java.util.ArrayList;
import java.util.List;

import org.jbpm.graph.def.DelegationException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class NotifyTest {

	/** the caller's part: a node action configured by its fields in the process definition */
	public static class Hook extends Notify {
		static List<Hook> runs = new ArrayList<Hook>();
		/** the transition to leave by, "" for the default; null stays in the node */
		String leaveBy;
		boolean fail;

		public void execute() {
			if (fail) {
				throw new IllegalStateException("hook failed");
			}
			runs.add(this);
			if (leaveBy != null) {
				setIfLeaveNode(true);
				setTransition(leaveBy);
			}
		}
	}

	private DBContext dbContext;
	private User starter;
	private User manager;
	private long department;

	@Before
	public void open() {
		Hook.runs.clear();
		dbContext = new DBContext();
		starter = Workflow.addUser(dbContext, "starter");
		manager = Workflow.addUser(dbContext, "manager");
		department = Workflow.addDepartment(dbContext, "dept", 0).getID();
	}

	@After
	public void close() {
		dbContext.close();
	}

	/** starts "apply", then the node "hook" with the given action configuration, then "approve" or, by "skip", the end */
	private ISC_ProcessInstance start(String configuration) throws Exception {
		String hook = "<action class='" + Hook.class.getName() + "'>" + configuration + "</action>";
		long definition = Workflow.deploy(dbContext, Workflow.unique("hooked"),
				"<swimlane name='starter' /><swimlane name='manager'><assignment actor-id='" + manager.getId() + "' /></swimlane>"
				+ "<start-state name='start'><task name='apply' swimlane='starter' /><transition to='hook' /></start-state>"
				+ "<node name='hook'>" + hook + "<transition name='approve' to='approve' /><transition name='skip' to='end' /></node>"
				+ "<task-node name='approve'><task name='approve' swimlane='manager'><event type='task-end'>" + hook
				+ "</event></task><transition to='end' /></task-node><end-state name='end' />");
		return new ProcessInstanceManage(dbContext).creatProcessInstance(definition, starter.getId(), department);
	}

	private ISC_ProcessInstance startAndApply(String configuration) throws Exception {
		ISC_ProcessInstance instance = start(configuration);
		instance.signalNext(activeTaskInstance(instance), starter.getId());
		return instance;
	}

	private long activeTaskInstance(ISC_ProcessInstance instance) {
		return ((ProcessTask) new ProcessNodeManage(dbContext).getActiveTask(instance.getId()).get(0)).getTaskInstanceID();
	}

	private String lastProcessLog(ISC_ProcessInstance instance) {
		List logs = new LogManage(new Log4DB(dbContext)).read(instance.getId());
		return ((ISC_ProcessLog) logs.get(logs.size() - 1)).getlogmessage();
	}

	@Test
	public void leavesByTheDefaultTransitionAndRunsInATask() throws Exception {
		ISC_ProcessInstance instance = startAndApply("<leaveBy></leaveBy>");
		assertEquals(1, Hook.runs.size());
		assertEquals(instance.getId(), Hook.runs.get(0).getIsc_ProcessInstance().getId());
		assertEquals(0, Hook.runs.get(0).getTaskInstanceId());

		long approve = activeTaskInstance(instance);
		instance.signalNext(approve, manager.getId());
		assertEquals(2, Hook.runs.size());
		assertEquals(approve, Hook.runs.get(1).getTaskInstanceId());
		assertTrue(instance.hasEnded());
	}

	@Test
	public void leavesByANamedTransitionAndLogsTheRun() throws Exception {
		ISC_ProcessInstance instance = startAndApply("<leaveBy>skip</leaveBy>");
		assertTrue(instance.hasEnded());
		boolean logged = false;
		for (Object log : new LogManage(new Log4DB(dbContext)).read(instance.getId())) {
			logged |= ((ISC_ProcessLog) log).getlogmessage().startsWith("节点动作执行正常");
		}
		assertTrue(logged);
	}

	@Test
	public void staysInTheNodeUnlessAsked() throws Exception {
		ISC_ProcessInstance instance = startAndApply("");
		assertEquals(1, Hook.runs.size());
		assertNull(new ProcessNodeManage(dbContext).getActiveTask(instance.getId()));
		assertEquals("hook", instance.jbpmProcessInstance.getRootToken().getNode().getName());
	}

	@Test
	public void aFailureBecomesActionExecuteExceptionAndIsLogged() throws Exception {
		ISC_ProcessInstance instance = start("<fail>true</fail>");
		try {
			dbContext.getJbpmContext().loadTaskInstance(activeTaskInstance(instance)).end();
			fail("the hook failed");
		} catch (DelegationException expected) {
			assertTrue(expected.getCause() instanceof ActionExecuteException);
			assertEquals("hook failed", expected.getCause().getMessage());
		}
		assertTrue(lastProcessLog(instance).startsWith("节点动作执行异常"));
	}
}
