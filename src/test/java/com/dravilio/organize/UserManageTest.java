package com.dravilio.organize;

import static org.junit.Assert.*;

import com.dravilio.ReturnType;
import com.dravilio.Workflow;
import com.dravilio.hibernate.DBContext;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UserManageTest {

	private DBContext dbContext;
	private UserManage userManage;

	@Before
	public void open() {
		dbContext = new DBContext();
		userManage = new UserManage(dbContext);
	}

	@After
	public void close() {
		dbContext.close();
	}

	private void assertRefused(User user) {
		try {
			userManage.addUser(user);
			fail("accepted " + user.getLoginid() + "/" + user.getStatus());
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void addQueryLoadUpdateAndDelete() {
		User user = Workflow.addUser(dbContext, "zhang");
		User other = Workflow.addUser(dbContext, "zhang");
		List ids = userManage.getUserInfo(ReturnType.TypeID, 0, user.getLoginid(), null, null);
		assertEquals(user.getId(), ((Long) ids.get(0)).longValue());
		List users = userManage.getUserInfo(ReturnType.TypeObject, 0, null, "zhang", "1");
		assertTrue(users.contains(user) && users.contains(other));
		assertEquals(user.getLoginid(), userManage.loadUser(user.getId()).getLoginid());

		user.setName("li");
		userManage.updateUser(user);
		userManage.deleteUser(other);
		dbContext.commitAndNewTransaction();
		dbContext.close();
		open();
		assertEquals("li", userManage.loadUser(user.getId()).getName());
		assertEquals(0, userManage.getUserInfo(ReturnType.TypeID, other.getId(), null, null, null).size());
	}

	@Test
	public void addRefusesMissingLoginIdBadStatusAndDuplicateLoginId() {
		User existing = Workflow.addUser(dbContext, "wang");
		User user = new User();
		user.setStatus("1");
		assertRefused(user);
		user.setLoginid("");
		assertRefused(user);
		user.setLoginid(Workflow.unique("wang"));
		user.setStatus("2");
		assertRefused(user);
		user.setStatus(null);
		assertRefused(user);
		user.setStatus("0");
		user.setLoginid(existing.getLoginid());
		assertRefused(user);
	}

	@Test
	public void loginAndPasswordChangeCheckThePasswordAndStatus() {
		User user = Workflow.addUser(dbContext, "zhao");
		assertTrue(userManage.isValidate(user.getLoginid(), "pw"));
		assertFalse(userManage.isValidate(user.getLoginid(), "wrong"));
		assertFalse(userManage.isValidate("nobody-" + user.getLoginid(), "pw"));
		try {
			userManage.setPassWord(user.getId(), "wrong", "new");
			fail("old password did not match");
		} catch (IllegalArgumentException expected) {
		}
		userManage.setPassWord(user.getId(), "pw", "new");
		assertTrue(userManage.isValidate(user.getLoginid(), "new"));
		user.setStatus(UserStatusType.Disable);
		assertFalse(userManage.isValidate(user.getLoginid(), "new"));
	}

	@Test
	public void deleteByIdRemovesTheUserAndItsDepartmentLinks() {
		User user = Workflow.addUser(dbContext, "sun");
		Department department = Workflow.addDepartment(dbContext, "dept", 0);
		userManage.addDepartMent(user.getId(), department.getID());
		userManage.deleteUser(user.getId());
		dbContext.commitAndNewTransaction();
		dbContext.close();
		open();
		assertEquals(0, userManage.getUserInfo(ReturnType.TypeID, user.getId(), null, null, null).size());
		assertEquals(0, new DepartmentManage(dbContext).getDeptUsers(department.getID()).size());
		try {
			userManage.deleteUser(0);
			fail("zero id");
		} catch (IllegalArgumentException expected) {
		}
	}
}
