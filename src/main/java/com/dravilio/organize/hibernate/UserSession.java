/*
 * Manages users through the Hibernate session held in a DBContext: it loads, saves, updates and
 * deletes users, builds filtered user queries, checks logins, changes passwords, and adds or
 * removes MemberShip rows that link a user to a department. Most write methods follow one pattern:
 * on success they write an ISC_SystemLog through the shared LogManage, and on failure they write
 * an ISC_ErrorLog and rethrow the cause wrapped in a RuntimeException. getUserInfo is the common
 * lookup behind isValidate, setPassWord, addDepartMent and the duplicate-login check run before
 * saveUser.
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
import com.dravilio.organize.DepartmentManage;
import com.dravilio.organize.MemberShip;
import com.dravilio.organize.User;
import com.dravilio.organize.UserStatusType;

import java.util.List;

import org.hibernate.Query;

public class UserSession {
	/**
	 * Writes audit and error records to the database through the same DBContext that the user
	 * operations use.
	 */
	LogManage logger = null;
	private DBContext dbContext = null;
	public UserSession(DBContext dbContext){
		this.dbContext = dbContext;
		logger = new LogManage(new Log4DB(dbContext));
	}
	/**
	 * *************************************************
	 * 功能描述：根据用户ID获取用户
	 * 
	 * @param userId
	 *            (long : 用户ID)
	 * @return (User : 返回用户)
	 * ***************************************************
	 */
	public User getUserById(long userId) {
		// Session.load may return an uninitialised proxy without querying, so a missing id
		// surfaces only when a field of the returned User is first read.
		return ((User) dbContext.getSession().load(User.class, userId));
	}

	/**
	 * *************************************************
	 * 功能描述：保存用户
	 * 
	 * @param user
	 *            (User)
	 * @return 
	 * ***************************************************
	 */
	public void saveUser(User user) {
		// Runs outside the try block, so validation failures propagate as IllegalArgumentException
		// and are not written to the error log.
		isValidateUser(user);
		try {
			dbContext.getSession().save(user);
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("新增用户");
			log.setlogmessage("用户LoginID=" + user.getLoginid()+"用户名name="+ user.getName());
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("UserSession.saveUser");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * *************************************************
	 * 功能描述：根据用户ID删除用户
	 * 
	 * @param userid
	 *            (long : 用户ID)
	 * @return
	 * ***************************************************
	 */
	public void deleteUser(long userid) {

		if (0 == userid) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"userid"));
		}
		try {
			// Removes the user's MemberShip rows first, so no membership keeps pointing at the id
			// removed by the bulk delete below.
			deleteUserDept(userid);
			Query query = dbContext
					.getSession()
					.createQuery(
							"delete from com.dravilio.organize.User U where U.id = :userid ");
			query.setLong("userid", userid);
			// A bulk HQL delete goes straight to the database and does not evict a User instance
			// already loaded into this session.
			query.executeUpdate();
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("删除用户userid");
			log.setlogmessage("userid=" + userid);
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("UserSession.deleteUser(long userid)");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * *************************************************
	 * 功能描述：根据User删除用户
	 * 
	 * @param user
	 *            (User : 用户)
	 * @return
	 * ***************************************************
	 */
	public void deleteUser(User user) {
		try {
			// Reads the id from the passed object, so a user that has no id yet will fail here and
			// be logged as an error.
			deleteUserDept(user.getId());
			dbContext.getSession().delete(user);
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("删除用户user");
			log.setlogmessage("userid=" + user.getId());
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("UserSession.deleteUser(User user)");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}
	


    /**
     * *************************************************
     * 功能描述：根据用户ID删除用户与部门关系
     * 
     * @param userId
     *            (long : 用户ID)
     * @return
     * ***************************************************
     */
    private void deleteUserDept(long userId){
    	// Bulk delete on MemberShip keyed only by user id, so it removes the user from every
    	// department at once; callers handle logging and exceptions.
    	Query query = dbContext.getSession().createQuery(
    			"delete from com.dravilio.organize.MemberShip M where M.user = :userid");
    	query.setLong("userid", userId);
    	query.executeUpdate();
    }

	/**
	 * *************************************************
	 * 功能描述：更新用户
	 * 
	 * @param user
	 *            (User) 可通过getUserById方法获取，然后修改具体字段后再提交给此方法
	 * @return
	 * ***************************************************
	 */
	public void updateUser(User user) {
		try {
			// update reattaches a detached User to the current session; the changes are written
			// when the session flushes.
			dbContext.getSession().update(user);
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("更新用户");
			log.setlogmessage("userid=" + user.getId());
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("UserSession.updateUser");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * *************************************************
	 * 功能描述：按条件获取用户信息
	 * 
	 * @param type
	 *            (String : 传入值：TypeObject或TypeID)
	 * @param userID
	 *            (long : 用户ID)
	 * @param loginID
	 *            (String : 用户登录ID)
	 * @param name
	 *            (String : 用户姓名)
	 * @param status
	 *            (String : 用户状态)
	 * @return :type为TypeObject时，返回用户对象(User)集合，
	 *          type为TypeID时，返回用户对象ID(Long)集合
	 * ***************************************************
	 */
	 public List getUserInfo(String type, long userID, String loginID,
				String name, String status) {
		 	String strSql = "";
			// A null or empty type is rejected; TypeObject selects whole User entities, and TypeID
			// selects only their ids.
			if ((type == null) || "".equals(type)) {	
				throw new IllegalArgumentException(Message.getMessage("WFME0002",
						"必须指定返回值类型"));
			}
			else if (ReturnType.TypeObject.equals(type)) {
				strSql = "select U ";
			}
			else if (ReturnType.TypeID.equals(type)) {
				strSql = "select U.id ";
			}
			// The constant "1=1" lets every optional filter below be appended as " and ...",
			// whichever filters are present. For example, userID=5 and loginID="abc" with the
			// other filters empty gives "select U from ... where 1=1 and U.id = :userid and
			// U.loginid = :userloginid".
			strSql += "from com.dravilio.organize.User U where 1=1";
			// A zero userID, and a null or empty string for the other filters, means that filter
			// is not applied; with no filters the query returns every user.
			if (0 != userID) {
				strSql += " and U.id = :userid";
			}
			if ((loginID != null) && !"".equals(loginID)) {
				strSql += " and U.loginid = :userloginid";
			}
			if ((name != null) && !"".equals(name)) {
				strSql += " and U.name = :username";
			}
			if ((status != null) && !"".equals(status)) {
				strSql += " and U.status = :userstatus";
			}
		
			// The binding checks repeat the checks used to build the query exactly, so each named
			// parameter is set only when its clause was added; a mismatch would make Hibernate
			// reject the query.
			Query query = dbContext.getSession().createQuery(strSql);
			if (0 != userID) {
				query.setLong("userid", userID);
			}
			if ((loginID != null) && !"".equals(loginID)) {
				query.setString("userloginid", loginID);
			}
			if ((name != null) && !"".equals(name)) {
				query.setString("username", name);
			}
			if ((status != null) && !"".equals(status)) {
				query.setString("userstatus", status);
			}
			List userList = query.list();
			return userList;
		}
	

	/**
	 * *************************************************
	 * 功能描述：验证用户name和password
	 * 
	 * @param loginID
	 *            (String : 用户名登陆ID)
	 * @param passWord
	 *            (String : 用户密码)
	 * @return (boolean:验证通过为true 不通过false)
	 * ***************************************************
	 */
	public boolean isValidate(String loginID, String passWord) {
		if ((loginID == null) || "".equals(loginID)) {
			return false;
		}
		// Looks the user up by login id only; if several users share that login id, only the first
		// row returned is checked.
		List userList = getUserInfo(ReturnType.TypeObject, 0, loginID, "", "");
		
		if ((userList == null) || (userList.size() <= 0)) {
			return false;
		}

		User user = (User) userList.get(0);
		// A disabled account fails even when the password matches.
		if (UserStatusType.Disable.equals(user.getStatus())) {
			return false;
		}
		// Compares the given password directly with the stored value using String.equals.
		if (!passWord.equals(user.getPassword())) {
			return false;
		}
		return true;
	}

	/**
	 * *************************************************
	 * 功能描述：修改用户口令
	 * 
	 * @param userID
	 *            (long : 用户ID)
	 * @param oldPwd
	 *            (String : 原用户密码)
	 * @param newPwd
	 *            (String : 新用户密码)
	 * @return
	 * ***************************************************
	 */
	public void setPassWord(long userID, String oldPwd, String newPwd) {
		if (0 == userID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"用户ID"));
		}
		// Empty strings switch off the login, name and status filters, so only the id is matched.
		List userList = getUserInfo(ReturnType.TypeObject, userID, "", "", "");

		if ((userList == null) || (userList.size() <= 0)) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"userID"));
		}
		User user = (User) userList.get(0);
		// A wrong old password is rejected before anything is changed.
		if (!oldPwd.equals(user.getPassword())) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"oldPwd"));

		}
		try {
			// user is a persistent instance returned by the query, so setting the field marks it
			// dirty and the flush below writes the update without an explicit save or update call.
			user.setPassword(newPwd);
			dbContext.getSession().flush();
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("修改密码");
			log.setlogmessage("userid=" + userID);
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("UserSession.setPassWord");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * *************************************************
	 * 功能描述：将用户添加到部门下
	 * 
	 * @param userID
	 *            (long : 用户ID)
	 * @param departMentId
	 *            (long : 部门ID)
	 * @return
	 * ***************************************************
	 */
	public void addDepartMent(long userID, long departMentId) {

		if (0 == userID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"userID"));
		}
		if (0 == departMentId) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"departMentId"));
		}

		// Null filters are skipped just as empty strings are, so this is a lookup by id alone.
		List users = getUserInfo(ReturnType.TypeObject, userID, null, null, null);

		if ((users == null) || (users.size() == 0)) {
			throw new DataNotExistException(Message.getMessage("WFME0001",
					"userID"));
		}
		// The MemberShip name is copied from this user, so the user must be loaded before the row
		// is built.
		User user = (User) users.get(0);
		DepartmentManage deptManage = new DepartmentManage(dbContext);
		// The department id is passed as a string with the TypeID return type; an empty result
		// means the department does not exist.
		List deptList = deptManage
				.getDept(ReturnType.TypeID, String.valueOf(departMentId), "");
		if ((deptList == null) || (deptList.size() <= 0)) {
			throw new DataNotExistException(Message.getMessage("WFME0001",
					"departMentId"));
		}
		
		List<User> userList = deptManage.getDeptUsers(departMentId);
		
		// Scans the department's current users so the same user-department pair is never stored
		// twice; a match throws DataExistException.
		for (int i = 0; i < userList.size(); i++) {
			if (userID == userList.get(i).getId())
				throw new DataExistException(Message.getMessage("WFME0001","部门用户关系"));
		}
		MemberShip memberShip = new MemberShip();
		memberShip.setUser(userID);
		memberShip.setName(user.getName());
		memberShip.setGroup(departMentId);

		try {
			dbContext.getSession().save(memberShip);
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("增加部门下用户");
			log.setlogmessage("userid=" + userID + ";departMentId="
					+ departMentId);
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("UserSession.addDepartMent");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}

	/**
	 * *************************************************
	 * 功能描述：将用户从部门中删除
	 * 
	 * @param userID
	 *            (long : 用户ID)
	 * @param dptID
	 *            (long : 部门ID)
	 * @return
	 * ***************************************************
	 */
	public void deleteDepartMent(long userID, long dptID) {
		if (0 == userID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"userID"));
		}
		if (0 == dptID) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"dptID"));
		}
		try {
			// Deletes only the row that matches both user and department; the user's other
			// memberships stay. A pair that does not exist deletes nothing and still writes the
			// success log.
			Query query = dbContext
					.getSession()
					.createQuery(
							"delete from com.dravilio.organize.MemberShip M where M.user = :userid and M.group = :groupid ");
			query.setLong("userid", userID);
			query.setLong("groupid", dptID);
			query.executeUpdate();
			ISC_SystemLog log = new ISC_SystemLog();
			log.setAction("删除部门用户关系");
			log.setlogmessage("userid=" + userID + ";dptID=" + dptID);
			logger.write(log);
		} catch (Exception ex) {
			ISC_ErrorLog log = new ISC_ErrorLog();
			log.setMethod("UserSession.deleteDepartMent");
			log.setlogmessage(ex.getMessage());
			logger.write(log);
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Preconditions for saveUser: a non-empty login id, and a non-empty status equal to either
	 * UserStatusType.Disable or UserStatusType.Enable.
	 */
	private void isValidateUser(User user) {

		if ((user.getLoginid() == null) || ("").equals(user.getLoginid())) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"user.loginID"));
		} else if ((user.getStatus() == null)
				|| ("").equals(user.getStatus())) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"user.loginID"));
		} else if (!(UserStatusType.Disable.equals(user.getStatus())
				|| UserStatusType.Enable.equals(user.getStatus()))) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"user.loginID必须为0或1中的一个"));
		}
		// Requests ids only, since only whether the login id is already taken matters; any match
		// rejects the new user.
		List userList = getUserInfo(ReturnType.TypeID, 0, user.getLoginid(),
					"", "");

		if ((userList != null) && (userList.size() > 0)) {
			throw new IllegalArgumentException(Message.getMessage("WFME0002",
					"user.loginID已存在"));
			
		}
	}	
}
