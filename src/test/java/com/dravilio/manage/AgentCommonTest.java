/*
 * Checks how AgentCommon handles agents that stand in for a user on the leave process. Module
 * agents added for the whole process turn up on its approve node, are copied to a newly started
 * instance, and replace the original user as that node's operator. Instance agents are added for
 * the node that a user handles, and addAgent refuses invalid or overlapping entries with specific
 * exception types. Setup deploys the leave definition and records the approve task id that most
 * entries are keyed on. After deleting, each test calls reopen and builds a new AgentCommon before
 * checking that nothing is left.
 */
package com.dravilio.manage;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.exception.DataExistException;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.query.ProcessNodeManage;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class AgentCommonTest extends Workflow {

	private long leave;
	private long approve;
	private Date today = new Date();

	@Before
	public void deploy() throws Exception {
		leave = deployLeave(dbContext, manager, clerk, starter);
		// The approve task's id in the deployed definition serves as the node id of agent entries.
		approve = dbContext.getGraphSession().getProcessDefinition(leave).getTaskMgmtDefinition().getTask("approve").getId();
	}

	private ModuleAgent moduleAgent(long agentID, long oldUserID, long nodeID, Date start, Date end) {
		ModuleAgent moduleAgent = new ModuleAgent();
		moduleAgent.setModuleID(leave);
		moduleAgent.setNodeID(nodeID);
		moduleAgent.setAgentID(agentID);
		moduleAgent.setOldUserID(oldUserID);
		moduleAgent.setAgentStartDate(start);
		moduleAgent.setAgentEndDate(end);
		moduleAgent.setFlag(AgentFlag.ModuleNodeFlag);
		return moduleAgent;
	}

	/**
	 * Compares the exact class, so a subclass of the expected exception fails the test; fail
	 * throws an Error, which this catch does not swallow.
	 */
	private void refused(Agent agent, Class refusal) {
		try {
			new AgentCommon(dbContext).addAgent(agent);
			fail("accepted " + refusal.getSimpleName());
		} catch (RuntimeException expected) {
			assertEquals(refusal, expected.getClass());
		}
	}

	@Test
	public void moduleAgentsAreCopiedToInstancesAndTakeTheirUsersPlace() {
		AgentCommon agentCommon = new AgentCommon(dbContext);
		agentCommon.addModuleAgent(leave, manager.getId(), other.getId(), today, daysFromNow(5));
		// Added without a node, the module agent is still found with node id 0 under ModuleFlag,
		// and it carries the approve node's id.
		List moduleAgents = agentCommon.getModuleAgent(leave, 0, manager.getId(), other.getId(), today, today, AgentFlag.ModuleFlag);
		assertEquals(1, moduleAgents.size());
		assertEquals(approve, ((ModuleAgent) moduleAgents.get(0)).getNodeID());

		start(leave);
		// Starting the instance creates one instance agent on approve that stands in other for
		// manager.
		List instanceAgents = agentCommon.getInstanceAgent(instance.getId(), approve, manager.getId(), 0, null, null, AgentFlag.InstanceFlag);
		assertEquals(1, instanceAgents.size());
		assertEquals(other.getId(), ((InstanceAgent) instanceAgents.get(0)).getAgentID());

		ProcessNodeManage processNodeManage = new ProcessNodeManage(dbContext);
		// getNodeOpUser returns the agent, while getNodeOpUserMinusAgent returns the user the
		// agent replaces.
		assertEquals(Arrays.asList(other.getId()), processNodeManage.getNodeOpUser(instance.getId(), approve));
		assertEquals(Arrays.asList(manager.getId()), processNodeManage.getNodeOpUserMinusAgent(instance.getId(), approve));

		agentCommon.deleteModuleAgent(leave, 0, manager.getId());
		agentCommon.deleteInstanceAgentByInstanceID(instance.getId());
		reopen();
		agentCommon = new AgentCommon(dbContext);
		assertEquals(0, agentCommon.getModuleAgent(leave, 0, 0, 0, null, null, null).size());
		assertEquals(0, agentCommon.getInstanceAgent(instance.getId(), 0, 0, 0, null, null, null).size());
	}

	@Test
	public void instanceAgentsForEveryNodeTheUserHandles() {
		AgentCommon agentCommon = new AgentCommon(dbContext);
		start(leave);
		agentCommon.addInstanceAgent(instance.getId(), starter.getId(), other.getId(), today, today);
		List instanceAgents = agentCommon.getInstanceAgent(instance.getId(), 0, starter.getId(), 0, null, null, null);
		assertEquals(1, instanceAgents.size());
		InstanceAgent instanceAgent = (InstanceAgent) instanceAgents.get(0);
		// The single entry created for the starter is on the "record" task.
		assertEquals(dbContext.getGraphSession().getProcessDefinition(leave).getTaskMgmtDefinition().getTask("record").getId(), instanceAgent.getTaskID());
		InstanceAgent same = new InstanceAgent();
		same.setInstanceID(instance.getId());
		same.setTaskID(instanceAgent.getTaskID());
		same.setAgentID(other.getId());
		same.setOldUserID(starter.getId());
		same.setAgentStartDate(today);
		same.setAgentEndDate(today);
		// Adding an identical instance agent directly through addAgent is refused as already
		// existing.
		refused(same, DataExistException.class);

		agentCommon.deleteInstanceAgent(instance.getId(), 0, starter.getId());
		reopen();
		agentCommon = new AgentCommon(dbContext);
		assertEquals(0, agentCommon.getInstanceAgent(instance.getId(), 0, 0, 0, null, null, null).size());
	}

	@Test
	public void addAgentRefusals() {
		AgentCommon agentCommon = new AgentCommon(dbContext);
		// The first entry covers days 1 to 10 from now; the invalid cases below use today, which
		// lies before day 1, so each fails on its own check and not on an overlap.
		ModuleAgent first = moduleAgent(other.getId(), manager.getId(), approve, daysFromNow(1), daysFromNow(10));
		agentCommon.addAgent(first);
		// Agent and replaced user are the same person.
		refused(moduleAgent(manager.getId(), manager.getId(), approve, today, today), IllegalArgumentException.class);
		// Unknown agent id, unknown replaced user id, and on the line after next an unknown node
		// id, each 1000 past a known one.
		refused(moduleAgent(other.getId() + 1000, manager.getId(), approve, today, today), DataNotExistException.class);
		refused(moduleAgent(other.getId(), manager.getId() + 1000, approve, today, today), DataNotExistException.class);
		// The end date lies before the start date.
		refused(moduleAgent(other.getId(), manager.getId(), approve, today, daysFromNow(-1)), IllegalArgumentException.class);
		refused(moduleAgent(other.getId(), manager.getId(), approve + 1000, today, today), DataNotExistException.class);
		// 5 to 15 overlaps, 1 to 10 is identical, and 10 to 12 shares only day 10; all three are
		// refused, so ranges that only touch at an end still count as overlapping.
		refused(moduleAgent(other.getId(), manager.getId(), approve, daysFromNow(5), daysFromNow(15)), DataExistException.class);
		refused(moduleAgent(other.getId(), manager.getId(), approve, daysFromNow(1), daysFromNow(10)), DataExistException.class);
		refused(moduleAgent(other.getId(), manager.getId(), approve, daysFromNow(10), daysFromNow(12)), DataExistException.class);

		// 20 to 30 lies clear of 1 to 10, so it is accepted, which gives the two entries counted
		// below.
		agentCommon.addAgent(moduleAgent(other.getId(), manager.getId(), approve, daysFromNow(20), daysFromNow(30)));
		assertEquals(2, agentCommon.getModuleAgent(leave, approve, manager.getId(), other.getId(), null, null, AgentFlag.ModuleNodeFlag).size());
		// Deletes one entry by object and the rest by module, node and replaced user.
		agentCommon.deleteModuleAgent(first);
		agentCommon.deleteModuleAgent(leave, approve, manager.getId());
		reopen();
		agentCommon = new AgentCommon(dbContext);
		assertEquals(0, agentCommon.getModuleAgent(leave, 0, 0, 0, null, null, null).size());
	}
}
