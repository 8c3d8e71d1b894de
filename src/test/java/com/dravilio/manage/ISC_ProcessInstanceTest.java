/*
 * Exercises ISC_ProcessInstance on the leave process and on small inline definitions. The tests
 * cover argument checks on creation, persisted fields, routing of each task to its swimlane user
 * or pool until the end, and signed users overriding a node's role. They also cover fork branches
 * beside a sub-process, and moves between cancelled, active and forced-to-end status. Setup
 * deploys leave with manager, clerk and other, starts an instance and calls reopen. The tests
 * drive the instance through the inherited signal, task and active helpers and call reopen after
 * each change whose persistence they check.
 */
package com.dravilio.manage;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.exception.UnalbeOperationException;
import com.dravilio.organize.User;
import com.dravilio.query.NodeSignedUser;
import com.dravilio.query.ProcessInstanceManage;
import com.dravilio.query.ProcessNodeManage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.jbpm.taskmgmt.exe.PooledActor;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.Before;
import org.junit.Test;

public class ISC_ProcessInstanceTest extends Workflow {

	private long leave;

	@Before
	public void startLeave() throws Exception {
		leave = deployLeave(dbContext, manager, clerk, other);
		start(leave);
		reopen();
	}

	private TaskInstance taskInstance(String name) {
		// task(name) gives the id of the named task's instance, which is loaded here.
		return dbContext.getTaskMgmtSession().loadTaskInstance(task(name));
	}

	/**
	 * Catches only an UnalbeOperationException thrown directly, whose message must begin with the
	 * code; any other exception propagates and fails the test.
	 */
	private void refused(Runnable call, String code) {
		try {
			call.run();
			fail(code);
		} catch (UnalbeOperationException expected) {
			assertTrue(expected.getMessage().startsWith(code));
		}
	}

	@Test
	public void startChecksTemplateUserAndDepartment() {
		ProcessInstanceManage processInstanceManage = new ProcessInstanceManage(dbContext);
		// Each row has exactly one zero among definition, user and department id, and each must
		// raise IllegalArgumentException; any other exception escapes the empty catch.
		long[][] calls = { { 0, starter.getId(), department }, { leave, 0, department }, { leave, starter.getId(), 0 } };
		for (long[] call : calls) {
			try {
				processInstanceManage.creatProcessInstance(call[0], call[1], call[2]);
				fail("zero id");
			} catch (IllegalArgumentException expected) {
			}
		}
		// Here the zero is replaced by an id 1000 past a known one, which must raise
		// DataNotExistException instead.
		long[][] unknown = { { leave + 1000, starter.getId(), department }, { leave, other.getId() + 1000, department },
				{ leave, starter.getId(), department + 1000 } };
		for (long[] call : unknown) {
			try {
				processInstanceManage.creatProcessInstance(call[0], call[1], call[2]);
				fail("unknown id");
			} catch (DataNotExistException expected) {
			}
		}
	}

	@Test
	public void loadedInstanceKeepsItsDataAndTemplate() {
		// A due date an hour ahead keeps isOverTime false below.
		Date due = new Date(System.currentTimeMillis() + 3600000L);
		instance.setName("leave of starter");
		instance.setInstanceNo("L-1");
		instance.setDueFinishDate(due);
		reopen();
		assertEquals("leave of starter", instance.getName());
		assertEquals("L-1", instance.getInstanceNo());
		assertEquals(due.getTime(), instance.getDueFinishDate().getTime());
		assertEquals(starter.getId(), instance.getStartUser().getId());
		assertEquals(department, instance.getStartDept().getID());
		assertEquals(leave, instance.getISCProcessDefinition().getId());
		// The start task "apply" is assigned directly to the starting user.
		assertEquals(String.valueOf(starter.getId()), taskInstance("apply").getActorId());
		assertTrue(instance.isActive());
		assertFalse(instance.isOverTime());
	}

	@Test
	public void signalNextRoutesEachTaskToItsRoleUntilTheEnd() {
		signal("apply", null, starter);
		assertEquals("[approve]", active());
		assertEquals(String.valueOf(manager.getId()), taskInstance("approve").getActorId());

		signal("approve", "agree", manager);
		assertEquals("[record]", active());
		// "record" goes to a pool of clerk and other rather than to a single actor.
		assertPooled("record", clerk, other);

		signal("record", null, clerk);
		assertTrue(instance.hasEnded());
		assertEquals(ISC_ProcessInstance.STATUS_ENDED, instance.getInstanceStatus());
		// doUserIds lists the ids of starter, manager and clerk in the order they handled their
		// tasks, with a comma at both ends, e.g. ",s,m,c,".
		assertEquals("," + starter.getId() + "," + manager.getId() + "," + clerk.getId() + ",", instance.getProcessInstanceInfo().getDoUserIds());
		assertEquals("[]", active());
	}

