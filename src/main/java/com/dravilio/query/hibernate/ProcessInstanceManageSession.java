/*
 * Answers workflow queries over jBPM process instances, ProcessInstanceInfo records and
 * InstanceAgent delegation rows, all through HQL on the session taken from the shared DBContext.
 * Most lookups return lists of instance ids, while getAllProcessInstance(long) returns loaded
 * ISC_ProcessInstance wrappers. getDealProcessInstance and getProcessInstanceByUserAndStatus
 * combine direct task or swimlane assignment with agent rows that are valid today. Instances
 * delegated to the user are added, and in getDealProcessInstance instances the user has delegated
 * away are then removed. Each agent check computes today's midnight afresh and requires
 * agentStartDate <= midnight <= agentEndDate.
 */
package com.dravilio.query.hibernate;

import com.dravilio.hibernate.DBContext;
import com.dravilio.manage.AgentFlag;
import com.dravilio.manage.ISC_ProcessInstance;
import com.dravilio.manage.ProcessInstanceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.jbpm.db.GraphSession;
import org.jbpm.db.TaskMgmtSession;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class ProcessInstanceManageSession
{
	
	
	GraphSession graphSession ;
	TaskMgmtSession taskMgmtSession ;
	
	/**
	 * Supplies the Hibernate session, graph session and task session for every method; it is set
	 * once by the constructor.
	 */
	private DBContext dbContext = null ;
	
	public ProcessInstanceManageSession(DBContext dbContext){
		this.dbContext = dbContext ;
		
	}
	

	/**
	 * Returns the matching ProcessInstanceInfo, or null when no row has this id; uniqueResult
	 * throws if more than one row matches.
	 */
	public Object checkProcessInstanceID(long processInstanceID){
		Query query = dbContext.getSession().
			createQuery("select pii from com.dravilio.manage.ProcessInstanceInfo as pii "+
						 "where pii.id = :processInstanceID ");
		query.setLong("processInstanceID",processInstanceID);
		
		return query.uniqueResult() ;

	}
	public void deleteProcessInstance(ProcessInstanceInfo processInstance){
	
		dbContext.getSession().delete(processInstance);		
	}


	
	/**
	 * Ids of jBPM instances started on or before endDate; setDate binds only the date part, so the
	 * time of day in endDate is dropped.
	 */
	public List getProcessInstanceByDate(Date endDate){
	
		Query query = dbContext.getSession().
			createQuery("select pi.id from org.jbpm.graph.exe.ProcessInstance as pi where pi.start <= :endDate ");
		query.setDate("endDate",endDate);
		return query.list();
	}
	
	
	/************************************************
	*
	*功能：取得动态查询的流程实例信息
	*参数：instanceStatus , fromDueDate , toDueDate , processDefinitionId
	*返回：List
	*
	/***********************************************/
	
	public List getProcessInstanceInfo(int instanceStatus , Date fromDueDate , Date toDueDate ,long processDefinitionId){
		
		List list = null;
		String sql = null ;
		// Both tables share the instance id as key; each optional clause appended below is bound
		// further down under the same condition, so the two conditions must stay identical or a
		// parameter is left unbound or unknown.
		sql = "select pii.id from com.dravilio.manage.ProcessInstanceInfo as pii, org.jbpm.graph.exe.ProcessInstance as pi where pii.id = pi.id "; 	
							
		if(0 != processDefinitionId){
			sql = sql + "  and pi.processDefinition = :processDefinitionId";	
		}
		if(fromDueDate != null){
			sql = sql + "  and pii.dueFinishDate >= :fromDueDate";	
		}
		if(toDueDate != null){
			sql = sql + "  and pii.dueFinishDate <= :toDueDate";	
		}
		// Status 0 applies no status filter. Active means not ended and not suspended, finish
		// means ended and suspended, cancel means not ended but suspended, and ended means ended
		// and not suspended; any other value adds nothing.
		if(instanceStatus != 0){
			if(ISC_ProcessInstance.STATUS_ACTIVE == instanceStatus){
				sql = sql + "  and pi.end is null and pi.isSuspended = '0' ";	
			}
			if(ISC_ProcessInstance.STATUS_FINISH == instanceStatus){
				sql = sql + "  and pi.end is not null and pi.isSuspended = '1' ";
			}
			if(ISC_ProcessInstance.STATUS_CANCEL == instanceStatus){
				sql = sql + "  and pi.end is null and pi.isSuspended = '1' ";
			}
			if(ISC_ProcessInstance.STATUS_ENDED == instanceStatus){
				sql = sql + "  and pi.end is not null and pi.isSuspended = '0' ";
			}
		}
		Query query = dbContext.getSession().createQuery(sql);
			
		Calendar c1 = Calendar.getInstance();
		
		if(0 != processDefinitionId){
			query.setLong("processDefinitionId",processDefinitionId);
		}
		if(fromDueDate != null){
			// fromDueDate is bound as a date only, so its time of day is ignored.
			query.setDate("fromDueDate",fromDueDate);
		}
		if(toDueDate != null){
			//截止日期取当日最后一秒
			c1.setTime(toDueDate);
			// The upper bound is moved to the last second of its day and bound as a timestamp, so
			// due dates anywhere in that day pass; for example, 10 March 00:00 becomes 10 March
			// 23:59:59.
			c1.set(Calendar.HOUR_OF_DAY,23);
			c1.set(Calendar.MINUTE,59);
			c1.set(Calendar.SECOND,59);
			query.setTimestamp("toDueDate",c1.getTime());
		}
		
		list = query.list();
		return list;
	}
	
	
	/************************************************
	*
	*功能：取得所有的流程实例
	*参数：无
	*返回：List
	*
	/***********************************************/
	public List getAllProcessInstance(){
		// Ids of every ProcessInstanceInfo row, with no status or definition filter.
		Query query = dbContext.getSession().createQuery("select pii.id from com.dravilio.manage.ProcessInstanceInfo as pii");
		List list = query.list();		
		return list; 		
	}

	
	/************************************************
	*
	*功能：取得指定流程定义的所有的流程实例
	*参数：processDefinitionId
	*返回：List（无实例时返回null）
	*
	/***********************************************/
	public List getAllProcessInstance(long processDefinitionId){
		// Each jBPM instance of the definition is reloaded by id into a new ISC_ProcessInstance
		// that shares this dbContext.
		List list = dbContext.getGraphSession().findProcessInstances(processDefinitionId);		 
		List ls = new ArrayList();
		if(list != null){
			for(int i=0 ;i < list.size(); i++){
				ISC_ProcessInstance isc_ProcessInstance = new ISC_ProcessInstance(this.dbContext);
				ProcessInstance jbpmProcessInstance  = (ProcessInstance)list.get(i);
				isc_ProcessInstance.load(jbpmProcessInstance.getId());
				ls.add(isc_ProcessInstance);
			}
		}
		// An empty result is turned into null, so callers must test for null and not for size
		// zero.
		if(ls.size()==0){
			ls=null;
		}
		return ls; 		
	}
	
	
	/************************************************
	*
	*功能：取得指定流程定义的所有的处于Active状态的流程实例
	*参数：processDefinitionId
	*返回：List
	*
	/***********************************************/
	public List getActiveProcessInstance(long processDefinitionId){
		// Uses the same active condition as STATUS_ACTIVE in getProcessInstanceInfo: end is null
		// and isSuspended is '0'.
		Query query = dbContext.getSession().
			createQuery("select pi.id from org.jbpm.graph.exe.ProcessInstance as pi where pi.processDefinition = :processDefinitionId and pi.end is null and pi.isSuspended = '0' ");
		query.setLong("processDefinitionId",processDefinitionId);
		List list =  query.list();
		
		return list ;
	
		
	
	}
	
	
	
	/*
	*功能：取得用户需要处理的流程实例
	*参数：userID、processDefinitionId(0表示不考虑指定流程定义)
	*返回：List
	*/
	public List getDealProcessInstance(long userID , long processDefinitionId ){
		
		List listUser = null ; 
		// Actor ids are matched as the decimal string of the user id.
		listUser = dbContext.getTaskMgmtSession().findTaskInstances(String.valueOf(userID)); 
		
		List listPoolUser = dbContext.getTaskMgmtSession().findPooledTaskInstances(String.valueOf(userID));
		
		
		if(listPoolUser != null && listPoolUser.size() > 0){
						
			for(int i = 0 ;i < listPoolUser.size(); i++){
				// Pooled tasks are appended into the list returned for directly assigned tasks, so
				// later loops see both kinds.
				listUser.add(listPoolUser.get(i));					
			}
		}
		
		
		List listProcessInstance = new ArrayList();
		if(listUser != null && listUser.size() > 0){
			for(int i = 0 ;i < listUser.size(); i++){
				TaskInstance taskInstance = (TaskInstance)listUser.get(i);
				// One Long per task instance is added, so an instance holding two of the user's
				// tasks appears twice.
				listProcessInstance.add(new Long(taskInstance.getTaskMgmtInstance().getProcessInstance().getId()));
			}
		}
		
		// Each task of another definition removes one occurrence of its instance id; because every
		// task added exactly one occurrence, all copies of instances from other definitions are
		// gone after this loop.
		if(0L != processDefinitionId){
			for(int i = 0 ;i < listUser.size(); i++){
				TaskInstance taskInstance = (TaskInstance)listUser.get(i);
				if(taskInstance.getTaskMgmtInstance().getProcessInstance().getProcessDefinition().getId() != processDefinitionId){
					listProcessInstance.remove(new Long(taskInstance.getTaskMgmtInstance().getProcessInstance().getId()));
				}
			}
		}
		//添加针对本人的流程实例智能代理信息
		List listAgent = getProcessInstanceByAgentID(userID, processDefinitionId);
		// Instances delegated to the user today are added only when absent, so they do not create
		// duplicates.
		if(listAgent != null && listAgent.size()>0){
			for(int i=0; i<listAgent.size(); i++){
				if(!listProcessInstance.contains(listAgent.get(i))){
					listProcessInstance.add(listAgent.get(i));
				}
			}
		}
		//去除本人已被智能代理的流程实例
		List listOldUser = getProcessInstanceByOldUserID(userID, processDefinitionId);
		// Runs after the agent additions, so an instance that is both delegated to and away from
		// the user has its first occurrence removed.
		if(listOldUser != null && listOldUser.size()>0){
			for(int i=0; i<listOldUser.size(); i++){
				if(listProcessInstance.contains(listOldUser.get(i))){
					listProcessInstance.remove(listOldUser.get(i));
				}
			}
		}
		
		return listProcessInstance;
	}
		
	
	/************************************************
	*
	*功能：从流程实例ID集合中保留用户参与（或作为智能代理参与）的流程实例
	*参数：userID、list（流程实例ID集合）
	*返回：List
	*
	/***********************************************/	
	public List getProcessInstanceByUserAndStatus(long userID , List list){
		
		
		// Filters the caller's list in place and returns the same object; its elements must be
		// Long. The i-- after a removal makes the element shifted into slot i be checked next. An
		// id stays if either direct participation or an agent row valid today exists.
		for(int i=0 ; i < list.size(); i++){
			if( ! isJoinProcessInstance(userID,((Long)list.get(i)).longValue() ) 
				&& ! isAgentJoinProcessInstance(userID,((Long)list.get(i)).longValue() ) ) {
				list.remove(list.get(i));
				i--;
			}
		}				  
		return list ;
	}
	
	/************************************************
	*
	*功能：取得用户在处理的流程实例涉及的节点
	*参数：userID,processInstanceID
	*返回：List
	*
	/***********************************************/	
	public List getProcessNodeByUser(long userID,long processInstanceID){
		
		Calendar startCalendar ;		
		
		
		// Selects Task definitions whose swimlane, within this instance's task management
		// definition, names the user as actor or as a member of its pool.
		Query query = dbContext.getSession().
							createQuery(" select t"+
										" from org.jbpm.taskmgmt.def.Swimlane s, org.jbpm.taskmgmt.def.Task t, org.jbpm.module.exe.ModuleInstance m "+
										" where s.taskMgmtDefinition = m.taskMgmtDefinition " +
											" and s.id = t.swimlane" +
											" and s.taskMgmtDefinition = t.taskMgmtDefinition" +
											" and m.processInstance = :processInstanceID" +
											" and (s.actorIdExpression = :userID " +
											"or s.pooledActorsExpression = :userID " +
											"or s.pooledActorsExpression like :milt_userID) ");


		query.setLong("processInstanceID",processInstanceID);
		query.setString("userID",String.valueOf(userID));
		// pooledActorsExpression is a comma-separated list: a pool of the user alone ("12") is
		// matched whole, and three patterns are run: the user in the middle, at the start, and at
		// the end. For user 12, these match "7,12,30", "12,30" and "7,12".
		query.setString("milt_userID","%,"+userID+",%");
		// The first result list is the base; the results of the later patterns are merged into it
		// without duplicates.
		List listuserNodeID = query.list();
		query.setString("milt_userID",userID+",%");
		List listuserNodeID1 = query.list();
		if(listuserNodeID1 != null){
			for(int i=0; i<listuserNodeID1.size(); i++){
				if(!listuserNodeID.contains(listuserNodeID1.get(i)))
					listuserNodeID.add(listuserNodeID1.get(i));
			}
		}
		query.setString("milt_userID","%,"+userID);
		List listuserNodeID2 = query.list();
		if(listuserNodeID2 != null){
			for(int i=0; i<listuserNodeID2.size(); i++){
				if(!listuserNodeID.contains(listuserNodeID2.get(i)))
					listuserNodeID.add(listuserNodeID2.get(i));
			}
		}		
		//得到当日代理人智能代理相应的流程节点
		query = dbContext.getSession().
						createQuery(" select t"+
									" from com.dravilio.manage.InstanceAgent i,  org.jbpm.taskmgmt.def.Task t, org.jbpm.module.exe.ModuleInstance m "+
									" where i.instanceID = m.processInstance " +
										" and i.taskID = t.id  " +
										" and i.agentStartDate <= :sDate and i.agentEndDate >= :sDate " +
										" and i.instanceID = :processInstanceID" +
										" and i.agentID = :userID" +
										" and (i.flag = '" + AgentFlag.InstanceFlag + "' or i.flag ='" + AgentFlag.InstanceTaskFlag + "')" );
		// Adds tasks delegated to the user for this instance by agent rows valid today whose flag
		// is either the instance flag or the instance-task flag.
		query.setLong("processInstanceID",processInstanceID);
		query.setLong("userID", userID);
		//当日零时
		startCalendar = Calendar.getInstance();
		startCalendar.setTime(new java.util.Date());
		startCalendar.set(Calendar.HOUR_OF_DAY,0);
		startCalendar.set(Calendar.MINUTE,0);
		startCalendar.set(Calendar.SECOND,0);
		// Today at 00:00:00 is bound as a date; a row matches when its agent window covers today.
		query.setDate("sDate",startCalendar.getTime());
		
		List listAgentTaskID = query.list();
		// Agent tasks are appended only if they are not already present from the swimlane match.
		for(int i=0; i<listAgentTaskID.size(); i++){
			if(!listuserNodeID.contains(listAgentTaskID.get(i))){
				listuserNodeID.add((Task)listAgentTaskID.get(i));
			}
		}
		
		return listuserNodeID;
	}
	
	/*
	*功能：取得用户作为智能代理人时需处理的流程实例
	*参数：userID、processDefinitionId(0表示不考虑指定流程定义)
	*返回：List
	*/
	private List getProcessInstanceByAgentID(long userID , long processDefinitionId ){
		Calendar startCalendar;
		// Instance ids where the user is the agent for a task that has an open, not suspended task
		// instance in that same instance, with the agent window covering today. One id is returned
		// per matching task instance, so duplicates are possible. A non-zero processDefinitionId
		// limits the tasks to that definition.
		String sql = "select i.instanceID from com.dravilio.manage.InstanceAgent i, " +
				" org.jbpm.taskmgmt.exe.TaskInstance ti, " +
				"org.jbpm.taskmgmt.def.Task t, " +
				" org.jbpm.graph.exe.Token tk " +
				"where i.taskID = ti.task "+ 
				" and i.agentID = :userID " +
				"and ti.token = tk.id " +
				" and i.instanceID = tk.processInstance "+
				"and ti.task = t.id "+
				" and i.agentStartDate <= :sDate and i.agentEndDate >= :sDate " +
				" and ti.isSuspended != true and ti.isOpen = true ";
		if(0L != processDefinitionId){
			sql = sql + "and t.processDefinition = :processDefinitionId ";
		}
		Query query = dbContext.getSession().createQuery(sql);		
		query.setLong("userID", userID);
		//当日零时
		startCalendar = Calendar.getInstance();
		startCalendar.setTime(new java.util.Date());
		startCalendar.set(Calendar.HOUR_OF_DAY,0);
		startCalendar.set(Calendar.MINUTE,0);
		startCalendar.set(Calendar.SECOND,0);
		query.setDate("sDate",startCalendar.getTime());
		
		if(0L != processDefinitionId){
			query.setLong("processDefinitionId", processDefinitionId);
		}
		List listInstanceAgent = query.list();		
		return listInstanceAgent;
	}
	
	/*
	*功能：取得用户作为代理旧人的流程实例（已被智能代理）
	*参数：userID、processDefinitionId(0表示不考虑指定流程定义)
	*返回：List
	*/
	private List getProcessInstanceByOldUserID(long userID , long processDefinitionId ){
		Calendar startCalendar;
		// Same query as getProcessInstanceByAgentID but keyed on oldUserID, giving the instances
		// this user has delegated to someone else for today.
		String sql = "select i.instanceID from com.dravilio.manage.InstanceAgent i, " +
				" org.jbpm.taskmgmt.exe.TaskInstance ti, " +
				"org.jbpm.taskmgmt.def.Task t, " +
				" org.jbpm.graph.exe.Token tk " +
				"where i.taskID = ti.task "+ 
				" and i.oldUserID = :userID " +
				"and ti.token = tk.id " +
				" and i.instanceID = tk.processInstance "+
				"and ti.task = t.id "+
				" and i.agentStartDate <= :sDate and i.agentEndDate >= :sDate " +
				" and ti.isSuspended != true and ti.isOpen = true ";
		if(0L != processDefinitionId){
			sql = sql + "and t.processDefinition = :processDefinitionId ";
		}
		Query query = dbContext.getSession().createQuery(sql);		
		query.setLong("userID", userID);
		//当日零时
		startCalendar = Calendar.getInstance();
		startCalendar.setTime(new java.util.Date());
		startCalendar.set(Calendar.HOUR_OF_DAY,0);
		startCalendar.set(Calendar.MINUTE,0);
		startCalendar.set(Calendar.SECOND,0);
		query.setDate("sDate",startCalendar.getTime());
		
		if(0L != processDefinitionId){
			query.setLong("processDefinitionId", processDefinitionId);
		}
		List listOldUser = query.list();		
		return listOldUser;
	}
	
	
	

	/*
	*功能：判断是否指定用户是否参与该流程实例
	*参数：userID、processInstancID
	*返回：boolean
	*/
	private boolean isJoinProcessInstance(long userID,long processInstanceID){
		
		
		// Uses the same three LIKE patterns as getProcessNodeByUser; results are merged without
		// removing duplicates because only emptiness decides the answer.
		Query query = dbContext.getSession().
									createQuery("select m.processInstance from org.jbpm.taskmgmt.def.Swimlane s, " +
												" org.jbpm.module.exe.ModuleInstance m  where s.taskMgmtDefinition = m.taskMgmtDefinition " +
												" and m.processInstance = :processInstanceID "+
												" and (s.actorIdExpression = :userID " +
												"or s.pooledActorsExpression = :userID " +
												"or s.pooledActorsExpression like :likeUserID) ");
		

		query.setLong("processInstanceID",processInstanceID);
		query.setString("userID",String.valueOf(userID));
		query.setString("likeUserID","%,"+userID+",%");
		List list = query.list();
		query.setString("likeUserID",userID+",%");
		List ls = query.list();
		if(ls != null){
			for(int i=0; i<ls.size(); i++){
				list.add(ls.get(i));
			}
		}
		query.setString("likeUserID","%,"+userID);
		List lis = query.list();
		if(lis != null){
			for(int i=0; i<lis.size(); i++){
				list.add(lis.get(i));
			}
		}		
		
		
		if(list != null && list.size() > 0){
			return true;
		}else{
			return false;
		}
		
	}
	
	/*
	*功能：判断是否指定用户是否参与该流程实例（作为智能代理）
	*参数：userID、processInstancID
	*返回：boolean
	*/
	private boolean isAgentJoinProcessInstance(long userID,long processInstanceID){
		Calendar startCalendar ;		
		
		// Any agent row for this instance naming the user and valid today counts; unlike
		// getProcessNodeByUser, neither flag nor task is checked.
		Query query = dbContext.getSession().
									createQuery(" select i.instanceID from com.dravilio.manage.InstanceAgent i " +
												" where i.instanceID = :processInstanceID "+
												" and i.agentID = :userID "+
												" and i.agentStartDate <= :sDate " +
												" and i.agentEndDate >= :sDate ");
		

		query.setLong("processInstanceID",processInstanceID);
		query.setLong("userID",userID);
		//当日零时
		startCalendar = Calendar.getInstance();
		startCalendar.setTime(new java.util.Date());
		startCalendar.set(Calendar.HOUR_OF_DAY,0);
		startCalendar.set(Calendar.MINUTE,0);
		startCalendar.set(Calendar.SECOND,0);
		query.setDate("sDate",startCalendar.getTime());
		
		List list = query.list();
		
		
		if(list != null && list.size() > 0){
			return true;
		}else{
			return false;
		}
		
	}
}
