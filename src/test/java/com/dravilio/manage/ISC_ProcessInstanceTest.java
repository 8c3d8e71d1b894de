package com.dravilio.manage;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.exception.UnalbeOperationException;
import com.dravilio.hibernate.DBContext;
import com.dravilio.organize.User;
import com.dravilio.query.NodeSignedUser;
import com.dravilio.query.ProcessInstanceManage;
import com.dravilio.query.ProcessNodeManage;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jbpm.taskmgmt.exe.PooledActor;
import org.jbpm.taskmgmt.exe.TaskInstance;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ISC_ProcessInstanceTest {

	private DBContext dbContext;
	private User starter;
	private User manager;
	private User clerk;
	private User other;
	private long department;
	private long leave;
	private ISC_ProcessInstance instance;

	@Before
	public void start() throws Exception {
		dbContext = new DBContext();
		starter = Workflow.addUser(dbContext, "starter");
		manager = Workflow.addUser(dbContext, "manager");
		clerk = Workflow.addUser(dbContext, "clerk");
		other = Workflow.addUser(dbContext, "other");
		department = Workflow.addDepartment(dbContext, "dept", 0).getID();
		leave = Workflow.deployLeave(dbContext, manager, clerk, other);
		instance = new ProcessInstanceManage(dbContext).creatProcessInstance(leave, starter.getId(), department);
		reopen();
	}

	@After
	public void close() {
		dbContext.close();
	}

	private void reopen() {
		long id = instance.getId();
		dbContext.commitAndNewTransaction();
		dbContext.close();
		dbContext = new DBContext();
		instance = new ProcessInstanceManage(dbContext).loadProcessInstance(id);
	}

	private TaskInstance activeTask() {
		List tasks = new ProcessNodeManage(dbContext).getActiveTask(instance.getId());
		assertEquals(1, tasks.size());
		return dbContext.getTaskMgmtSession().loadTaskInstance(((ProcessTask) tasks.get(0)).getTaskInstanceID());
	}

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
		long[][] calls = { { 0, starter.getId(), department }, { leave, 0, department }, { leave, starter.getId(), 0 } };
		for (long[] call : calls) {
			try {
				processInstanceManage.creatProcessInstance(call[0], call[1], call[2]);
				fail("zero id");
			} catch (IllegalArgumentException expected) {
			}
		}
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
		assertEquals(String.valueOf(starter.getId()), activeTask().getActorId());
		assertTrue(instance.isActive());
		assertFalse(instance.isOverTime());
	}

	@Test
	public void signalNextRoutesEachTaskToItsRoleUntilTheEnd() {
		instance.signalNext(activeTask().getId(), starter.getId());
		reopen();
		TaskInstance approve = activeTask();
		assertEquals("approve", approve.getName());
		assertEquals(String.valueOf(manager.getId()), approve.getActorId());

		instance.signalNext(approve.getId(), "agree", manager.getId());
		reopen();
		TaskInstance record = activeTask();
		assertEquals("record", record.getName());
		assertNull(record.getActorId());
		assertEquals(2, record.getPooledActors().size());
		for (Object pooled : record.getPooledActors()) {
			String actorId = ((PooledActor) pooled).getActorId();
			assertTrue(Arrays.asList(String.valueOf(clerk.getId()), String.valueOf(other.getId())).contains(actorId));
		}

		instance.signalNext(record.getId(), clerk.getId());
		reopen();
		assertTrue(instance.hasEnded());
		assertEquals(ISC_ProcessInstance.STATUS_ENDED, instance.getInstanceStatus());
		assertEquals("," + starter.getId() + "," + manager.getId() + "," + clerk.getId() + ",", instance.getProcessInstanceInfo().getDoUserIds());
		assertNull(new ProcessNodeManage(dbContext).getActiveTask(instance.getId()));
	}

	@Test
	public void signedUsersComeFirstAndANamedTransitionIsTaken() {
		ProcessNodeManage processNodeManage = new ProcessNodeManage(dbContext);
		NodeSignedUser signed = new NodeSignedUser();
		signed.setProcessInstanceId(instance.getId());
		signed.setNodeId(dbContext.getGraphSession().getProcessDefinition(leave).getTaskMgmtDefinition().getTask("approve").getId());
		signed.setUserId(other.getId());
		processNodeManage.signUserOnNode(signed);
		instance.signalNext(activeTask().getId(), starter.getId());
		reopen();
		TaskInstance approve = activeTask();
		assertEquals(String.valueOf(other.getId()), approve.getActorId());

		instance.signalNext(approve.getId(), "reject", other.getId());
		reopen();
		assertTrue(instance.hasEnded());
		try {
			instance.signalNext(0, other.getId());
			fail("zero node");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof IllegalArgumentException);
		}
	}

	@Test
	public void cancelReactivateAndForceToEnd() {
		instance.setCancel();
		reopen();
		assertTrue(instance.isCancel());
		refused(new Runnable() { public void run() { instance.forceEnd(null); } }, "WFME0009");
		instance.setActive();
		reopen();
		assertTrue(instance.isActive());

		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		instance.setDueFinishDate(yesterday.getTime());
		assertTrue(instance.isOverTime());
		instance.forceEnd(null);
		reopen();
		assertTrue(instance.isForceToEnd());
		assertFalse(instance.hasEnded());
		refused(new Runnable() { public void run() { instance.setActive(); } }, "WFME0008");
		refused(new Runnable() { public void run() { instance.setCancel(); } }, "WFME0010");
		String passed = new ProcessInstanceManage(dbContext).getProcessInstanceLastTime(instance.getId(), "S");
		assertTrue(Float.parseFloat(passed) >= 0);
	}
}
