/*
 * Stores, reads and deletes NodeSignedUser rows that assign a user to a node of a process
 * instance, lists the task instances of an instance, and saves task instances through the jBPM
 * context. All persistence goes through the DBContext passed to the constructor. signUserOnNode
 * and setVariable record a failure as an ISC_ErrorLog through a database-backed LogManage and
 * rethrow it wrapped in a RuntimeException; a successful signUserOnNode also writes a system log
 * entry.
 */
package com.dravilio.query.hibernate;

import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ErrorLog;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.query.NodeSignedUser;

import java.util.List;

import org.hibernate.Query;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class ProcessNodeSession {
	
	LogManage logger = null;
	
	private DBContext dbContext = null ;

	
	public ProcessNodeSession(DBContext dbContext){
		this.dbContext = dbContext ;
		// The logger writes through Log4DB on the same dbContext, so log rows use this context's
		// session.
		this.logger = new LogManage(new Log4DB(this.dbContext)) ;
	}
	
	
	public List findAllTaskInstancesByProcessInstance(long instanceID){
		
		Query query = dbContext.getSession().
			createQuery("select ti from org.jbpm.taskmgmt.exe.TaskInstance ti where ti.token.processInstance = :processInstance ");

		
		query.setLong("processInstance",instanceID);
		
		List taskInstance = query.list();
		return taskInstance;
		
		
	}
	
	//设置节点的特殊指定人
	/************************************************
	*
	*功能：增加节点的特殊指定人
	*参数：NodeSignedUser
	*返回：
	*
	/***********************************************/
	public void signUserOnNode(NodeSignedUser nodeSignedUser)
	{
	
		try{
			dbContext.getSession().save(nodeSignedUser);
			
			//记录操作日志
			ISC_SystemLog systemLog = new ISC_SystemLog ();
			systemLog.setAction("新增特殊指定人");
			systemLog.setlogmessage("用户LoginID=" + nodeSignedUser.getUserId() + "实例ID=" + nodeSignedUser.getProcessInstanceId() +"节点ID="+nodeSignedUser.getNodeId() ) ;
			
			
			// The system log is written only after save returns normally; a failing save produces
			// an error log instead.
			logger.write(systemLog);
		}
		catch (Exception ex) {
			
			
			ISC_ErrorLog errorLog = new ISC_ErrorLog();

			errorLog.setMethod("ProcessNodeSession.signUserOnNode");
			errorLog.setlogmessage(ex.getMessage());
			logger.write(errorLog);			
			
			// After the error is logged it is rethrown, so the caller still sees the failure.
			throw new RuntimeException(ex);
		}

	}
	
	/************************************************
	*
	*功能：取得节点的特殊指定人
	*参数：instanceid和nodeid（nodeid为0时不限节点）
	*返回：
	*
	/***********************************************/
	public List getSignedUser(long instanceid, long nodeid)
	{
		List signedUser;
		
		
		
		String sQuery ;
		sQuery = 	"select su " +
					"from com.dravilio.query.NodeSignedUser su " +
					"where su.processInstanceId = :instanceid" ;
					
		// A nodeid of 0 returns signed users for every node of the instance; the clause and its
		// binding use the same test.
		if (nodeid != 0)
		{
			sQuery = sQuery + " and su.nodeId = :nodeid" ;
		}
					
		Query queryNodeSignedUser = dbContext.getSession().createQuery(sQuery) ;
		
		
		queryNodeSignedUser.setLong("instanceid", instanceid);
		if (nodeid != 0)
		{
			queryNodeSignedUser.setLong("nodeid", nodeid);
		}
			
		signedUser = queryNodeSignedUser.list();
		
		return signedUser;
	}
	
	/************************************************
	*
	*功能：删除节点的特殊指定人
	*参数：nodeSignedUser
	*返回：
	*
	/***********************************************/
	public void deleteSignedUser(NodeSignedUser nodeSingedUser)
	{
		dbContext.getSession().delete(nodeSingedUser);
	}
	
	

	
	public void setVariable(TaskInstance taskInstance){
		
		try{
			// Saved through the jBPM context rather than the plain Hibernate session used by the
			// other methods.
			dbContext.getJbpmContext().save(taskInstance);
		}
			catch (Exception ex) {


			ISC_ErrorLog errorLog = new ISC_ErrorLog();

			errorLog.setMethod("ProcessNodeSession.setVariable");
			errorLog.setlogmessage(ex.getMessage());
			logger.write(errorLog);		
			
			throw new RuntimeException(ex);
		}
	}
	
}
