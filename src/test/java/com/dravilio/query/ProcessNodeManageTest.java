package com.dravilio.query;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.hibernate.DBContext;
import com.dravilio.manage.AgentCommon;
import com.dravilio.manage.ISC_ProcessInstance;
import com.dravilio.manage.ProcessTask;
import com.dravilio.organize.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.jbpm.taskmgmt.def.TaskMgmtDefinition;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProcessNodeManageTest {

	private DBContext dbContext;
	private ProcessNodeManage processNodeManage;
	private User starter;
	private User manager;
	private User clerk;
	private User other;
	private ISC_ProcessInstance instance;
	private TaskMgmtDefinition tasks;

	@Before
	public void start() throws Exception {
		dbContext = new DBContext();
		processNodeManage = new ProcessNodeManage(dbContext);
		starter = Workflow.addUser(dbContext, "starter");
		manager = Workflow.addUser(dbContext, "manager");
		clerk = Workflow.addUser(dbContext, "clerk");
		other = Workflow.addUser(dbContext, "other");
		long leave = Workflow.deployLeave(dbContext, manager, clerk, other);
		long department = Workflow.addDepartment(dbContext, "dept", 0).getID();
		instance = new ProcessInstanceManage(dbContext).creatProcessInstance(leave, starter.getId(), department);
		tasks = dbContext.getGraphSession().getProcessDefinition(leave).getTaskMgmtDefinition();
	}

	@After
	public void close() {
		dbContext.close();
	}

	private ProcessTask active() {
		List active = processNodeManage.getActiveTask(instance.getId());
		assertEquals(1, active.size());
		return (ProcessTask) active.get(0);
	}

	private void signal(String transition, long userId) {
		instance.signalNext(active().getTaskInstanceID(), transition, userId);
	}

	private static List<String> names(List nodes) {
		List<String> names = new ArrayList<String>();
		for (Object node : nodes) {
			names.add(((ProcessTask) node).getName());
		}
		return names;
	}

	@Test
	public void nodesAndTaskInstancesOfAnInstance() {
		assertEquals("apply", processNodeManage.getStartTask(instance.getId()).getName());
		assertEquals("starter", processNodeManage.getStartTask(instance.getId()).getActor().getActorName());
		assertTrue(names(processNodeManage.getAllNode(instance.getId())).containsAll(Arrays.asList("apply", "approve", "record")));
		assertEquals("apply", active().getName());
		signal(null, starter.getId());
		assertEquals("approve", active().getName());
		assertEquals(2, processNodeManage.getAllTaskInstance(instance.getId()).size());
		assertEquals(Arrays.asList("agree", "reject"), processNodeManage.getTransition(active().getTaskInstanceID()));

		ProcessTask approve = new ProcessTask(instance.getId(), tasks.getTask("approve"));
		assertEquals(active().getTaskInstanceID(), approve.getTaskInstanceID());
	}

	@Test
	public void signedUsersAndTheUsersWhoMustHandleANode() {
		long record = tasks.getTask("record").getId();
		Map nodeUser = processNodeManage.getNodeUser(instance.getId(), record);
		assertEquals(0, ((List) nodeUser.get("SignedUser")).size());
		assertEquals(2, ((List) nodeUser.get("ActorUser")).size());
		assertEquals(Arrays.asList(clerk.getId(), other.getId()), processNodeManage.getNodeOpUser(instance.getId(), record));

		User agent = Workflow.addUser(dbContext, "agent");
		Date today = new Date();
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

		processNodeManage.signUserOnNode(signed);
		processNodeManage.deleteNodeSignedUserByInstanceID(instance.getId());
		assertEquals(0, processNodeManage.getSignedUser(instance.getId(), 0).size());
	}

	@Test
	public void taskVariablesWithTheirAccessFlags() {
		signal(null, starter.getId());
		signal("agree", manager.getId());
		long record = active().getTaskInstanceID();
		processNodeManage.setVariable(record, Arrays.asList(new NodeParameter("amount", "300", true, true, true),
				new NodeParameter("note", null, true, false, false)));
		dbContext.commitAndNewTransaction();
		dbContext.close();
		dbContext = new DBContext();
		processNodeManage = new ProcessNodeManage(dbContext);

		List parameters = processNodeManage.getVariable(record);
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
