/*
 * Runs a Notify subclass both as a node action and as a task-end event action in an inline
 * definition. The tests check which transition the node leaves by, which instance and task the
 * action sees, and that runs and failures are written to the instance's process log. Hook records
 * each run in a static list that is cleared before every test. Its leaveBy and fail fields are set
 * from the child elements of the action in the definition.
 */
package com.dravilio.manage;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.exception.ActionExecuteException;
import com.dravilio.log.def.ISC_ProcessLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;

import java.util.ArrayList;
import java.util.List;

import org.jbpm.graph.def.DelegationException;
import org.junit.Before;
import org.junit.Test;

public class NotifyTest extends Workflow {

	/** the caller's part: a node action configured by its fields in the process definition */
	public static class Hook extends Notify {
		/**
		 * Static, so the test can inspect Hook objects that jBPM creates from the class name.
		 */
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

	@Before
	public void clearRuns() {
		Hook.runs.clear();
	}

	/** starts "apply", then the node "hook" with the given action configuration, then "approve" or, by "skip", the end */
	private ISC_ProcessInstance startHooked(String configuration) throws Exception {
		// The same action element is used in the node and in approve's task-end event, so both
		// runs share one configuration.
		String hook = "<action class='" + Hook.class.getName() + "'>" + configuration + "</action>";
		long definition = deploy(dbContext, unique("hooked"),
				"<swimlane name='starter' /><swimlane name='manager'><assignment actor-id='" + manager.getId() + "' /></swimlane>"
				+ "<start-state name='start'><task name='apply' swimlane='starter' /><transition to='hook' /></start-state>"
				+ "<node name='hook'>" + hook + "<transition name='approve' to='approve' /><transition name='skip' to='end' /></node>"
				+ "<task-node name='approve'><task name='approve' swimlane='manager'><event type='task-end'>" + hook
				+ "</event></task><transition to='end' /></task-node><end-state name='end' />");
		return start(definition);
	}

	private boolean logged(String message) {
		boolean logged = false;
		for (Object log : new LogManage(new Log4DB(dbContext)).read(instance.getId())) {
			// ORs over every entry of the instance, so any entry that starts with the message
			// counts.
			logged |= ((ISC_ProcessLog) log).getlogmessage().startsWith(message);
		}
		return logged;
	}

	@Test
	public void leavesByTheDefaultTransitionAndRunsInATask() throws Exception {
		startHooked("<leaveBy></leaveBy>");
		signal("apply", null, starter);
		assertEquals(1, Hook.runs.size());
		// As a node action, the hook sees the instance and a task instance id of 0.
		assertEquals(instance.getId(), Hook.runs.get(0).getIsc_ProcessInstance().getId());
		assertEquals(0, Hook.runs.get(0).getTaskInstanceId());

		long approve = task("approve");
		signal("approve", null, manager);
		assertEquals(2, Hook.runs.size());
		// As a task-end action, the hook sees the id of the approve task instance.
		assertEquals(approve, Hook.runs.get(1).getTaskInstanceId());
		assertTrue(instance.hasEnded());
	}

	@Test
	public void leavesByANamedTransitionAndLogsTheRun() throws Exception {
		startHooked("<leaveBy>skip</leaveBy>");
		signal("apply", null, starter);
		// "skip" leads straight to the end state.
		assertTrue(instance.hasEnded());
		assertTrue(logged("节点动作执行正常"));
	}

	@Test
	public void staysInTheNodeUnlessAsked() throws Exception {
		startHooked("");
		signal("apply", null, starter);
		assertEquals(1, Hook.runs.size());
		assertEquals("[]", active());
		// With leaveBy unset, the root token stays at the hook node and no task is active.
		assertEquals("hook", instance.jbpmProcessInstance.getRootToken().getNode().getName());
	}

	@Test
	public void aFailureBecomesActionExecuteExceptionAndIsLogged() throws Exception {
		startHooked("<fail>true</fail>");
		try {
			// Ends the task directly through the jBPM context, so the failure arrives as jBPM's
			// DelegationException, whose cause is the ActionExecuteException carrying the hook's
			// message.
			dbContext.getJbpmContext().loadTaskInstance(task("apply")).end();
			fail("the hook failed");
		} catch (DelegationException expected) {
			assertTrue(expected.getCause() instanceof ActionExecuteException);
			assertEquals("hook failed", expected.getCause().getMessage());
		}
		assertTrue(logged("节点动作执行异常"));
	}
}
