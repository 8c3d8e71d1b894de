package com.dravilio.query;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.hibernate.DBContext;
import com.dravilio.manage.AgentCommon;
import com.dravilio.manage.ISC_ProcessInstance;
import com.dravilio.manage.ProcessTask;
import com.dravilio.organize.User;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ProcessInstanceManageTest {

	private DBContext dbContext;
	private ProcessInstanceManage processInstanceManage;
	private User starter;
	private User manager;
	private User clerk;
	private long department;
	private long leave;

	@Before
	public void deploy() throws Exception {
		dbContext = new DBContext();
		processInstanceManage = new ProcessInstanceManage(dbContext);
		starter = Workflow.addUser(dbContext, "starter");
		manager = Workflow.addUser(dbContext, "manager");
		clerk = Workflow.addUser(dbContext, "clerk");
		department = Workflow.addDepartment(dbContext, "dept", 0).getID();
		leave = Workflow.deployLeave(dbContext, manager, clerk, Workflow.addUser(dbContext, "other"));
	}

	@After
	public void close() {
		dbContext.close();
	}

	private void reopen() {
		dbContext.commitAndNewTransaction();
		dbContext.close();
		dbContext = new DBContext();
		processInstanceManage = new ProcessInstanceManage(dbContext);
	}

	private ISC_ProcessInstance startAndSignal() {
		ISC_ProcessInstance instance = processInstanceManage.creatProcessInstance(leave, starter.getId(), department);
		ProcessTask apply = (ProcessTask) new ProcessNodeManage(dbContext).getActiveTask(instance.getId()).get(0);
		instance.signalNext(apply.getTaskInstanceID(), starter.getId());
		return instance;
	}

	private static Date daysFromNow(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
	}

	@Test
	public void queriesByStatusDueDateAndTemplate() {
		ISC_ProcessInstance active = startAndSignal();
		active.setDueFinishDate(daysFromNow(3));
		ISC_ProcessInstance cancelled = startAndSignal();
		cancelled.setCancel();
		ISC_ProcessInstance forced = startAndSignal();
		forced.forceEnd(null);
		reopen();

		assertEquals(Arrays.asList(active.getId()), processInstanceManage.getProcessInstanceByInfo(ISC_ProcessInstance.STATUS_ACTIVE, null, null, leave));
		assertEquals(Arrays.asList(cancelled.getId()), processInstanceManage.getProcessInstanceByInfo(ISC_ProcessInstance.STATUS_CANCEL, null, null, leave));
		assertEquals(Arrays.asList(forced.getId()), processInstanceManage.getProcessInstanceByInfo(ISC_ProcessInstance.STATUS_FINISH, null, null, leave));
		assertEquals(Arrays.asList(active.getId()), processInstanceManage.getProcessInstanceByInfo(0, daysFromNow(2), daysFromNow(3), leave));
		assertEquals(0, processInstanceManage.getProcessInstanceByInfo(0, daysFromNow(4), null, leave).size());
		assertEquals(3, processInstanceManage.getAllProcessInstance(leave).size());
		assertTrue(processInstanceManage.getAllProcessInstance().containsAll(Arrays.asList(active.getId(), forced.getId())));
		assertEquals(Arrays.asList(active.getId()), processInstanceManage.getActiveProcessInstance(leave));
		assertEquals(Arrays.asList(active.getId()), processInstanceManage.getProcessInstanceByUserAndStatus(manager.getId(), leave, ISC_ProcessInstance.STATUS_ACTIVE));
		assertEquals(0, processInstanceManage.getProcessInstanceByUserAndStatus(starter.getId(), leave, ISC_ProcessInstance.STATUS_ACTIVE).size());
		List nodes = processInstanceManage.getProcessNodeByUser(manager.getId(), active.getId());
		assertEquals("approve", ((ProcessTask) nodes.get(0)).getName());
		assertEquals(1, nodes.size());
	}

	@Test
	public void instancesAUserMustDealWithAsActorPooledActorOrAgent() {
		ISC_ProcessInstance instance = startAndSignal();
		User agent = Workflow.addUser(dbContext, "agent");
		assertEquals(Arrays.asList(instance.getId()), processInstanceManage.getDealProcessInstanceForUser(manager.getId(), leave));
		assertEquals(0, processInstanceManage.getDealProcessInstanceForUser(clerk.getId(), leave).size());
		assertEquals(0, processInstanceManage.getDealProcessInstanceForUser(agent.getId()).size());

		Date today = new Date();
		new AgentCommon(dbContext).addInstanceAgent(instance.getId(), manager.getId(), agent.getId(), today, today);
		assertEquals(Arrays.asList(instance.getId()), processInstanceManage.getDealProcessInstanceForUser(agent.getId()));
		assertFalse(processInstanceManage.getDealProcessInstanceForUser(manager.getId()).contains(instance.getId()));

		ProcessTask approve = (ProcessTask) new ProcessNodeManage(dbContext).getActiveTask(instance.getId()).get(0);
		instance.signalNext(approve.getTaskInstanceID(), "agree", agent.getId());
		assertEquals(Arrays.asList(instance.getId()), processInstanceManage.getDealProcessInstanceForUser(clerk.getId(), leave));
	}

	@Test
	public void deleteOneAndThoseStartedUpToADate() {
		ISC_ProcessInstance one = startAndSignal();
		ISC_ProcessInstance old = startAndSignal();
		ISC_ProcessInstance recent = startAndSignal();
		reopen();
		dbContext.getSession().createQuery("update org.jbpm.graph.exe.ProcessInstance set start = :start where id = :id")
				.setTimestamp("start", daysFromNow(-400)).setLong("id", old.getId()).executeUpdate();
		processInstanceManage.deleteProcessInstance(processInstanceManage.loadProcessInstance(one.getId()));
		processInstanceManage.deleteHistoryProcessInstance(daysFromNow(-399));
		reopen();
		List all = processInstanceManage.getAllProcessInstance();
		assertFalse(all.contains(one.getId()));
		assertFalse(all.contains(old.getId()));
		assertTrue(all.contains(recent.getId()));
		assertNull(dbContext.getGraphSession().getProcessInstance(old.getId()));
	}
}
