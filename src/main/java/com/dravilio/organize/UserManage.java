package com.dravilio.organize;

import com.dravilio.hibernate.DBContext;
import com.dravilio.organize.hibernate.UserSession;

import java.util.List;

/**
 * Facade over UserSession for user records, passwords and department links.
 */
public class UserManage {

	UserSession userSession = null;

	public UserManage(DBContext dbContext) {
		userSession = new UserSession(dbContext);
	}

	/**
	 * 添加新用户
	 * 
	 * @param user
	 */
	public void addUser(User user) {
		userSession.saveUser(user);
	}

	/**
	 * 删除用户根据ID
	 * 
	 * @param userID
	 */
	public void deleteUser(long userID) {
		userSession.deleteUser(userID);
	}

	/**
	 * 删除用户
	 * 
	 * @param user
	 */
	public void deleteUser(User user) {
		userSession.deleteUser(user);
	}

	/**
	 * 修改用户信息
	 * 
	 * @param user
	 */
	public void updateUser(User user) {
		userSession.updateUser(user);
	}

	/**
	 * 获取用户信息，根据userID,loginID,name,status View type包括： TypeID
	 * TypeVO---------返回List (UserVO列表) TypeObject---返回List (User列表)
	 * 
	 * @param type
	 * @param userID
	 * @param loginID
	 * @param name
	 * @param status
	 * @return
	 */
	public List getUserInfo(String type, long userID, String loginID,
			String name, String status) {
		// ActorManage calls this with ReturnType.TypeID and only checks whether the result is
		// empty to decide whether a user exists.
		return userSession.getUserInfo(type, userID, loginID, name, status);
	}

	/**
	 * 获取用户根据用户ID
	 * 
	 * @param userID
	 * @return
	 */
	public User loadUser(long userID) {
		return userSession.getUserById(userID);

	}

	/**
	 * 判断用户是否合法
	 * 
	 * @param loginID
	 * @param passWord
	 * @return
	 */
	public boolean isValidate(String loginID, String passWord) {
		return userSession.isValidate(loginID, passWord);
	}

	/**
	 * 设置用户口令
	 * 
	 * @param userID
	 * @param oldPwd
	 * @param newPwd
	 */
	public void setPassWord(long userID, String oldPwd, String newPwd) {
		// The old password is passed along with the new one.
		userSession.setPassWord(userID, oldPwd, newPwd);
	}

	/**
	 * 为用户添加部门
	 * 
	 * @param userID
	 * @param departMentId
	 */
	public void addDepartMent(long userID, long departMentId) {
		// Links the user to one department per call.
		userSession.addDepartMent(userID, departMentId);
	}

	/**
	 * 删除用户的部门
	 * 
	 * @param userID
	 * @param dptID
	 */
	public void deleteDepartMent(long userID, long dptID) {
		userSession.deleteDepartMent(userID, dptID);
	}
}
