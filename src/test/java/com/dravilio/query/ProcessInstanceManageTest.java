/*
 * Tests instance queries on a leave template that is deployed before each test with manager, clerk
 * and other. startAndApply starts an instance with the inherited start helper and completes its
 * "apply" task as starter, so it waits at "approve". Tests then change status, due date, agents or
 * start time. They check lookups by status, date range, template, user and task handler, and both
 * kinds of deletion. The inherited instance field holds the latest started instance, and tests
 * clear it before reopen().
 */
package com.dravilio.query;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.manage.AgentCommon;
import com.dravilio.manage.ISC_ProcessInstance;
import com.dravilio.manage.ProcessTask;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ProcessInstanceManageTest extends Workflow {

	private long leave;

	@Before
	public void deploy() throws Exception {
		leave = deployLeave(dbContext, manager, clerk, other);
	}

	/** a new instance at "approve" */
	private ISC_ProcessInstance startAndApply() {
		// task("apply") gives the id of the open apply task instance, which starter completes. The
		// inherited instance field is what start set.
		start(leave).signalNext(task("apply"), starter.getId());
		return instance;
	}

	@Test
	public void queriesByStatusDueDateAndTemplate() {
		ISC_ProcessInstance active = startAndApply();
		// The due date 3 days ahead falls inside the 2-to-3-day range queried below and before the
		// 4-day lower bound.
		active.setDueFinishDate(daysFromNow(3));
		ISC_ProcessInstance cancelled = startAndApply();
		cancelled.setCancel();
		ISC_ProcessInstance forced = startAndApply();
		// A force-ended instance is reported under STATUS_FINISH, next to an active and a
		// cancelled one.
		forced.forceEnd(null);
		instance = null;
		reopen();
		ProcessInstanceManage processInstanceManage = new ProcessInstanceManage(dbContext);

		// getProcessInstanceByInfo takes status, due-date from, due-date to and template id. A
		// status of 0 or a null date leaves that criterion out.
		assertEquals(Arrays.asList(active.getId()), processInstanceManage.getProcessInstanceByInfo(ISC_ProcessInstance.STATUS_ACTIVE, null, null, leave));
		assertEquals(Arrays.asList(cancelled.getId()), processInstanceManage.getProcessInstanceByInfo(ISC_ProcessInstance.STATUS_CANCEL, null, null, leave));
		assertEquals(Arrays.asList(forced.getId()), processInstanceManage.getProcessInstanceByInfo(ISC_ProcessInstance.STATUS_FINISH, null, null, leave));
		assertEquals(Arrays.asList(active.getId()), processInstanceManage.getProcessInstanceByInfo(0, daysFromNow(2), daysFromNow(3), leave));
		assertEquals(0, processInstanceManage.getProcessInstanceByInfo(0, daysFromNow(4), null, leave).size());
		// All three instances count for the template whatever their status, while only the active
		// one is returned as active.
		assertEquals(3, processInstanceManage.getAllProcessInstance(leave).size());
		// Without a template the list spans every template, so only containment is checked.
		assertTrue(processInstanceManage.getAllProcessInstance().containsAll(Arrays.asList(active.getId(), forced.getId())));
		assertEquals(Arrays.asList(active.getId()), processInstanceManage.getActiveProcessInstance(leave));
		// Manager holds the approve role, so the active instance counts as his. Starter, who only
		// completed apply, has none.
		assertEquals(Arrays.asList(active.getId()), processInstanceManage.getProcessInstanceByUserAndStatus(manager.getId(), leave, ISC_ProcessInstance.STATUS_ACTIVE));
		assertEquals(0, processInstanceManage.getProcessInstanceByUserAndStatus(starter.getId(), leave, ISC_ProcessInstance.STATUS_ACTIVE).size());
		List nodes = processInstanceManage.getProcessNodeByUser(manager.getId(), active.getId());
		assertEquals(1, nodes.size());
		assertEquals("approve", ((ProcessTask) nodes.get(0)).getName());
	}

	@Test
	public void instancesAUserMustDealWithAsActorPooledActorOrAgent() {
		startAndApply();
		ProcessInstanceManage processInstanceManage = new ProcessInstanceManage(dbContext);
		// getDealProcessInstanceForUser lists instances with an open task the user must handle.
		// Manager is listed for approve, but clerk is not yet.
		assertEquals(Arrays.asList(instance.getId()), processInstanceManage.getDealProcessInstanceForUser(manager.getId(), leave));
		assertEquals(0, processInstanceManage.getDealProcessInstanceForUser(clerk.getId(), leave).size());
		assertEquals(0, processInstanceManage.getDealProcessInstanceForUser(starter.getId()).size());

		Date today = new Date();
		// An agent from manager to starter for this instance, valid from today to today, moves the
		// instance from manager's list to starter's.
		new AgentCommon(dbContext).addInstanceAgent(instance.getId(), manager.getId(), starter.getId(), today, today);
		assertEquals(Arrays.asList(instance.getId()), processInstanceManage.getDealProcessInstanceForUser(starter.getId()));
		assertFalse(processInstanceManage.getDealProcessInstanceForUser(manager.getId()).contains(instance.getId()));

		// Starter completes approve with "agree" in manager's place, so the instance waits at
		// record, which the clerks role handles.
		instance.signalNext(task("approve"), "agree", starter.getId());
		assertEquals(Arrays.asList(instance.getId()), processInstanceManage.getDealProcessInstanceForUser(clerk.getId(), leave));
	}

	@Test
	public void aSolePooledActorTakesPartInTheInstance() throws Exception {
		// With clerk as the sole member of the clerks role, clerk is linked to the record node and
		// the instance counts as clerk's while it still waits at approve.
		leave = deployLeave(dbContext, manager, clerk);
		startAndApply();
		ProcessInstanceManage processInstanceManage = new ProcessInstanceManage(dbContext);
		assertEquals("[record]", names(processInstanceManage.getProcessNodeByUser(clerk.getId(), instance.getId())).toString());
		assertEquals(Arrays.asList(instance.getId()), processInstanceManage.getProcessInstanceByUserAndStatus(clerk.getId(), leave, ISC_ProcessInstance.STATUS_ACTIVE));
	}

	@Test
	public void deleteOneAndThoseStartedUpToADate() {
		long one = startAndApply().getId();
		long old = startAndApply().getId();
		long recent = startAndApply().getId();
		instance = null;
		reopen();
		// Moves old's start 400 days back with an HQL update on the jBPM instance entity, so only
		// old falls before the cutoff 399 days ago.
		dbContext.getSession().createQuery("update org.jbpm.graph.exe.ProcessInstance set start = :start where id = :id")
				.setTimestamp("start", daysFromNow(-400)).setLong("id", old).executeUpdate();
		ProcessInstanceManage processInstanceManage = new ProcessInstanceManage(dbContext);
		// One instance goes through the loaded object and the other through the start-date cutoff.
		// recent, started now, must survive.
		processInstanceManage.deleteProcessInstance(processInstanceManage.loadProcessInstance(one));
		processInstanceManage.deleteHistoryProcessInstance(daysFromNow(-399));
		reopen();
		List all = new ProcessInstanceManage(dbContext).getAllProcessInstance();
		assertFalse(all.contains(one));
		assertFalse(all.contains(old));
		assertTrue(all.contains(recent));
		// The cutoff deletion removes the instance from jBPM's own tables too, not only from the
		// library's list.
		assertNull(dbContext.getGraphSession().getProcessInstance(old));
	}
}
