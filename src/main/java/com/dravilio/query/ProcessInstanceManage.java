/*
 * Manages workflow process instances: it starts instances after checking their definition, user
 * and department, loads them, deletes one instance or every instance older than a date, lists
 * instances by several filters, reports elapsed time, and lists the task nodes a user took part
 * in. Queries and instance-table deletes go through ProcessInstanceManageSession. Deleting an
 * instance also clears the jBPM execution data through GraphSession, the agent grants through
 * AgentCommon, and the signed-user node entries through ProcessNodeManage. All of these share the
 * one DBContext given to the constructor, and each operation writes its audit or error records
 * through the LogManage built from that same context.
 */
package com.dravilio.query;

import com.dravilio.define.hibernate.ProcessDefinitionManageSession;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.exception.Message;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ErrorLog;
import com.dravilio.log.def.ISC_ProcessLog;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.manage.AgentCommon;
import com.dravilio.manage.ISC_ProcessInstance;
import com.dravilio.manage.ProcessInstanceInfo;
import com.dravilio.manage.ProcessTask;
import com.dravilio.manage.hibernate.AgentSession;
import com.dravilio.organize.hibernate.DepartmentManageSession;
import com.dravilio.query.hibernate.ProcessInstanceManageSession;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jbpm.db.GraphSession;
import org.jbpm.taskmgmt.def.Task;