	/** the task has no actor, the users are its pooled actors, and each of them has the instance to deal with */
	private void assertPooled(String name, User... users) {
		TaskInstance task = taskInstance(name);
		assertNull(task.getActorId());
		List<String> pooled = new ArrayList<String>();
		for (Object each : task.getPooledActors()) {
			pooled.add(((PooledActor) each).getActorId());
		}
		// Sorting both lists makes the comparison independent of the order in which the pool is
		// returned.
		Collections.sort(pooled);
		List<String> expected = new ArrayList<String>();
		for (User user : users) {
			expected.add(String.valueOf(user.getId()));
			// Every pooled user must also see this instance among those they have to deal with.
			assertTrue(new ProcessInstanceManage(dbContext).getDealProcessInstanceForUser(user.getId()).contains(instance.getId()));
		}
		Collections.sort(expected);
		assertEquals(expected, pooled);
	}

	@Test
	public void signedUsersComeFirstAndANamedTransitionIsTaken() {
		// Signing clerk and other on approve's task makes them its pooled users in place of the
		// manager that the definition assigns.
		for (User user : new User[] { clerk, other }) {
			NodeSignedUser signed = new NodeSignedUser();
			signed.setProcessInstanceId(instance.getId());
			signed.setNodeId(dbContext.getGraphSession().getProcessDefinition(leave).getTaskMgmtDefinition().getTask("approve").getId());
			signed.setUserId(user.getId());
			new ProcessNodeManage(dbContext).signUserOnNode(signed);
		}
		signal("apply", null, starter);
		assertPooled("approve", clerk, other);

		// The "reject" transition ends the instance.
		signal("approve", "reject", other);
		assertTrue(instance.hasEnded());
		try {
			// A zero node id comes back as a RuntimeException wrapping an
			// IllegalArgumentException.
			instance.signalNext(0, other.getId());
			fail("zero node");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void aTaskOfSeveralUsersKeepsNoActorFromItsRole() throws Exception {
		// The clerks swimlane is a pool of clerk and other; after clerk completes "first",
		// "second" is still pooled to both, so clerk is not kept as the swimlane's actor.
		start(deploy(dbContext, unique("twice"), "<swimlane name='starter' /><swimlane name='clerks'><assignment pooled-actors='"
				+ clerk.getId() + "," + other.getId() + "' /></swimlane>"
				+ "<start-state name='start'><task name='apply' swimlane='starter' /><transition to='first' /></start-state>"
				+ "<task-node name='first'><task name='first' swimlane='clerks' /><transition to='second' /></task-node>"
				+ "<task-node name='second'><task name='second' swimlane='clerks' /><transition to='end' /></task-node><end-state name='end' />"));
		reopen();
		signal("apply", null, starter);
		signal("first", null, clerk);
		assertPooled("second", clerk, other);
	}

	@Test
	public void aBranchMovesOnBesideAWaitingSubProcess() throws Exception {
		String sub = unique("sub");
		// The "check" task's swimlane has no assignment, so the sub-process waits there.
		deploy(dbContext, sub, "<swimlane name='clerks' /><start-state name='start'><transition to='check' /></start-state>"
				+ "<task-node name='check'><task name='check' swimlane='clerks' /><transition to='end' /></task-node><end-state name='end' />");
		start(deploy(dbContext, unique("parent"), "<swimlane name='starter' /><swimlane name='manager'><assignment actor-id='"
				+ manager.getId() + "' /></swimlane>"
				+ "<start-state name='start'><task name='apply' swimlane='starter' /><transition to='fork' /></start-state>"
				+ "<fork name='fork'><transition name='call' to='call' /><transition name='branch' to='first' /></fork>"
				+ "<process-state name='call'><sub-process name='" + sub + "' /><transition to='join' /></process-state>"
				+ "<task-node name='first'><task name='first' swimlane='manager' /><transition to='second' /></task-node>"
				+ "<task-node name='second'><task name='second' swimlane='manager' /><transition to='join' /></task-node>"
				+ "<join name='join'><transition to='end' /></join><end-state name='end' />"));
		reopen();
		signal("apply", null, starter);
		// While the call branch waits in the sub-process, the branch through "first" still reaches
		// "second".
		signal("first", null, manager);
		assertEquals("[second]", active());
	}

	@Test
	public void cancelReactivateAndForceToEnd() {
		instance.setCancel();
		reopen();
		assertTrue(instance.isCancel());
		// A cancelled instance cannot be forced to end.
		refused(new Runnable() { public void run() { instance.forceEnd(null); } }, "WFME0009");
		instance.setActive();
		reopen();
		assertTrue(instance.isActive());

		// A due date of yesterday makes the instance over time, and it can still be forced to end
		// from active.
		instance.setDueFinishDate(daysFromNow(-1));
		assertTrue(instance.isOverTime());
		instance.forceEnd(null);
		reopen();
		assertTrue(instance.isForceToEnd());
		// Being forced to end is a separate state from having ended.
		assertFalse(instance.hasEnded());
		// Once forced to end, the instance refuses both reactivation and cancelling, each with its
		// own code.
		refused(new Runnable() { public void run() { instance.setActive(); } }, "WFME0008");
		refused(new Runnable() { public void run() { instance.setCancel(); } }, "WFME0010");
		String passed = new ProcessInstanceManage(dbContext).getProcessInstanceLastTime(instance.getId(), "S");
		// With "S", the elapsed time comes back as a string that parses as a non-negative float.
		assertTrue(Float.parseFloat(passed) >= 0);
	}
}
