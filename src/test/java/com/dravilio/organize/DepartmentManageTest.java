/*
 * Tests department management. The tests check adding with unique names and known parents,
 * building a parent and child tree that refuses cycles, updating, and reading back by id. They
 * also check user membership through UserManage and deletion by id or by object. Each test builds
 * its own departments with the inherited addDepartment helper, and a parent of 0 means a top-level
 * department.
 */
package com.dravilio.organize;

import static org.junit.Assert.*;

import com.dravilio.ReturnType;
import com.dravilio.Workflow;
import com.dravilio.exception.DataExistException;
import com.dravilio.exception.DataNotExistException;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class DepartmentManageTest extends Workflow {

	@Test
	public void addRefusesDuplicateNameAndUnknownParent() {
		DepartmentManage departmentManage = new DepartmentManage(dbContext);
		Department office = addDepartment(dbContext, "office", 0);
		// A second department reusing an existing name is refused with DataExistException.
		Department same = new Department();
		same.setName(office.getName());
		try {
			departmentManage.addNewDept(same);
			fail("duplicate name");
		} catch (DataExistException expected) {
		}
		Department orphan = new Department();
		orphan.setName(unique("orphan"));
		// A parent id 1000 past an existing department is taken as absent, and addNewDept refuses
		// it with DataNotExistException.
		orphan.setParent(office.getID() + 1000);
		try {
			departmentManage.addNewDept(orphan);
			fail("unknown parent");
		} catch (DataNotExistException expected) {
		}
		// Neither refused department was stored: looking up office's name still returns office
		// alone.
		assertEquals(Arrays.asList(office), departmentManage.getDept(ReturnType.TypeObject, null, office.getName()));
	}

	@Test
	public void treeOfParentsAndChildrenWithoutCycles() {
		DepartmentManage departmentManage = new DepartmentManage(dbContext);
		Department top = addDepartment(dbContext, "top", 0);
		Department middle = addDepartment(dbContext, "middle", top.getID());
		Department low = addDepartment(dbContext, "low", 0);
		Department side = addDepartment(dbContext, "side", 0);

		// setParentNode returns 1 on success and -1 for a cycle. Low now sits under middle, which
		// sits under top, so making low the parent of top would close a loop.
		assertEquals(1, departmentManage.setParentNode(low.getID(), middle.getID()));
		assertEquals(-1, departmentManage.setParentNode(top.getID(), low.getID()));
		// setChildNodes adds side to top without dropping middle, as the two-child check shows.
		// For a would-be cycle it answers false instead of -1.
		assertTrue(departmentManage.setChildNodes(top.getID(), Arrays.asList(side.getID())));
		// assertSame expects the very Department instance held by the session, not an equal copy.
		assertSame(middle, departmentManage.getParentNode(low.getID()));
		List children = departmentManage.getChildNodes(top.getID());
		assertTrue(children.contains(middle) && children.contains(side) && children.size() == 2);
		assertFalse(departmentManage.setChildNodes(low.getID(), Arrays.asList(top.getID())));

		// updateDept applies the same cycle rule but throws IllegalArgumentException instead of
		// returning a code.
		top.setParent(low.getID());
		try {
			departmentManage.updateDept(top);
			fail("a child became the parent");
		} catch (IllegalArgumentException expected) {
		}
		// With the parent reset to 0 the update passes. After reopen, the new name and low's
		// unchanged parent are read back from storage.
		top.setParent(0);
		top.setName(unique("renamed"));
		departmentManage.updateDept(top);
		reopen();
		departmentManage = new DepartmentManage(dbContext);
		// getDept takes the id as a string, with a null name leaving that criterion unused.
		Department read = (Department) departmentManage.getDept(ReturnType.TypeObject, String.valueOf(top.getID()), null).get(0);
		assertEquals(top.getName(), read.getName());
		assertEquals(middle.getID(), departmentManage.getParentNode(low.getID()).getID());
	}

	@Test
	public void usersInAndOutOfDepartmentsAndTheSameGroupUsers() {
		DepartmentManage departmentManage = new DepartmentManage(dbContext);
		Department top = addDepartment(dbContext, "top", 0);
		Department child = addDepartment(dbContext, "child", top.getID());
		UserManage userManage = new UserManage(dbContext);
		// addDepartMent refuses a user who is already a member with DataExistException, and an
		// unknown department with DataNotExistException.
		userManage.addDepartMent(starter.getId(), top.getID());
		try {
			userManage.addDepartMent(starter.getId(), top.getID());
			fail("already a member");
		} catch (DataExistException expected) {
		}
		try {
			userManage.addDepartMent(starter.getId(), top.getID() + 1000);
			fail("unknown department");
		} catch (DataNotExistException expected) {
		}

		assertEquals(Arrays.asList(starter), departmentManage.getDeptUsers(top.getID()));
		assertEquals(Arrays.asList(top), departmentManage.getUsersDept(starter.getId()));
		// findSameGroupUser keeps the users of the list who belong to the department or one above
		// it. Starter is in top, the parent of child, so only starter is kept.
		assertEquals(Arrays.asList(starter), departmentManage.findSameGroupUser(Arrays.asList(starter, other), child.getID()));
		// nobody of the list in the department or above it: the whole list comes back
		assertEquals(Arrays.asList(other), departmentManage.findSameGroupUser(Arrays.asList(other), child.getID()));

		// Removing the last member leaves an empty list, not null.
		userManage.deleteDepartMent(starter.getId(), top.getID());
		assertEquals(0, departmentManage.getDeptUsers(top.getID()).size());
	}

	@Test
	public void deleteByIdAndByObject() {
		Department byId = addDepartment(dbContext, "byId", 0);
		Department byObject = addDepartment(dbContext, "byObject", 0);
		// Both delete overloads are checked through a reopened context, where a lookup by either
		// id returns an empty list.
		new DepartmentManage(dbContext).deleteDept(byId.getID());
		new DepartmentManage(dbContext).deleteDept(byObject);
		reopen();
		DepartmentManage departmentManage = new DepartmentManage(dbContext);
		assertEquals(0, departmentManage.getDept(ReturnType.TypeID, String.valueOf(byId.getID()), null).size());
		assertEquals(0, departmentManage.getDept(ReturnType.TypeID, String.valueOf(byObject.getID()), null).size());
	}
}
