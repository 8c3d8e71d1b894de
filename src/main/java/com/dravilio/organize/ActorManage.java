/*
 * Manages roles ("actors") and which users belong to each, passing storage work to ActorSession
 * and checking through UserManage that user IDs exist before changing membership. The roles of a
 * process template are not read from ActorSession but built from the jBPM swimlanes of that
 * process definition. cutActorUser and copyActorUser first work out the role's new user ID list,
 * then hand it to setActorUser, or call deleteActorUser when the list is empty. Both write a
 * system log entry in a finally block. The constructor builds every collaborator from the one
 * DBContext it is given.
 */
package com.dravilio.organize;

import com.dravilio.ReturnType;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.exception.Message;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.organize.hibernate.ActorSession;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jbpm.JbpmContext;
import org.jbpm.JbpmException;
import org.jbpm.db.GraphSession;
import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.def.Swimlane;
import org.jbpm.taskmgmt.def.TaskMgmtDefinition;

public class ActorManage {

	ActorSession actorSession = null;

	UserManage userManage = null;

	LogManage logger = null;

	private JbpmContext jbpmContext = null;

	private GraphSession graphSession = null;

	/**
	 * dbContext.getJbpmContext() must return a context, because its graph session is fetched right
	 * away and kept for getActorByProcessDefine.
	 */
	public ActorManage(DBContext dbContext) {
		actorSession = new ActorSession(dbContext);
		userManage = new UserManage(dbContext);
		jbpmContext = dbContext.getJbpmContext();
		graphSession = jbpmContext.getGraphSession();
		logger = new LogManage(new Log4DB(dbContext));
	}

	/**
	 * 返回系统所有角色列表
	 * 
	 * @return 角色列表
	 */
	public List getActor() {
		return actorSession.getActor();
	}

