/*
 * Manages workflow process templates by keeping jBPM's own definition storage and the
 * application's ISC_ProcessDefinition records, plus their agent, signed-user and instance tables,
 * in step. Import parses a par zip, deploys it through JbpmContext and stores an enabled ISC
 * record under the jBPM id. Delete removes the ISC record first, then each instance's dependent
 * rows and the instance itself, then the module agents, and finally the jBPM definition. Query and
 * update methods reject a zero id, then confirm the id exists through pdSession before acting.
 * Successful loads and writes add a system log, while failures add an error log and rethrow. Every
 * helper is built from the one DBContext passed to the constructor.
 */
package com.dravilio.define;

import com.dravilio.define.hibernate.ProcessDefinitionManageSession;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.exception.Message;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ErrorLog;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.manage.AgentCommon;
import com.dravilio.manage.ISC_ProcessInstance;
import com.dravilio.manage.InstanceAgent;
import com.dravilio.manage.ModuleAgent;
import com.dravilio.manage.ProcessInstanceInfo;
import com.dravilio.manage.ProcessTask;
import com.dravilio.manage.hibernate.AgentSession;
import com.dravilio.manage.hibernate.ProcessInstanceSession;
import com.dravilio.query.NodeSignedUser;
import com.dravilio.query.ProcessInstanceManage;
import com.dravilio.query.ProcessNodeManage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.Serializable;
import java.util.List;
import java.util.zip.ZipInputStream;

import org.jbpm.JbpmContext;
import org.jbpm.db.GraphSession;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.def.Task;

/**
 * 
 * 流程模板管理
 * 
 */
public class ProcessDefinitionManage implements Serializable
{
	
	private static final long serialVersionUID = 1L;
	
	private ProcessDefinitionManageSession pdSession = null;
	
	/**
	 * Writes ISC_SystemLog and ISC_ErrorLog entries to the database through Log4DB.
	 */
	LogManage logger = null;
	
	/**
	 * Taken from the DBContext in the constructor and taken again just before the jBPM definition
	 * is deleted.
	 */
	private GraphSession graphSession = null;
	
	DBContext dbContext = null;
	
	private ProcessInstanceSession processInstanceSession = null;
	
	private ProcessInstanceManage processInstanceManage = null;
	
	private ProcessNodeManage processNodeManage = null;
	
	private AgentCommon agentCommon = null;
	
	/**
	 * The helpers all wrap the same DBContext, so their reads and writes go through one shared
	 * context.
	 */
	public ProcessDefinitionManage(DBContext dbContext)
	{
		pdSession = new ProcessDefinitionManageSession(dbContext);
		graphSession = dbContext.getGraphSession();
		processInstanceSession = new ProcessInstanceSession(dbContext);
		processInstanceManage = new ProcessInstanceManage(dbContext);
		processNodeManage = new ProcessNodeManage(dbContext);
		agentCommon = new AgentCommon(dbContext);
		this.dbContext = dbContext;
		logger = new LogManage(new Log4DB(dbContext));
	}
	
	/**
	 * 根据ID 查找相应的流程模板
	 * 
	 * @param processDefinitionID
	 * @return ISC_ProcessDefinition 相应的流程模板
	 */
	public ISC_ProcessDefinition loadProcessDefinition(long processDefinitionID)
	{
		// A null result means no ISC record exists for the id; on success a system log is also
		// written, so the internal call made by delete logs a load as well.
		ISC_ProcessDefinition pd = pdSession.loadProcessDefinition(processDefinitionID);
		if (pd == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程模板ID"));
		}
		
		// 记录系统日志
		ISC_SystemLog log = new ISC_SystemLog();
		log.setAction("加载流程模板");
		log.setlogmessage("流程模板ID=" + processDefinitionID);
		logger.write(log);
		
		return pd;
	}
	
