/*
 * Reads and writes workflow template records (ISC_ProcessDefinition) through the Hibernate session
 * of a DBContext, and finds which templates and tasks a user may act on. Loading pairs each record
 * with its jBPM definition by their shared id. The update methods and the object-mode list go
 * through loadProcessDefinition, so an unknown id surfaces as DataNotExistException. User lookups
 * match the user against swimlane actor and pooled-actor expressions with one exact and three LIKE
 * patterns, then add agent assignments, merging results without repeats. Transactions are left to
 * the caller.
 */
package com.dravilio.define.hibernate;

import com.dravilio.ReturnType;
import com.dravilio.define.ISC_ProcessDefinition;
import com.dravilio.define.ProcessDefinitionStatusType;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.exception.Message;
import com.dravilio.hibernate.DBContext;
import com.dravilio.manage.AgentFlag;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.jbpm.taskmgmt.def.Task;

/**
 * processdefinition管理API,扩展jbpm功能
 */
public class ProcessDefinitionManageSession {

	/**
	 * Source of the session used by every method; this class never opens, commits or closes it, so
	 * the caller owns the session lifetime and the transaction.
	 */
	DBContext dbContext = null;

	public ProcessDefinitionManageSession(DBContext dbContext) {
		this.dbContext = dbContext;
	}

	/**
	 * 判断指定的流程模板ID是否存在
	 * 
	 * @param processDefineID
	 *            流程模板ID
	 * @return Object 如果不存在返回null，否则返回非null
	 */
	public Object checkProcessDefineID(long processDefineID) {
		Query query = dbContext
				.getSession()
				.createQuery(
						"select pd from com.dravilio.define.ISC_ProcessDefinition as pd where pd.id = :processDefineID ");
		query.setLong("processDefineID", processDefineID);
		// uniqueResult gives null when no row has this id, which is how callers tell absence from
		// presence; unlike loadProcessDefinition, the jBPM definition is not attached here.
		return query.uniqueResult();
	}

	/**
	 * 获取指定流程模板ID的ISC_ProcessDefinition类对象
	 * 
	 * @param processDefineID
	 *            流程模板ID
	 * @return ISC_ProcessDefinition 流程模板类对象
	 */
	public ISC_ProcessDefinition loadProcessDefinition(long processDefineID) {
		ISC_ProcessDefinition pd = null;
		// 检查数据是否存在
		Query query = dbContext
				.getSession()
				.createQuery(
						"select pd from com.dravilio.define.ISC_ProcessDefinition as pd where pd.id = :processDefineID");
		query.setLong("processDefineID", processDefineID);
		pd = (ISC_ProcessDefinition) query.uniqueResult();
		if (pd == null) {
			// An unknown id is an error rather than null: the message reads
			// "WFME0001:指定的数据不存在：流程模板ID".
			throw new DataNotExistException(Message.getMessage("WFME0001", "流程模板ID"));
		}
		// Attaches the jBPM definition with the same id, so the returned object is complete; the
		// update methods and the object-mode list rely on this.
		pd.loadJbpmProcessDefinition(dbContext, processDefineID);
		return pd;
	}

	/**
	 * 保存ISC_ProcessDefinition类对象
	 * 
	 * @param pd
	 *            ISC_ProcessDefinition类对象
	 */
	public void saveProcessDefine(ISC_ProcessDefinition pd) {
		// save makes pd persistent in the current session; the SQL may be delayed until the
		// session flushes or commits.
		dbContext.getSession().save(pd);
	}

	/**
	 * 删除ISC_ProcessDefinition类对象
	 * 
	 * @param pd
	 *            ISC_ProcessDefinition类对象
	 */
	public void deleteProcessDifinition(ISC_ProcessDefinition pd) {
		dbContext.getSession().delete(pd);
	}

