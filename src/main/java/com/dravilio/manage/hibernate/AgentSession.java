/*
 * Checks and maintains delegation records, where an agent acts for an original user, at two
 * scopes: a process definition or one of its tasks (ModuleAgent), and a process instance or one of
 * its tasks (InstanceAgent). The check methods look up users, definitions, instances and tasks, or
 * find an existing record whose period overlaps a new one, and return the match or null; the save
 * methods store a record without running those checks. Lookups and deletes build HQL at run time,
 * where a zero id or null value drops its condition, and every call uses the session the shared
 * DBContext returns at that moment.
 */
package com.dravilio.manage.hibernate;

import com.dravilio.hibernate.DBContext;
import com.dravilio.manage.AgentFlag;
import com.dravilio.manage.InstanceAgent;
import com.dravilio.manage.ModuleAgent;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;

/**
 * 流程给人员设置代理业务逻辑类
 *
 */
public class AgentSession {
	/**
	 * Set once by the constructor; each method asks it for the current Hibernate session, so all
	 * work joins whatever session the context holds.
	 */
	DBContext dbContext = null;
	
	public AgentSession(DBContext dbContext){
		this.dbContext = dbContext;
	}
	public void saveModuleAgent(ModuleAgent agent) {
		dbContext.getSession().save(agent);
	}
	public void saveInstanceAgent(InstanceAgent agent) {
		dbContext.getSession().save(agent);
	}
		
	/**
	 * 验证ID，Module，Instance ，Task ID等信息
	 */
	// 验证用户ID是否有效
	public Object checkUserID(long userID){
		// Only users with status '1' count; the result is the User or null.
		Query query = dbContext.getSession().createQuery("select u from com.dravilio.organize.User as u where u.id = :userID and u.status = '1'");
		query.setLong("userID",userID);
		return query.uniqueResult();
	}
	
	// 验证模块ID 节点ID 是否有效
	public Object checkModuleNodeID(long moduleID,long nodeID){
		// A nodeID of 0 checks only the process definition; any other value needs a Task with that
		// id belonging to definition moduleID, so the result is a ProcessDefinition, a Task or
		// null.
		String sql = "";
		if(0 == nodeID){
			sql = "select p from org.jbpm.graph.def.ProcessDefinition as p where p.id = :moduleID";
		}else{
			sql = "select n from org.jbpm.taskmgmt.def.Task as n where n.id = :nodeID and n.processDefinition = :moduleID";
		}
		Query query = dbContext.getSession().createQuery(sql);
		query.setLong("moduleID",moduleID);
		// The nodeID parameter exists only in the second query, and Hibernate rejects binding a
		// name the query lacks, so this test must mirror the one above.
		if(0 != nodeID){
			query.setLong("nodeID",nodeID);
		}
		return query.uniqueResult();
	}
	
	//验证 实例 及 任务 ID 是否有效 
	public Object checkInstanceTaskID(long instanceID,long taskID){
		String sql = "";
		// With taskID 0 only the instance must exist; otherwise the task must belong to the same
		// process definition as the instance, joined through the definition id.
		if(0 == taskID){
			sql = "select p from org.jbpm.graph.exe.ProcessInstance as p where p.id = :instanceID";
		}else{
			sql = "select t from org.jbpm.graph.def.ProcessDefinition pd, org.jbpm.graph.exe.ProcessInstance pi, org.jbpm.taskmgmt.def.Task t where pd.id = pi.processDefinition and pd.id = t.processDefinition and pi.id = :instanceID and t.id = :taskID";
		}
		Query query = dbContext.getSession().createQuery(sql);
		query.setLong("instanceID",instanceID);
		if(0 != taskID){
			query.setLong("taskID",taskID);
		}
		return query.uniqueResult();
	}
	
