package com.dravilio.manage;

import java.io.Serializable;
import java.util.Date;

/**
 * 代理人父类，用于创建主要的基本属性
 *
 */
public class Agent implements Serializable
{
	/* 版本号 */
	private static final long serialVersionUID = 1L;
	/* 唯一标识ID */
	long id = 0L;
	/* 代理人ID */
	long agentID = 0L;
	/* 原处理人ID */
	long oldUserID = 0L;
	/* 代理开始时间 */
	Date agentStartDate = null;
	/* 代理结束时间 */
	Date agentEndDate = null;
	/* 代理人类别标识 */
	String flag = "";

	/**
	 * 获得代理人类别标识
	 *
	 * @return flag 代理人类别标识
	 */
	public String getFlag()
	{
		return flag;
	}

	/**
	 * 设置代理人类别标识
	 *
	 * @param flag 代理人类别标识
	 */
	public void setFlag(String flag)
	{
		// AgentCommon sets this to AgentFlag.ModuleFlag or AgentFlag.InstanceFlag; the default is
		// an empty string.
		this.flag = flag;
	}

	/**
	 * 获得代理结束时间
	 *
	 * @return 代理结束时间
	 */
	public Date getAgentEndDate()
	{
		return agentEndDate;
	}

	/**
	 * 设置代理结束时间
	 *
	 * @param agentEndDate 代理结束时间
	 */
	public void setAgentEndDate(Date agentEndDate)
	{
		// No order is enforced here; AgentCommon.isValidAgent rejects an end date earlier than the
		// start date.
		this.agentEndDate = agentEndDate;
	}

	/**
	 * 获得代理人ID
	 *
	 * @return 代理人ID
	 */
	public long getAgentID()
	{
		return agentID;
	}

	/**
	 * 设置代理人ID
	 *
	 * @param agentID 代理人ID
	 */
	public void setAgentID(long agentID)
	{
		// AgentCommon rejects an agent ID equal to oldUserID and requires both IDs to pass
		// checkUserID.
		this.agentID = agentID;
	}

	/**
	 * 获得代理开始时间
	 *
	 * @return 代理开始时间
	 */
	public Date getAgentStartDate()
	{
		return agentStartDate;
	}

	/**
	 * 设置代理开始时间
	 *
	 * @param agentStartDate 代理开始时间
	 */
	public void setAgentStartDate(Date agentStartDate)
	{
		// Must be non-null before AgentCommon.addAgent, which calls compareTo on it without a null
		// check.
		this.agentStartDate = agentStartDate;
	}

	/**
	 * 获得唯一标识ID
	 *
	 * @return 唯一标识ID
	 */
	public long getId()
	{
		return id;
	}

	/**
	 * 设置唯一标识ID
	 *
	 * @param id 唯一标识ID
	 */
	public void setId(long id)
	{
		this.id = id;
	}

	/**
	 * 获得原处理人ID
	 *
	 * @return 原处理人ID
	 */
	public long getOldUserID()
	{
		return oldUserID;
	}

	/**
	 * 设置原处理人ID
	 *
	 * @param oldUserID 原处理人ID
	 */
	public void setOldUserID(long oldUserID)
	{
		this.oldUserID = oldUserID;
	}
}