	/**
	 * 导入流程模板
	 * 
	 * @param path
	 */
	public void inputProcessDefinition(String path) throws FileNotFoundException
	{
		// A missing file is caught first and rethrown as a FileNotFoundException with a message
		// looked up by code; any other failure is wrapped in a RuntimeException, and both paths
		// write an error log first.
		try {
			
			File file = new File(path);
			JbpmContext jbpmContext = dbContext.getJbpmContext();
			
			// The finally block closes this stream even when parsing throws, so the file is
			// released before deployment or any error handling.
			ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(file));
			
			ProcessDefinition jbpmProcessDefinition = null;
			try {
				jbpmProcessDefinition = ProcessDefinition
						.parseParZipInputStream(zipInputStream);
			} finally {
				zipInputStream.close();
			}
			// Deployment has to come before getId below so that the id copied into the ISC record
			// is the one jBPM stored the definition under.
			jbpmContext.deployProcessDefinition(jbpmProcessDefinition);
			
			ISC_ProcessDefinition pd = new ISC_ProcessDefinition();
			pd.setId(jbpmProcessDefinition.getId());
			// Every freshly imported template starts enabled ("1"); its business number is left
			// unset here.
			pd.setStatus(ProcessDefinitionStatusType.Enable);
			
			pdSession.saveProcessDefine(pd);
			
			// 记录系统日志
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("导入流程模板");
			log.setlogmessage("流程模板路径=" + path);
			logger.write(log);
			
		} catch (FileNotFoundException e) {
			// 记录错误日志
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setclassname(getClass().getName());
			log.setMethod("inputProcessDefinition");
			log.setlogmessage(e.getMessage());
			logger.write(log);
			
			// The original exception message survives only in the error log; the caller sees the
			// coded message.
			throw new java.io.FileNotFoundException(Message.getMessage("WFME0004"));
			
		} catch (Exception ex) {
			// 记录错误日志
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setclassname(getClass().getName());
			log.setMethod("inputProcessDefinition");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * 根据流程模板ID删除相应的流程模板
	 * 
	 * @param processDefinitionID
	 */
	public void deleteProcessDifinition(long processDefinitionID)
	{
		try {
			
			// An unknown id throws DataNotExistException here, before anything is deleted.
			ISC_ProcessDefinition pd = loadProcessDefinition(processDefinitionID);
			pdSession.deleteProcessDifinition(pd);
			// 删除属于该流程模板下面的流程实例
			List processInstances = processInstanceManage
					.getAllProcessInstance(processDefinitionID);
			// A null instance list skips straight to the module agents.
			if (processInstances != null) {
				for (int i = 0; i < processInstances.size(); i++) {
					ISC_ProcessInstance isc_processInstance = (ISC_ProcessInstance) processInstances
							.get(i);
					// Each instance's agent and signed-user rows are removed before its own
					// ProcessInstanceInfo row.
					long id = isc_processInstance.getId();
					// 删除InstanceAgent表里面的记录
					deleteInstanceAgent(id);
					// 删除NodeSignedUser表里面的记录
					deleteNodeSignedUser(id);
					// 删除ProcessInstance表里面的记录
					ProcessInstanceInfo processInstanceInfo = processInstanceSession
							.loadProcessInstanceInfo(id);
					processInstanceSession.delete(processInstanceInfo);
					
				}
			}
			
			// 删除ModuleAgent表里面的记录
			deleteModuleAgent(processDefinitionID);
			
			graphSession = dbContext.getGraphSession();
			// The jBPM definition is removed last, after every row that refers to it.
			graphSession.deleteProcessDefinition(processDefinitionID);
			
			// 记录系统日志
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("删除流程模板");
			log.setlogmessage("流程模板ID=" + processDefinitionID);
			logger.write(log);
			
		} catch (DataNotExistException e) {
			// 记录错误日志
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setclassname(getClass().getName());
			log.setMethod("deleteProcessDifinition");
			log.setlogmessage(e.getMessage());
			logger.write(log);
			
			// This catch comes before the general one, so a missing id surfaces as
			// DataNotExistException instead of being wrapped in a RuntimeException.
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程模板ID"));
		} catch (Exception ex) {
			// 记录错误日志
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setclassname(getClass().getName());
			log.setMethod("deleteProcessDifinition");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * 删除ModuleAgent表里面的记录
	 */
	private void deleteModuleAgent(long processDefinitionID)
	{
		// Only the definition id is supplied; the remaining filter arguments are passed as 0 or
		// null.
		List moduleAgents = agentCommon.getModuleAgent(processDefinitionID, 0L, 0L, 0L, null, null, null);
		if (moduleAgents != null) {
			
			for (int i = 0; i < moduleAgents.size(); i++) {
				ModuleAgent moduleAgent = (ModuleAgent) moduleAgents.get(i);
				agentCommon.deleteModuleAgent(moduleAgent);
			}
		} else {
			return;
		}
	}
	
	/**
	 * 删除NodeSignedUser表里面的记录
	 */
	private void deleteNodeSignedUser(long id)
	{
		// Looks up by instance id with 0 as the second argument, then deletes each match one by
		// one.
		List NodeSignedUsers = processNodeManage.getSignedUser(id, 0L);
		if (NodeSignedUsers != null) {
			
			for (int j = 0; j < NodeSignedUsers.size(); j++) {
				NodeSignedUser nodeSignedUser = (NodeSignedUser) NodeSignedUsers.get(j);
				processNodeManage.deleteSignedUser(nodeSignedUser);
			}
		} else {
			return;
		}
		
	}
	
	/**
	 * 删除InstanceAgent表里面的记录
	 */
	private void deleteInstanceAgent(long id)
	{
		// Same pattern as the module-agent cleanup, but keyed by instance id.
		List instanceAgents = agentCommon.getInstanceAgent(id, 0L, 0L, 0L, null, null, null);
		if (instanceAgents != null) {
			
			for (int j = 0; j < instanceAgents.size(); j++) {
				InstanceAgent instanceAgent = (InstanceAgent) instanceAgents.get(j);
				agentCommon.deleteInstanceAgent(instanceAgent);
			}
		} else {
			return;
		}
	}
	
	/**
	 * 1.如果getMode == ReturnType.TypeID,只返回流程模版ID 2.如果getMode ==
	 * ReturnType.TypeObject,返回流程模版信息数组 (注：可以传导任意参数组合，返回满足条件的所有结果)
	 * 
	 * @param getMode
	 * @param processDefinitionID
	 * @param name
	 * @param status
	 */
	public List getProcessDifinitionInfo(String getMode, long processDefinitionID, String name,
			String status)
	{
		
		List list = null;
		
		// A null or empty mode is rejected with IllegalArgumentException before any query runs.
		if (null != getMode && !"".equals(getMode)) {
			
			// Any non-empty mode string goes through unchanged; the id, name and status filters
			// are not checked here.
			list = pdSession.getProcessDifinitionInfo(getMode, processDefinitionID, name,
					status);
			
		} else {
			throw new IllegalArgumentException(Message.getMessage("WFME0002", "必须指定返回值类型"));
		}
		return list;
		
	}
	
	/**
	 * 根据用户ID查找相应的流程模板
	 * 
	 * @param userID
	 * @param isNeedNullUserDefinition
	 */
	public List getProcessDefitionByUser(long userID, boolean isNeedNullUserDefinition)
	{
		
		List list = null;
		
		// Zero is treated as "no user" and rejected before any database lookup.
		if (0 == userID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002", "用户ID"));
		}
		
		AgentSession agentSession = new AgentSession(dbContext);
		// A null from checkUserID means the user does not exist.
		if (agentSession.checkUserID(userID) == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "用户ID"));
		}
		
		// The flag is passed straight to the session query.
		list = pdSession.getProcessDefitionIDByUser(userID, isNeedNullUserDefinition);
		
		return list;
		
	}
	
	/**
	 * 获得指定流程模板中的所有节点
	 * 
	 * @param processDefinitionID
	 */
	public List getNodesByProcessDefinitionID(long processDefinitionID)
	{
		
		List list = null;
		
		if (0 == processDefinitionID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002", "流程模板ID"));
		}
		// The existence check runs before the task query, so an unknown id and a definition
		// without tasks both end in DataNotExistException.
		if (pdSession.checkProcessDefineID(processDefinitionID) == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程模板ID"));
		}
		
		list = pdSession.getTasksByProcessDefineID(processDefinitionID);
		
		// An empty task list is reported with the same message as an unknown template id.
		if (list.size() == 0 || list == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程模板ID"));
		}
		
		// Each jBPM Task is replaced in place by a ProcessTask wrapper, so the returned list holds
		// ProcessTask objects and the session's list is itself modified.
		for (int i = 0; i < list.size(); i++) {
			list.set(i, new ProcessTask((Task) list.get(i)));
		}
		
		return list;
	}
	
	/**
	 * 根据用户ID和流程模板查找相应的节点
	 * 
	 * @param userID
	 * @param processDefinitionID
	 */
	public List getNodeByUser(long userID, long processDefinitionID)
	{
		
		List list = null;
		
		if (0 == userID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002", "用户ID"));
		}
		
		if (0 == processDefinitionID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002", "流程模板ID"));
		}
		
		AgentSession agentSession = new AgentSession(dbContext);
		if (agentSession.checkUserID(userID) == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "用户ID"));
		}
		
