/*
 * Reads and removes jBPM runtime data for process instances: task instances, tokens, logs, timers,
 * messages and node transitions. Most methods run a named query or update with one id bound, a few
 * use HQL or native SQL on jbpm tables, and each call takes the current session from the shared
 * DBContext. Lookups that return a single id expect a match; the list-based methods loop and run
 * one update per element, so an empty list does nothing.
 */
package com.dravilio.manage.hibernate;

import com.dravilio.hibernate.DBContext;
import com.dravilio.manage.ProcessInstanceInfo;

import java.util.Iterator;
import java.util.List;

import org.hibernate.Query;
import org.jbpm.graph.exe.Token;
import org.jbpm.taskmgmt.exe.TaskInstance;

public class ProcessInstanceSession {
	/**
	 * Set by the constructor and asked for the current session on every call.
	 */
	DBContext dbContext = null;
	
	public ProcessInstanceSession(DBContext dbContext){
		this.dbContext = dbContext;
	}

	/**
	 * 保存流程实例环节信息
	 */
	public void saveProcessInstanceInfo(ProcessInstanceInfo processInstanceInfo){
		dbContext.getSession().save(processInstanceInfo);
	}
	
	/**
	 * 通过 ID 获取流程实例环节信息
	 */
	public ProcessInstanceInfo loadProcessInstanceInfo(long processInstanceInfoId){
		// Returns null when no record has the id.
		Query query = dbContext.getSession().getNamedQuery("ProcessInstanceInfo.load");
		query.setLong("processInstanceInfoId",processInstanceInfoId );
		ProcessInstanceInfo processInstanceInfo = (ProcessInstanceInfo) query.uniqueResult();
		return processInstanceInfo;
	}
	
	public String getNodeClass(long nodeId) {
		// Native SQL on the jbpm_node table; class_ comes back as a single Character, and the node
		// must exist, because a missing row leaves chr null and toString then throws.
		Query query = dbContext.getSession().createSQLQuery("select class_ from jbpm_node where id_ = :id");
		query.setLong("id",nodeId  );
		Character chr = (Character)query.uniqueResult();
		return chr.toString();
	}

	public long findTaskInstanceIdByNodeId(long nodeId, long taskMgmtInstanceId) {
		Query query = dbContext.getSession().getNamedQuery("ProcessInstance.findTaskIdByNodeId");
		query.setLong("nodeId",nodeId);
		query.setLong("taskMgmtInstanceId",taskMgmtInstanceId);
		// Limiting to one row lets uniqueResult return the first match instead of throwing when
		// several task instances share the node; with no match the null result fails on getId.
		query.setMaxResults(1);
		TaskInstance taskInstance = (TaskInstance)query.uniqueResult();
		return taskInstance.getId();
	}
	
	public void deleteLog(long logId){
		// The child log rows for logId are removed before the parent log itself, in two separate
		// updates.
		Query query = dbContext.getSession().getNamedQuery("ProcessInstance.deleteChildLog");
		query.setLong("logId",logId);
		query.executeUpdate();
		query = dbContext.getSession().getNamedQuery("ProcessInstance.deleteParentLog");
		query.setLong("logId",logId);
		query.executeUpdate();
	}
	
	public void delete(Object deleteObject){
		dbContext.getSession().delete(deleteObject);
	}
	
	public void deleteTimer(long taskInstanceId){
		Query query = dbContext.getSession().getNamedQuery("ProcessInstance.deleteTimer");
		query.setLong("taskInstanceId",taskInstanceId);
		query.executeUpdate();
	}
	
	public void deleteMessage(long taskInstanceId){
		Query query = dbContext.getSession().getNamedQuery("ProcessInstance.deleteMessage");
		// This named query takes its parameter as taskInstance, not taskInstanceId.
		query.setLong("taskInstance",taskInstanceId);
		query.executeUpdate();
	}
	
	public long findTokenByNodeId(long nodeId,long proceessInstanceId){
		// Only the first matching token is used. The id comes back as a number and is converted
		// to long; 0 means no token.
		Query query = dbContext.getSession().createSQLQuery("select id_ from jbpm_token where node_ = :nodeId and processinstance_ = :proceessInstanceId");
		query.setLong("nodeId",nodeId);
		query.setLong("proceessInstanceId",proceessInstanceId);
		List ls = query.list();
		long r = 0;
		if(ls.size() != 0){
			r =((Number) ls.get(0)).longValue();
		}
		return r;
	}
	
