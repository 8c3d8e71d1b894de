/*
 * Checks the two roll-back calls of ISC_ProcessInstance: rollBackToRecentlyNode returns from the
 * given task to the task done before it, and rollBackToANode returns to a chosen earlier task. The
 * tests cover straight chains, forks and joins, and a process-state. Definitions are assembled
 * from XML fragments by the local deploy and taskNode helpers. Instances are driven with the
 * inherited signal, task and active helpers, and reopen follows every roll-back before its effects
 * are checked.
 */
package com.dravilio.manage;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.exception.UnalbeOperationException;
import com.dravilio.organize.User;

import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Test;

public class RollBackTest extends Workflow {

	/** the start task "apply" leads to the task node "a", and "a" to the first of the given nodes */
	private long deploy(String nodes) throws Exception {
		// The first word of nodes names the target of a's transition and the rest is appended as
		// XML, so "b <task-node name='b' ...>" makes a lead to b; nodes must contain a space, or
		// substring fails on the index -1.
		return deploy(dbContext, unique("chain"),
				"<swimlane name='starter' /><swimlane name='manager'><assignment actor-id='" + manager.getId() + "' /></swimlane>"
				+ "<start-state name='start'><task name='apply' swimlane='starter' /><transition to='a' /></start-state>"
				+ "<task-node name='a'><task name='a' swimlane='manager' /><transition to='" + nodes.substring(0, nodes.indexOf(' ')) + "' /></task-node>"
				+ nodes.substring(nodes.indexOf(' ') + 1) + "<end-state name='end' />");
	}

	private static String taskNode(String name, String to) {
		// The two-argument form assigns the task to the manager swimlane.
		return taskNode(name, "manager", to);
	}

	private static String taskNode(String name, String swimlane, String to) {
		return "<task-node name='" + name + "'><task name='" + name + "' swimlane='" + swimlane + "' /><transition to='" + to + "' /></task-node>";
	}

	@Test
	public void toTheMostRecentNodeAndOnAgain() throws Exception {
		start(deployLeave(dbContext, manager, clerk, starter));
		reopen();
		signal("apply", null, starter);
		signal("approve", "agree", manager);
		assertEquals("[record]", active());
		long record = task("record");

		// Rolling back from "record" reopens "approve" unended for manager at its own node and
		// deletes record's task instance.
		instance.rollBackToRecentlyNode(record);
		reopen();
		assertEquals("[approve]", active());
		assertTrue(instance.isRollBack());
		TaskInstance approve = dbContext.getTaskMgmtSession().loadTaskInstance(task("approve"));
		assertEquals(String.valueOf(manager.getId()), approve.getActorId());
		assertNull(approve.getEnd());
		assertEquals("approve", approve.getToken().getNode().getName());
		assertNull(dbContext.getSession().get(TaskInstance.class, record));

		signal("approve", "agree", manager);
		// The roll-back flag is cleared once the reopened task is signalled on.
		assertFalse(instance.isRollBack());
		assertEquals("[record]", active());
		// Two roll-backs in a row walk back from record to approve, then from approve to apply.
		instance.rollBackToRecentlyNode(task("record"));
		reopen();
		instance.rollBackToRecentlyNode(task("approve"));
		reopen();
		assertEquals("[apply]", active());
		signal("apply", null, starter);
		assertEquals("[approve]", active());
	}

	@Test
	public void throughForksAndJoins() throws Exception {
		long definition = deploy("fork <fork name='fork'><transition name='left' to='b1' /><transition name='right' to='b2' /></fork>"
				+ taskNode("b1", "join") + taskNode("b2", "join") + "<join name='join'><transition to='c' /></join>" + taskNode("c", "end"));
		start(definition);
		reopen();
		signal("apply", null, starter);
		signal("a", null, manager);
		assertEquals("[b1, b2]", active());
		signal("b1", null, manager);
		signal("b2", null, manager);
		assertEquals("[c]", active());
		// From "c", behind the join, both branches reopen, and they can then be finished in either
		// order.
		instance.rollBackToRecentlyNode(task("c"));
		reopen();
		assertEquals("[b1, b2]", active());
		signal("b2", null, manager);
		assertEquals("[b1]", active());
		signal("b1", null, manager);
		assertEquals("[c]", active());

		start(definition);
		reopen();
		signal("apply", null, starter);
		signal("a", null, manager);
		// From "b1" right after the fork, the roll-back returns to "a", and signalling "a" forks
		// again.
		instance.rollBackToRecentlyNode(task("b1"));
		reopen();
		assertEquals("[a]", active());
		signal("a", null, manager);
		assertEquals("[b1, b2]", active());
	}