	/**
	 * 验证模块 代理人员信息是否存在
	 */
	public Object checkModuleAgent(ModuleAgent moduleagent){
		String sql = "";
		// The four date clauses match an existing record that holds the new end, holds the new
		// start, encloses both, or lies inside, boundary days included. For example, an existing
		// 1st–10th and a new 5th–15th or 10th–15th match on the second clause. More than one match
		// makes uniqueResult throw.
		sql = "select m from com.dravilio.manage.ModuleAgent as m where m.moduleID = :moduleID and m.nodeID = :nodeID and m.agentID = :agentID and m.oldUserID = :userID and ((m.agentStartDate <= :end and m.agentEndDate >= :end) or (m.agentStartDate <= :start and m.agentEndDate >= :start) or (m.agentStartDate <= :start and m.agentEndDate >= :end) or (m.agentStartDate >= :start and m.agentEndDate <= :end))";
		Query query = dbContext.getSession().createQuery(sql);
		// All four ids must match, so the same agent for the same user at another node is not
		// counted as a clash.
		query.setLong("moduleID",moduleagent.getModuleID());
		query.setLong("nodeID",moduleagent.getNodeID());
		query.setLong("agentID",moduleagent.getAgentID());
		query.setLong("userID",moduleagent.getOldUserID());
		query.setDate("start",moduleagent.getAgentStartDate());
		query.setDate("end",moduleagent.getAgentEndDate());
		return query.uniqueResult();
	}
	
	/**
	 * 验证实例 代理人员信息是否存在
	 */
	public Object checkInstanceAgent(InstanceAgent instanceagent){
		String sql = "";
		// Same overlap test as checkModuleAgent, keyed on instance and task instead of module and
		// node.
		sql = "select i from com.dravilio.manage.InstanceAgent as i where i.instanceID = :instanceID and i.taskID = :taskID and i.agentID = :agentID and i.oldUserID = :userID and ((i.agentStartDate <= :end and i.agentEndDate >= :end) or (i.agentStartDate <= :start and i.agentEndDate >= :start) or (i.agentStartDate <= :start and i.agentEndDate >= :end) or (i.agentStartDate >= :start and i.agentEndDate <= :end))";
		Query query = dbContext.getSession().createQuery(sql);
		query.setLong("instanceID",instanceagent.getInstanceID());
		query.setLong("taskID",instanceagent.getTaskID());
		query.setLong("agentID",instanceagent.getAgentID());
		query.setLong("userID",instanceagent.getOldUserID());
		query.setDate("start",instanceagent.getAgentStartDate());
		query.setDate("end",instanceagent.getAgentEndDate());
		return query.uniqueResult();
	}
	
	//调用hibernate方法，通过ID获取记录
	public ModuleAgent loadModuleAgent(long moduleAgentid){
		// load may return an uninitialised proxy without reading the database, so a missing id
		// shows up as an ObjectNotFoundException only when the proxy is first used.
		return (ModuleAgent)dbContext.getSession().load(ModuleAgent.class,moduleAgentid);
	}
	
	public InstanceAgent loadInstanceAgent(long instanceAgentid){
		return (InstanceAgent)dbContext.getSession().load(InstanceAgent.class,instanceAgentid);
	}
	
	/**
	 * 删除 模块代理人员信息
	 */
	public void deleteModuleAgent(long moduleID, long nodeID, long userID){

		// A nodeID of 0 removes only that user's whole-module records; a nonzero nodeID removes
		// only that node's node-level records, so one call never deletes both kinds. Flag
		// constants go into the query text, while ids are bound.
		String sql = "delete from com.dravilio.manage.ModuleAgent as m where m.moduleID = :moduleID and m.oldUserID = :userID ";
		if(0 != nodeID){
			sql += "and m.nodeID = :nodeID " + //节点ID
					"and m.flag = '" + AgentFlag.ModuleNodeFlag + "'";
		}else{
			sql += "and m.flag = '" + AgentFlag.ModuleFlag + "'";
		}
		Query query = dbContext.getSession().createQuery(sql);
		query.setLong("moduleID", moduleID);
		query.setLong("userID", userID);
		if(0 != nodeID){
			query.setLong("nodeID", nodeID);
		}
		// A bulk HQL delete runs directly in the database, so ModuleAgent objects already loaded
		// in this session stay in it.
		query.executeUpdate();
	}	
	
	public void deleteModuleAgent(ModuleAgent moduleAgent){
		dbContext.getSession().delete(moduleAgent);
	}
	
	/**
	 * 删除 实例代理人员信息
	 */
	public void deleteInstanceAgent(long instanceID,long taskID,long userID){

		// Mirrors the module delete: taskID 0 selects the instance-wide flag, a nonzero taskID
		// that task's records with the task flag.
		String sql = " delete from com.dravilio.manage.InstanceAgent as i " +
						" where i.instanceID = :instanceID " +
						" and i.oldUserID = :userID ";
		if(0 != taskID){
			sql += " and i.taskID = :taskID" + //任务ID
					" and i.flag = '" + AgentFlag.InstanceTaskFlag + "'";
		}else{
			sql += " and i.flag = '" + AgentFlag.InstanceFlag + "' ";
		}
		Query query = dbContext.getSession().createQuery(sql);
		query.setLong("instanceID", instanceID);
		query.setLong("userID", userID);
		if(0 != taskID){
			query.setLong("taskID", taskID);
		}
		query.executeUpdate();
	}	
	
