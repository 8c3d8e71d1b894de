/*
 * Serializable role that maps to a jBPM swimlane: actorId holds the swimlane id and actorName its
 * name; the id is 0 and the name null until set.
 */
package com.dravilio.organize;

import java.io.Serializable;

/**
 * 角色，对应jBPM的泳道(Swimlane)：actorId为泳道ID，actorName为泳道名称
 */
public class Actor implements Serializable {
	private static final long serialVersionUID = 1L;

	private long actorId = 0;

	private String actorName = null;

	public long getActorId() {
		return actorId;
	}

	public void setActorId(long actorId) {
		this.actorId = actorId;
	}

	public String getActorName() {
		return actorName;
	}

	public void setActorName(String actorName) {
		this.actorName = actorName;
	}
}