		if (pdSession.checkProcessDefineID(processDefinitionID) == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程模板ID"));
		}
		
		// Note the argument order here: user id first, then definition id.
		list = pdSession.getNodeByProcessDefineIDAndUserID(userID, processDefinitionID);
		
		// No nodes for this user in this template is treated as missing data, not as an empty
		// result.
		if (list.size() == 0 || list == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程模板ID + 用户ID"));
		}
		
		for (int i = 0; i < list.size(); i++) {
			
			list.set(i, new ProcessTask((Task) list.get(i)));
		}
		return list;
	}
	
	/**
	 * 改变流程模板的业务编号
	 * 
	 * @param processDefinitionID
	 * @param processDefineNo
	 */
	public void changProcessDefineNo(long processDefinitionID, String processDefineNo)
	{
		
		// Zero is rejected before the existence check; the new number itself is not validated.
		if (0 == processDefinitionID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002", "流程模板ID"));
		}
		if (pdSession.checkProcessDefineID(processDefinitionID) == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程模板ID"));
		}
		
		try {
			// A failure after validation is logged with the method name, then wrapped in a
			// RuntimeException.
			pdSession.updateProcessDefiniNo(processDefinitionID, processDefineNo);
			
			// 记录系统日志
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("更新流程模板的流程业务编号");
			log.setlogmessage("流程模板ID=" + processDefinitionID + ",流程业务编号="
					+ processDefineNo);
			logger.write(log);
			
		} catch (Exception ex) {
			// 记录错误日志
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setclassname(getClass().getName());
			log.setMethod("changProcessDefineNo");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * 改变流程模板的状态
	 * 
	 * @param processDefinitionID
	 * @param status
	 */
	public void changProcessDefineStatus(long processDefinitionID, String status)
	{
		
		if (0 == processDefinitionID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002", "流程模板ID"));
		}
		
		if (pdSession.checkProcessDefineID(processDefinitionID) == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程模板ID"));
		}
		
		// The status must equal exactly "0" or "1" (Disable or Enable); a null, "2" or " 1" is
		// rejected.
		if (!(ProcessDefinitionStatusType.Disable.equals(status)
				|| ProcessDefinitionStatusType.Enable.equals(status))) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002", "流程模板Status"));
		}
		
		try {
			// The status is checked before this call, so only the two allowed values ever reach
			// the session.
			pdSession.updateProcessDefiniStatus(processDefinitionID, status);
			// 记录系统日志
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("更新流程模板的状态");
			log.setlogmessage("流程模板ID=" + processDefinitionID + ",流程模板状态=" + status);
			logger.write(log);
			
		} catch (Exception ex) {
			// 记录错误日志
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setclassname(getClass().getName());
			log.setMethod("changProcessDefineStatus");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * 改变流程模板的名称
	 * 
	 * @param processDefinitionID
	 * @param name
	 */
	public void changProcessDefineName(long processDefinitionID, String name)
	{
		
		if (0 == processDefinitionID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002", "流程模板ID"));
		}
		
		if (pdSession.checkProcessDefineID(processDefinitionID) == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程模板ID"));
		}
		
		try {
			
			// The name is not validated, so null or empty values reach the session unchanged.
			pdSession.updateProcessDefiniName(processDefinitionID, name);
			
			// 记录系统日志
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("更新流程模板的名称");
			log.setlogmessage("流程模板ID=" + processDefinitionID + ",流程模板名称=" + name);
			logger.write(log);
			
		} catch (Exception ex) {
			// 记录错误日志
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setclassname(getClass().getName());
			log.setMethod("changProcessDefineName");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			
			// As in the other update methods, the cause is kept inside the RuntimeException, and
			// the error log records its message.
			throw new RuntimeException(ex);
		}
	}
}
