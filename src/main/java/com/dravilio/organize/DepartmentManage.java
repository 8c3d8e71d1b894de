/*
 * Passes department operations to a DepartmentManageSession built from the DBContext.
 * findSameGroupUser is the one method with its own logic: it filters a user list down to the users
 * whose departments include a given department. When none match, it moves up through parent
 * departments.
 */
package com.dravilio.organize;

import com.dravilio.ReturnType;
import com.dravilio.hibernate.DBContext;
import com.dravilio.organize.hibernate.DepartmentManageSession;

import java.util.ArrayList;
import java.util.List;

public class DepartmentManage {
	DepartmentManageSession deptsession = null;

	public DepartmentManage(DBContext dbContext) {
		deptsession = new DepartmentManageSession(dbContext);
	}

	/**
	 * 添加新的组织机构
	 * 
	 * @param dept
	 */
	public void addNewDept(Department dept) {
		deptsession.addNewDept(dept);
	}

	/**
	 * 删除指定deptID的组织机构
	 * 
	 * @param deptID
	 */
	public void deleteDept(long deptID) {
		deptsession.deleteDept(deptID);
	}

	public void deleteDept(Department dept) {
		deptsession.deleteDept(dept);
	}

	/**
	 * 为子组织机构设定上级组织机构
	 * 
	 * @param deptID
	 * @param parentDeptID
	 * @return
	 */
	public long setParentNode(long deptID, long parentDeptID) {
		return deptsession.setParentNode(deptID, parentDeptID);
	}

	/**
	 * 获取父级组织机构
	 * 
	 * @param deptID
	 * @return
	 */
	public Department getParentNode(long deptID) {
		return deptsession.getParentNode(deptID);
	}

	/**
	 * 获取组织机构下包括的所有用户
	 * 
	 * @param deptID
	 * @return
	 */
	public List<User> getDeptUsers(long deptID) {
		return deptsession.getDeptUsers(deptID);
	}

	/**
	 * 获取用户隶属的组织机构列表
	 * 
	 * @param userID
	 * @return
	 */
	public List<Department> getUsersDept(long userID) {
		return deptsession.getUsersDept(userID);
	}

	/**
	 * 更新组织机构信息
	 * 
	 * @param dept
	 */
	public void updateDept(Department dept) {
		deptsession.updateDept(dept);
	}

	/**
	 * 获得组织机构信息列表（all or one only）
	 * 
	 * @param getMode
	 * @param deptID
	 * @param deptName
	 * @return
	 */
	public List getDept(String getMode, String deptID, String deptName) {
		return deptsession.getDept(getMode, deptID, deptName);
	}

	/**
	 * 为上级组织设置下级组织
	 * 
	 * @param deptID
	 * @param childDeptsIDs
	 * @return
	 */
	public boolean setChildNodes(long deptID, List<Long> childDeptsIDs) {
		return deptsession.setChildNodes(deptID, childDeptsIDs);

	}

	/**
	 * 获得下级组织（用于树形结构）
	 * 
	 * @param deptID
	 * @return
	 */
	public List getChildNodes(long deptID) {
		return deptsession.getChildNodes(deptID);
	}

	/**
	 * 从用户列表中找出属于指定组织的用户，找不到时沿上级组织继续查找
	 */
	public List findSameGroupUser(List listActorUser, long dept) {
		// Null or empty input returns null, not an empty list.
		if (listActorUser == null || listActorUser.size() == 0) {
			return null;
		}
		List<User> ls = new ArrayList<User>();
		// If no department exists for the ID, the input list comes back unfiltered; this is also
		// where the walk up the parents stops once a parent ID finds nothing.
		List dpts = getDept(ReturnType.TypeObject, new Long(dept).toString(),
				null);
		if (dpts == null || dpts.size() == 0) {
			return listActorUser;
		}
		Department dpartment = (Department) dpts.get(0);
		for (int i = 0; i < listActorUser.size(); i++) {
			User user = (User) listActorUser.get(i);
			List depts = getUsersDept(user.getId());
			// Membership depends on how Department implements equals for the objects returned by
			// the two lookups.
			if (depts.contains(dpartment)) {
				ls.add(user);
			}
		}
		// If no user matches, the search repeats with the parent department. For example, with
		// user A in department 10, user B in department 20, and department 30 whose parent is 10:
		// nothing matches at 30, so the search retries with 10 and returns [A].
		if (ls.size() == 0) {
			return findSameGroupUser(listActorUser, dpartment.getParent());
		}
		// Only the local variable is reassigned; the caller's list is not changed.
		listActorUser = ls;
		return listActorUser;
	}

}
