/*
 * Log entry that adds a process instance id and a node id, both 0 until set, to the common log
 * fields.
 */
package com.dravilio.log.def;

public class ISC_ProcessLog extends LogElement {
	private static final long serialVersionUID = 1L;
	private long InstanceID = 0;
	private long NodeID = 0;

	public long getInstanceID() {
		return InstanceID;
	}

	public void setInstanceID(long instanceID) {
		InstanceID = instanceID;
	}

	public long getNodeID() {
		return NodeID;
	}

	public void setNodeID(long nodeID) {
		NodeID = nodeID;
	}

}
