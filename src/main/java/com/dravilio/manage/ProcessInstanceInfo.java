/*
 * Serializable holder for one process instance's summary: its name, number and due date, whether
 * it can be rolled back, the starting user and department, and the current handlers, all kept as
 * plain fields with accessors.
 */
package com.dravilio.manage;

import java.io.Serializable;
import java.util.Date;

public class ProcessInstanceInfo implements Serializable
{
	/* 版本号 */
	private static final long serialVersionUID = 1L;
	/* 唯一标识ID */
	long id = 0L;
	/* 名称 */
	protected String name = null;
	/* 业务到期时间 */
	protected Date dueFinishDate = null;
	/* 流程实例编号 */
	protected String instanceNo = null;
	/* 是否可以回退. */
	protected Boolean isRollBack = false;
	/* 流程发起人ID */
	protected long startUserId = 0L;
	/* 发起人所在部门 */
	protected long startDptId = 0L;
	/* 当前任务处理人，多个处理人用逗号分隔 */
	protected String doUserIds;

	public Date getDueFinishDate()
	{
		return dueFinishDate;
	}

	public void setDueFinishDate(Date dueFinishDate)
	{
		this.dueFinishDate = dueFinishDate;
	}

	public long getId()
	{
		return id;
	}

	public void setId(long id)
	{
		this.id = id;
	}

	public String getInstanceNo()
	{
		return instanceNo;
	}

	public void setInstanceNo(String instanceNo)
	{
		this.instanceNo = instanceNo;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the Boolean wrapper. It starts as false, and setRollBack takes a primitive, so the
	 * value stays non-null through these accessors.
	 */
	public Boolean isRollBack()
	{
		return isRollBack;
	}

	public void setRollBack(boolean isRollBack)
	{
		this.isRollBack = isRollBack;
	}

	public long getStartUserId()
	{
		return startUserId;
	}

	public void setStartUserId(long startUserId)
	{
		this.startUserId = startUserId;
	}

	public long getStartDptId()
	{
		return startDptId;
	}

	public void setStartDptId(long startDptId)
	{
		this.startDptId = startDptId;
	}

	public String getDoUserIds()
	{
		return doUserIds;
	}

	/**
	 * The handler string is stored and returned exactly as given; nothing here splits or checks
	 * it.
	 */
	public void setDoUserIds(String doUserIds)
	{
		this.doUserIds = doUserIds;
	}
}