	public void deleteInstanceAgent(InstanceAgent instanceAgent){
		dbContext.getSession().delete(instanceAgent);
	}
	
	/**
	 * 通过流程ID,节点ID,代理人ID 检索模块代理人员记录
	 */	
	public List getModuleAgent(long moduleID, long nodeID, long userID, long agentID, java.util.Date start, java.util.Date end,String flag){
		List list = null;
				
		String sql = "";
		
		// '1 = 1' lets every optional filter begin with 'and'. A zero id or null date or flag
		// leaves that filter out, so all zeros and nulls list every ModuleAgent.
		sql = "select m from com.dravilio.manage.ModuleAgent as m where 1 = 1 ";
		if(0 != userID){
			sql += " and m.oldUserID = :userID";//原操作人 ID userID
		}
		if(0 != moduleID){
			sql += " and m.moduleID = :moduleID" ;
		}
		if(0 != nodeID){
			sql += " and m.nodeID = :nodeID";	//节点ID
		}
		if(0 != agentID){
			sql += " and m.agentID = :agentID";//代理人ID
		}
		if(start != null){
			// Together the two date filters keep records whose period encloses the asked range:
			// the record must start no later than start and end no earlier than end.
			sql += " and m.agentStartDate <= :start";
		}
		if(end != null){
			sql += " and m.agentEndDate >= :end";
		}
		if(flag != null){
			sql += " and m.flag = :flag";
		}
		Query query = dbContext.getSession().createQuery(sql);
		if(0 != userID){
			query.setLong("userID",userID);//用户ID
		}
		if(0 != moduleID){
			query.setLong("moduleID",moduleID);//流程ID
		}
		if(0 != nodeID){
			query.setLong("nodeID",nodeID);	//节点ID
		}
		if(0 != agentID){
			query.setLong("agentID",agentID);//代理人ID
		}
		if(start != null){
			// The start keeps its day but its time becomes 23:59:59 (milliseconds untouched), so a
			// caller's start of 09:30 or 18:00 binds the same value.
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(start);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			query.setDate("start",calendar.getTime());
		}
		if(end != null){
			query.setDate("end",end);
		}
		if(flag != null){
			query.setString("flag",flag);
		}
		list = query.list();
		return list;
	}	
	
	/**
	 * 通过流程ID,任务ID,代理人ID 检索实例代理人员记录
	 */	
	public List getInstanceAgent(long instanceID, long taskID, long userID, long agentID, java.util.Date start, java.util.Date end,String flag){
		List list = null;
				
		String sql = "";
		
		// Same optional-filter scheme as getModuleAgent, over InstanceAgent with instance and task
		// in place of module and node.
		sql = "select i from com.dravilio.manage.InstanceAgent as i where 1 = 1 ";
		if(0 != userID){
			sql += " and i.oldUserID = :userID";//原操作人 ID userID
		}
		if(0 != instanceID){
			sql += " and i.instanceID = :instanceID" ;
		}
		if(0 != taskID){
			sql += " and i.taskID = :taskID";	//任务ID
		}
		if(0 != agentID){
			sql += " and i.agentID = :agentID";//代理人ID
		}
		if(start != null){
			sql += " and i.agentStartDate <= :start";
		}
		if(end != null){
			sql += " and i.agentEndDate >= :end";
		}
		if(flag != null){
			sql += " and i.flag = :flag";
		}
		Query query = dbContext.getSession().createQuery(sql);
		if(0 != userID){
			query.setLong("userID",userID);//用户ID
		}
		if(0 != instanceID){
			query.setLong("instanceID",instanceID);//流程ID
		}
		if(0 != taskID){
			query.setLong("taskID",taskID);	//任务ID
		}
		if(0 != agentID){
			query.setLong("agentID",agentID);//代理人ID
		}
		if(start != null){
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(start);
			calendar.set(Calendar.HOUR_OF_DAY, 23);
			calendar.set(Calendar.MINUTE, 59);
			calendar.set(Calendar.SECOND, 59);
			query.setDate("start",calendar.getTime());
		}
		if(end != null){
			query.setDate("end",end);
		}
		if(flag != null){
			query.setString("flag",flag);
		}
		list = query.list();
		return list;
	}	

}
