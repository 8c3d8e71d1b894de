/*
 * Wraps a jBPM Task with an optional Actor and process instance ID. When no task instance ID was
 * set, it looks up the matching one through ProcessInstanceSession on demand.
 */
package com.dravilio.manage;

import com.dravilio.hibernate.DBContext;
import com.dravilio.manage.hibernate.ProcessInstanceSession;
import com.dravilio.organize.Actor;

import org.jbpm.taskmgmt.def.Task;

/**
 * 任务节点封装类，隐藏具体接口方法，封装流程Task任务节点的基本信息
 *
 */
public class ProcessTask
{

	private Actor actor = null;
	private Task task = null;
	private long InstanceID = 0;
	private long taskInstanceID = 0;

	public ProcessTask(Task task)
	{
		this.task = task;
		// The task needs a swimlane here, because the swimlane's ID and name become the actor's ID
		// and name.
		this.actor = getActorFromTask(task);

	}

	public ProcessTask(long InstanceID, Task task)
	{
		// No actor is set here, so getActor() returns null.
		this.task = task;
		this.InstanceID = InstanceID;

	}

	public ProcessTask(Task task, Actor actor)
	{
		this.task = task;
		this.actor = actor;
	}

	public ProcessTask(long InstanceID, Task task, Actor actor)
	{
		this.task = task;
		this.actor = actor;
		this.InstanceID = InstanceID;
	}

	public Actor getActor()
	{
		return this.actor;
	}

	public long getId()
	{
		return this.task.getId();
	}

	public String getName()
	{
		return this.task.getName();
	}

	public String getDueDate()
	{
		return this.task.getDueDate();
	}
	
	public long getInstanceID(){
		return this.InstanceID;
	}

	private Actor getActorFromTask(Task task)
	{
		Actor actor = new Actor();
		actor.setActorId(task.getSwimlane().getId());
		actor.setActorName(task.getSwimlane().getName());
		return actor;
	}

	/**
	 * 查询节点对应的实例节点ID
	 *
	 * @return 实例节点ID
	 *
	 */
	public long getTaskInstanceID()
	{
		// A positive value set earlier is returned as is. Otherwise the lookup runs again on every
		// call, because its result is not stored back.
		if(0 < this.taskInstanceID)
			return this.taskInstanceID;
		else
			return getTaskInstanceID(getId());
	}
	public void setTaskInstanceID(long taskInstanceID)
	{
		this.taskInstanceID = taskInstanceID;
	}
	private long getTaskInstanceID(long id)
	{
		long taskInstanceID = 0;

		// Constructors without an instance ID leave it at 0, and then no lookup is made and 0 is
		// returned.
		if(0 == this.InstanceID)
			return 0;

		// The lookup uses the current DBContext and matches by this instance ID and the task's own
		// ID.
		ProcessInstanceSession processInstanceSession = new ProcessInstanceSession(DBContext.getCurrentDBContext());
		taskInstanceID = processInstanceSession.getTaskInstanceIDByTaskID(this.InstanceID, id);
		return taskInstanceID;
	}

}
