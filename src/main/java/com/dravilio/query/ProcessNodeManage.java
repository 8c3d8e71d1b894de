/*
 * Answers questions about the task nodes of a jBPM process instance through the sessions of one
 * DBContext: which tasks are active, the start task and all defined tasks, which users may act on
 * a node, the form variables of a task instance, and the names of its leaving transitions. Most
 * lookups turn an instance ID into a ProcessInstance with getProcessInstance, then read its
 * definition's TaskMgmtDefinition, pairing each Task with an Actor built from the task's swimlane.
 * Users who signed (claimed) a node are kept outside jBPM and handled through ProcessNodeSession.
 * getNodeOpUser and getNodeOpUserMinusAgent both build on getNodeUser.
 */
package com.dravilio.query;

import com.dravilio.exception.DataNotExistException;
import com.dravilio.exception.Message;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.manage.AgentCommon;
import com.dravilio.manage.InstanceAgent;
import com.dravilio.manage.ProcessTask;
import com.dravilio.organize.Actor;
import com.dravilio.organize.ActorManage;
import com.dravilio.organize.DepartmentManage;
import com.dravilio.organize.User;
import com.dravilio.query.hibernate.ProcessNodeSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jbpm.context.def.VariableAccess;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.def.Transition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.taskmgmt.def.Task;
import org.jbpm.taskmgmt.def.TaskController;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * jbpm相关的节点查询，如当前节点的参与人,流程的所有节点等
 */
