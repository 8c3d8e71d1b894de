package com.dravilio.manage;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.exception.DataExistException;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.hibernate.DBContext;
import com.dravilio.organize.User;
import com.dravilio.query.ProcessInstanceManage;
import com.dravilio.query.ProcessNodeManage;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class AgentCommonTest {

	private DBContext dbContext;
	private AgentCommon agentCommon;
	private User starter;
	private User manager;
	private User agent;
	private long department;
	private long leave;
	private long approve;
	private Date today = new Date();

	@Before
	public void deploy() throws Exception {
		dbContext = new DBContext();
		agentCommon = new AgentCommon(dbContext);
		starter = Workflow.addUser(dbContext, "starter");
		manager = Workflow.addUser(dbContext, "manager");
		agent = Workflow.addUser(dbContext, "agent");
		department = Workflow.addDepartment(dbContext, "dept", 0).getID();
		leave = Workflow.deployLeave(dbContext, manager, Workflow.addUser(dbContext, "clerk"), starter);
		approve = dbContext.getGraphSession().getProcessDefinition(leave).getTaskMgmtDefinition().getTask("approve").getId();
	}

	@After
	public void close() {
		dbContext.close();
	}

	private void reopen() {
		dbContext.commitAndNewTransaction();
		dbContext.close();
		dbContext = new DBContext();
		agentCommon = new AgentCommon(dbContext);
	}

	private static Date daysFromNow(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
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

	private void refused(ModuleAgent moduleAgent, Class refusal) {
		try {
			agentCommon.addAgent(moduleAgent);
			fail("accepted " + refusal.getSimpleName());
		} catch (RuntimeException expected) {
			assertEquals(refusal, expected.getClass());
		}
	}

	@Test
	public void moduleAgentsAreCopiedToInstancesAndTakeTheirUsersPlace() {
		agentCommon.addModuleAgent(leave, manager.getId(), agent.getId(), today, daysFromNow(5));
		List moduleAgents = agentCommon.getModuleAgent(leave, 0, manager.getId(), agent.getId(), today, today, AgentFlag.ModuleFlag);
		assertEquals(1, moduleAgents.size());
		assertEquals(approve, ((ModuleAgent) moduleAgents.get(0)).getNodeID());

		ISC_ProcessInstance instance = new ProcessInstanceManage(dbContext).creatProcessInstance(leave, starter.getId(), department);
		List instanceAgents = agentCommon.getInstanceAgent(instance.getId(), approve, manager.getId(), 0, null, null, AgentFlag.InstanceFlag);
		assertEquals(1, instanceAgents.size());
		assertEquals(agent.getId(), ((InstanceAgent) instanceAgents.get(0)).getAgentID());

		ProcessNodeManage processNodeManage = new ProcessNodeManage(dbContext);
		assertEquals(Arrays.asList(agent.getId()), processNodeManage.getNodeOpUser(instance.getId(), approve));
		assertEquals(Arrays.asList(manager.getId()), processNodeManage.getNodeOpUserMinusAgent(instance.getId(), approve));

		agentCommon.deleteModuleAgent(leave, 0, manager.getId());
		agentCommon.deleteInstanceAgentByInstanceID(instance.getId());
		reopen();
		assertEquals(0, agentCommon.getModuleAgent(leave, 0, 0, 0, null, null, null).size());
		assertEquals(0, agentCommon.getInstanceAgent(instance.getId(), 0, 0, 0, null, null, null).size());
	}

	@Test
	public void instanceAgentsForEveryNodeTheUserHandles() {
		ISC_ProcessInstance instance = new ProcessInstanceManage(dbContext).creatProcessInstance(leave, starter.getId(), department);
		agentCommon.addInstanceAgent(instance.getId(), starter.getId(), agent.getId(), today, today);
		List instanceAgents = agentCommon.getInstanceAgent(instance.getId(), 0, starter.getId(), 0, null, null, null);
		assertEquals(1, instanceAgents.size());
		InstanceAgent instanceAgent = (InstanceAgent) instanceAgents.get(0);
		assertEquals(dbContext.getGraphSession().getProcessDefinition(leave).getTaskMgmtDefinition().getTask("record").getId(), instanceAgent.getTaskID());

		agentCommon.deleteInstanceAgent(instance.getId(), 0, starter.getId());
		reopen();
		assertEquals(0, agentCommon.getInstanceAgent(instance.getId(), 0, 0, 0, null, null, null).size());
	}

	@Test
	public void addAgentRefusals() {
		ModuleAgent first = moduleAgent(agent.getId(), manager.getId(), approve, daysFromNow(1), daysFromNow(10));
		agentCommon.addAgent(first);
		refused(moduleAgent(manager.getId(), manager.getId(), approve, today, today), IllegalArgumentException.class);
		refused(moduleAgent(agent.getId() + 1000, manager.getId(), approve, today, today), DataNotExistException.class);
		refused(moduleAgent(agent.getId(), manager.getId() + 1000, approve, today, today), DataNotExistException.class);
		refused(moduleAgent(agent.getId(), manager.getId(), approve, today, daysFromNow(-1)), IllegalArgumentException.class);
		refused(moduleAgent(agent.getId(), manager.getId(), approve + 1000, today, today), DataNotExistException.class);
		refused(moduleAgent(agent.getId(), manager.getId(), approve, daysFromNow(5), daysFromNow(15)), DataExistException.class);

		agentCommon.addAgent(moduleAgent(agent.getId(), manager.getId(), approve, daysFromNow(20), daysFromNow(30)));
		assertEquals(2, agentCommon.getModuleAgent(leave, approve, manager.getId(), agent.getId(), null, null, AgentFlag.ModuleNodeFlag).size());
		agentCommon.deleteModuleAgent(first);
		agentCommon.deleteModuleAgent(leave, approve, manager.getId());
		reopen();
		assertEquals(0, agentCommon.getModuleAgent(leave, 0, 0, 0, null, null, null).size());
	}
}
