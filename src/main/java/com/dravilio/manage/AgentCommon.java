/*
 * Creates, checks, deletes and queries delegation records, each tied either to a template node or
 * to an instance task. A system log entry is written after each save or delete, and an error log
 * entry is written before any failure is rethrown as unchecked. addModuleAgent and
 * addInstanceAgent find the nodes the original handler takes part in and build one record per
 * node, passing each through addAgent. addAgent first runs isValidAgent, which checks both users,
 * the date order and, by exact runtime class, the node and duplicate rules, and only then hands
 * the record to AgentSession. deleteInstanceAgentByInstanceID looks the records up through
 * getInstanceAgent and removes them one at a time.
 */
package com.dravilio.manage;

import com.dravilio.define.ProcessDefinitionManage;
import com.dravilio.exception.DataExistException;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.exception.Message;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ErrorLog;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.manage.hibernate.AgentSession;
import com.dravilio.query.ProcessNodeManage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AgentCommon implements Serializable
{
	/* 版本号 */
	private static final long serialVersionUID = 1L;
	/* 日志 */
	LogManage logger =null;
	/* 数据库操作类 */
	protected AgentSession agentSession = null;
	/* 数据库上下文 */
	private DBContext dbContext = null;

	/**
	 * 构造函数
	 *
	 * @param context 数据库
	 */
	public AgentCommon(DBContext context)
	{
		this.dbContext = context;
		this.agentSession = new AgentSession(dbContext);
		// The logger writes through the same DBContext as the AgentSession, so agent records and
		// their log entries share one database context.
		logger =new LogManage(new Log4DB(dbContext));
	}

	/**
	 * 添加模板代理人，原处理人到模板所有节点批量创建代理人
	 *
	 * @param moduleID 模板ID
	 * @param oldUserID 原处理人ID
	 * @param agentID 代理人ID
	 * @param startDate 代理开始时间
	 * @param endDate 代理结束时间
	 *
	 */
	public void addModuleAgent(long moduleID, long oldUserID, long agentID, Date startDate, Date endDate)
	{
		ProcessDefinitionManage pdManage = new ProcessDefinitionManage(this.dbContext);
		// The nodes the original handler is assigned to in this template are fetched; each element
		// is cast to ProcessTask below, so the list must hold only ProcessTask objects.
		List list = pdManage.getNodeByUser(oldUserID, moduleID);
		// A null list, like an empty one, adds nothing and raises no error.
		if(null != list)
		{
			for(int i =0; i < list.size(); i++)
			{

				ModuleAgent mAgent = new ModuleAgent();

				mAgent.setModuleID(moduleID);
				// The node ID stored is the task's own ID.
				mAgent.setNodeID(((ProcessTask)list.get(i)).getId());
				mAgent.setAgentID(agentID);
				mAgent.setOldUserID(oldUserID);
				mAgent.setAgentStartDate(startDate);
				mAgent.setAgentEndDate(endDate);
				mAgent.setFlag(AgentFlag.ModuleFlag);

				// Each record goes through the full validation in addAgent, so an invalid or
				// duplicate node throws and ends the loop, while records saved for earlier nodes
				// stay saved.
				this.addAgent(mAgent);
			}
		}
	}

	/**
	 * 添加实例代理人，原处理人到实例所有节点批量创建代理人
	 *
	 * @param instanceID 实例ID
	 * @param oldUserID 原处理人ID
	 * @param agentID 代理人ID
	 * @param startDate 代理开始时间
	 * @param endDate 代理结束时间
	 *
	 */
	public void addInstanceAgent(long instanceID, long oldUserID, long agentID, Date startDate, Date endDate)
	{
		//取得此流程实例的所有节点
		ProcessNodeManage pnManage = new ProcessNodeManage(this.dbContext);
		// Every node of the instance is fetched first and then filtered down to the nodes whose
		// operating users include oldUserID.
		List list = pnManage.getAllNode(instanceID);

		//将原处理人参与处理的节点取出来
		List nodes = new ArrayList();

		if(list != null)
		{
			for(int i=0; i<list.size(); i++)
			{
				ProcessTask processTask = (ProcessTask)list.get(i);

				List ls = pnManage.getNodeOpUser(instanceID, processTask.getId());

				// contains(oldUserID) autoboxes the long to a Long, so a match needs the list to
				// hold Long values equal to it.
				if(ls != null && ls.contains(oldUserID))
				{
					nodes.add(processTask);
				}
			}
		}

		//给每个节点批量添加代理人
		list = nodes;
		// When no node qualifies, the loop runs zero times and nothing is saved.
		for(int i = 0; i < list.size(); i++)
		{

			InstanceAgent iAgent = new InstanceAgent();

			iAgent.setInstanceID(instanceID);
			iAgent.setTaskID(((ProcessTask)list.get(i)).getId());
			iAgent.setAgentID(agentID);
			iAgent.setOldUserID(oldUserID);
			iAgent.setAgentStartDate(startDate);
			iAgent.setAgentEndDate(endDate);
			iAgent.setFlag(AgentFlag.InstanceFlag);

			// As in addModuleAgent, the first node that fails validation throws and stops the
			// remaining nodes from being added.
			this.addAgent(iAgent);
		}
	}

	/**
	 * 添加模板或实例代理人，模板添加时为模板ID，原处理人ID
	 * 实例添加时为实例ID，原处理人ID
	 *
	 * @param agent 代理人对象
	 *
	 */
	public void addAgent(Agent agent)
	{
		// Validation runs outside the try, so its IllegalArgumentException, DataNotExistException
		// or DataExistException reaches the caller directly, with no error log entry.
		isValidAgent(agent);

		try
		{
			// The exact class is compared rather than using instanceof, so an object of any other
			// class, a subclass included, matches neither branch and is neither saved nor logged.
			if(ModuleAgent.class == agent.getClass())
			{
				agentSession.saveModuleAgent((ModuleAgent)agent);
				ISC_SystemLog log=new ISC_SystemLog();
				log.setAction("新增模板代理人");
				log.setlogmessage("原处理人="+agent.getOldUserID()+",代理人="+agent.getAgentID());
				logger.write(log);
			}
			else if(InstanceAgent.class == agent.getClass())
			{
				agentSession.saveInstanceAgent((InstanceAgent)agent);
				ISC_SystemLog log=new ISC_SystemLog();
				log.setAction("新增实例代理人");
				log.setlogmessage("原处理人="+agent.getOldUserID()+",代理人="+agent.getAgentID());
				logger.write(log);
			}
		}
		catch(Exception ex)
		{

			// A failure in the save or in the system log write is recorded with this class and
			// method name, then rethrown wrapped in RuntimeException.
			ISC_ErrorLog log=new ISC_ErrorLog();
			log.setclassname(this.getClass().getName());
			log.setMethod("addAgent");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 删除(模板)代理人
	 *
	 * @param moduleID 模板ID
	 * @param nodeID 模板节点ID
	 * @param oldUserID 原处理人ID
	 *
	 */
	public void deleteModuleAgent(long moduleID, long nodeID, long oldUserID)
	{
		// Zero is treated as an unset ID; nodeID is not checked and goes to the session as given.
		if(0L == moduleID)
			throw new IllegalArgumentException(Message.getMessage("WFME0002","模板ID"));

		if(0L == oldUserID)
			throw new IllegalArgumentException(Message.getMessage("WFME0002","用户ID"));

		try
		{
			agentSession.deleteModuleAgent(moduleID, nodeID, oldUserID);

			ISC_SystemLog log=new ISC_SystemLog();
			log.setAction("删除模板代理人");
			log.setlogmessage("模板ID="+moduleID+",模板节点ID="+nodeID+",原处理人="+oldUserID);
			logger.write(log);

		}
		catch(Exception ex)
		{
			ISC_ErrorLog log=new ISC_ErrorLog();
			log.setclassname(this.getClass().getName());
			log.setMethod("deleteModuleAgent");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 删除(模板,对象)代理人
	 * @param moduleAgent 模板代理人
	 *
	 */
	public void deleteModuleAgent(ModuleAgent moduleAgent)
	{
		try
		{
			// Unlike the ID-based overload, this one does no argument checks before the session
			// call.
			agentSession.deleteModuleAgent(moduleAgent);

			ISC_SystemLog log=new ISC_SystemLog();
			log.setAction("删除模板代理人");
			log.setlogmessage("模板ID="+moduleAgent.getModuleID()+",原处理人="+moduleAgent.getOldUserID()+",代理人="+moduleAgent.getAgentID());
			logger.write(log);
		}
		catch(Exception ex)
		{
			ISC_ErrorLog log=new ISC_ErrorLog();
			log.setclassname(this.getClass().getName());
			log.setMethod("deleteModuleAgent");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 删除实例代理人
	 *
	 * @param instanceID 实例ID
	 * @param taskID 实例节点ID
	 * @param oldUserID 原处理人ID
	 *
	 */
	public void deleteInstanceAgent(long instanceID, long taskID, long oldUserID)
	{
		// Zero is treated as an unset ID; taskID is not checked and goes to the session as given.
		if(0L == instanceID)
			throw new IllegalArgumentException(Message.getMessage("WFME0002","实例ID"));

		if(0L == oldUserID)
			throw new IllegalArgumentException(Message.getMessage("WFME0002","用户ID"));

		try
		{
			agentSession.deleteInstanceAgent(instanceID, taskID, oldUserID);

			ISC_SystemLog log=new ISC_SystemLog();
			log.setAction("删除实例代理人");
			log.setlogmessage("实例ID="+instanceID+",实例节点ID="+taskID+",原处理人="+oldUserID);
			logger.write(log);
		}
		catch(Exception ex)
		{
			ISC_ErrorLog log=new ISC_ErrorLog();
			log.setclassname(this.getClass().getName());
			log.setMethod("deleteInstanceAgent");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 删除实例代理人
	 *
	 * @param instanceAgent 实例代理人
	 *
	 */
	public void deleteInstanceAgent(InstanceAgent instanceAgent)
	{
		try
		{
			// Unlike the ID-based overload, this one does no argument checks before the session
			// call.
			agentSession.deleteInstanceAgent(instanceAgent);

			ISC_SystemLog log=new ISC_SystemLog();
			log.setAction("删除实例代理人");
			log.setlogmessage("实例ID="+instanceAgent.getInstanceID()+",原处理人="+instanceAgent.getOldUserID()+",代理人="+instanceAgent.getAgentID());
			logger.write(log);
		}
		catch(Exception ex)
		{
			ISC_ErrorLog log=new ISC_ErrorLog();
			log.setclassname(this.getClass().getName());
			log.setMethod("deleteInstanceAgent");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 获取代理人列表
	 *
	 * @param moduleID 模板ID
	 * @param nodeID 模板节点ID
	 * @param oldUserID 原处理人ID
	 * @param agentID 代理人ID
	 * @param startDate 代理开始时间
	 * @param endDate 代理结束时间
	 * @param flag 模板，实例标识
	 *
	 * @return 查询代理人列表
	 *
	 */
	public List getModuleAgent(long moduleID, long nodeID, long oldUserID, long agentID, Date startDate, Date endDate, String flag)
	{
		List list = null;

		// This is a pass-through: how zeros, nulls and the flag act as filters is decided by
		// AgentSession, and no log entry is written.
		list = agentSession.getModuleAgent(moduleID, nodeID, oldUserID, agentID, startDate, endDate, flag);

		return list;
	}

	/**
	 * 获取代理人列表
	 *
	 * @param instanceID 实例ID
	 * @param taskID 实例节点ID
	 * @param oldUserID 原处理人ID
	 * @param agentID 代理人ID
	 * @param startDate 代理开始时间
	 * @param endDate 代理结束时间
	 * @param flag 模板，实例节点标识
	 *
	 * @return 代理人列表
	 *
	 */
	public List getInstanceAgent(long instanceID, long taskID, long oldUserID, long agentID, Date startDate, Date endDate, String flag)
	{
		List list = null;

		list = agentSession.getInstanceAgent(instanceID, taskID, oldUserID, agentID, startDate, endDate, flag);

		return list;
	}

	/**
	 * 依据实例ID删除实例代理人信息
	 *
	 * @param id 实例ID
	 *
	 */
	public void deleteInstanceAgentByInstanceID(long id)
	{
		//按实例id，查询所有实例代理人信息（多条）
		List instanceAgents = getInstanceAgent(id, 0L, 0L, 0L, null, null, null);
		//删除查询到的所有的实例代理人信息
		if(instanceAgents != null)
		{
			// The query sets only the instance ID, with zeros and nulls elsewhere. Each element is
			// cast to InstanceAgent and deleted and logged by a separate call, so a failure
			// partway throws after the earlier records have already been passed to the session.
			for(int j=0; j<instanceAgents.size(); j++)
			{
				InstanceAgent instanceAgent = (InstanceAgent)instanceAgents.get(j);
				deleteInstanceAgent(instanceAgent);
			}
		}
	}

	/**
	 * 增加模板/实例代理人的判断
	 *
	 * @param agent 代理人对象
	 *
	 */
	private void isValidAgent(Agent agent)
	{
		//判断代理人对象是否存在
		if(null == agent)
			throw new IllegalArgumentException(Message.getMessage("WFME0002","代理人对象为空"));

		//判断代理人和原处理人是否相同
		if(agent.agentID == agent.oldUserID)
			throw new IllegalArgumentException(Message.getMessage("WFME0002","代理人和原处理人相同"));

		//判断代理人是否存在
		if(null == agentSession.checkUserID(agent.agentID))
			throw new DataNotExistException(Message.getMessage("WFME0001","代理人ID"));

		//判断原处理人是否存在
		if(null == agentSession.checkUserID(agent.oldUserID))
			throw new DataNotExistException(Message.getMessage("WFME0001","原处理人ID"));

		//判断代理开始时间是否早于代理结束时间
		int result = 0;

		// Both dates must be non-null, since compareTo throws NullPointerException on either null.
		// Equal dates give 0 and pass; only a start after the end is rejected, e.g. start 10:00
		// and end 09:00 give a positive result.
		result = agent.agentStartDate.compareTo(agent.agentEndDate);
		if(0 < result)
			throw new IllegalArgumentException(Message.getMessage("WFME0002","代理结束时间小于代理开始时间"));

		// Node existence and duplicate checks run only for the two exact classes; any other Agent
		// class gets only the user and date checks.
		if(ModuleAgent.class == agent.getClass())
		{
			//判断是否增加模板代理人
			checkModuleAgent((ModuleAgent)agent);
		}
		else if(InstanceAgent.class == agent.getClass())
		{
			//判断是否增加实例代理人
			checkInstanceAgent((InstanceAgent)agent);
		}
	}

	/**
	 * 增加模板代理人的判断
	 *
	 * @param moduleAgent 模板代理人对象
	 *
	 */
	private void checkModuleAgent(ModuleAgent moduleAgent)
	{
		//判断模板ID和模板节点ID是否存在
		if(null == agentSession.checkModuleNodeID(moduleAgent.moduleID, moduleAgent.nodeID))
			throw new DataNotExistException(Message.getMessage("WFME0001","模板ID + 模板节点ID"));

		//判断此模板代理人信息是否存在
		if(null != agentSession.checkModuleAgent(moduleAgent))
			throw new DataExistException(Message.getMessage("WFME0003","模板代理人对象"));
	}

	/**
	 * 增加实例代理人的判断
	 *
	 * @param instanceAgent 实例代理人对象
	 *
	 */
	private void checkInstanceAgent(InstanceAgent instanceAgent)
	{
		//判断实例ID和实例节点ID是否存在
		if(null == agentSession.checkInstanceTaskID(instanceAgent.instanceID, instanceAgent.taskID))
			throw new DataNotExistException(Message.getMessage("WFME0001","实例ID + 实例节点ID"));

		//判断此实例代理人信息是否存在
		if(null != agentSession.checkInstanceAgent(instanceAgent))
			throw new DataExistException(Message.getMessage("WFME0003","实例代理人对象"));
	}
}