	/**
	 * 按条件查询ISC_ProcessDefinition
	 * 
	 * @param getMode
	 *            ID或者对象
	 * @param processDefinitionID
	 *            流程模板ID
	 * @param name
	 *            名称
	 * @param status
	 *            状态
	 * @return List 查询结果
	 */
	public List getProcessDifinitionInfo(String getMode,
			long processDefinitionID, String name, String status) {
		List list = null;
		String sql = null;
		// 根据条件生成查询语句
		if (ReturnType.TypeObject.equals(getMode)) {
			sql = "select ipd ";
		} else if (ReturnType.TypeID.equals(getMode)) {
			sql = "select ipd.id ";
		}
		// The inner join on the shared id keeps only records that also have a jBPM definition.
		sql += "from com.dravilio.define.ISC_ProcessDefinition as ipd, "
				+ "org.jbpm.graph.def.ProcessDefinition as pd "
				+ "where ipd.id = pd.id ";

		// An id of zero means no id filter, and a null name or status means no filter on that
		// field; the same tests must decide the bindings below, because binding a parameter the
		// query lacks makes Hibernate fail.
		if (0L != processDefinitionID) {
			sql += "  and ipd.id = :processDefinitionID";
		}

		if (name != null) {
			sql += "  and pd.name like :name";
		}

		if (status != null) {
			sql += "  and ipd.status = :status";
		}

		Query query = dbContext.getSession().createQuery(sql);

		// 设置绑定变量
		if (0L != processDefinitionID) {
			query.setLong("processDefinitionID", processDefinitionID);
		}

		if (name != null) {
			// Name is a substring match: "请假" is bound as "%请假%".
			query.setString("name", "%" + name + "%");
		}

		if (status != null) {
			query.setString("status", status);
		}

		list = query.list();
		// In object mode each row is reloaded through loadProcessDefinition to attach its jBPM
		// definition, one extra query per row; in ID mode the ids are returned as they are, and an
		// empty result is returned unchanged.
		if (ReturnType.TypeObject.equals(getMode)) {
			if (list != null) {
				if (list.size() > 0) {
					List ls = new ArrayList();
					for (int i = 0; i < list.size(); i++) {
						ISC_ProcessDefinition pd = (ISC_ProcessDefinition) list
								.get(i);
						pd = loadProcessDefinition(pd.getId());
						ls.add(pd);
					}
					list = ls;
				}
			}
		}
		return list;
	}

