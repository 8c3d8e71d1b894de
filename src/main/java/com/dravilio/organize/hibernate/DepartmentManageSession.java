/*
 * Creates, updates, deletes and queries Department records through the Hibernate session held by a
 * DBContext, and logs each write through a LogManage over that same context. Departments form a
 * tree through a Parent id, and the parent and child lookups skip a department whose Parent equals
 * its own ID. Existence checks go through getDept, which builds an HQL string with optional id and
 * name filters. updateDept and setParentNode call the recursive isChiledNode to refuse moving a
 * department under one of its own descendants. On failure most writes log an error and rethrow as
 * RuntimeException, but setParentNode returns 0 instead.
 */
package com.dravilio.organize.hibernate;

import com.dravilio.ReturnType;
import com.dravilio.exception.DataExistException;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.exception.Message;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ErrorLog;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.organize.Department;
import com.dravilio.organize.User;

import java.util.List;

import org.hibernate.Query;

/**
 * 机构(部门)管理，提供增删改查
 */
public class DepartmentManageSession {

	LogManage logger = null;
	private DBContext dbContext = null;

	public DepartmentManageSession(DBContext DbCon) {
		dbContext = DbCon;
		logger = new LogManage(new Log4DB(DbCon));
	}

	/**
	 * 增加一个新部门
	 * 
	 * @param dept
	 */
	public void addNewDept(Department dept) {
		// A name is required and must not already be in use. A positive parent id must name an
		// existing department, while a parent of zero or less skips that check.
		isValidDept(dept);

		if (isDeparmentNameExist(dept.getName()))
			throw new DataExistException(Message.getMessage("WFME0003", "节点"));
		if (dept.getParent() > 0 && !isDeparmentExist(dept.getParent()))
			throw new DataNotExistException(Message
					.getMessage("WFME0001", "父节点"));

		try {

			dbContext.getSession().save(dept);
			
			// The log entry is built after save has run, so the logged ID is the one the saved
			// object holds at that point.
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("增加部门");
			log.setlogmessage("部门deptID=" + dept.getID() + ";name="
					+ dept.getName());
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("DepartmentManageSession.addNewDept");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}

	}

