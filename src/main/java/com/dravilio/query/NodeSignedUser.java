/*
 * Serializable record naming one user signed onto one node of one process instance; the id starts
 * at 0. ProcessDefinitionManageTest fills the instance, node and user ids and passes it to
 * signUserOnNode without setting id.
 */
package com.dravilio.query;

import java.io.Serializable;

/**
 * 节点的特殊指定人（签收用户）：流程实例ID、节点ID和用户ID
 */
public class NodeSignedUser implements Serializable {
	private static final long serialVersionUID = 1L;

	private long id = 0;

	private long processInstanceId = 0;

	private long nodeId = 0;

	private long userId = 0;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getProcessInstanceId() {
		return processInstanceId;
	}

	public void setProcessInstanceId(long processInstanceId) {
		this.processInstanceId = processInstanceId;
	}

	public long getNodeId() {
		return nodeId;
	}

	public void setNodeId(long nodeId) {
		this.nodeId = nodeId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}
}