	/**
	 * submit (manager) forks into legal (clerk) and finance (other), which join into decide
	 * (starter); returns submit's task, with the instance waiting in both branches
	 */
	private long submitted() throws Exception {
		start(deploy(dbContext, unique("review"), "<swimlane name='starter' />" + role("submitter", manager) + role("lawyer", clerk)
				+ role("accountant", other) + role("boss", starter)
				+ "<start-state name='start'><task name='apply' swimlane='starter' /><transition to='submit' /></start-state>"
				+ "<task-node name='submit'><task name='submit' swimlane='submitter' /><transition to='fork' /></task-node>"
				+ "<fork name='fork'><transition name='l' to='legal' /><transition name='f' to='finance' /></fork>"
				+ "<task-node name='legal'><task name='legal' swimlane='lawyer' /><transition to='join' /></task-node>"
				+ "<task-node name='finance'><task name='finance' swimlane='accountant' /><transition to='join' /></task-node>"
				+ "<join name='join'><transition to='decide' /></join>" + taskNode("decide", "boss", "end") + "<end-state name='end' />"));
		reopen();
		signal("apply", null, starter);
		long submit = task("submit");
		signal("submit", null, manager);
		assertEquals("[finance, legal]", active());
		return submit;
	}

	private static String role(String name, User user) {
		return "<swimlane name='" + name + "'><assignment actor-id='" + user.getId() + "' /></swimlane>";
	}

	@Test
	public void fromOneBranchWhileTheOtherIsDone() throws Exception {
		submitted();
		signal("legal", null, clerk);
		// Rolling back "finance" while "legal" is done goes back above the fork to "submit", which
		// is assigned to manager again.
		instance.rollBackToRecentlyNode(task("finance"));
		reopen();
		assertEquals("[submit]", active());
		assertEquals(String.valueOf(manager.getId()), dbContext.getTaskMgmtSession().loadTaskInstance(task("submit")).getActorId());
	}

	@Test
	public void toAChosenNodeInABranchOrAboveTheFork() throws Exception {
		long submit = submitted();
		long legal = task("legal");
		signal("legal", null, clerk);
		signal("finance", null, other);
		// Targeting "legal" from "decide" reopens both branches, not only "legal".
		instance.rollBackToANode(task("decide"), legal);
		reopen();
		assertEquals("[finance, legal]", active());

		signal("legal", null, clerk);
		signal("finance", null, other);
		assertEquals("[decide]", active());
		// Targeting "submit" from "decide" goes back above the fork.
		instance.rollBackToANode(task("decide"), submit);
		reopen();
		assertEquals("[submit]", active());
		signal("submit", null, manager);
		assertEquals("[finance, legal]", active());
	}

	@Test
	public void toAChosenNode() throws Exception {
		start(deploy("b " + taskNode("b", "c") + taskNode("c", "end")));
		reopen();
		signal("apply", null, starter);
		long a = task("a");
		signal("a", null, manager);
		signal("b", null, manager);
		// From "c" straight back to "a", skipping "b"; the roll-back flag is set, and "a" then
		// leads on to "b" as before.
		instance.rollBackToANode(task("c"), a);
		reopen();
		assertEquals("[a]", active());
		assertTrue(instance.isRollBack());
		signal("a", null, manager);
		assertEquals("[b]", active());
	}

	@Test
	public void refusedPastAProcessStateOrWithoutANode() throws Exception {
		// The sub-process ends at once, so the parent reaches "b" without waiting in the
		// process-state.
		deploy(dbContext, "sub", "<start-state name='start'><transition to='end' /></start-state><end-state name='end' />");
		start(deploy("sub <process-state name='sub'><sub-process name='sub' /><transition to='b' /></process-state>" + taskNode("b", "end")));
		reopen();
		signal("apply", null, starter);
		signal("a", null, manager);
		assertEquals("[b]", active());
		try {
			// Rolling back from "b" would cross the process-state, so it is refused with an
			// UnalbeOperationException cause whose message begins with WFME0011.
			instance.rollBackToRecentlyNode(task("b"));
			fail("rolled back past a process state");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof UnalbeOperationException);
			assertTrue(expected.getCause().getMessage().startsWith("WFME0011"));
		}
		try {
			// A zero task id comes back as a RuntimeException wrapping an
			// IllegalArgumentException.
			instance.rollBackToRecentlyNode(0);
			fail("zero node");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof IllegalArgumentException);
		}
	}
}
