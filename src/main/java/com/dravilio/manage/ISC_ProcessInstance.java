/*
 * Wraps one jBPM ProcessInstance together with a ProcessInstanceInfo record that shares its id and
 * is stored through ProcessInstanceSession, with all work going through the DBContext given at
 * construction. Construct with a definition id to create and save a new instance; otherwise
 * construct empty and call load. signalNext ends the current task, assigns actors to every
 * unfinished task of the instance and can send notification mail. The rollback methods walk
 * TransitionLog history backwards, reopen earlier task instances, and delete the tasks, variables,
 * logs and tokens of the undone steps. Status is derived from jBPM's suspended and ended flags,
 * and state-changing methods write an ISC_ProcessLog on success and on failure.
 */
package com.dravilio.manage;

import com.dravilio.ReturnType;
import com.dravilio.constant.Constant;
import com.dravilio.constant.ConstantManage;
import com.dravilio.define.ISC_ProcessDefinition;
import com.dravilio.define.ProcessDefinitionManage;
import com.dravilio.exception.MailModuleOperateException;
import com.dravilio.exception.Message;
import com.dravilio.exception.UnalbeOperationException;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ProcessLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.mail.HTMLMailModule;
import com.dravilio.mail.MailNotify;
import com.dravilio.manage.hibernate.ProcessInstanceSession;
import com.dravilio.organize.Department;
import com.dravilio.organize.DepartmentManage;
import com.dravilio.organize.User;
import com.dravilio.organize.UserManage;
import com.dravilio.query.ProcessNodeManage;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.context.exe.VariableInstance;
import org.jbpm.db.GraphSession;
import org.jbpm.db.LoggingSession;
import org.jbpm.db.TaskMgmtSession;
import org.jbpm.graph.def.Node;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.graph.exe.ProcessInstance;
import org.jbpm.graph.exe.Token;
import org.jbpm.graph.log.TransitionLog;
import org.jbpm.logging.log.ProcessLog;
import org.jbpm.taskmgmt.exe.TaskInstance;

/**
 * 流程实例对象 功能：流转和回退 部分
 * 
 */
public class ISC_ProcessInstance implements Serializable {
	private static final long serialVersionUID = 1L;

	/** 活动状态 */
	public static int STATUS_ACTIVE = 1;

	/** 结束状态 */
	public static int STATUS_FINISH = 2;

	/** 取消状态 */
	public static int STATUS_CANCEL = 3;

	/** 正常结束 */
	public static int STATUS_ENDED = 4;
	/** 是否回退*/
	public static boolean ROLLBACK=true;
	
	/**
	 * Class id and constant id passed to ConstantManage.getConstant in signalNext. The trimmed
	 * value of the first Constant returned is compared with isSendMail to decide whether mail goes
	 * out.
	 */
	private static String isSendMailClassID = "001";
	
	private static String isSendMailConstantID = "000004";
	
	/**
	 * Value the mail switch constant must equal, after trimming, for signalNext to send
	 * notification mail. The comparison is case-sensitive.
	 */
	public static String isSendMail="true";
	
	/**
	 * Class id and constant id of the mail template constant. Its value is handed to
	 * HTMLMailModule. If the lookup returns nothing, signalNext fails with
	 * MailModuleOperateException.
	 */
	public static String mailModulePathClassID = "001";
	
	public static String mailModulePathConstantID = "000006";
	
	/** jbpm上下文处理类 */
	private JbpmContext jbpmContext = null;

	/** jbpm程序图对象处理 */
	private GraphSession graphSession = null;

	/** jbpm流程任务对象处理 */
	private TaskMgmtSession taskMgmtSession = null;

	/** jbpm流程实例对象 */
	public ProcessInstance jbpmProcessInstance = null;
	
	/**ISC流程实例对象*/
	public ProcessInstanceInfo processInstanceInfo=null;
	/** DB处理类 */
	private DBContext dbContext = null;

	/**
	 * Persists ProcessInstanceInfo and runs the custom queries and deletes that rollback needs:
	 * tokens, logs, timers and sibling tasks.
	 */
	ProcessInstanceSession processInstanceSession = null;

	/** 日志记录 */
	LogManage logger = null;