	/**
	 * 查询某代理可以发起的流程模板
	 * 
	 * @param userID
	 *            代理ID
	 * @param isNeedNullUserDefinition
	 *            是否查询无代理的流程模板
	 * @return List userID的代理可以发起的流程模板
	 */
	public List getProcessDefitionIDByUser(long userID,
			boolean isNeedNullUserDefinition) {
		// 判断userID是否受代理ID的代理
		String sql = "select max(p.id_) from jbpm_Swimlane s, jbpm_ProcessDefinition p, "
				+ "inc_s_processdefinitioninfo pd, jbpm_Task t "
				+ "where s.id_ = t.swimlane_ and p.id_ = t.processDefinition_ "
				+ "and p.id_ = pd.id_ and pd.status_ = '"
				+ ProcessDefinitionStatusType.Enable
				+ "' "
				+ "and (s.actorIdExpression_ = :userID "
				+ "or s.pooledActorsExpression_ = :userID "
				+ "or s.pooledActorsExpression_ like :milt_userID ";
		// Also matches swimlanes with neither an actor nor a pool expression.
		if (isNeedNullUserDefinition) {
			sql += "or (s.actorIdExpression_ is null and s.pooledActorsExpression_ is null) ";
		}
		// The first part returns, for each template name, the highest id among enabled templates
		// with a matching task; UNION adds module ids from agent records whose period covers
		// today, dropping repeats within one run.
		sql += ") "
				+ "group by p.name_ union select m.moduleid_ from inc_s_moduleagentinfo m "
				+ "where m.agent_ = :userID "
				+ "and m.agentStartDate_ <= :systemtime "
				+ "and m.agentEndDate_ >= :systemdate";

		// Native SQL, so the names are raw table columns rather than mapped properties.
		Query query = dbContext.getSession().createSQLQuery(sql);
		// Actor and pool expressions are text columns, so the id is bound as a string; the exact
		// match covers a pool that holds only this user.
		query.setString("userID", new Long(userID).toString());
		// Pools are comma-separated lists: a pool of the user alone is matched whole, and three
		// patterns cover middle, first and last position. For user 12 and pool "12,34,56", only
		// "12,%" matches.
		query.setString("milt_userID", "%," + userID + ",%");

		// 运行时
		Date date = new java.util.Date();
		Calendar rightNow = Calendar.getInstance();
		rightNow.setTime(date);
		// The start bound is the end of today: at 10:15 it becomes 23:59:59 the same day, with
		// milliseconds kept from now, so an agent period starting later today still counts; the
		// end date is compared with the current date.
		rightNow.set(Calendar.HOUR_OF_DAY, 23);
		rightNow.set(Calendar.MINUTE, 59);
		rightNow.set(Calendar.SECOND, 59);
		query.setTimestamp("systemtime", rightNow.getTime());
		query.setDate("systemdate", date);
		// The same query runs three times with only milt_userID changed; exact matches and agent
		// ids come back in every run, and the merge below drops those repeats.
		List list1 = query.list();

		// 以<userID>,开头
		query.setString("milt_userID", userID + ",%");
		List list2 = query.list();
		query.setString("milt_userID", "%," + userID);
		List list3 = query.list();

		// 合并结果集
		if (list2 != null) {
			for (int i = 0; i < list2.size(); i++) {
				// 以<%,userID,%>开头的串应该不包含在以<userID>,开头的结果集中
				if (!list1.contains(list2.get(i))) {
					list1.add(list2.get(i));
				}
			}
		}

		if (list3 != null) {
			for (int i = 0; i < list3.size(); i++) {
				// 合并结果集中，以<%,userID>开头的串应该不包含已在结果集中的串
				if (!list1.contains(list3.get(i))) {
					list1.add(list3.get(i));
				}
			}
		}
		// Rows of the first run come first, followed by new rows from the second and third runs.
		return list1;
	}

	/**
	 * 通过流程模板ID查询Tasks
	 * 
	 * @param processDefinitionID
	 *            流程模板ID
	 * @return List 查询结果
	 */
	public List getTasksByProcessDefineID(long processDefinitionID) {
		Query query = dbContext
				.getSession()
				.createQuery(
						"select t from org.jbpm.taskmgmt.def.Task t where t.processDefinition = :processDefinitionID ");
		query.setLong("processDefinitionID", processDefinitionID);
		// Empty when the template has no tasks.
		List list = query.list();
		return list;
	}