public class ProcessNodeManage {
	LogManage logger = null;
	TaskInstance taskInstance = null;
	ProcessNodeSession processNodeSession = null;								//hibernate操作类，用于操作JBpm中不存在是数据，如节点签收的用户
	DepartmentManage dpartmentManage = null;
	/**
	 * Every query in this class goes through this context, and the constructor hands the same
	 * context to each helper it builds.
	 */
	private DBContext dbContext = null;
	/**
	 * 构造函数
	 * @param dbContext java 数据库的上下文
	 */
	public ProcessNodeManage(DBContext dbContext){
		this.dbContext = dbContext;
		processNodeSession = new ProcessNodeSession(this.dbContext);
		dpartmentManage = new DepartmentManage(dbContext);
		logger = new LogManage(new Log4DB(dbContext));
	}
	/**
	 * 获取流程当前的节点
	 * @param instanceID long 流程实例ID
	 * @return List 节点对象的List，内部对象类型为ProcessTask 包括节点ID，节点名称等
	 */
	public List getActiveTask(long instanceID) {
	// Returns null rather than an empty list when the instance has no task instances, so callers
	// must check for null before iterating.
	List processTasks = new ArrayList();
	//根据流程ID（instanceID）获取流程
	ProcessInstance processInstance = getProcessInstance(instanceID);
	//获取jbpm中的任务处理Session
	List taskInstances = dbContext.getTaskMgmtSession().findTaskInstancesByProcessInstance(processInstance);
	if (taskInstances != null && taskInstances.size() > 0) {
		TaskInstance taskInstance = null;
		Task task = null;
		for (int i = 0; i < taskInstances.size(); i++) {
			taskInstance = (TaskInstance)taskInstances.get(i);
			task = taskInstance.getTask();
			// The Actor comes from the task definition's swimlane, so each task reached here needs
			// a swimlane.
			Actor actor = getActorFromTask(task);
			ProcessTask processTask = new ProcessTask(instanceID, task, actor);
			// Set separately because the constructor receives the Task definition, whose ID is not
			// the ID of this task instance.
			processTask.setTaskInstanceID(taskInstance.getId());
			processTasks.add(processTask);
		}
	}
	else return null;
	return processTasks;
	}
	/**
	 * 删除实例所有已签收的节点用户
	 * @param id long，流程实例ID
	 */
	public void deleteNodeSignedUserByInstanceID(long id) {
		// A node ID of 0 asks getSignedUser for the signed users of every node in the instance, so
		// the loop clears them all one by one.
		List nodeSignedUsers = getSignedUser(id, 0);
		NodeSignedUser nodeSignedUser;
		if(nodeSignedUsers != null) {
			for(int j =0 ; j < nodeSignedUsers.size(); j++) {
				nodeSignedUser = (NodeSignedUser)nodeSignedUsers.get(j);
				deleteSignedUser(nodeSignedUser);
			}
		}
	}
	/**
	 * 获取流程的起始节点
	 * @param instanceID long，流程实例ID
	 * @return ProcessTask
	 */
	public ProcessTask getStartTask(long instanceID) {

	TaskMgmtDefinition taskMgmtDefinition =  getTaskMgmtDefinition(instanceID);
	// getTaskMgmtDefinition yields null when the instance is missing or has ID 0; the caller then
	// gets null instead of a ProcessTask.
	if(null == taskMgmtDefinition) return null;
	Task task = taskMgmtDefinition.getStartTask();
	Actor actor = getActorFromTask(task);
	ProcessTask processTade = new ProcessTask(task, actor);
	return processTade;
	}
	/**
	 * 获取流程实例的所有节点
	 * @param instanceID long，流程实例ID
	 * @return List 节点对象的List，内部对象类型为ProcessTask 包括节点ID，节点名称等
	 */
	public List<ProcessTask> getAllNode(long instanceID) {
	List<ProcessTask> processTaskList = new ArrayList<ProcessTask>();

	TaskMgmtDefinition taskMgmtDefinition =  getTaskMgmtDefinition(instanceID);
	// Unlike getStartTask, there is no null check here, so this line requires the instance to
	// exist.
	Iterator iter = taskMgmtDefinition.getTasks().entrySet().iterator();
	//遍历所有节点
	while (iter.hasNext()) {
		Map.Entry entry = (Map.Entry)iter.next();
		Task task = (Task)entry.getValue();
		Actor actor = getActorFromTask(task);
		ProcessTask processTade = new ProcessTask(task, actor);
		processTaskList.add(processTade);
	}
	//增加起始节点
	processTaskList.add(getStartTask(instanceID));
	return processTaskList;
	}
	/**
	 * 获取流程实例的所有节点实例
	 * @param instanceID long，流程实例ID
	 * @return list 节点实例的LIST，放的是NodeInstance类
	 */
	public List getAllTaskInstance(long instanceID){
		List taskInstance = processNodeSession.findAllTaskInstancesByProcessInstance(instanceID);
		return taskInstance;
	}
	/**
	 * 保存用户已签收的节点信息
	 * @param nodeSignedUser NodeSignedUser 签收节点的用户实体类
	 */
	public void signUserOnNode(NodeSignedUser nodeSignedUser) {
		processNodeSession.signUserOnNode(nodeSignedUser);
	}
	/**
	 * 获取流程已签收的节点和对应的用户
	 * @param instanceid long，流程实例ID
	 * @param nodeid long，节点实例ID,如果为0则表示该流程下面的所有已签收的节点及其用户
	 * @return List NodeSignedUser的对象
	 */
	public List getSignedUser(long instanceid, long nodeid) {
		return processNodeSession.getSignedUser(instanceid, nodeid);
	}
	/**
	 * 获取流程节点应该可以处理的用户
	 * @param instanceid long，流程实例ID
	 * @param nodeid long，节点实例ID
	 * @return Map map的存储内容为：key SignedUser，存放已签收该节点的用户（NodeSignedUser），key ActorUser，存放能访问该节点的用户（User），key Agent，存放能访问该节点的用户的代理（InstanceAgent）
	 *
	 */
	public Map getNodeUser(long instanceid, long nodeid) {
		Map nodeUser = new HashMap();
		// This key is always put, even when the lookup returns null; ActorUser and Agent are put
		// only when their lists are non-null.
		nodeUser.put("SignedUser", getSignedUser(instanceid, nodeid));
		ActorManage actorManage = new ActorManage(dbContext);
		List actorInNode = actorManage.getActorByNode(nodeid);
		if (actorInNode != null){
			// Only the first actor returned for the node is used, and the list is assumed to hold
			// at least one entry.
			Actor actor = (Actor)actorInNode.get(0);
			List actorUserList = actorManage.getUserByActor(actor.getActorId());
			if (actorUserList != null)
				nodeUser.put("ActorUser", actorUserList);
		}
		AgentCommon agentCommon = new AgentCommon(dbContext);
		List agentList = null;
		// Both date arguments are the current time, so the agents returned are those matching this
		// instance and node at the moment of the call.
		agentList = agentCommon.getInstanceAgent(instanceid ,nodeid, 0, 0, new Date(), new Date(), null);
		if (agentList != null)
			nodeUser.put("Agent", agentList);
		return nodeUser;
	}
	/**
	 * 获取流程节点应处理的有效的用户集
	 * @param instanceid long，流程实例ID
	 * @param nodeid long，节点实例ID
	 * @return List 有效用户的ID集
	 */
	public List getNodeOpUser(long instanceid, long nodeid){
		List nodeOpUser = new ArrayList();
		NodeSignedUser signedUser = null;
		List listActorUser = null;
		List listAgent = null;
		List signedUserList = null;
		User user = null;
		InstanceAgent agent = null;
		Map agentMap = new HashMap();				//key->用户ID，存储实例的用户，即委托人，value->代理的ID
		Map nodeUser = getNodeUser(instanceid, nodeid);
		if(nodeUser.containsKey("ActorUser"))
			listActorUser = (List)nodeUser.get("ActorUser");
		if(nodeUser.containsKey("Agent")) {
			listAgent = (List)nodeUser.get("Agent");
			for( int i=0; i<listAgent.size(); i++) {
				agent = (InstanceAgent)listAgent.get(i);
				// Maps each original user to their agent; if two agents stand in for the same
				// user, the later one in the list overwrites the earlier.
				agentMap.put(agent.getOldUserID(), agent.getAgentID());
			}
		}
		if(nodeUser.containsKey("SignedUser")) {
			signedUserList = (List)nodeUser.get("SignedUser");
				// Signed users take priority: when any exist, the actor users are ignored.
				// Example: signed users [u1, u2] with an agent a9 for u1 give [a9, u2].
				if(signedUserList != null && signedUserList.size() > 0) {
					for( int i=0; i<signedUserList.size(); i++) {
						signedUser = (NodeSignedUser)signedUserList.get(i);
						if(agentMap.containsKey(signedUser.getUserId()))
							nodeOpUser.add(agentMap.get(signedUser.getUserId()));
						else
							nodeOpUser.add(signedUser.getUserId());
					}
				return nodeOpUser;
				}
		}
		// Reached only when nobody has signed; each role user is replaced by their agent if one
		// exists, otherwise kept.
		if(listActorUser != null ) {
			for( int i=0; i<listActorUser.size(); i++) {
				user = (User)listActorUser.get(i);
				if(agentMap.containsKey(user.getId()))
					nodeOpUser.add(agentMap.get(user.getId()));
				else
					nodeOpUser.add(user.getId());
			}
			return nodeOpUser;
		}
		// Empty list when there are neither signed users nor role users.
		return nodeOpUser;
	}
	/**
	 * 获取流程节点应处理的有效的用户集，该用户不能是代理人
	 * @param instanceid long，流程实例ID
	 * @param nodeid long，节点实例ID
	 * @return List 有效用户的ID集
	 */
	public List getNodeOpUserMinusAgent(long instanceid, long nodeid){
		List nodeOpUser = new ArrayList();
		NodeSignedUser signedUser = null;
		List listActorUser = null;
		List signedUserList = null;
		User user = null;

		// Same choice as getNodeOpUser (signed users first, else role users), but IDs are returned
		// as is, with no agent substitution, even though getNodeUser still queries agents.
		Map nodeUser = getNodeUser(instanceid, nodeid);
		if(nodeUser.containsKey("ActorUser"))
			listActorUser = (List)nodeUser.get("ActorUser");
		if(nodeUser.containsKey("SignedUser")) {
			signedUserList = (List)nodeUser.get("SignedUser");
				if(signedUserList != null && signedUserList.size() > 0) {
					for( int i=0; i<signedUserList.size(); i++) {
						signedUser = (NodeSignedUser)signedUserList.get(i);
						nodeOpUser.add(signedUser.getUserId());
					}
				return nodeOpUser;
				}
		}
		if(listActorUser != null) {
			for( int i=0; i<listActorUser.size(); i++) {
				user = (User)listActorUser.get(i);
				nodeOpUser.add(user.getId());
			}
			return nodeOpUser;
		}
		return nodeOpUser;
	}
	/**
	 * 根据节点实例，获取节点的相关参数
	 * @param taskInstanceID 节点实例ID
	 * @return List NodeParameter的LIST对象，NodeParameter中包含表单的每个字段，如字段的标签、值、是否可读、是否必须、是否可写等
	 */
	public List getVariable(long taskInstanceID){

		List taskFormParameters = new ArrayList();
		
		TaskInstance taskInstance = dbContext.getTaskMgmtSession().loadTaskInstance(taskInstanceID);
		
		TaskController taskController = taskInstance.getTask().getTaskController();
		// A task with no controller defines no form variables, so an empty list is returned.
		if(taskController!=null){
			List va = taskController.getVariableAccesses();
			Iterator iter = va.iterator();
			while (iter.hasNext()) {
				VariableAccess variableAccess = (VariableAccess)iter.next();
				String mappedName = variableAccess.getMappedName();
				// Each value is read under the variable's mapped name, which also becomes the
				// parameter label.
				Object value = taskInstance.getVariable(mappedName);
				NodeParameter tfp = new NodeParameter(mappedName,value,variableAccess.isReadable(),variableAccess.isWritable(),variableAccess.isRequired());
				taskFormParameters.add(tfp);
			}
		}
		return taskFormParameters;
	}
	/**
	 * 保存流程变量（表单字段变量等）
	 * @param taskInstanceID long 节点实例ID
	 * @param nodeParameters List 要保存的表单字段变量，NodeParameter
	 */
	public void setVariable(long taskInstanceID,List nodeParameters){

		TaskInstance taskInstance = dbContext.getTaskMgmtSession().loadTaskInstance(taskInstanceID);
		Iterator iter = nodeParameters.iterator();
		while(iter.hasNext()){
			NodeParameter nodeParameter=(NodeParameter)iter.next();
			// Parameters with a null value are not written, so this method cannot clear a variable
			// to null.
			if(nodeParameter.getValue()!=null)
				taskInstance.setVariable(nodeParameter.getLabel(),nodeParameter.getValue());
		}
		// Persists the task instance after all variables have been set on it.
		processNodeSession.setVariable(taskInstance);
		String logmessage = "";
		for(int i =0; i < nodeParameters.size(); i++){
			NodeParameter nodeParameter = (NodeParameter)nodeParameters.get(i);
			// The log lists every parameter, including the skipped null ones; for example, amount
			// 5 and an empty note give "amount=5;note=null;".
			logmessage = logmessage + nodeParameter.getLabel() + "=" + nodeParameter.getValue() +";";
		}
		ISC_SystemLog log = new ISC_SystemLog();
		log.setAction("保存节点实例的变量值");
		log.setlogmessage(logmessage);
		logger.write(log);
	}
	/**
	 * 根据流程ID,获取流程中的所有节点及相关节点参数
	 * @param instanceID long 流程实例ID
	 * @return TaskMgmtDefinition 内部包含了流程对应的节点及相关节点的参数
	 */
	private TaskMgmtDefinition getTaskMgmtDefinition(long instanceID) {
		ProcessInstance processInstance = getProcessInstance(instanceID);
		// An ID of 0 on the loaded instance is treated the same as not found.
		if(null == processInstance || 0 == processInstance.getId()) return null;
		ProcessDefinition processDefinition = processInstance.getProcessDefinition();
		TaskMgmtDefinition taskMgmtDefinition = processDefinition.getTaskMgmtDefinition();
		return taskMgmtDefinition;
	}
	/**
	 * 根据流程ID(instanceID),获取流程实例
	 * @param instanceID
	 * @return ProcessInstance
	 */
	private ProcessInstance getProcessInstance(long instanceID){
		ProcessInstance processInstance = dbContext.getGraphSession().loadProcessInstance(instanceID);
		return processInstance;
	}
	/**
	 * 根据Task实例获取可执行该Task的Actor
	 * @param task Task 对象
	 * @return Actor Jbpm中的角色实体类
	 */
	private Actor getActorFromTask(Task task) {
		Actor actor = new Actor();
		// The swimlane's ID and name become the actor's ID and name.
		actor.setActorId(task.getSwimlane().getId());
		actor.setActorName(task.getSwimlane().getName());
		return actor;
	}
	/**
	 * 获取节点可以流转的Transition（转迁线）
	 * @param  taskInstanceId 节点实例ID
	 * @return List Transition名称的LIST
	 */
	public List getTransition(long taskInstanceId) {
		// 0 is rejected up front with message WFME0001; this exception is thrown before the try
		// block, so it is not wrapped.
		if (0 == taskInstanceId) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "节点ID"));
		}

        List transitions = new ArrayList();
        try {
            TaskInstance taskInstance = dbContext.getTaskMgmtSession().loadTaskInstance(taskInstanceId);
            //获取到当前的节点
            //获取当前节点可流转到的节点
            List ls = taskInstance.getTask().getTaskNode().getLeavingTransitions();
            for (Iterator it = ls.iterator(); it.hasNext();) {
                // Only the transition names are collected, in the order of the task node's leaving
                // transitions.
                transitions.add(((Transition) it.next()).getName());
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
        return transitions;
    }
	/**
	 * 删除已签收的节点用户
	 * @param nodeSingedUser 节点签收用户的实体类
	 */
    public void deleteSignedUser(NodeSignedUser nodeSingedUser) {
    	// Called once per entry by deleteNodeSignedUserByInstanceID, and also usable on its own
    	// for a single signed user.
    	processNodeSession.deleteSignedUser(nodeSingedUser);
    }
}