	/**
	 * Builds an unsaved, empty jBPM instance and info. getId reports the unsaved instance's id
	 * until load replaces both objects.
	 */
	public ISC_ProcessInstance(DBContext dbContext) {
		try {
			this.dbContext = dbContext;
			jbpmContext = dbContext.getJbpmContext();
			graphSession = jbpmContext.getGraphSession();
			taskMgmtSession = jbpmContext.getTaskMgmtSession();
			// The logger is created last in this try. If getting the context or its sessions
			// throws, no log record can be written, and the error is only printed and rethrown.
			logger = new LogManage(new Log4DB(dbContext));

		}catch(JbpmException jbpmEx) {
			jbpmEx.printStackTrace();

			throw new RuntimeException(jbpmEx.getMessage());
		}
		processInstanceSession = new ProcessInstanceSession(dbContext);
		
		try {
			jbpmProcessInstance = new ProcessInstance();
			processInstanceInfo = new ProcessInstanceInfo();
		}catch (JbpmException jbpmEx) {
			jbpmEx.printStackTrace();

			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("创建流程实例异常" + jbpmEx.getMessage());
			logger.write(log);
			throw new RuntimeException(jbpmEx.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("创建流程实例异常" + e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
		// Reached only when both objects were created, so a failure never also logs a success.
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("创建流程实例");
		logger.write(log);
	}

	/**
	 * 指定模板ID的构造函数
	 */
	public ISC_ProcessInstance(long iscProcessDefinitionId, DBContext dbContext) {
		// The id is passed straight to GraphSession.loadProcessDefinition, so it must be a jBPM
		// process definition id.
		try {
			this.dbContext = dbContext;
			jbpmContext = dbContext.getJbpmContext();
			graphSession = jbpmContext.getGraphSession();
			taskMgmtSession = jbpmContext.getTaskMgmtSession();
			
			logger = new LogManage(new Log4DB(dbContext));
		} catch (JbpmException jbpmEx) {
			jbpmEx.printStackTrace();
			throw new RuntimeException(jbpmEx.getMessage());
		}
		processInstanceSession = new ProcessInstanceSession(dbContext);
		try {
			ProcessDefinition jbpmProcessDefinition = graphSession
					.loadProcessDefinition(iscProcessDefinitionId);
			jbpmProcessInstance = new ProcessInstance(jbpmProcessDefinition);
			// Saving the jBPM instance first gives it the id that the info record copies. load
			// later finds the info by that same id.
			jbpmContext.save(jbpmProcessInstance);
			processInstanceInfo = new ProcessInstanceInfo();
			processInstanceInfo.setId(jbpmProcessInstance.getId());
			processInstanceSession.saveProcessInstanceInfo(processInstanceInfo);
		} catch (JbpmException jbpmEx) {
			jbpmEx.printStackTrace();

			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("创建流程实例异常" + jbpmEx.getMessage());
			logger.write(log);
			throw new RuntimeException(jbpmEx.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("创建流程实例异常" + e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("创建流程实例");
		logger.write(log);
	}

	/**
	 * 下一个流向
	 * 
	 * @param currentUserId
	 *            当前操作用户 ID
	 * @param currentNodeId
	 *            当前节点（任务ID）
	 */
	public void signalNext(long currentNodeId, long currentUserId) {
		// A null transition makes the other overload end the task through its default transition.
		signalNext(currentNodeId, null, currentUserId);
	}

	/**
	 * Replaces both jBPM instance and info. The info is looked up by the jBPM instance's id, so
	 * both must have been saved under that shared id, as the definition constructor does.
	 */
	public void load(long iscProcessInstanceId) {
		try {
			jbpmProcessInstance = graphSession
					.loadProcessInstance(iscProcessInstanceId);
			processInstanceInfo = processInstanceSession.loadProcessInstanceInfo(jbpmProcessInstance.getId());
		} catch (JbpmException jbpmEx) {
			jbpmEx.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("加载流程实例异常：" + jbpmEx.getMessage());
			logger.write(log);
			throw new RuntimeException(jbpmEx.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("加载流程实例异常：" + e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("加载流程实例");
		logger.write(log);
		
	}
	/**
	 * 下一个流向
	 * 
	 * @param transitionName
	 *            流向名称,如果为null则为普通流程，否则为有流向的
	 * @param currentUserId
	 *            当前操作用户 ID
	 */
	public void signalNext(long currentNodeId, String transitionName,
			long currentUserId) {
		// Any failure in here, including the ones thrown on purpose, is logged with the node,
		// transition and user, then rethrown as RuntimeException. Steps already done, such as
		// ending the task, are not undone here.
		try {
			// Zero is treated as "not given" for both ids.
			if (0 == currentUserId) {
				throw new IllegalArgumentException(Message.getMessage(
						"WFME0002", "当前操作用户"));
			}
			if (0 == currentNodeId) {
				throw new IllegalArgumentException(Message.getMessage(
						"WFME0002", "当前节点"));
			}
			// A forward step clears the rollback flag, so isRollBack turns false again after any
			// rolled-back instance moves on.
			this.processInstanceInfo.setRollBack(false);
			processInstanceSession.saveProcessInstanceInfo(this.processInstanceInfo);
			// --获取当前任务
			TaskInstance taskInstance = taskMgmtSession
					.loadTaskInstance(currentNodeId);
			
			// --关上该任务
			taskInstance.setActorId(Long.valueOf(currentUserId).toString());
			// doUserIds is a comma-wrapped list of everyone who has acted, with duplicates kept.
			// For example, null becomes ",15," after user 15 acts, and ",15,27," after user 27
			// acts.
			String doUserIds = this.processInstanceInfo.getDoUserIds();
			if(doUserIds == null || "".equals(doUserIds))
				doUserIds = ","+Long.valueOf(currentUserId).toString() + ",";
			else
				doUserIds = doUserIds +Long.valueOf(currentUserId).toString()+",";
			this.processInstanceInfo.setDoUserIds(doUserIds);
			// An empty name is handled like null and takes the default transition.
			if (transitionName != null && !"".equals(transitionName))
				taskInstance.end(transitionName);
			else
				taskInstance.end();
			jbpmContext.save(taskInstance);
			// --根据现在被关上的任务找到接下来的任务，可以一个或多个
			List nextNodes = findNextNodes(taskInstance);

			// Source of the per-task user lists, which have agent users already taken out, judging
			// by the call made below.
			ProcessNodeManage processNodeManage = new ProcessNodeManage(
					dbContext);
			// --向下流转并且将操作人员加入该任务
			if (nextNodes != null) {
				// Each unfinished task of the whole instance is handled, including tasks that were
				// already open on other branches before this step. Those tasks get their actors
				// set again and can get mail again.
				for (int i = 0; i < nextNodes.size(); i++) {
					long nextNodeId = (Long) nextNodes.get(i);
					// --获取接下来的任务实例
					TaskInstance nextTaskInstance = taskMgmtSession
							.loadTaskInstance(nextNodeId);
					// --设置该任务的处理人
					List users = processNodeManage.getNodeOpUserMinusAgent(this
							.getId(), nextTaskInstance.getTask().getId());

					// One user becomes the direct actor, several become pooled actors of a task
					// without an actor, and an empty list assigns nobody.
					if (1 == users.size()) {
						nextTaskInstance.setActorId(((Long) users.get(0))
								.toString());
					}
					if (1 < users.size()) {
						String[] usersStr = new String[users.size()];
						for (int j = 0; j < users.size(); j++) {
							usersStr[j] = ((Long) users.get(j)).toString();
						}
						// jBPM offers a task to pooled actors only while it has no direct actor,
						// so the actor is cleared before the pool is set.
						nextTaskInstance.setActorId(null);
						nextTaskInstance.setPooledActors(usersStr);
					}
					// The mail switch is read again for every next task, so a change to the
					// constant takes effect within a single call.
					ConstantManage constantManage = new ConstantManage (dbContext);
					List ls = constantManage.getConstant(this.isSendMailClassID, this.isSendMailConstantID);
					if (ls != null && ls.size() != 0) {
						Constant isSendConstant = (Constant)ls.get(0);
						if(this.isSendMail.equals(isSendConstant.getValue().trim())) {
							List<String> recipients = new ArrayList<String>();
							UserManage userManage = new UserManage(dbContext);
							User user = null;
							// One address per assigned user, looked up by id. The list is empty
							// exactly when no users were assigned, and then no mail is built.
							for(int n=0;n<users.size();n++) {
								user = userManage.loadUser((Long) users.get(n));
								recipients.add(user.getEmail());
							}
							if(recipients != null && recipients.size()>0) {
								MailNotify mailNotify = new MailNotify(dbContext);
								List paths = constantManage.getConstant(this.mailModulePathClassID, this.mailModulePathConstantID);
								Constant c = new Constant();
								// A missing template aborts the whole call through the generic
								// catch. Next tasks later in the loop are left without saved
								// actors, while the current task has already ended.
								if (paths == null || paths.size() == 0) {
									throw new MailModuleOperateException(
											"邮件模板没有找到！");
								}else {
									c = (Constant)paths.get(0);
								}
								// The template constant's value is handed to HTMLMailModule as its
								// first argument. The title and body sent below come from this
								// module after the variables are filled.
								HTMLMailModule mailModule = new HTMLMailModule(
										c.getValue(),null);
								// applyNo receives the instance name and applyName receives the
								// instance number, as mapped here. Empty values are passed as
								// empty strings.
								if(!"".equals(this.getName()))
									mailModule.setVariableValue("applyNo", this.getName());
								else
									mailModule.setVariableValue("applyNo", "");
								
								if(!"".equals(this.getInstanceNo()))
									mailModule.setVariableValue("applyName",this.getInstanceNo());
								else
									mailModule.setVariableValue("applyName", "");
								
								// The starter user and department must be loadable. getStartDept
								// takes the first department returned for the stored department
								// id.
								mailModule.setVariableValue("startUser", this.getStartUser().getName());
								
								mailModule.setVariableValue("startUserDept", this.getStartDept().getName());
								// The pattern gives a 24-hour timestamp in year-month-day order.
								// It reflects the time the mail is built, not the task's own
								// creation time.
								String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());  
								
								mailModule.setVariableValue("taskStartDate", time);
								
								// An unset due date is sent as an empty string rather than being
								// left out.
								if(this.getDueFinishDate() != null) {
									time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(this.getDueFinishDate());  
									mailModule.setVariableValue("applyDueEndDate",time);
								}else
									mailModule.setVariableValue("applyDueEndDate", "");
								mailNotify.setBodyCharSet("UTF-8");
								mailNotify.setHtmlBody(true);
								mailNotify.sendmail(recipients,mailModule.getMailTitle(),mailModule.getMailContext(),null);
							}
						}
					}
					// Saved after actors and pooled actors are set, whether or not mail was sent.
					jbpmContext.save(nextTaskInstance);

				}
			}

		} catch (JbpmException jbpmEx) {
			jbpmEx.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("流程实例推进异常--当前节点：" + currentNodeId + " 流向："
					+ transitionName + " 当前操作用户：" + currentUserId + " 异常信息："
					+ jbpmEx.getMessage());
			logger.write(log);
			throw new RuntimeException(jbpmEx.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("流程实例推进异常--当前节点：" + currentNodeId + " 流向："
					+ transitionName + " 当前操作用户：" + currentUserId + " 异常信息："
					+ e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
		// transitionName appears as "null" in this message when the default transition was taken.
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("流程实例推进--当前节点：" + currentNodeId + " 流向："
				+ transitionName + " 当前操作用户：" + currentUserId);
		logger.write(log);

	}
	
	
	/**
	 * 查找当前所有未结束的任务实例ID
	 */
	private List findActiveTaskInstance() {
		// --获取该流程所有令牌
		List ls = jbpmProcessInstance.findAllTokens();
		// Collects Long ids of unfinished task instances, grouped token by token in the order
		// findAllTokens returns the tokens.
		List taskIDs = new ArrayList();
		Token token = null;
		// findAllTokens covers the root token and its descendants, so tasks on every fork branch
		// are included.
		for (int i = 0; i < ls.size(); i++) {
			token = (Token) ls.get(i);
			// A sub-process instance found on a token gets a ProcessInstanceInfo carrying only its
			// id, once; an existing one is kept.
			if (token.getSubProcessInstance() != null
					&& processInstanceSession.loadProcessInstanceInfo(token.getSubProcessInstance().getId()) == null) {
				ProcessInstance subProcessInstance = token
						.getSubProcessInstance();
				ProcessInstanceInfo subProcessInstanceInfo = new ProcessInstanceInfo();
				subProcessInstanceInfo.setId(subProcessInstance.getId());
				processInstanceSession.saveProcessInstanceInfo(subProcessInstanceInfo);
			}
			// Unfinished tasks are asked for per token, which keeps tasks from different branches
			// apart.
			Collection tempUnfinishedTasks = jbpmProcessInstance
					.getTaskMgmtInstance().getUnfinishedTasks(token);
			if (!tempUnfinishedTasks.isEmpty()) {
				TaskInstance taskIns = null;
				for (Iterator iterator = tempUnfinishedTasks.iterator(); iterator
						.hasNext();) {
					taskIns = (TaskInstance) iterator.next();
					taskIDs.add(taskIns.getId());
				}

			}

		}
		return taskIDs;
	}

	/**
	 * 根据当前任务返回下一个任务列表
	 */
	private List findNextNodes(TaskInstance taskInstance) {
		// --获取所有未结束的任务
		List unfinishedTaskIDs = findActiveTaskInstance();
		// An empty result is turned into null. signalNext checks for null and then skips assigning
		// actors altogether.
		if (unfinishedTaskIDs.isEmpty())
			return null;
		return unfinishedTaskIDs;
	}

	/**
	 * 回退到上一个节点
	 */
	public void rollBackToRecentlyNode(long currentNodeId) {
		// Adds logging and RuntimeException wrapping around rollBack, which does the work.
		try {
			rollBack(currentNodeId);
		} catch (JbpmException jbpmEx) {
			jbpmEx.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("流程实例回退到上一节点--当前节点：" + currentNodeId
					+ " 异常信息：" + jbpmEx.getMessage());
			logger.write(log);
			throw new RuntimeException(jbpmEx.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("流程实例回退到上一节点--当前节点：" + currentNodeId
					+ " 异常信息：" + e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("流程实例回退到上一节点--当前节点：" + currentNodeId);
		logger.write(log);

	}

	/**
	 * Reopens the task or tasks found before the current node. It deletes the current task and its
	 * sibling-branch tasks, along with their variables, timers and logs, and removes the tokens of
	 * the undone branches.
	 */
	private void rollBack(long currentNodeId) {
		if (0 == currentNodeId) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"当前节点ID"));
		}

		TaskInstance currentTaskInstance = taskMgmtSession
				.loadTaskInstance(currentNodeId);
		// The task node is read before the null check below. A task with no task node, such as a
		// start task, is rejected with WFME0011.
		Node node = currentTaskInstance.getTask().getTaskNode();
		// Stays 0 for a root token, and then no sibling tasks are looked up.
		long parentTokenId = 0;
		if (currentTaskInstance.getToken().hasParent()) {
			parentTokenId = currentTaskInstance.getToken().getParent().getId();
		}
		if (node == null) {
			throw new UnalbeOperationException(Message.getMessage("WFME0011"));
		}
		// findCircle fills childIds with Token objects (not ids): the child tokens of a fork that
		// already sit at the fork's matching join.
		List childIds = new ArrayList();
		// Walking history also deletes the transition logs it consumes, so this has to run before
		// the tasks are deleted below.
		List tasks = findRecentlyUpTaskInstanceId(node, childIds);

		List brotherIds = new ArrayList();
		if (0 != parentTokenId) {
			// Task ids of tasks on tokens that share the current token's parent, found through
			// ProcessInstanceSession.
			brotherIds = processInstanceSession.findBrotherForTask(parentTokenId);
		}

		List<Token> brotherTokens = new ArrayList<Token>();
		Iterator itTaskIds = brotherIds.iterator();
		boolean incluseCurrentFlag = false;
		// Every sibling task is deleted with its history, and its token is kept for deletion
		// below. The flag records whether the current task was among them, so it is not deleted
		// twice.
		while (itTaskIds.hasNext()) {
			long taskId = (Long) itTaskIds.next();
			TaskInstance tempTaskInst = taskMgmtSession
					.loadTaskInstance(taskId);
			brotherTokens.add(tempTaskInst.getToken());
			deleteHistoryFromTaskInstanceId(taskId);
			if (taskId == currentTaskInstance.getId()) {
				incluseCurrentFlag = true;
			}

		}
		if (!incluseCurrentFlag) {
			deleteHistoryFromTaskInstanceId(currentTaskInstance.getId());
		}
		// Reopens the task instances found by the history walk, given as a list of Long ids.
		processInstanceSession.makeTaskInstanceForActive(tasks);
		this.processInstanceInfo.setRollBack(true);
		processInstanceSession.saveProcessInstanceInfo(this.processInstanceInfo);
		// The logs of both token lists are removed before the tokens themselves.
		processInstanceSession.deleteTokenLog(childIds);
		processInstanceSession.deleteTokenLog(brotherTokens);
		processInstanceSession.deleteTokens(childIds);
		processInstanceSession.deleteTokens(brotherTokens);
	}

	/**
	 * Removes one task instance completely: timer, variables, variable change logs and the task
	 * itself, in that order.
	 */
	private void deleteHistoryFromTaskInstanceId(long fromTaskInstanceId) {
		processInstanceSession.deleteTimer(fromTaskInstanceId);
		TaskInstance taskInstance = taskMgmtSession
				.loadTaskInstance(fromTaskInstanceId);
		// The variables are copied into a list first, so the variable map is not changed while its
		// values are being iterated.
		List<VariableInstance> variableNames = new ArrayList<VariableInstance>();
		Iterator variables = taskInstance.getVariableInstances().values()
				.iterator();
		while (variables.hasNext()) {
			variableNames.add((VariableInstance) variables.next());
		}
		if (variableNames.size() != 0) {
			for (int i = 0; i < variableNames.size(); i++) {
				taskInstance.deleteVariableInstance(variableNames.get(i).getName());
			}
		}
		// The variable removals are saved before the change logs that record them are deleted.
		jbpmContext.save(taskInstance);
		processInstanceSession.deleteVariableChangeLog(taskInstance.getId());
		processInstanceSession.delete(taskInstance);
	}

	/**
	 * 查找当前节点的上一个节点，返回上一个节点的TaskInstanceID,如果上一个节点为汇合节点，则找到相应的任务，并继续向上．
	 * childIds参数为根据跳转链删除信息（token），其内容应为当前节点到分歧分支前面所有的token，不包括分歧分支到其所有子分支的token
	 * 
	 * @param node
	 * @param childIds
	 */
	private List findRecentlyUpTaskInstanceId(Node node, List childIds) {
		// Transition logs are sorted newest first. forkFlag 0 means the walk has no fork bound
		// yet.
		List resultList = new ArrayList();
		List loggingInstance = findLoggingInstanceForTransitionLog();
		long forkFlag = 0;
		List sorLog = sortLogByDate(loggingInstance);
		resultList = findCircle(sorLog, node, resultList, childIds, forkFlag);
		return resultList;
	}

	/**
	 * findLogsByProcessInstance returns logs grouped in lists, one list per map value. Here they
	 * are flattened into a single list.
	 */
	private List findLoggingInstanceForTransitionLog() {
		LoggingSession loggingSession = dbContext.getLoggingSession();

		Map logs = loggingSession.findLogsByProcessInstance(this.getId());
		Iterator iterator = logs.values().iterator();

		List<ProcessLog> loggingInstance = new ArrayList<ProcessLog>();
		List ls = null;
		while (iterator.hasNext()) {
			ProcessLog log = null;
			ls = (List) iterator.next();
			Iterator it = ls.iterator();
			while (it.hasNext()) {
				log = (ProcessLog) it.next();
				// Keeps a log only when its runtime class is TransitionLog or a superclass of it,
				// so subclasses of TransitionLog are left out.
				if (log
						.getClass()
						.isAssignableFrom(
								org.jbpm.graph.log.TransitionLog.class)) {
					loggingInstance.add(log);
				}
			}
		}
		return loggingInstance;
	}

	/**
	 * 
	 * @param sorLog
	 *            按时间排序的跳转日志
	 * @param node
	 * @param resultList
	 *            结果集
	 * @param childIds
	 *            跳转链删除信息（token）
	 * @param forkId
	 *            用于在多个源节点时向上查找当前分歧支最初的源节点
	 */
	private List findCircle(List sorLog, Node node, List<Long> resultList,
			List<Token> childIds, long forkId) {
		// Logs are newest first and the loop breaks on the first match. sourceNodes therefore
		// holds at most one node, the source of the latest arrival at node, and the loop further
		// down runs at most once.
		Iterator ite = sorLog.iterator();
		TransitionLog transitionLog = null;
		List<Node> sourceNodes = new ArrayList<Node>();
		List<Token> nodeTokens = new ArrayList<Token>();
		while (ite.hasNext()) {
			transitionLog = (TransitionLog) ite.next();
			if (transitionLog.getDestinationNode().getId() == node.getId()) {
				sourceNodes.add(transitionLog.getSourceNode());
				nodeTokens.add(transitionLog.getToken());
				// The matched transition's parent log is deleted by id while the walk goes on.
				processInstanceSession.deleteLog(transitionLog.getParent().getId());

				break;
			}
		}
		/*
		 * 当 节点数为0 时则终结本次递归；判断节点类别，当为人工节点时，添加任务实例ID；当为汇合节点时，根据分歧节点和汇合节点匹配规则到达该汇合点的
		 * 父节点，然后再到父节点的上一个节点，并递归此方法；当为分支节点时，获取分歧节点的父节点的TokenId,判断当前节点是否有上一个节点，
		 * 根据不同返回值决定是否根据跳转链删除信息（token）；当为其他节点时，继续向上递归
		 */
		if (sourceNodes.size() != 0) {
			ite = sourceNodes.iterator();
			while (ite.hasNext()) {
				Node itSourceNode = (Node) ite.next();
				// The class code comes from ProcessInstanceSession for the node id. C rejects the
				// rollback, R and K yield a task instance, F and J handle fork and join, and any
				// other code is passed through upward.
				String nodeClass = processInstanceSession.getNodeClass(itSourceNode.getId());
				if ("C".equals(nodeClass)) {
					throw new UnalbeOperationException(Message
							.getMessage("WFME0011"));
				} else if ("R".equals(nodeClass) || "K".equals(nodeClass)) {
					// The source node's latest task instance is recorded, and its token is moved
					// back onto that node.
					resultList.add(findTaskInstanceForNode(itSourceNode));
				} else if ("F".equals(nodeClass)) {
					// Reaching the fork that bounds this branch walk returns null, which the join
					// case counts as a branch that yielded no task.
					if (itSourceNode.getId() == forkId)
						return null;
					// Walks forward from the fork to its matching join. Below, the fork token's
					// active children already at that join are queued for deletion.
					Node join = findForkForJoin(itSourceNode.getId(), 1, true);
					long tokenId = processInstanceSession.findTokenByNodeId(
							itSourceNode.getId(), this.getId());
					if (0 != tokenId) {
						Token token = graphSession.getToken(tokenId);
						Map tokenChilderns = token.getActiveChildren();
						Iterator iterator = tokenChilderns.values().iterator();
						while (iterator.hasNext()) {
							Token tokenChild = (Token) iterator.next();
							if (tokenChild.getNode().getId() == join.getId()) {
								childIds.add(tokenChild);
							}
						}
					}
					// Goes on above the fork, now using this fork's id as the bound.
					return findCircle(sorLog, itSourceNode, resultList,
							childIds, itSourceNode.getId());
				} else if ("J".equals(nodeClass)) {
					// Walks backwards from the join to its matching fork, so that each branch is
					// traced only up to that fork.
					Node fork = findForkForJoin(itSourceNode.getId(), 1, false);
					Iterator itetemp = sorLog.iterator();
					TransitionLog transitionLogtemp = null;
					List<Node> sourceNodestemp = new ArrayList<Node>();
					List<Token> nodeTokenstemp = new ArrayList<Token>();
					// Unlike the single-arrival scan, this loop does not stop at the first match.
					// It collects every transition into the join, one for each branch that
					// arrived, and deletes the parent log of each.
					while (itetemp.hasNext()) {
						transitionLogtemp = (TransitionLog) itetemp.next();
						if (transitionLogtemp.getDestinationNode().getId() == itSourceNode
								.getId()) {
							sourceNodestemp.add(transitionLogtemp
									.getSourceNode());
							nodeTokenstemp.add(transitionLogtemp.getToken());
							processInstanceSession.deleteLog(transitionLogtemp
									.getParent().getId());
						}
					}
					List<Long> ls = new ArrayList<Long>();
					boolean tokenChangeFlag = false;
					if (sourceNodestemp.size() != 0) {
						for (int j = 0; j < sourceNodestemp.size(); j++) {
							Node itSourceNodetemp = sourceNodestemp.get(j);
							// A task node right before the join is itself the task of its
							// branch; other nodes are passed through up to the fork.
							List lstemp = new ArrayList();
							// A branch ending in a K node contributes that node's task. Any other
							// node is walked up through with the fork as the bound.
							if ("K".equals(processInstanceSession.getNodeClass(itSourceNodetemp.getId()))) {
								lstemp.add(findTaskInstanceForNode(itSourceNodetemp));
							} else {
								lstemp = findCircle(sorLog, itSourceNodetemp,
										resultList, childIds, fork.getId());
							}
							// A branch that yields no task only sets the flag. The other branches
							// are still walked.
							if (lstemp == null || lstemp.size() == 0) {
								tokenChangeFlag = true;
								continue;
							}
							for (int c = 0; c < lstemp.size(); c++) {
								ls.add((Long) lstemp.get(c));
							}
						}
					}
					// If any branch yielded no task, the join's token is moved back onto the fork
					// node.
					if (tokenChangeFlag) {
						long tokenId = processInstanceSession.findTokenByNodeId(
								itSourceNode.getId(), this.getId());
						if (0 != tokenId) {
							Token token = graphSession.getToken(tokenId);
							token.setNode(fork);
							jbpmContext.save(token);
						}
					}
					// When no branch yielded a task, the walk goes on above the fork with the
					// outer bound. Otherwise only the ids gathered from the branches are returned.
					if (ls.size() == 0) {
						return findCircle(sorLog, fork, resultList, childIds,
								forkId);
					} else {
						return ls;
					}
				} else {
					return findCircle(sorLog, itSourceNode, resultList,
							childIds, forkId);

				}
			}
		}
		// Reached when nothing led into node, or when the single source was an R or K node.
		return resultList;

	}

	/**
	 * 查找节点最近的任务实例，把该任务实例的令牌移回该节点，返回任务实例ID
	 */
	private long findTaskInstanceForNode(Node node) {
		// The task instance is looked up by node within this instance's TaskMgmtInstance. The
		// task's token is then moved back onto the node.
		long taskMgmtInstanceId = jbpmProcessInstance.getTaskMgmtInstance()
				.getId();
		long taskInstanceId = processInstanceSession.findTaskInstanceIdByNodeId(
				node.getId(), taskMgmtInstanceId);
		TaskInstance taskInstance = taskMgmtSession
				.loadTaskInstance(taskInstanceId);
		Token token = taskInstance.getToken();
		token.setNode(node);
		// A token that already arrived in a join must be able to reactivate its parent again.
		token.setAbleToReactivateParent(true);
		jbpmContext.save(token);
		return taskInstanceId;
	}

	/**
	 * Finds the matching join (findWay true, walking forward) or fork (false, walking backward) by
	 * counting nesting. For example, forward from F1 through F2, J2 and J1, the count goes from 1
	 * to 2 at F2, to 1 at J2 and to 0 at J1, so J1 is returned. Only the first neighbour is ever
	 * followed, and an empty neighbour list returns null.
	 */
	private Node findForkForJoin(long sourceNodeId, long forkAndJoinCount,
			boolean findWay) {
		Node node = null;
		List nodes = null;
		if (findWay) {
			nodes = processInstanceSession.findToForFrom(sourceNodeId);
		} else {
			nodes = processInstanceSession.findFromForTo(sourceNodeId);
		}
		Iterator iterator = nodes.iterator();
		if (iterator.hasNext()) {
			node = (Node) iterator.next();
			if ("J".equals(processInstanceSession.getNodeClass(node.getId()))) {
				if (findWay) {
					forkAndJoinCount--;
				} else {
					forkAndJoinCount++;
				}
			}
			if ("F".equals(processInstanceSession.getNodeClass(node.getId()))) {
				if (findWay) {
					forkAndJoinCount++;
				} else {
					forkAndJoinCount--;
				}
			}
			if (0 != forkAndJoinCount) {
				return findForkForJoin(node.getId(), forkAndJoinCount, findWay);
			}
		}
		return node;
	}

	/**
	 * 回退到选定的某个节点
	 * 
	 * @param currentNodeId
	 * @param toProcessNodeId
	 */
	public void rollBackToANode(long currentNodeId, long toProcessNodeId) {
		// The first rollBack reopens the node before the current one. Then each K node on the path
		// has its latest task instance rolled back in turn, nearest first.
		try {
			TaskInstance currentTask = taskMgmtSession
					.loadTaskInstance(currentNodeId);
			TaskInstance toTask = taskMgmtSession
					.loadTaskInstance(toProcessNodeId);
			List<Node> arg = new ArrayList<Node>();
			Node currentNode = currentTask.getTask().getTaskNode();
			Node toProcessNode = null;
			// For a start task, the start state is used as the target node.
			if (toTask.getTask().getStartState() == null) {
				toProcessNode = toTask.getTask().getTaskNode();
			} else {
				toProcessNode = toTask.getTask().getStartState();
			}

			List loggingInstance = findLoggingInstanceForTransitionLog();

			List sorLog = sortLogByDate(loggingInstance);
			// Builds the path before any rollBack runs, because rollBack deletes transition logs
			// that this walk reads.
			List rollBackPath = findRollBackPath(currentNode.getId(),
					toProcessNode.getId(), arg, sorLog);
			Node node = null;
			Iterator iterator = rollBackPath.iterator();
			rollBack(currentTask.getId());
			while (iterator.hasNext()) {
				node = (Node) iterator.next();
				long taskMgmtInstanceId = jbpmProcessInstance
						.getTaskMgmtInstance().getId();
				long taskInstanceId = processInstanceSession.findTaskInstanceIdByNodeId(
						node.getId(), taskMgmtInstanceId);
				rollBack(taskInstanceId);
			}

		} catch (JbpmException jbpmEx) {
			jbpmEx.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("流程实例从节点：" + currentNodeId + "回退到节点："
					+ toProcessNodeId + " 异常 ：" + jbpmEx.getMessage());
			logger.write(log);
			throw new RuntimeException(jbpmEx.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("流程实例从节点：" + currentNodeId + "回退到节点："
					+ toProcessNodeId + " 异常 ：" + e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("流程实例从节点：" + currentNodeId + "回退到节点："
				+ toProcessNodeId);
		logger.write(log);

	}

	/**
	 * Follows the newest transition into each node. A source of class "R" stops the walk. A "K"
	 * node is added to the path unless it is the target, which also stops the walk. A "J" stops the
	 * walk when the last node of one of its branches is the target, since rolling back the node
	 * after the join reopens them all; otherwise the walk goes up its newest branch, as rolling
	 * back one branch's task undoes every branch. Any other class is passed through. tempPath is
	 * filled in place and returned.
	 */
	private List findRollBackPath(long currentNodeId, long toProcessNodeId,
			List<Node> tempPath, List sorLog) {
		// Only the first source is followed, which is the latest arrival because sorLog is newest
		// first.
		List sourceNodes = findNodeFromLog(sorLog, currentNodeId);
		if (sourceNodes.size() == 0) {
			return tempPath;
		}
		Node node = (Node) sourceNodes.get(0);
		String nodeClass = processInstanceSession.getNodeClass(node.getId());
		if ("R".equals(nodeClass)) {
			return tempPath;
		} else if ("J".equals(nodeClass)) {
			List sourceNodestemp = findNodeFromLog(sorLog, node.getId());
			for (int i = 0; i < sourceNodestemp.size(); i++) {
				Node n = (Node) sourceNodestemp.get(i);
				if (n.getId() == toProcessNodeId) {
					return tempPath;
				}
			}
			return findRollBackPath(node.getId(), toProcessNodeId,
					tempPath, sorLog);
		} else if ("K".equals(nodeClass)) {
			if (node.getId() == toProcessNodeId) {
				return tempPath;
			} else {
				tempPath.add(node);
				return findRollBackPath(node.getId(), toProcessNodeId,
						tempPath, sorLog);
			}
		} else {
			// The result is not needed, because the recursion fills the same tempPath that is
			// returned below.
			findRollBackPath(node.getId(), toProcessNodeId, tempPath, sorLog);
		}
		return tempPath;
	}

	/**
	 * Selection sort from newest to oldest that empties the list it is given. A later date
	 * replaces the current pick only when it is strictly later, so among equal dates the earliest
	 * list position goes first. For example, dates t2, t5, t3 come out as t5, t3, t2.
	 */
	private List sortLogByDate(List loggingInstance) {

		List<TransitionLog> ret = new ArrayList<TransitionLog>();
		TransitionLog traLog;
		while (loggingInstance.size() != 0) {
			int flag = 0;
			TransitionLog tlog = (TransitionLog) loggingInstance.get(0);
			Date temp = tlog.getDate();
			for (int i = 1; i < loggingInstance.size(); i++) {
				traLog = (TransitionLog) loggingInstance.get(i);
				Date d = traLog.getDate();
				if (d.compareTo(temp) > 0) {
					temp = d;
					flag = i;
				}
			}
			ret.add((TransitionLog) loggingInstance.get(flag));
			loggingInstance.remove(flag);
		}
		return ret;
	}

	/**
	 * Returns the sources of every transition into nodeId, in the order of sorLog, with repeated
	 * arrivals kept.
	 */
	private List findNodeFromLog(List sorLog, long nodeId) {
		Iterator itetemp = sorLog.iterator();
		TransitionLog transitionLogtemp = null;
		List<Node> sourceNodestemp = new ArrayList<Node>();
		while (itetemp.hasNext()) {
			transitionLogtemp = (TransitionLog) itetemp.next();
			if (transitionLogtemp.getDestinationNode().getId() == nodeId) {
				sourceNodestemp.add(transitionLogtemp.getSourceNode());
			}
		}
		return sourceNodestemp;
	}

	/**
	 * 设置实例状态为正常
	 */
	public void setActive() {
		// Only a cancelled instance can be reactivated here. An instance that is already active
		// just gets the log entry.
		if (isForceToEnd() || this.hasEnded()) {// 已强制结束或结束的流程不能操作
			throw new UnalbeOperationException(Message.getMessage("WFME0008"));
		}
		if (!isActive()) {
			try {
				// resume clears the suspended flag and setEnd(null) clears the end date, and
				// getInstanceStatus needs both cleared to return STATUS_ACTIVE.
				jbpmProcessInstance.resume();
				jbpmProcessInstance.setEnd(null);
				jbpmContext.save(jbpmProcessInstance);
			} catch (Exception e) {
				e.printStackTrace();
				ISC_ProcessLog log = new ISC_ProcessLog();
				log.setInstanceID(this.getId());
				log.setlogmessage("激活流程异常：" + e.getMessage());
				logger.write(log);
				throw new RuntimeException(e);
			}
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("激活流程");
		logger.write(log);

	}

	/**
	 * 结束流程--退出流程
	 */
	public void forceEnd(Date finishDate) {
		// With no date given, the current time is used as the end date.
		Date endDate = new Date();
		if (finishDate != null) {
			endDate = finishDate;
		}
		if (isCancel()) {
			throw new UnalbeOperationException(Message.getMessage("WFME0009"));
		}
		if (this.hasEnded()) {
			throw new UnalbeOperationException(Message.getMessage("WFME0009"));
		}
		// A second forced end keeps the first end date and only logs again.
		if (!isForceToEnd()) {
			try {
				// Being suspended while also having an end date is exactly what getInstanceStatus
				// reports as STATUS_FINISH.
				jbpmProcessInstance.suspend();
				jbpmProcessInstance.setEnd(endDate);
				jbpmContext.save(jbpmProcessInstance);
			} catch (Exception e) {
				e.printStackTrace();
				ISC_ProcessLog log = new ISC_ProcessLog();
				log.setInstanceID(this.getId());
				log.setlogmessage("强制结束流程异常：" + e.getMessage());
				logger.write(log);
				throw new RuntimeException(e);
			}
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("强制结束流程");
		logger.write(log);

	}

	/**
	 * 取消流程实例
	 */
	public void setCancel() {
		// Rejected with WFME0010 once the instance has ended normally or been forced to end. A
		// second cancel only logs.
		if (isForceToEnd() || this.hasEnded()) {
			throw new UnalbeOperationException(Message.getMessage("WFME0010"));
		}
		if (!isCancel()) {
			try {
				// Suspending without setting an end date is what getInstanceStatus reports as
				// STATUS_CANCEL.
				jbpmProcessInstance.suspend();
				jbpmContext.save(jbpmProcessInstance);
			} catch (Exception e) {
				e.printStackTrace();
				ISC_ProcessLog log = new ISC_ProcessLog();
				log.setInstanceID(this.getId());
				log.setlogmessage("取消流程异常：" + e.getMessage());
				logger.write(log);
				throw new RuntimeException(e);
			}
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("取消流程");
		logger.write(log);

	}

	/**
	 * 判断实例状态是否为正常
	 */
	public boolean isActive() {
		if (this.getInstanceStatus() == STATUS_ACTIVE) {
			return true;
		}
		return false;
	}

	/**
	 * 判断实例状态是否为已完成/已经退出
	 */
	public boolean isForceToEnd() {
		if (this.getInstanceStatus() == STATUS_FINISH) {
			return true;
		}
		return false;
	}

	/**
	 * 判断实例状态是否为取消
	 */
	public boolean isCancel() {
		if (this.getInstanceStatus() == STATUS_CANCEL) {
			return true;
		}
		return false;
	}

	/**
	 * jBPM's hasEnded depends on the end date being set. Suspended with an end date gives FINISH,
	 * suspended without one gives CANCEL, ended and not suspended gives ENDED, and anything else
	 * gives ACTIVE.
	 */
	public int getInstanceStatus() {
		if (jbpmProcessInstance.hasEnded()
				&& jbpmProcessInstance.isSuspended()) {
			return STATUS_FINISH;// 已结束或退出流程
		}
		if (jbpmProcessInstance.isSuspended() && !jbpmProcessInstance.hasEnded()) {
			return STATUS_CANCEL;// 取消
		}
		if (jbpmProcessInstance.hasEnded() && !jbpmProcessInstance.isSuspended()
				&& jbpmProcessInstance.getEnd() != null) {
			return STATUS_ENDED;// 正常结束
		}

		return STATUS_ACTIVE;
	}

	/**
	 * Being exactly at the due time counts as overdue. A force-ended instance is compared using
	 * the current time, because hasEnded is true only for a normal end.
	 */
	public boolean isOverTime() {
		Date duefinishDate = this.getDueFinishDate();
		if (duefinishDate == null)
			return false;
		Date currentDate = new Date();// 如果已结束，则以结束时间为准
		if (this.hasEnded()) {
			currentDate = this.getEndDate();
		}
		if (currentDate.compareTo(duefinishDate) >= 0) {
			return true;
		}
		return false;
	}
	public boolean isRollBack() {
		// Reads the stored flag directly. It is true only after a rollback, until signalNext
		// clears it again.
		if(this.processInstanceInfo.isRollBack.booleanValue() == this.ROLLBACK) {
			return this.ROLLBACK;
		}
		return false;
	}
	public ISC_ProcessDefinition getISCProcessDefinition() {
		try {
			// The ISC definition is loaded by the jBPM definition id of this instance.
			long processDefinitionId = jbpmProcessInstance
					.getProcessDefinition().getId();
			ProcessDefinitionManage processDefinitionManage = new ProcessDefinitionManage(dbContext);
			ISC_ProcessDefinition iscProcessDefinition = processDefinitionManage
					.loadProcessDefinition(processDefinitionId);
			return iscProcessDefinition;
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("获取实例对应的模板异常：" + e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
	}

	/**
	 * The start task is assigned to the starting user, and the starter's user and department are
	 * stored. Each module agent found for this definition is then copied into an InstanceAgent
	 * bound to this instance and to the agent's node.
	 */
	public void start(long userId, long userDeptId) {
		try {
			TaskInstance taskInstance = jbpmProcessInstance
					.getTaskMgmtInstance().createStartTaskInstance();
			taskInstance.setActorId(Long.valueOf(userId).toString());
			jbpmContext.save(taskInstance);
			processInstanceInfo.setStartUserId(userId);
			processInstanceInfo.setStartDptId(userDeptId);
			processInstanceSession.saveProcessInstanceInfo(processInstanceInfo);
			AgentCommon agentCommon = new AgentCommon(dbContext);
			List moduleAgents = agentCommon.getModuleAgent(this
							.getISCProcessDefinition().getId(), 0L, 0L, 0L,
							new Date(), new Date(), null);
			InstanceAgent instanceAgent = null;
			if (moduleAgents != null) {
				for (int i = 0; i < moduleAgents.size(); i++) {
					ModuleAgent moduleAgent = (ModuleAgent) moduleAgents.get(i);
					instanceAgent = new InstanceAgent();
					instanceAgent.setAgentEndDate(moduleAgent
							.getAgentEndDate());
					instanceAgent.setAgentStartDate(moduleAgent
							.getAgentStartDate());
					instanceAgent.setAgentID(moduleAgent.getAgentID());
					instanceAgent.setFlag(AgentFlag.InstanceFlag);
					instanceAgent.setInstanceID(this.getId());
					instanceAgent.setOldUserID(moduleAgent.getOldUserID());
					instanceAgent.setTaskID(moduleAgent.getNodeID());
					agentCommon.addAgent(instanceAgent);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("开始流转实例异常：" + e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("开始流转实例");
		logger.write(log);
	}

	/**
	 * The user is loaded by the starter id stored in start.
	 */
	public User getStartUser() {
		UserManage userManage = new UserManage(dbContext);
		return userManage.loadUser(processInstanceInfo.getStartUserId());
	}
	/**
	 * Departments are looked up by the stored department id turned into a string, and the first
	 * match is returned.
	 */
	public Department getStartDept() {
		DepartmentManage deptmentManage = new DepartmentManage(dbContext);
		List ls =  deptmentManage.getDept(ReturnType.TypeObject, Long.valueOf(processInstanceInfo.getStartDptId()).toString(), null);
		return (Department)ls.get(0);
	}
	public long getId() {
		return jbpmProcessInstance.getId();
	}

	public String getName() {
		return this.processInstanceInfo.getName();
	}

	/**
	 * Null is rejected, but an empty name is stored as given.
	 */
	public void setName(String name) {
		if (name == null)
			throw new IllegalArgumentException(Message.getMessage(
					"WFME0002", "实例名称"));
		try {
			processInstanceInfo.setName(name);
			processInstanceSession.saveProcessInstanceInfo(processInstanceInfo);
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("设置实例名称：" + name + " 异常：" + e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("设置实例名称：" + name);
		logger.write(log);
	}

	public Date getDueFinishDate() {
		return this.processInstanceInfo.getDueFinishDate();
	}

	/**
	 * Null is rejected. The stored date drives isOverTime and the applyDueEndDate value in mail.
	 */
	public void setDueFinishDate(Date dueFinishDate) {
		if (dueFinishDate == null)
			throw new IllegalArgumentException(Message.getMessage(
					"WFME0002", "实例预计完成时间"));
		try {
			processInstanceInfo.setDueFinishDate(dueFinishDate);
			processInstanceSession.saveProcessInstanceInfo(processInstanceInfo);
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("设置实例预计完成时间：" + dueFinishDate + " 异常："
					+ e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("设置实例预计完成时间：" + dueFinishDate);
		logger.write(log);
	}

	public String getInstanceNo() {
		return this.processInstanceInfo.getInstanceNo();
	}

	/**
	 * Null is rejected. The stored number fills the applyName value in mail.
	 */
	public void setInstanceNo(String instanceNo) {
		if (instanceNo == null)
			throw new IllegalArgumentException(Message.getMessage(
					"WFME0002", "实例业务编号"));
		try {
			processInstanceInfo.setInstanceNo(instanceNo);
			processInstanceSession.saveProcessInstanceInfo(processInstanceInfo);
		} catch (Exception e) {
			e.printStackTrace();
			ISC_ProcessLog log = new ISC_ProcessLog();
			log.setInstanceID(this.getId());
			log.setlogmessage("设置实例业务编号：" + instanceNo + " 异常："
					+ e.getMessage());
			logger.write(log);
			throw new RuntimeException(e);
		}
		ISC_ProcessLog log = new ISC_ProcessLog();
		log.setInstanceID(this.getId());
		log.setlogmessage("设置实例业务编号：" + instanceNo);
		logger.write(log);
	}

	public int getVersion() {
		return jbpmProcessInstance.getVersion();
	}

	public Date getStartDate() {
		return jbpmProcessInstance.getStart();
	}

	public Date getEndDate() {
		return jbpmProcessInstance.getEnd();
	}

	/**
	 * True only for a normal end. A force-ended instance (STATUS_FINISH) returns false, even
	 * though jBPM itself reports it as ended.
	 */
	public boolean hasEnded() {
		if (this.STATUS_ENDED == this.getInstanceStatus()) {
			return true;
		}
		return false;
	}
	public ProcessInstanceInfo getProcessInstanceInfo() {
		return this.processInstanceInfo;
	}

}
