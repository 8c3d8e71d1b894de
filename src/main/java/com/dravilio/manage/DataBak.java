/*
 * Holds the IDs of an approved task instance, its process instance and template, and the acting
 * user, as public fields with accessors, for a subclass's bak() to work on.
 */
package com.dravilio.manage;

/**
 * 业务系统数据备份类
 *
 */
public abstract class DataBak
{

	/* 已经审批的任务 */
	public long passTaskInstanceID;

	/* 当前流程实例ID */
	public long processInstanceID;

	/* 当前流程模板ID */
	public long processDefinitionID;

	/* 当前操作用户ID */
	public long doPassTaskUserId;

	/**
	 * Subclasses supply the backup step; this class itself never calls it.
	 */
	public abstract void bak();

	public long getPassTaskInstanceID()
	{
		return passTaskInstanceID;
	}
	public void setPassTaskInstanceID(long passTaskInstanceID)
	{
		this.passTaskInstanceID = passTaskInstanceID;
	}
	public long getDoPassTaskUserId()
	{
		return doPassTaskUserId;
	}
	public void setDoPassTaskUserId(long doPassTaskUserId)
	{
		this.doPassTaskUserId = doPassTaskUserId;
	}

	public long getProcessInstanceID()
	{
		return processInstanceID;
	}
	public void setProcessInstanceID(long processInstanceID)
	{
		this.processInstanceID = processInstanceID;
	}
	public long getProcessDefinitionID()
	{
		return processDefinitionID;
	}
	public void setProcessDefinitionID(long processDefinitionID)
	{
		this.processDefinitionID = processDefinitionID;
	}
}
