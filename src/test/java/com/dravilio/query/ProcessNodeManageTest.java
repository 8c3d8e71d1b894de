/*
 * Tests node and task queries on one leave instance, started before each test from a template
 * deployed with manager, clerk and other. The tests cover the start task, the node list and active
 * task, and transitions. They also cover the users who must handle a node as agents and signing
 * change them, and task variables with their access flags.
 */
package com.dravilio.query;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.manage.AgentCommon;
import com.dravilio.manage.ProcessTask;
import com.dravilio.organize.User;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jbpm.taskmgmt.def.TaskMgmtDefinition;
import org.junit.Before;
import org.junit.Test;

public class ProcessNodeManageTest extends Workflow {

	/**
	 * Task definitions of the template, used to look up the ids of "approve" and "record" by name.
	 */
	private TaskMgmtDefinition tasks;

	@Before
	public void startLeave() throws Exception {
		long leave = deployLeave(dbContext, manager, clerk, other);
		start(leave);
		tasks = dbContext.getGraphSession().getProcessDefinition(leave).getTaskMgmtDefinition();
	}

	@Test
	public void nodesAndTaskInstancesOfAnInstance() {
		ProcessNodeManage processNodeManage = new ProcessNodeManage(dbContext);
		assertEquals("apply", processNodeManage.getStartTask(instance.getId()).getName());
		assertEquals("starter", processNodeManage.getStartTask(instance.getId()).getActor().getActorName());
		assertTrue(names(processNodeManage.getAllNode(instance.getId())).containsAll(Arrays.asList("apply", "approve", "record")));
		// active() gives the names of the active tasks. Completing apply moves the instance to
		// approve and leaves two task instances.
		assertEquals("[apply]", active());
		instance.signalNext(task("apply"), starter.getId());
		assertEquals("[approve]", active());
		assertEquals(2, processNodeManage.getAllTaskInstance(instance.getId()).size());
		// getTransition takes a task instance id and lists the names of the leaving transitions in
		// order.
		assertEquals(Arrays.asList("agree", "reject"), processNodeManage.getTransition(task("approve")));

		// A ProcessTask built from the instance id and a task definition resolves to that task's
		// open task instance.
		ProcessTask approve = new ProcessTask(instance.getId(), tasks.getTask("approve"));
		assertEquals(task("approve"), approve.getTaskInstanceID());
	}

	@Test
	public void signedUsersAndTheUsersWhoMustHandleANode() {
		ProcessNodeManage processNodeManage = new ProcessNodeManage(dbContext);
		long record = tasks.getTask("record").getId();
		// The map holds "SignedUser" and "ActorUser" lists. Before anyone signs record, none have
		// signed and both clerks role members must act.
		Map nodeUser = processNodeManage.getNodeUser(instance.getId(), record);
		assertEquals(0, ((List) nodeUser.get("SignedUser")).size());
		assertEquals(2, ((List) nodeUser.get("ActorUser")).size());
		assertEquals(Arrays.asList(clerk.getId(), other.getId()), processNodeManage.getNodeOpUser(instance.getId(), record));

		User agent = addUser(dbContext, "agent");
		Date today = new Date();
		// With an agent from other to the new user, valid today, getNodeOpUser puts the agent in
		// other's place, while getNodeOpUserMinusAgent keeps the role members.
		new AgentCommon(dbContext).addInstanceAgent(instance.getId(), other.getId(), agent.getId(), today, today);
		assertEquals(Arrays.asList(clerk.getId(), agent.getId()), processNodeManage.getNodeOpUser(instance.getId(), record));
		assertEquals(Arrays.asList(clerk.getId(), other.getId()), processNodeManage.getNodeOpUserMinusAgent(instance.getId(), record));

		NodeSignedUser signed = new NodeSignedUser();
		signed.setProcessInstanceId(instance.getId());
		signed.setNodeId(record);
		signed.setUserId(other.getId());
		processNodeManage.signUserOnNode(signed);
		assertEquals(Arrays.asList(agent.getId()), processNodeManage.getNodeOpUser(instance.getId(), record));
		assertEquals(Arrays.asList(other.getId()), processNodeManage.getNodeOpUserMinusAgent(instance.getId(), record));
		assertEquals(Arrays.asList(signed), processNodeManage.getSignedUser(instance.getId(), record));
		processNodeManage.deleteSignedUser(signed);
		assertEquals(0, processNodeManage.getSignedUser(instance.getId(), 0).size());

		// Signs again so that deleteNodeSignedUserByInstanceID has a record to remove for the
		// whole instance.
		processNodeManage.signUserOnNode(signed);
		processNodeManage.deleteNodeSignedUserByInstanceID(instance.getId());
		assertEquals(0, processNodeManage.getSignedUser(instance.getId(), 0).size());
	}

	@Test
	public void taskVariablesWithTheirAccessFlags() {
		// Completes apply as starter and approve with "agree" as manager, so that record is open.
		signal("apply", null, starter);
		signal("approve", "agree", manager);
		long record = task("record");
		// NodeParameter takes label, value, readable, writable and required, as the reads below
		// show. A null value and the list order both survive reopen.
		new ProcessNodeManage(dbContext).setVariable(record, Arrays.asList(new NodeParameter("amount", "300", true, true, true),
				new NodeParameter("note", null, true, false, false)));
		reopen();

		List parameters = new ProcessNodeManage(dbContext).getVariable(record);
		assertEquals(2, parameters.size());
		NodeParameter amount = (NodeParameter) parameters.get(0);
		NodeParameter note = (NodeParameter) parameters.get(1);
		assertEquals("amount", amount.getLabel());
		assertEquals("300", amount.getValue());
		assertTrue(amount.isReadable() && amount.isWritable() && amount.isRequired());
		assertEquals("note", note.getLabel());
		assertNull(note.getValue());
		assertTrue(note.isReadable() && !note.isWritable() && !note.isRequired());
	}
}
