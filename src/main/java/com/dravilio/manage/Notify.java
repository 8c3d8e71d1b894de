/*
 * Base jBPM action handler that wraps a subclass's execute() with setup, optional node leaving and
 * process logging. The framework's call to execute(ExecutionContext) stores the context, takes the
 * current DBContext, builds a database logger, loads the ISC_ProcessInstance for the running
 * process and records the task instance ID when there is one. All of this happens before the
 * subclass's no-argument execute() runs. Afterwards, if leaving was requested, the token leaves by
 * the set transition or the default one, and a success entry is logged. Any exception is logged
 * when a logger exists and is rethrown as ActionExecuteException.
 */
package com.dravilio.manage;

import com.dravilio.exception.ActionExecuteException;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ProcessLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;

import org.jbpm.graph.def.ActionHandler;
import org.jbpm.graph.exe.ExecutionContext;

/**
 * 通知处理类，子类需要实现 execute() 方法，
 * 可通过 setIfLeaveNode(boolean ifLeaveNode) 设置执行完成后是否离开当前节点，默认是false
 *
 */
public abstract class Notify implements ActionHandler {

	/**
	 * 【属性描述】是否需要将流程离开该节点实例，移到下一个节点实例
	 */
	private boolean ifLeaveNode = false;

	/***
	 * transition
	 */
	private String transition = null;
	/**
	 * 【属性描述】是否可以回退采用hibernate缓存机制，在此记录重新载入ISC_ProcessInstance的流程实例对象，检测是否可以回退 *
	 */
	private ISC_ProcessInstance isc_ProcessInstance = null;
	/**
	 * 【属性描述】当业务系统执行完成后，本条通知Action是这次执行Task的TaskInfo实例ID，这个ID主要是用于后续判断系统是否可以回退。
	 * *
	 */
	private long taskInstanceId = 0;

	/***
	 * dbContext
	 **/
	public DBContext dbContext = null;

	/** 【属性描述】Converter Events Context流程事件传递上下文 */
	public ExecutionContext executionContext;

	/* 日志 */
	LogManage logger = null;

	/**
	 * 【函数功能】重写Node节点执行方法,该方法内包含业务方法
	 *
	 */
	public void execute(ExecutionContext executionContext) throws Exception {
		// These are declared outside the try so the catch block can report them; they stay 0 if
		// setup fails before they are set.
		long currentProcessId = 0;
		long currentNodeId = 0;
		try {
			this.executionContext = executionContext;
			dbContext = DBContext.getCurrentDBContext();
			logger = new LogManage(new Log4DB(dbContext));

			isc_ProcessInstance = new ISC_ProcessInstance(dbContext);
			isc_ProcessInstance.load(executionContext.getProcessInstance()
					.getId());

			currentProcessId = isc_ProcessInstance.getId();
			currentNodeId = executionContext.getNode().getId();

			if (executionContext.getTaskInstance() != null) {
				taskInstanceId = executionContext.getTaskInstance().getId();
			}

			// The subclass runs after every field is set, so dbContext, executionContext,
			// getIsc_ProcessInstance() and getTaskInstanceId() are ready inside it.
			execute();

			// 判断是否确定Node产生的转动，转到下一个节点
			if (this.ifLeaveNode) {
				// Leaving happens only after the subclass returns normally, and an exception from
				// leaving is handled by the same catch.
				leaveNode(executionContext);
			}

			// 写入节点操作正常日志
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(currentProcessId);
			log.setlogmessage("节点动作执行正常--" + "当前流程ID：" + currentProcessId
					+ "；当前node节点ID：" + currentNodeId);
			logger.write(log);

		} catch (Exception e) {
			// 写入节点操作异常日志
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(currentProcessId);
			log.setlogmessage("节点动作执行异常--" + "当前流程ID：" + currentProcessId
					+ "；当前node节点ID：" + currentNodeId);
			// No logger yet when the context or the logger itself could not be had.
			if (logger != null) {
				logger.write(log);
			}

			// The ActionExecuteException carries only the message, not the original exception as
			// its cause, so this printed stack trace is the only place the full trace appears.
			e.printStackTrace();

			// 将异常信息细化输出
			throw new ActionExecuteException(e.getMessage());
		}
	}

	/**
	 * 【函数功能】抽象方法，需要每一个子类实现
	 *
	 */
	public abstract void execute();

	/**
	 * 【函数名称】 leaveNode程序员流程离开当前节点
	 *
	 */
	public void leaveNode(ExecutionContext executionContext) {
		// 首要离开当前节点，移动到下一个节点
		if ((this.transition != null) && (!"".equals(this.transition))) {
			// 是否离开除默认的路径
			executionContext.leaveNode(this.transition);
		} else {
			// 离开默认路径
			executionContext.leaveNode();
		}

	}

	/**
	 * 【函数功能】重新对ifleaveNode属性传递
	 *
	 */
	public void setIfLeaveNode(boolean ifLeaveNode) {
		// The flag is read right after the subclass's execute() returns, so setting it inside
		// execute() takes effect for the same run.
		this.ifLeaveNode = ifLeaveNode;
	}

	/**
	 * A null or empty transition makes leaveNode take the default path.
	 */
	public void setTransition(String transition) {
		this.transition = transition;
	}

	/**
	 * Stays 0 when the execution context had no task instance.
	 */
	public long getTaskInstanceId() {
		return taskInstanceId;
	}

	public ISC_ProcessInstance getIsc_ProcessInstance() {
		return isc_ProcessInstance;
	}

}
