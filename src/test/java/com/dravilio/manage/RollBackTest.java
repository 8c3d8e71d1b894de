package com.dravilio.manage;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.exception.UnalbeOperationException;
import com.dravilio.hibernate.DBContext;
import com.dravilio.organize.User;
import com.dravilio.query.ProcessInstanceManage;
import com.dravilio.query.ProcessNodeManage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class RollBackTest {

	private DBContext dbContext;
	private User starter;
	private User manager;
	private User clerk;
	private long department;
	private ISC_ProcessInstance instance;

	@Before
	public void open() {
		dbContext = new DBContext();
		starter = Workflow.addUser(dbContext, "starter");
		manager = Workflow.addUser(dbContext, "manager");
		clerk = Workflow.addUser(dbContext, "clerk");
		department = Workflow.addDepartment(dbContext, "dept", 0).getID();
	}

	@After
	public void close() {
		dbContext.close();
	}

	private void start(long definition) {
		instance = new ProcessInstanceManage(dbContext).creatProcessInstance(definition, starter.getId(), department);
		reopen();
	}

	private void reopen() {
		long id = instance.getId();
		dbContext.commitAndNewTransaction();
		dbContext.close();
		dbContext = new DBContext();
		instance = new ProcessInstanceManage(dbContext).loadProcessInstance(id);
	}

	/** the names of the open tasks, sorted */
	private List<String> active() {
		List<String> names = new ArrayList<String>();
		List tasks = new ProcessNodeManage(dbContext).getActiveTask(instance.getId());
		for (int i = 0; tasks != null && i < tasks.size(); i++) {
			names.add(((ProcessTask) tasks.get(i)).getName());
		}
		Collections.sort(names);
		return names;
	}

	private TaskInstance task(String name) {
		List tasks = new ProcessNodeManage(dbContext).getActiveTask(instance.getId());
		for (int i = 0; tasks != null && i < tasks.size(); i++) {
			if (name.equals(((ProcessTask) tasks.get(i)).getName())) {
				return dbContext.getTaskMgmtSession().loadTaskInstance(((ProcessTask) tasks.get(i)).getTaskInstanceID());
			}
		}
		fail("no open task " + name);
		return null;
	}

	private void signal(String name, String transition, User user) {
		instance.signalNext(task(name).getId(), transition, user.getId());
		reopen();
	}

	/** the start task "apply" leads to the first of the given nodes; "a", "b" and "c" are task nodes */
	private long deploy(String nodes) throws Exception {
		return Workflow.deploy(dbContext, Workflow.unique("chain"),
				"<swimlane name='starter' /><swimlane name='manager'><assignment actor-id='" + manager.getId() + "' /></swimlane>"
				+ "<start-state name='start'><task name='apply' swimlane='starter' /><transition to='a' /></start-state>"
				+ "<task-node name='a'><task name='a' swimlane='manager' /><transition to='" + nodes.substring(0, nodes.indexOf(' ')) + "' /></task-node>"
				+ nodes.substring(nodes.indexOf(' ') + 1) + "<end-state name='end' />");
	}

	private static String taskNode(String name, String to) {
		return "<task-node name='" + name + "'><task name='" + name + "' swimlane='manager' /><transition to='" + to + "' /></task-node>";
	}

	@Test
	public void toTheMostRecentNodeAndOnAgain() throws Exception {
		start(Workflow.deployLeave(dbContext, manager, clerk, starter));
		signal("apply", null, starter);
		signal("approve", "agree", manager);
		assertEquals("[record]", active().toString());
		long record = task("record").getId();

		instance.rollBackToRecentlyNode(record);
		reopen();
		assertEquals("[approve]", active().toString());
		assertTrue(instance.isRollBack());
		TaskInstance approve = task("approve");
		assertEquals(String.valueOf(manager.getId()), approve.getActorId());
		assertNull(approve.getEnd());
		assertEquals("approve", approve.getToken().getNode().getName());
		assertNull(dbContext.getSession().get(TaskInstance.class, record));

		signal("approve", "agree", manager);
		assertFalse(instance.isRollBack());
		assertEquals("[record]", active().toString());
		instance.rollBackToRecentlyNode(task("record").getId());
		reopen();
		instance.rollBackToRecentlyNode(task("approve").getId());
		reopen();
		assertEquals("[apply]", active().toString());
		signal("apply", null, starter);
		assertEquals("[approve]", active().toString());
	}

	@Test
	public void throughForksAndJoins() throws Exception {
		long definition = deploy("fork <fork name='fork'><transition name='left' to='b1' /><transition name='right' to='b2' /></fork>"
				+ taskNode("b1", "join") + taskNode("b2", "join") + "<join name='join'><transition to='c' /></join>" + taskNode("c", "end"));
		start(definition);
		signal("apply", null, starter);
		signal("a", null, manager);
		assertEquals("[b1, b2]", active().toString());
		signal("b1", null, manager);
		signal("b2", null, manager);
		assertEquals("[c]", active().toString());
		instance.rollBackToRecentlyNode(task("c").getId());
		reopen();
		assertEquals("[b1, b2]", active().toString());
		signal("b2", null, manager);
		assertEquals("[b1]", active().toString());
		signal("b1", null, manager);
		assertEquals("[c]", active().toString());

		start(definition);
		signal("apply", null, starter);
		signal("a", null, manager);
		instance.rollBackToRecentlyNode(task("b1").getId());
		reopen();
		assertEquals("[a]", active().toString());
		signal("a", null, manager);
		assertEquals("[b1, b2]", active().toString());
	}

	@Test
	public void toAChosenNode() throws Exception {
		start(deploy("b " + taskNode("b", "c") + taskNode("c", "end")));
		signal("apply", null, starter);
		TaskInstance a = task("a");
		signal("a", null, manager);
		signal("b", null, manager);
		instance.rollBackToANode(task("c").getId(), a.getId());
		reopen();
		assertEquals("[a]", active().toString());
		assertTrue(instance.isRollBack());
		signal("a", null, manager);
		assertEquals("[b]", active().toString());
	}

	@Test
	public void refusedPastAProcessStateOrWithoutANode() throws Exception {
		Workflow.deploy(dbContext, "sub", "<start-state name='start'><transition to='end' /></start-state><end-state name='end' />");
		start(deploy("sub <process-state name='sub'><sub-process name='sub' /><transition to='b' /></process-state>" + taskNode("b", "end")));
		signal("apply", null, starter);
		signal("a", null, manager);
		assertEquals("[b]", active().toString());
		try {
			instance.rollBackToRecentlyNode(task("b").getId());
			fail("rolled back past a process state");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof UnalbeOperationException);
			assertTrue(expected.getCause().getMessage().startsWith("WFME0011"));
		}
		try {
			instance.rollBackToRecentlyNode(0);
			fail("zero node");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof IllegalArgumentException);
		}
	}
}