public class ProcessInstanceManage implements Serializable
{
	private static final long serialVersionUID = 1L;
	private ProcessInstanceManageSession piSession = null;
	/**
	 * Not set by the constructor; a new GraphSession over the current Hibernate session is
	 * assigned on each call to deleteProcessInstanceEntity.
	 */
	private GraphSession graphSession = null;
	private DBContext dbContext = null;
	LogManage logger = null;
	/**
	 * 流程实例管理类
	 * @param dbContext 数据库上下文
	 */
	public ProcessInstanceManage(DBContext dbContext){
		piSession = new ProcessInstanceManageSession(dbContext);
		this.dbContext = dbContext;
		logger = new LogManage(new Log4DB(dbContext));
	}
	/**
	 * 启动流程
	 * @param processDefinitionID 流程模板ID
	 * @param userID 用户ID
	 * @param dptID 部门ID
	 * @return ISC_ProcessInstance 流程实例化对象
	 */
	public ISC_ProcessInstance creatProcessInstance(long processDefinitionID, long userID ,long dptID){
		//安全性和健壮性测试
		if (0 == processDefinitionID){
			// Each id is checked in turn, first the definition, then the user, then the
			// department: a zero id throws IllegalArgumentException before any lookup, and an id
			// with no matching row throws DataNotExistException.
			throw new IllegalArgumentException(Message.getMessage("WFME0002","流程模板ID"));	
		}
//		检查流程ID是否存在
		ProcessDefinitionManageSession pdSession = new ProcessDefinitionManageSession(dbContext);
		if(pdSession.checkProcessDefineID(processDefinitionID) == null){
			throw new DataNotExistException(Message.getMessage("WFME0001","流程模板ID"));	
		}
		if (0 == userID){
			throw new IllegalArgumentException(Message.getMessage("WFME0002","用户ID"));	
		}
//		检查用户ID是否存在
		AgentSession agentSession = new AgentSession(dbContext);
		if(agentSession.checkUserID(userID) == null){
			throw new DataNotExistException(Message.getMessage("WFME0001","用户ID"));	
		}
		if (0 == dptID){
			throw new IllegalArgumentException(Message.getMessage("WFME0002","部门ID"));	
		}
//		检查部门ID是否存在
		DepartmentManageSession dptSession = new DepartmentManageSession(dbContext);
		if(dptSession.isDeparmentExist(dptID) == false){
			throw new DataNotExistException(Message.getMessage("WFME0001","部门ID"));	
		}
		ISC_ProcessInstance processInstance = new ISC_ProcessInstance(processDefinitionID, dbContext);
		// start receives the initiating user and department; the instance id read below is
		// available only after this call.
		processInstance.start(userID,dptID);
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(processInstance.getId());
		ProcessNodeManage pnm = new ProcessNodeManage(dbContext);
		// The process log records the instance's start-task node and uses the initiating user id
		// as the logger.
		log.setNodeID(pnm.getStartTask(processInstance.getId()).getId());
		log.setlogmessage("新启动流程，流程实例ID="+processInstance.getId());
		log.setloger(String.valueOf(userID));
		logger.write(log);
		return processInstance;
	}
	/**
	 * 加载流程
	 * @param processInstanceID
	 * @return
	 */
	public ISC_ProcessInstance loadProcessInstance(long processInstanceID){
		if (0 == processInstanceID){
			throw new IllegalArgumentException(Message.getMessage("WFME0002","流程实例ID"));	
		}
//		检查流程实例ID是否存在
		if(piSession.checkProcessInstanceID(processInstanceID) == null){
			throw new DataNotExistException(Message.getMessage("WFME0001","流程实例ID"));	
		}
		ISC_ProcessInstance processInstance = new ISC_ProcessInstance(dbContext);
		// The existence check above runs first, so load is only reached for an id that piSession
		// has found.
		processInstance.load(processInstanceID);
		ISC_SystemLog log = new ISC_SystemLog();
		log.setAction("加载流程实例");
		log.setlogmessage("流程实例ID="+processInstanceID);
		logger.write(log);
		return processInstance;
	}
	/**
	 * 删除流程
	 * @param iscProcessInstance
	 */
	public void deleteProcessInstance(ISC_ProcessInstance iscProcessInstance){
		try{
			deleteProcessInstanceEntity(iscProcessInstance);
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("删除流程实例");
			log.setlogmessage("流程实例ID="+iscProcessInstance.getId());
			logger.write(log);
		}catch(DataNotExistException e){
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setclassname(this.getClass().getName());
			log.setMethod("deleteProcessInstance");
			log.setlogmessage(e.getMessage());
			logger.write(log);
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程实例ID"));	
		}catch(Exception ex){
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setclassname(this.getClass().getName());
			log.setMethod("deleteProcessInstance");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}
	/**
	 * Performs the deletion without any logging or exception wrapping, so that
	 * deleteProcessInstance and deleteHistoryProcessInstance can each apply their own.
	 */
	private void deleteProcessInstanceEntity(ISC_ProcessInstance iscProcessInstance){
		ProcessInstanceInfo pii = iscProcessInstance.getProcessInstanceInfo();
		piSession.deleteProcessInstance(pii);
		//删除指定流程实例的execution
		graphSession = new GraphSession(dbContext.getSession());
		// Passes the same instance id to the jBPM GraphSession to remove its execution data.
		graphSession.deleteProcessInstance(pii.getId());
		//删除指定流程实例的agent授权
		AgentCommon agentCommon = new AgentCommon(dbContext);
		agentCommon.deleteInstanceAgentByInstanceID(pii.getId());
		//删除指定流程实例的转办任务指定
		ProcessNodeManage processNodeManage = new ProcessNodeManage(dbContext);
		processNodeManage.deleteNodeSignedUserByInstanceID(pii.getId());
	}
	/**
	 * 根据条件获取流程实例列表
	 * @param instanceStatus  流程实例状态
	 * @param fromDueDate   起始结束时间
	 * @param toDueDate    到期结束时间
	 * @param processDefinitionID    流程模板ID
	 * @return  list（流程实例ID）
	 */
	public List getProcessInstanceByInfo(int instanceStatus,
			Date fromDueDate, Date toDueDate, long processDefinitionID) {
		return piSession.getProcessInstanceInfo(instanceStatus, fromDueDate, toDueDate, processDefinitionID);
	}
	/**
	 * 删除历史流程
	 * @param endDate，删除此日期前的流程
	 */
	public void deleteHistoryProcessInstance(Date endDate){
		List list = getProcessInstanceByDate(endDate);
		// A null list means there is nothing to delete, and no log entry is written.
		if(list == null)
			return;
		try{
			for(int i = 0; i < list.size(); i++){
				ISC_ProcessInstance ipi = new ISC_ProcessInstance(dbContext);
				// Each list element is expected to be a Long instance id; each one is loaded fully
				// before its records are deleted.
				ipi.load(((Long)list.get(i)).longValue());
				deleteProcessInstanceEntity(ipi);
			}
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("删除流程历史数据");
			// Writes one summary entry with the count of instances deleted, but only after every
			// deletion has succeeded; the first failure goes to the error handler instead.
			log.setlogmessage("删除"+endDate.toString()+"日前的流程实例数据"+list.size()+"条");
			logger.write(log);
			}catch(Exception ex){
				ISC_ErrorLog log = new ISC_ErrorLog();
				log.setclassname(this.getClass().getName());
				log.setMethod("deleteHistoryProcessInstance");
				log.setlogmessage(ex.getMessage());
				logger.write(log);
				throw new RuntimeException(ex);
		}
	}
	private List getProcessInstanceByDate(Date endDate){
		Calendar   calendar =   Calendar.getInstance();   
        calendar.setTime(endDate);   
        // Moves the limit one day past endDate while keeping its time of day; for example, an
        // endDate at midnight becomes midnight of the following day.
        calendar.add(Calendar.DATE,   1);
        
        return piSession.getProcessInstanceByDate(calendar.getTime());
	}

	/**
	 * 获取全部流程实例列表
	 * @return List（流程实例ID）
	 */
	public List getAllProcessInstance()
	{
		List list = piSession.getAllProcessInstance();
		return list;
	}
	/**
	 * 获取指定流程全部流程实例列表
	 * @param processDefinitionID long 流程模板ID
	 * @return List（流程实例ID）
	 */
	public List getAllProcessInstance(long processDefinitionID)
	{
		List list = piSession.getAllProcessInstance(processDefinitionID);
		return list;
	}
	/**
	 * 获取指定流程处于活动状态的流程实例列表
	 * @param processDefinitionID long 流程模板ID
	 * @return List（流程实例ID）
	 */
	public List getActiveProcessInstance(long processDefinitionID){
		List list = piSession.getActiveProcessInstance(processDefinitionID);
		return list;
	}
	/**
	 * 取指定用户负责的流程实例列表
	 * @param userID long 用户ID
	 * @return List（流程实例ID）
	 */
	public List getDealProcessInstanceForUser(long userID){
		// Passes 0L as the definition id; the two-argument overload makes the same call with an
		// explicit id.
		List list = piSession.getDealProcessInstance(userID, 0L);
		return list;
	}
	/**
	 * 获取某个处于一定状态的流程实例
	 * @param userID
	 * @param processDefinitionID
	 * @param processInstanceStatus
	 * @return
	 */
	public List getProcessInstanceByUserAndStatus(long userID, long processDefinitionID, int processInstanceStatus){
		// Filters by status and definition first, with no date limits; when userID is nonzero, the
		// result is then narrowed to that user.
		List list = getProcessInstanceByInfo(processInstanceStatus, null, null, processDefinitionID);
		if(0L != userID){
		    List listPIByUserAndStatus = piSession.getProcessInstanceByUserAndStatus(userID, list);
		    return listPIByUserAndStatus;
		}
		return list;
	}
	/**
	 * 获取流程实例总共经历的时间
	 * @param processInstanceID 流程实例ID
	 * @param format 返回时间的精度 （D：天 精确到小数点后两位，T：小时 M：分钟 S：秒 ）
	 */
	public String getProcessInstanceLastTime(long processInstanceID,String format){
		if (0 == processInstanceID){
			throw new IllegalArgumentException(Message.getMessage("WFME0002","流程实例ID"));	
		}
//		检查流程实例ID是否存在
		if(piSession.checkProcessInstanceID(processInstanceID) == null){
			throw new DataNotExistException(Message.getMessage("WFME0001","流程实例ID"));	
		}	
		//获取起始时间和结束时间
		ISC_ProcessInstance processInstance = loadProcessInstance(processInstanceID);
		Date start = processInstance.getStartDate();
		Date end = processInstance.getEndDate();
		Date now = new Date();
		long passTime = 0;
		// A null end date means the instance is still running, so the elapsed time is measured up
		// to the current moment.
		if(end == null)
			passTime = now.getTime() - start.getTime();
		else
			passTime = end.getTime() - start.getTime();
		// Milliseconds are divided according to the format: "D" by 86,400,000, "T" by 3,600,000,
		// "M" by 60,000, "S" by 1,000, and any other value leaves milliseconds. For example,
		// 90,000,000 ms gives "25.00" with "T" and "1.04" with "D".
		float time = passTime;
		//format the time
		if("D".equals(format))
			time = time/(1000*60*60*24);
		else if("T".equals(format))
			time = time/(1000*60*60);
		else if("M".equals(format))
			time = time/(1000*60);
		else if("S".equals(format))
			time = time/(1000);
		// The pattern "#0.00" always gives two decimal places and at least one digit before the
		// point.
		DecimalFormat myformat = new DecimalFormat("#0.00");
		return myformat.format(time);		
	}

	/**
	 * 返回用户参与过的流程实例的节点
	 * 
	 * @param userID
	 *            用户ID
	 * @param processInstanceID
	 * 			         流程实例ID
	 * @return 节点(ProcessTask)的List
	 */
	public List getProcessNodeByUser(long userID, long processInstanceID){
		List list = null;
		if (0 == userID){
			throw new IllegalArgumentException(Message.getMessage("WFME0002","用户ID"));	
		}
		if (0 == processInstanceID){
			throw new IllegalArgumentException(Message.getMessage("WFME0002","流程实例ID"));	
		}
		//检查用户ID是否存在
		AgentSession agentSession = new AgentSession(dbContext);
		if(agentSession.checkUserID(userID) == null){
			throw new DataNotExistException(Message.getMessage("WFME0001","用户ID"));	
		}
		//检查流程实例ID是否存在
		if(piSession.checkProcessInstanceID(processInstanceID) == null){
			throw new DataNotExistException(Message.getMessage("WFME0001","流程实例ID"));	
		}
		// Both ids are checked for zero and for existence before this query runs.
		list = piSession.getProcessNodeByUser(userID, processInstanceID);
		if (list.size() == 0 || list == null)
			throw new DataNotExistException(Message.getMessage("WFME0001","流程实例ID + 用户ID"));	
		//将Task转化成ProcessTask
		for(int i = 0; i < list.size(); i++){
			// Replaces each jBPM Task in the same list with a ProcessTask wrapper, so callers
			// receive ProcessTask elements.
			list.set(i, new ProcessTask((Task)list.get(i)));
		}
		return list;		
	}
	public List getDealProcessInstanceForUser(long userID, long processDefinitionID) {
		List list = piSession.getDealProcessInstance(userID, processDefinitionID);
		return list;
	}
}
