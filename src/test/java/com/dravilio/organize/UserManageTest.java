/*
 * Tests user management. The tests cover adding with checks on login id and status, queries by id,
 * login id, name and status, updating and deleting, and login and password checks that respect a
 * disabled status. They also check that deleting a user removes its department links. Users come
 * from the inherited addUser helper or the shared starter user, whose password the tests expect to
 * be "pw".
 */
package com.dravilio.organize;

import static org.junit.Assert.*;

import com.dravilio.ReturnType;
import com.dravilio.Workflow;

import java.util.List;

import org.junit.Test;

public class UserManageTest extends Workflow {

	/**
	 * Expects addUser to throw IllegalArgumentException. The failure message shows login id and
	 * status, telling which case slipped through.
	 */
	private void assertRefused(User user) {
		try {
			new UserManage(dbContext).addUser(user);
			fail("accepted " + user.getLoginid() + "/" + user.getStatus());
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void addQueryLoadUpdateAndDelete() {
		User user = addUser(dbContext, "zhang");
		// Both users are stored from the same argument, so their login ids differ, since a
		// repeated login id is refused, yet the name query below finds both.
		User same = addUser(dbContext, "zhang");
		UserManage userManage = new UserManage(dbContext);
		// getUserInfo takes return type, id, login id, name and status. An id of 0 or a null
		// string leaves that criterion unused, and TypeID yields Long ids.
		List ids = userManage.getUserInfo(ReturnType.TypeID, 0, user.getLoginid(), null, null);
		assertEquals(user.getId(), ((Long) ids.get(0)).longValue());
		List users = userManage.getUserInfo(ReturnType.TypeObject, 0, null, "zhang", "1");
		assertTrue(users.contains(user) && users.contains(same));
		assertEquals(user.getLoginid(), userManage.loadUser(user.getId()).getLoginid());

		user.setName("li");
		userManage.updateUser(user);
		userManage.deleteUser(same);
		reopen();
		userManage = new UserManage(dbContext);
		assertEquals("li", userManage.loadUser(user.getId()).getName());
		assertEquals(0, userManage.getUserInfo(ReturnType.TypeID, same.getId(), null, null, null).size());
	}

	@Test
	public void addRefusesMissingLoginIdBadStatusAndDuplicateLoginId() {
		// Refused in turn: no login id, an empty login id, status "2", a null status, and finally
		// starter's login id, which is already taken.
		User user = new User();
		user.setStatus("1");
		assertRefused(user);
		user.setLoginid("");
		assertRefused(user);
		user.setLoginid(unique("wang"));
		user.setStatus("2");
		assertRefused(user);
		user.setStatus(null);
		assertRefused(user);
		user.setStatus("0");
		user.setLoginid(starter.getLoginid());
		assertRefused(user);
	}

	@Test
	public void loginAndPasswordChangeCheckThePasswordAndStatus() {
		UserManage userManage = new UserManage(dbContext);
		// isValidate needs an existing, enabled user with the matching password. It answers false
		// rather than throwing for an unknown, empty or null login id.
		assertTrue(userManage.isValidate(starter.getLoginid(), "pw"));
		assertFalse(userManage.isValidate(starter.getLoginid(), "wrong"));
		assertFalse(userManage.isValidate("nobody-" + starter.getLoginid(), "pw"));
		try {
			// setPassWord checks the old password first and throws IllegalArgumentException on a
			// mismatch. A zero user id is refused the same way.
			userManage.setPassWord(starter.getId(), "wrong", "new");
			fail("old password did not match");
		} catch (IllegalArgumentException expected) {
		}
		userManage.setPassWord(starter.getId(), "pw", "new");
		assertTrue(userManage.isValidate(starter.getLoginid(), "new"));
		// The status is changed only on the object in memory, with no updateUser call, and
		// isValidate already sees it.
		starter.setStatus(UserStatusType.Disable);
		assertFalse(userManage.isValidate(starter.getLoginid(), "new"));

		// A stored user's real password is reused, so the empty or null login id is the only
		// reason left for refusal.
		User first = (User) userManage.getUserInfo(ReturnType.TypeObject, 0, null, null, null).get(0);
		assertFalse(userManage.isValidate("", first.getPassword()));
		assertFalse(userManage.isValidate(null, first.getPassword()));
		try {
			userManage.setPassWord(0, first.getPassword(), "new");
			fail("zero id");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void deleteByIdRemovesTheUserAndItsDepartmentLinks() {
		UserManage userManage = new UserManage(dbContext);
		userManage.addDepartMent(starter.getId(), department);
		// Deleting by id also drops the user's link to the inherited department, whose member list
		// is empty after reopen.
		userManage.deleteUser(starter.getId());
		reopen();
		assertEquals(0, new UserManage(dbContext).getUserInfo(ReturnType.TypeID, starter.getId(), null, null, null).size());
		assertEquals(0, new DepartmentManage(dbContext).getDeptUsers(department).size());
		try {
			new UserManage(dbContext).deleteUser(0);
			fail("zero id");
		} catch (IllegalArgumentException expected) {
		}
	}
}