	public void deleteTokenLog(List tokenIds){
		for(Iterator iterator=tokenIds.iterator();iterator.hasNext();){
			// Every element must be a Token. For each token, the four log deletes run in this
			// order: child logs go before the token's own logs that they point at.
			long tokenId = ((Token)(iterator.next())).getId();
			Query query = dbContext.getSession().getNamedQuery("ProcessInstance.deleteTokenCreateLog");
			query.setLong("tokenId",tokenId);
			query.executeUpdate();
			query = dbContext.getSession().getNamedQuery("ProcessInstance.deleteTokenEndLog");
			query.setLong("tokenId",tokenId);
			query.executeUpdate();
			query = dbContext.getSession().getNamedQuery("ProcessInstance.deleteTokenChildLog");
			query.setLong("tokenId",tokenId);
			query.executeUpdate();
			query = dbContext.getSession().getNamedQuery("ProcessInstance.deleteTokenLog");
			query.setLong("tokenId",tokenId);
			query.executeUpdate();
		}
	}
	
	public List findFromForTo(long sourceNodeId){
		// Both transition lookups bind the same source node id and differ only in the named query
		// they run.
		Query query = dbContext.getSession().getNamedQuery("ProcessInstance.findFromForTo");
		query.setLong("sourceNodeId",sourceNodeId);
		return query.list();
	}
	
	public List findToForFrom(long sourceNodeId){
		Query query = dbContext.getSession().getNamedQuery("ProcessInstance.findToForFrom");
		query.setLong("sourceNodeId",sourceNodeId);
		return query.list();
	}
	
	public void makeTaskInstanceForActive(List tasks){
		for(Iterator iterator=tasks.iterator();iterator.hasNext();){
			// Each element must be a Long task id; one named update runs per id.
			long taskId = (Long)(iterator.next());
			Query query = dbContext.getSession().getNamedQuery("ProcessInstance.makeTaskInstanceForActive");
			query.setLong("taskId",taskId);
			query.executeUpdate();
		}
	}
	public void deleteVariableChangeLog(long taskInstanceId){
		Query query = dbContext.getSession().getNamedQuery("ProcessInstance.deleteVariableChangeLog");
		query.setLong("taskInstanceId",taskInstanceId);
		query.executeUpdate();
	}
	
	public void deleteTokens(List tokenIds){
		for(Iterator iterator=tokenIds.iterator();iterator.hasNext();){
			// Each element must be a Token; its id is passed to one delete per token.
			Token token = (Token)iterator.next();
			Query query = dbContext.getSession().getNamedQuery("ProcessInstance.deleteTokens");
			query.setLong("tokenId",token.getId());
			query.executeUpdate();
		}
	}
	
	public List findBrotherForTask(long tokenId){
		Query query = dbContext.getSession().getNamedQuery("ProcessInstance.findBrotherForTask");
		query.setLong("tokenId",tokenId);
		return query.list();
	}
	
	/**
	 * 通过流程ID + 任务ID获取ID
	 */
	public long getTaskInstanceIDByTaskID(long instanceID, long taskID){
    	long taskInstanceID = 0;
    	
		// Joins each task instance to its token to keep only those of task taskID in process
		// instance instanceID.
		Query query = dbContext.getSession().createQuery( 
				" select " +
				"\ttaskinstance.id " +
				" from  " +
				"\torg.jbpm.taskmgmt.exe.TaskInstance as taskinstance  " +
				"\t,org.jbpm.graph.exe.Token as token" +
				" where " +
				"\ttaskinstance.token.id = token.id " +
				"\tand taskinstance.task = :taskID " +
				" \tand token.processInstance.id = :instanceID"
				);
		query.setLong("instanceID",instanceID);
		query.setLong("taskID",taskID);
		// Unboxing needs exactly one match: none gives null and a NullPointerException, several
		// make uniqueResult throw.
		taskInstanceID = (Long)query.uniqueResult();
		return taskInstanceID;
    }
	
}
