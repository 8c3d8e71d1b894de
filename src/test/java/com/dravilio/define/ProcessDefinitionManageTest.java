/*
 * Runs template management against a leave definition deployed fresh for each test: loading and
 * querying by id, name and status, changing number, status and name, errors for missing files and
 * ids, deletion with everything hanging off the template, and which templates and nodes a user
 * reaches as actor, pooled actor or module agent. reopen() commits and reloads, so the later
 * asserts read stored state.
 */
package com.dravilio.define;

import static org.junit.Assert.*;

import com.dravilio.ReturnType;
import com.dravilio.Workflow;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.manage.AgentCommon;
import com.dravilio.manage.ProcessTask;
import com.dravilio.query.NodeSignedUser;
import com.dravilio.query.ProcessInstanceManage;
import com.dravilio.query.ProcessNodeManage;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class ProcessDefinitionManageTest extends Workflow {

	private long leave;

	@Before
	public void deploy() throws Exception {
		// The pooled clerks are other, clerk and a new user, so both other and clerk reach the
		// record task while starter sits in no assigned swimlane.
		leave = deployLeave(dbContext, manager, other, clerk, addUser(dbContext, "third"));
	}

	/**
	 * Turns each result into a Long so contains(leave) matches whatever Number type the query
	 * returns; e.g. an Integer 5 becomes 5L.
	 */
	private static List<Long> ids(List numbers) {
		List<Long> ids = new ArrayList<Long>();
		for (Object number : numbers) {
			ids.add(((Number) number).longValue());
		}
		return ids;
	}

	@Test
	public void importLoadQueryAndChange() {
		ProcessDefinitionManage processDefinitionManage = new ProcessDefinitionManage(dbContext);
		ISC_ProcessDefinition definition = processDefinitionManage.loadProcessDefinition(leave);
		assertEquals(ProcessDefinitionStatusType.Enable, definition.getStatus());
		assertEquals(1, definition.getVision());
		String name = definition.getName();

		assertEquals(1, processDefinitionManage.getProcessDifinitionInfo(ReturnType.TypeID, leave, null, null).size());
		// A name fragment, e.g. "ave7-123" from "leave7-123", still finds the template with status
		// "1", while the full name with status "0" on the next call finds nothing.
		assertEquals(leave, processDefinitionManage.getProcessDifinitionInfo(ReturnType.TypeID, 0, name.substring(2), "1").get(0));
		assertEquals(0, processDefinitionManage.getProcessDifinitionInfo(ReturnType.TypeID, 0, name, "0").size());
		ISC_ProcessDefinition read = (ISC_ProcessDefinition) processDefinitionManage.getProcessDifinitionInfo(ReturnType.TypeObject, leave, null, null).get(0);
		assertEquals(name, read.getName());

		processDefinitionManage.changProcessDefineNo(leave, "HR-01");
		processDefinitionManage.changProcessDefineStatus(leave, ProcessDefinitionStatusType.Disable);
		processDefinitionManage.changProcessDefineName(leave, name + "-renamed");
		// A status value outside the defined ones, such as "2", must raise
		// IllegalArgumentException.
		try {
			processDefinitionManage.changProcessDefineStatus(leave, "2");
			fail("status 2");
		} catch (IllegalArgumentException expected) {
		}
		// Commits the number, status and name changes and reloads them in a new context; the
		// Disable status reads back as "0".
		reopen();
		definition = new ProcessDefinitionManage(dbContext).loadProcessDefinition(leave);
		assertEquals("HR-01", definition.getDefineNo());
		assertEquals("0", definition.getStatus());
		assertEquals(name + "-renamed", definition.getName());
	}

	@Test
	public void missingFileOrTemplate() {
		ProcessDefinitionManage processDefinitionManage = new ProcessDefinitionManage(dbContext);
		try {
			// A missing .par file surfaces as a checked FileNotFoundException whose message starts
			// with the code.
			processDefinitionManage.inputProcessDefinition("no/such/file.par");
			fail("missing file");
		} catch (FileNotFoundException expected) {
			assertTrue(expected.getMessage().startsWith("WFME0004"));
		}
		try {
			processDefinitionManage.loadProcessDefinition(leave + 1000);
			fail("unknown template");
		} catch (DataNotExistException expected) {
		}
		try {
			processDefinitionManage.getProcessDifinitionInfo(null, leave, null, null);
			fail("no mode");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void deleteTakesItsInstancesAgentsAndSignedUsers() {
		Date today = new Date();
		// A module agent for today lets clerk stand in for manager on this template, giving the
		// delete an agent row to remove.
		new AgentCommon(dbContext).addModuleAgent(leave, manager.getId(), clerk.getId(), today, today);
		long id = start(leave).getId();
		ProcessNodeManage processNodeManage = new ProcessNodeManage(dbContext);
		NodeSignedUser signed = new NodeSignedUser();
		signed.setProcessInstanceId(id);
		// Signs clerk onto the first node from getAllNode, so the delete also has a signed-user
		// row to remove.
		signed.setNodeId(((ProcessTask) processNodeManage.getAllNode(id).get(0)).getId());
		signed.setUserId(clerk.getId());
		processNodeManage.signUserOnNode(signed);
		// Cleared so that the reopen after the delete does not try to reload an instance that is
		// gone.
		instance = null;
		reopen();

		new ProcessDefinitionManage(dbContext).deleteProcessDifinition(leave);
		reopen();
		assertEquals(0, new ProcessDefinitionManage(dbContext).getProcessDifinitionInfo(ReturnType.TypeID, leave, null, null).size());
		// Each dependent kind is checked in turn: module agents, instance agents, signed users,
		// the instance and the jBPM definition itself.
		assertEquals(0, new AgentCommon(dbContext).getModuleAgent(leave, 0, 0, 0, null, null, null).size());
		assertEquals(0, new AgentCommon(dbContext).getInstanceAgent(id, 0, 0, 0, null, null, null).size());
		assertEquals(0, new ProcessNodeManage(dbContext).getSignedUser(id, 0).size());
		assertFalse(new ProcessInstanceManage(dbContext).getAllProcessInstance().contains(id));
		assertNull(dbContext.getGraphSession().getProcessDefinition(leave));
	}

	@Test
	public void nodesOfTheTemplateAndOfAUser() {
		ProcessDefinitionManage processDefinitionManage = new ProcessDefinitionManage(dbContext);
		assertEquals(3, processDefinitionManage.getNodesByProcessDefinitionID(leave).size());
		// manager's node is approve, and its swimlane name reaches the caller through getActor.
		assertEquals("manager", ((ProcessTask) processDefinitionManage.getNodeByUser(manager.getId(), leave).get(0)).getActor().getActorName());
		assertEquals("[record]", names(processDefinitionManage.getNodeByUser(clerk.getId(), leave)).toString());
		try {
			processDefinitionManage.getNodesByProcessDefinitionID(0);
			fail("zero id");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void templatesAUserMayStartAsActorPooledActorOrModuleAgent() throws Exception {
		ProcessDefinitionManage processDefinitionManage = new ProcessDefinitionManage(dbContext);
		// manager is a direct actor and other and clerk are pooled actors, so each sees the
		// template; starter sees it only when the second argument is true.
		assertTrue(ids(processDefinitionManage.getProcessDefitionByUser(manager.getId(), false)).contains(leave));
		assertTrue(ids(processDefinitionManage.getProcessDefitionByUser(other.getId(), false)).contains(leave));
		assertTrue(ids(processDefinitionManage.getProcessDefitionByUser(clerk.getId(), false)).contains(leave));
		assertFalse(ids(processDefinitionManage.getProcessDefitionByUser(starter.getId(), false)).contains(leave));
		assertTrue(ids(processDefinitionManage.getProcessDefitionByUser(starter.getId(), true)).contains(leave));
		// A second template with starter as its only pooled clerk; starter reaches it through the
		// record node alone.
		long alone = deployLeave(dbContext, manager, starter);
		assertTrue(ids(processDefinitionManage.getProcessDefitionByUser(starter.getId(), false)).contains(alone));
		assertEquals("[record]", names(processDefinitionManage.getNodeByUser(starter.getId(), alone)).toString());
		Date today = new Date();
		// Once starter stands in for manager, starter reaches leave through manager's approve node
		// instead of any own node.
		new AgentCommon(dbContext).addModuleAgent(leave, manager.getId(), starter.getId(), today, today);
		assertTrue(ids(processDefinitionManage.getProcessDefitionByUser(starter.getId(), false)).contains(leave));
		assertEquals("[approve]", names(processDefinitionManage.getNodeByUser(starter.getId(), leave)).toString());
	}
}