	/**
	 * 删除一个部门
	 * 
	 * @param deptID
	 */
	public void deleteDept(long deptID) {
		try {
			// Bulk HQL delete by id; if no row matches, executeUpdate affects zero rows and no
			// error is raised.
			Query query = dbContext
					.getSession()
					.createQuery(
							"delete from com.dravilio.organize.Department D where D.ID = :deptID ");
			query.setLong("deptID", deptID);
			query.executeUpdate();
			
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("删除部门");
			log.setlogmessage("部门deptID=" + deptID);
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("DepartmentManageSession.deleteDept");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 删除一个部门
	 * 
	 * @param dept
	 */
	public void deleteDept(Department dept) {
		isValidDept(dept);

		try {
			dbContext.getSession().delete(dept);
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("删除部门");
			log.setlogmessage("部门deptID=" + dept.getID());
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("DepartmentManageSession.deleteDept(Department dept)");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 更新一个部门的信息，ID不可更新
	 * 
	 * @param dept
	 */
	public void updateDept(Department dept) {
		isValidDept(dept);

		if (!isDeparmentExist(dept.getID()))
			throw new DataNotExistException(Message.getMessage("WFME0001", "节点"));
		if (dept.getParent() > 0 && !isDeparmentExist(dept.getParent()))
			throw new DataNotExistException(Message
					.getMessage("WFME0001", "父节点"));
		// isChiledNode(parent, id) is true when the new parent lies anywhere below this
		// department, so moving 1 under its grandchild 3 is rejected. A parent equal to the
		// department's own ID returns false there and passes.
		if (isChiledNode(dept.getParent(), dept.getID()))
			throw new IllegalArgumentException(Message
					.getMessage("WFME0002", "不能将子节点" + dept.getParent()
							+ "设置为父节点"));

		try {
			dbContext.getSession().update(dept);
			
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("更新部门信息");
			log.setlogmessage("部门deptID=" + dept.getID());
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("DepartmentManageSession.updateDept");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * 为一个部门设置父节点
	 * 
	 * @param deptID
	 * @param parentDeptID
	 * @return 1成功，0失败，-1父节点是该部门的下级部门
	 */
	public long setParentNode(long deptID, long parentDeptID) {
		boolean isTrans = false;

		if (!isDeparmentExist(deptID))
			throw new DataNotExistException(Message.getMessage("WFME0001", "节点"));
		if (!isDeparmentExist(parentDeptID))
			throw new DataNotExistException(Message
					.getMessage("WFME0001", "父节点"));

		if (isChiledNode(parentDeptID, deptID))
			return -1;

		Department dept = null;
		List deptList = null;
		// The id filter returns at most the one matching department. Its parent is changed on the
		// loaded session object and reaches the database through the flush below, not through an
		// explicit update.
		deptList = this.getDept(ReturnType.TypeObject, String.valueOf(deptID),
				"");
		int Len = deptList.size();
		for (int i = 0; i < Len; i++) {
			dept = (Department) deptList.get(i);
			dept.setParent(parentDeptID);
		}

		try {

			if (dbContext.getTransaction() == null)
				isTrans = true;
			// flush writes every pending change in this session to the database, not only this
			// department, and does not commit.
			this.dbContext.getSession().flush();
			
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("更新部门信息");
			log.setlogmessage("部门deptID=" + deptID + ";父节点="
					+ parentDeptID);
			logger.write(log);			
			return 1;
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("DepartmentManageSession.setParentNode");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			// Errors are logged and reported as 0 instead of being thrown.
			return 0;
		}

	}

	/**
	 * 为一个部门设置子节点
	 * 
	 * @param deptID
	 * @param childDeptsIDs
	 * @return 全部设置成功时为true
	 */
	public boolean setChildNodes(long deptID, List<Long> childDeptsIDs) {
		if (!isDeparmentExist(deptID))
			throw new DataNotExistException(Message.getMessage("WFME0001", "节点"));

		// Children are moved one at a time, and the loop stops at the first result of 0 or -1.
		// Children earlier in the list keep their new parent when a later one fails, and existence
		// exceptions from setParentNode propagate.
		long I = 1l;
		int Len = childDeptsIDs.size();
		for (int i = 0; i < Len; i++) {
			long childDeptsID = 0l;
			childDeptsID = childDeptsIDs.get(i);
			I = this.setParentNode(childDeptsID, deptID);
			if (I == 0 || I == -1)
				return false;
		}
		return true;
	}

	/**
	 * 根据ID和name获取部门<br>
	 * 
	 * @param getMode
	 *            可为ReturnType.TypeObject或ReturnType.TypeID(返回部门Department或ID)<br>
	 * @param deptID
	 *            部门ID或null<br>
	 * @param deptName
	 *            部门名称或null（不查询此字段）<br>
	 * @return List
	 */
	@SuppressWarnings("unchecked")
	public List getDept(String getMode, String deptID, String deptName) {
		String strTemp = null;
		// "where 1=1" lets each optional filter be appended with "and".
		if (ReturnType.TypeObject.equals(getMode))
			strTemp = "select D ";
		else if (ReturnType.TypeID.equals(getMode))
			strTemp = "select D.ID ";

		strTemp += "from com.dravilio.organize.Department D where 1=1 ";
		if (deptID != null && !"".equals(deptID))
			strTemp += "  and D.ID = :deptID";

		if (deptName != null && !"".equals(deptName))
			strTemp += "  and D.Name = :deptName";

		Query query = dbContext.getSession().createQuery(strTemp);
		// Each parameter is bound under exactly the condition that put it into the HQL, so every
		// named parameter in the text gets a value.
		if (deptID != null && !"".equals(deptID))
			query.setString("deptID", deptID);

		if (deptName != null && !"".equals(deptName))
			query.setString("deptName", deptName);

		return query.list();
	}

	/**
	 * 获取部门的父节点
	 * 
	 * @param deptID
	 *            部门ID编号
	 * @return 返回部门
	 */
	public Department getParentNode(long deptID) {

		// Self-join where E is the requested department and D is its parent. The E.ID <> E.Parent
		// condition makes a self-parented root return null instead of itself.
		Query query = dbContext
				.getSession()
				.createQuery(
						" select D "
								+ " from  "
								+ "\tcom.dravilio.organize.Department D, "
								+ " \tcom.dravilio.organize.Department E "
								+ " where D.ID = E.Parent "
								+ "  and E.ID <> E.Parent  "
								+ "  and E.ID = :deptID ");
		query.setLong("deptID", deptID);
		Department dept = (Department) query.uniqueResult();

		return dept;
	}

	/**
	 * 获取部门的子节点
	 * 
	 * @param deptID
	 *            部门ID
	 * @return List
	 */
	@SuppressWarnings("unchecked")
	public List getChildNodes(long deptID) {
		// Returns direct children only; a department whose Parent is its own ID is left out so a
		// root does not list itself.
		Query query = dbContext
				.getSession()
				.createQuery(
						"select D "
								+ "from com.dravilio.organize.Department D "
								+ "where D.Parent = :deptID "
								+ " and D.ID <> D.Parent ");
		query.setLong("deptID", deptID);

		List dept = query.list();
		return dept;
	}

	/**
	 * 获取部门下的用户
	 * 
	 * @param deptID
	 *            部门ID
	 * @return List
	 */
	@SuppressWarnings("unchecked")
	public List<User> getDeptUsers(long deptID) {
		List<User> users = null;
		// Membership rows link a user id to a department ID held in M.group; the join returns the
		// matching users.
		Query query = dbContext
				.getSession()
				.createQuery(
						"select U from "
								+ " com.dravilio.organize.MemberShip M , "
								+ "com.dravilio.organize.User U  "
								+ "where M.user = U.id "
								+ "  and M.group = :deptID");
		query.setLong("deptID", deptID);
		users = query.list();
		return users;
	}

	/**
	 * 获得用户隶属的部门
	 * 
	 * @param userID
	 *            用户ID编号
	 * @return 返回包含部门的列表
	 */
	@SuppressWarnings("unchecked")
	public List<Department> getUsersDept(long userID) {
		List<Department> dept = null;
		Query query = dbContext
				.getSession()
				.createQuery(
						"select G from"
								+ " com.dravilio.organize.MemberShip M ,"
								+ " com.dravilio.organize.Department G "
								+ "where M.group = G.ID"
								+ " and M.user = :userID");
		query.setLong("userID", userID);
		dept = query.list();
		return dept;
	}

	/**
	 * 判端部门是否存在
	 * 
	 * @param deptid
	 * @return true or false;
	 */
	public boolean isDeparmentExist(long deptid) {
		// The empty name makes getDept skip the name filter, so only the id is tested.
		List deptlist = getDept(ReturnType.TypeID, String.valueOf(deptid), "");
		if (deptlist != null && deptlist.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * 判端部门名称是否存在
	 * 
	 * @param deptname
	 * @return true or false
	 */
	public boolean isDeparmentNameExist(String deptname) {
		// The empty id skips the id filter, so any department whose name equals this exact string
		// counts.
		List deptlist = getDept(ReturnType.TypeID, "", deptname);
		if (deptlist != null && deptlist.size() > 0)
			return true;
		else
			return false;
	}

	/**
	 * 验证部门合法性<br>
	 * 
	 * @param dept
	 */
	private void isValidDept(Department dept) {
		if (dept == null || dept.getName() == null || "".equals(dept.getName()))
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"dept"));
	}

	/**
	 * 判断deptID1的部门是否为deptID2的部门的下级部门
	 * 
	 * @param deptID1
	 * @param deptID2
	 * @return 是下级部门时为true
	 */
	private boolean isChiledNode(long deptID1, long deptID2) {
		// Depth-first search down from deptID2: each direct child is compared with deptID1 and
		// then searched in turn. With 2 under 1 and 3 under 2, isChiledNode(3, 1) finds child 2,
		// and the recursion from 2 finds 3 and returns true.
		boolean f = false;
		// Equal ids count as not a descendant, so a department is never reported as below itself.
		if (deptID1 == deptID2)
			return false;

		List<Department> childrenList = this.getChildNodes(deptID2);
		for (int i = 0; i < childrenList.size(); i++) {
			if (childrenList.get(i).getID() == deptID1)
				return true;
			if (childrenList.get(i).getID() != childrenList.get(i).getParent())
				f = this.isChiledNode(deptID1, childrenList.get(i).getID());
			if (f)
				return true;
		}
		return false;
	}

}
