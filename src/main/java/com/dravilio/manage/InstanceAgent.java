package com.dravilio.manage;

/**
 * AgentCommon requires instanceID and taskID to exist as a pair and rejects an identical saved
 * instance agent.
 */
public class InstanceAgent extends Agent
{
	/* 版本号 */
	private static final long serialVersionUID = 1L;
	/* 实例ID */
	long instanceID = 0L;
	/* 实例节点ID */
	long taskID = 0L;

	/**
	 * 获得流程实例ID
	 *
	 * @return 流程实例ID
	 */
	public long getInstanceID()
	{
		return instanceID;
	}

	/**
	 * 设置流程实例ID
	 *
	 * @param instanceID 流程实例ID
	 */
	public void setInstanceID(long instanceID)
	{
		this.instanceID = instanceID;
	}

	/**
	 * 获得需要被代理的流程实例节点ID
	 *
	 * @return 需要被代理的流程实例节点ID
	 */
	public long getTaskID()
	{
		return taskID;
	}

	/**
	 * 设置需要被代理的流程实例节点ID
	 *
	 * @param taskID 流程节点ID
	 */
	public void setTaskID(long taskID)
	{
		this.taskID = taskID;
	}
}
