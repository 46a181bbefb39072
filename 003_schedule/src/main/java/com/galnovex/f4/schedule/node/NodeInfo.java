/*
 * Names a scheduler node by id and flags whether it is master; the flag is a Boolean and may be
 * null.
 */
package com.galnovex.f4.schedule.node;

/**
 * 调度节点
 */
public class NodeInfo {

	private String nodeId;

	private Boolean isMaster;

	public String getNodeId() {
		return nodeId;
	}

	public void setNodeId(String nodeId) {
		this.nodeId = nodeId;
	}

	public Boolean getIsMaster() {
		return isMaster;
	}

	public void setIsMaster(Boolean isMaster) {
		this.isMaster = isMaster;
	}
}
