/*
 * Wraps a jBPM graph Node with an optional Actor and exposes only the node's ID and name and that
 * actor.
 */
package com.dravilio.manage;

import com.dravilio.organize.Actor;

import org.jbpm.graph.def.Node;

/****
 * 节点封装类，隐藏具体接口方法，封装基本方法包括以下几个：
 * getActor()、getId()、getName()
 *
 */
public class ProcessNode {

	private Actor actor = null;
	private Node node = null;

	/**
	 * The actor stays null, so getActor() returns null for nodes built this way.
	 */
	public ProcessNode(Node node) {
		this.node = node;
	}

	public ProcessNode(Node node, Actor actor) {
		this.node = node;
		this.actor = actor;
	}

	public Actor getActor() {
		return this.actor;
	}

	public long getId() {
		return this.node.getId();
	}

	public String getName() {
		return this.node.getName();
	}
}
