package com.dravilio.define;

import com.dravilio.hibernate.DBContext;

import org.jbpm.db.GraphSession;
import org.jbpm.graph.def.ProcessDefinition;

/**
 * Wraps a jBPM ProcessDefinition, and keeps defineNo and status next to it. getName, setName and
 * getVision use the wrapped definition, so loadJbpmProcessDefinition must run first or they throw
 * NullPointerException.
 */
public class ISC_ProcessDefinition {
	
	/*-- Jbpm流程定义实体*/
	private ProcessDefinition jbpmProcessDefition = null;	
	
	/*-- 流程ID*/
	private long id;
	
	/*-- 流程业务编号*/
	private String defineNo;
	
	/*-- 流程状态*/
	private String status;
	
	private GraphSession graphSession = null;
	
	/************************************************/
	/**                   公共属性                  */
	/************************************************/
	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return jbpmProcessDefition.getName();
	}
	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		jbpmProcessDefition.setName(name);
	}
	/**
	 * @return Returns the defineNo.
	 */
	public String getDefineNo() {
		return defineNo;
	}
	/**
	 * @param defineNo The defineNo to set.
	 */
	public void setDefineNo(String defineNo) {
		this.defineNo = defineNo;
	}
	/**
	 * @return Returns the status.
	 */
	public String getStatus() {
		return status;
	}
	/**
	 * @param status The status to set.
	 */
	public void setStatus(String status) {
		this.status = status;
	}
	/**
	 * 流程版本
	 */
	public int getVision() {
		// Comes from the wrapped jBPM definition, not from a local field.
		return jbpmProcessDefition.getVersion();
	}
	/************************************************/
	/**  Persistent ID                               */
	/************************************************/
	public long getId() {
		return id;
	}
	/**
	 * Kept apart from the wrapped definition. On import it is set to the ID jBPM assigned.
	 */
	public void setId(long id) {
		this.id = id;
	}
	
	/************************************************/
	/**  加载Jbpm流程定义实体                        */
	/************************************************/
	public void loadJbpmProcessDefinition(
			DBContext dbContext, long processDefinitionId) {
		// Replaces any earlier wrapped definition with the one for the given ID.
		graphSession = dbContext.getGraphSession();		
		jbpmProcessDefition = graphSession
		                             .getProcessDefinition(processDefinitionId);
	}
}
