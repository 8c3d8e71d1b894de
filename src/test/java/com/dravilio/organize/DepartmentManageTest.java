package com.dravilio.organize;

import static org.junit.Assert.*;

import com.dravilio.ReturnType;
import com.dravilio.Workflow;
import com.dravilio.exception.DataExistException;
import com.dravilio.exception.DataNotExistException;
import com.dravilio.hibernate.DBContext;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DepartmentManageTest {

	private DBContext dbContext;
	private DepartmentManage departmentManage;

	@Before
	public void open() {
		dbContext = new DBContext();
		departmentManage = new DepartmentManage(dbContext);
	}

	@After
	public void close() {
		dbContext.close();
	}

	@Test
	public void addRefusesDuplicateNameAndUnknownParent() {
		Department department = Workflow.addDepartment(dbContext, "office", 0);
		Department same = new Department();
		same.setName(department.getName());
		try {
			departmentManage.addNewDept(same);
			fail("duplicate name");
		} catch (DataExistException expected) {
		}
		Department orphan = new Department();
		orphan.setName(Workflow.unique("orphan"));
		orphan.setParent(department.getID() + 1000);
		try {
			departmentManage.addNewDept(orphan);
			fail("unknown parent");
		} catch (DataNotExistException expected) {
		}
		assertEquals(Arrays.asList(department), departmentManage.getDept(ReturnType.TypeObject, null, department.getName()));
	}

	@Test
	public void treeOfParentsAndChildrenWithoutCycles() {
		Department top = Workflow.addDepartment(dbContext, "top", 0);
		Department middle = Workflow.addDepartment(dbContext, "middle", top.getID());
		Department low = Workflow.addDepartment(dbContext, "low", 0);
		Department other = Workflow.addDepartment(dbContext, "other", 0);

		assertEquals(1, departmentManage.setParentNode(low.getID(), middle.getID()));
		assertEquals(-1, departmentManage.setParentNode(top.getID(), low.getID()));
		assertTrue(departmentManage.setChildNodes(top.getID(), Arrays.asList(other.getID())));
		assertSame(middle, departmentManage.getParentNode(low.getID()));
		List children = departmentManage.getChildNodes(top.getID());
		assertTrue(children.contains(middle) && children.contains(other) && children.size() == 2);
		assertFalse(departmentManage.setChildNodes(low.getID(), Arrays.asList(top.getID())));

		top.setParent(low.getID());
		try {
			departmentManage.updateDept(top);
			fail("a child became the parent");
		} catch (IllegalArgumentException expected) {
		}
		top.setParent(0);
		top.setName(Workflow.unique("renamed"));
		departmentManage.updateDept(top);
		dbContext.commitAndNewTransaction();
		dbContext.close();
		open();
		Department read = (Department) departmentManage.getDept(ReturnType.TypeObject, String.valueOf(top.getID()), null).get(0);
		assertEquals(top.getName(), read.getName());
		assertEquals(middle.getID(), departmentManage.getParentNode(low.getID()).getID());
	}

	@Test
	public void usersInAndOutOfDepartmentsAndTheSameGroupUsers() {
		Department top = Workflow.addDepartment(dbContext, "top", 0);
		Department child = Workflow.addDepartment(dbContext, "child", top.getID());
		User inTop = Workflow.addUser(dbContext, "inTop");
		User inOther = Workflow.addUser(dbContext, "inOther");
		UserManage userManage = new UserManage(dbContext);
		userManage.addDepartMent(inTop.getId(), top.getID());
		try {
			userManage.addDepartMent(inTop.getId(), top.getID());
			fail("already a member");
		} catch (DataExistException expected) {
		}
		try {
			userManage.addDepartMent(inTop.getId(), top.getID() + 1000);
			fail("unknown department");
		} catch (DataNotExistException expected) {
		}

		assertEquals(Arrays.asList(inTop), departmentManage.getDeptUsers(top.getID()));
		assertEquals(Arrays.asList(top), departmentManage.getUsersDept(inTop.getId()));
		List both = Arrays.asList(inTop, inOther);
		assertEquals(Arrays.asList(inTop), departmentManage.findSameGroupUser(both, child.getID()));
		// nobody of the list in the department or above it: the whole list comes back
		assertEquals(Arrays.asList(inOther), departmentManage.findSameGroupUser(Arrays.asList(inOther), child.getID()));

		userManage.deleteDepartMent(inTop.getId(), top.getID());
		assertEquals(0, departmentManage.getDeptUsers(top.getID()).size());
	}

	@Test
	public void deleteByIdAndByObject() {
		Department byId = Workflow.addDepartment(dbContext, "byId", 0);
		Department byObject = Workflow.addDepartment(dbContext, "byObject", 0);
		departmentManage.deleteDept(byId.getID());
		departmentManage.deleteDept(byObject);
		dbContext.commitAndNewTransaction();
		dbContext.close();
		open();
		assertEquals(0, departmentManage.getDept(ReturnType.TypeID, String.valueOf(byId.getID()), null).size());
		assertEquals(0, departmentManage.getDept(ReturnType.TypeID, String.valueOf(byObject.getID()), null).size());
	}
}