	/**
	 * 根据模板获取所有角色
	 * 
	 * @param processDefineId
	 * @return
	 */
	public List getActorByProcessDefine(long processDefineId) {
		// Zero is treated as a missing ID; no other range check is made.
		if (0 == processDefineId) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"模板ID"));
		}
		ProcessDefinition processDefinition = graphSession
				.getProcessDefinition(processDefineId);
		if (processDefinition == null) {
			throw new DataNotExistException(Message.getMessage("WFME0004"));
		}
		try {
			TaskMgmtDefinition taskMgmtDefinition = processDefinition
					.getTaskMgmtDefinition();
			// Each swimlane becomes a new, unsaved Actor that carries the swimlane's id and name,
			// in the order the swimlane map's values iterate.
			Map swimlanes = taskMgmtDefinition.getSwimlanes();
			Iterator iter = swimlanes.values().iterator();
			List actors = new ArrayList();
			while (iter.hasNext()) {
				Swimlane swimlane = (Swimlane) iter.next();
				Actor actor = new Actor();
				actor.setActorId(swimlane.getId());
				actor.setActorName(swimlane.getName());
				actors.add(actor);
			}
			return actors;
		} catch (JbpmException jbpmEx) {
			jbpmEx.printStackTrace();
			throw new RuntimeException(jbpmEx.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}

	}

	/**
	 * 返回某个节点的所有角色列表
	 * 
	 * @param nodeId
	 *            节点ID
	 * @return 角色列表
	 */
	public List getActorByNode(long nodeId) {
		return actorSession.getActorByNode(nodeId);
	}

	/**
	 * 返回某个用户的所有角色列表
	 * 
	 * @param userId
	 *            用户ID
	 * @return 角色列表
	 */
	public List getActorByUser(long userId) {
		// Only checks that the ID matches a user; an empty lookup result is reported as an
		// IllegalArgumentException, not a DataNotExistException.
		List ls = userManage.getUserInfo(ReturnType.TypeID, userId, null, null,
				null);
		if (ls.size() == 0) {
			throw new IllegalArgumentException(Message.getMessage("WFME0001",
					"用户ID"));
		}
		return actorSession.getActorByUser(userId);
	}

	/**
	 * 返回某个角色下的所有用户列表
	 * 
	 * @param actorId
	 *            角色ID
	 * @return 所有用户列表(User实体列表)
	 */
	public List getUserByActor(long actorId) {
		return actorSession.getUserByActor(actorId);
	}

	/**
	 * 将一组指定用户设置为角色
	 * 
	 * @param actorId
	 * @param userIds
	 */
	public void setActorUser(long actorId, List userIds) {
		if (userIds == null || userIds.size() == 0) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"用户ID"));
		}
		// Every ID is checked before anything is written, so one unknown ID aborts the whole call
		// and leaves membership untouched. Elements go through toString and parseLong, so Long,
		// Integer or numeric String values all work, and a non-numeric string throws
		// NumberFormatException.
		for (int i = 0; i < userIds.size(); i++) {
			long uid = Long.parseLong(userIds.get(i).toString());
			List ls = userManage.getUserInfo(ReturnType.TypeID, uid, null,
					null, null);
			if (ls.size() == 0) {
				throw new IllegalArgumentException(Message.getMessage(
						"WFME0001", "用户ID"));
			}
		}
		actorSession.setActorUser(actorId, userIds);
	}

	public void addActorUser(long actorId, List userIds) {
		if (userIds == null || userIds.size() == 0) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"用户ID"));
		}
		for (int i = 0; i < userIds.size(); i++) {
			// Unlike setActorUser, each element is cast straight to Long, so the list must hold
			// Long values.
			List ls = userManage.getUserInfo(ReturnType.TypeID, (Long) userIds
					.get(i), null, null, null);
			if (ls.size() == 0) {
				throw new IllegalArgumentException(Message.getMessage(
						"WFME0001", "用户ID"));
			}
		}
		actorSession.addActorUser(actorId, userIds);
	}

	/**
	 * 删除该角色和用户的所有关系
	 */

	public void deleteActorUser(long actorId) {
		actorSession.deleteActorUser(actorId);
	}

	/**
	 * 删除某个用户与某角色的对应关系
	 * 
	 * @param actorId
	 *            角色ID
	 * @param userId
	 *            用户ID
	 */
	public void cutActorUser(long actorId, long userId) {
		List ls = userManage.getUserInfo(ReturnType.TypeID, userId, null, null,
				null);
		if (ls.size() == 0) {
			throw new IllegalArgumentException(Message.getMessage("WFME0001",
					"用户ID"));
		}
		if (0 == actorId) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"角色ID"));
		}
		if (0 == userId) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"用户ID"));
		}
		if (actorSession.getActorById(actorId) == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001",
					"角色ID"));
		}
		// Builds the role's user list without userId. For example, if the role holds users 5, 7
		// and 9 and userId is 7, then [5, 9] goes to setActorUser. If 7 was the only member, the
		// list is empty and deleteActorUser is called instead, because setActorUser rejects an
		// empty list.
		List oldUsers = getUserByActor(actorId);
		List<Long> newUserIds = new ArrayList<Long>();
		if (oldUsers != null) {
			for (int i = 0; i < oldUsers.size(); i++) {
				long uid = ((User) oldUsers.get(i)).getId();
				if (userId != uid) {
					newUserIds.add(uid);
				}
			}
		}
		try {
			if (newUserIds.size() == 0) {
				deleteActorUser(actorId);
			} else {
				setActorUser(actorId, newUserIds);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// 写日志
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("删除某用户与某角色的对应关系");
			log.setlogmessage("角色actorId=" + actorId + "用户userId=" + userId);
			log.setloglevel("1");
			log.setloger("system");
			log.setlogtime(new Date());
			logger.write(log);
		}
	}

	/**
	 * 获取角色根据角色id
	 * 
	 * @param actorId
	 *            角色ID
	 * @return Actor实体
	 */
	public Actor loadActor(long actorId) {
		return actorSession.getActorById(actorId);
	}

	/**
	 * 将fromActorId角色下的用户拷贝到toActorId角色下
	 * 
	 * @param fromActorId
	 * @param toActorId
	 */
	public void copyActorUser(long fromActorId, long toActorId) {
		if (0 == fromActorId) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"拷贝源角色ID"));
		}
		if (0 == toActorId) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"拷贝目标ID"));
		}
		// Both roles must exist before any membership is touched.
		if (actorSession.getActorById(fromActorId) == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001",
					"源角色ID"));
		}
		if (actorSession.getActorById(toActorId) == null) {
			throw new DataNotExistException(Message.getMessage("WFME0001",
					"目标角色ID"));
		}
		try {
			// The source role's user IDs are passed to setActorUser for the target role. For
			// example, if the source holds users 3 and 4, the call is setActorUser(toActorId, [3,
			// 4]). A source with no users leads to deleteActorUser on the target instead.
			List users = getUserByActor(fromActorId);
			if (users != null && users.size() != 0) {
				List<Long> userIds = new ArrayList<Long>();
				for (int i = 0; i < users.size(); i++) {
					userIds.add(((User) users.get(i)).getId());
				}
				setActorUser(toActorId, userIds);
			} else {
				deleteActorUser(toActorId);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		} finally {
			// 写日志
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("拷贝角色用");
			log
					.setlogmessage("拷贝源角色actorId=" + fromActorId + "拷贝目标角色actorId="
							+ toActorId);
			log.setloglevel("1");
			log.setloger("system");
			log.setlogtime(new Date());
			logger.write(log);
		}

	}

	/**
	 * Exposes the shared ActorSession so callers use the same session this class writes through.
	 */
	public ActorSession getActorSession() {
		return actorSession;
	}

	/**
	 * 获得某个流程下的角色名可以处理的节点
	 * 
	 * @param processDefinitionID
	 * @param actorName
	 * @return
	 */
	public List getNodeByActor(long processDefinitionID, String actorName) {
		// A null or empty role name is rejected; processDefinitionID is passed on unchecked.
		if ("".equals(actorName) || actorName == null) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"角色名"));
		}
		return actorSession.getNodeByActor(processDefinitionID, actorName);
	}
}