	/**
	 * 查询userID在指定流程模板中可处理的节点(Task)，包括代理的节点
	 * 
	 * @param userID
	 *            代理ID
	 * @param processDefinitionID
	 *            流程模板ID
	 * @return List <Task></Task> 查询结果
	 */
	public List getNodeByProcessDefineIDAndUserID(long userID,
			long processDefinitionID) {
		// Same pool match and three patterns as getProcessDefitionIDByUser, with results merged
		// into the first list.
		Query query = dbContext
				.getSession()
				.createQuery(
						"select t from org.jbpm.taskmgmt.def.Task t, org.jbpm.taskmgmt.def.Swimlane s "
								+ "where s.id = t.swimlane and t.processDefinition = "
								+ ":processDefinitionID and (s.actorIdExpression = "
								+ ":userID or s.pooledActorsExpression = :userID "
								+ "or s.pooledActorsExpression like :milt_userID) ");
		query.setLong("processDefinitionID", processDefinitionID);
		query.setString("userID", new Long(userID).toString());
		query.setString("milt_userID", "%," + userID + ",%");
		// 查询所有节点
		List listuserNodeID = query.list();

		query.setString("milt_userID", userID + ",%");
		List listuserNodeID2 = query.list();

		query.setString("milt_userID", "%," + userID);
		List listuserNodeID3 = query.list();

		// 合并结果集
		if (listuserNodeID2 != null) {
			for (int i = 0; i < listuserNodeID2.size(); i++) {
				// 以<%,userID,%>开头的串应该不包含在以<userID>,开头的结果集中
				if (!listuserNodeID.contains(listuserNodeID2.get(i))) {
					listuserNodeID.add(listuserNodeID2.get(i));
				}
			}
		}

		if (listuserNodeID3 != null) {
			for (int i = 0; i < listuserNodeID3.size(); i++) {
				// 合并结果集中，以<%,userID>开头的串应该不包含已在结果集中的串
				if (!listuserNodeID.contains(listuserNodeID3.get(i))) {
					listuserNodeID.add(listuserNodeID3.get(i));
				}
			}
		}

		// 查询ModuleAgent
		query = dbContext
				.getSession()
				.createQuery(
						"select t from com.dravilio.manage.ModuleAgent m, org.jbpm.taskmgmt.def.Task t where "
								+ "m.moduleID = t.processDefinition and m.nodeID = t.id and "
								+ "m.moduleID = :processDefinitionID and m.agentID = :userID and "
								+ "(m.flag = '"
								+ AgentFlag.ModuleFlag
								+ "' or m.flag ='"
								+ AgentFlag.ModuleNodeFlag
								+ "')");
		query.setLong("processDefinitionID", processDefinitionID);
		query.setLong("userID", userID);
		// Tasks delegated to this user on this template through agent records flagged for the
		// whole module or for a node; here agentID is bound as a number, unlike the string-typed
		// swimlane match.
		List listAgentNodeID = query.list();

		// 合并结果集
		for (int i = 0; i < listAgentNodeID.size(); i++) {
			// Both queries run in one session, so a task found by both is the same instance and
			// contains skips it.
			if (!listuserNodeID.contains(listAgentNodeID.get(i))) {
				listuserNodeID.add((Task) listAgentNodeID.get(i));
			}
		}
		return listuserNodeID;
	}

	/**
	 * 更新流程模板编号
	 * 
	 * @param processDefinitionID
	 *            流程模板ID
	 * @param processDefineNo
	 *            流程模板编号
	 */
	public void updateProcessDefiniNo(long processDefinitionID,
			String processDefineNo) {
		ISC_ProcessDefinition pd = null;

		// An unknown id throws DataNotExistException; the loaded object is persistent, so flush
		// writes the new number without an explicit update.
		pd = loadProcessDefinition(processDefinitionID);
		pd.setDefineNo(processDefineNo);
		dbContext.getSession().flush();
	}

	/**
	 * 更新流程模板状态
	 * 
	 * @param processDefinitionID
	 *            流程模板ID
	 * @param status
	 *            流程模板状态
	 */
	public void updateProcessDefiniStatus(long processDefinitionID,
			String status) {
		ISC_ProcessDefinition pd = null;

		// Same load, set and flush pattern as updateProcessDefiniNo; flush sends the new status to
		// the database now rather than at commit.
		pd = loadProcessDefinition(processDefinitionID);
		pd.setStatus(status);
		dbContext.getSession().flush();
	}

	/**
	 * 更新流程模板名称
	 * 
	 * @param processDefinitionID
	 *            流程模板ID
	 * @param name
	 *            流程模板名称
	 */
	public void updateProcessDefiniName(long processDefinitionID, String name) {
		ISC_ProcessDefinition pd = null;

		// Same load, set and flush pattern; an unknown id throws before anything changes.
		pd = loadProcessDefinition(processDefinitionID);
		pd.setName(name);
		dbContext.getSession().flush();
	}
}
