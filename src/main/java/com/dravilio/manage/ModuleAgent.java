package com.dravilio.manage;

/**
 * 模板代理人类，用于创建模板代理人
 *
 */
public class ModuleAgent extends Agent
{

	/* 版本号 */
	private static final long serialVersionUID = 1L;
	/* 模板ID */
	long moduleID = 0L;
	/* 模板节点ID */
	long nodeID = 0L;

	/**
	 * 获得流程模板ID
	 *
	 * @return 流程模板ID
	 */
	public long getModuleID()
	{
		return moduleID;
	}

	/**
	 * 设置流程模板ID
	 *
	 * @param moduleID 流程模板ID
	 */
	public void setModuleID(long moduleID)
	{
		// AgentCommon requires moduleID and nodeID to exist as a pair and rejects an identical
		// saved module agent.
		this.moduleID = moduleID;
	}

	/**
	 * 获得需要被代理的流程模板节点ID
	 *
	 * @return 需要被代理的流程模板节点ID
	 */
	public long getNodeID()
	{
		return nodeID;
	}

	/**
	 * 设置需要被代理的流程模板节点ID
	 *
	 * @param nodeID 流程节点ID
	 */
	public void setNodeID(long nodeID)
	{
		this.nodeID = nodeID;
	}
}
