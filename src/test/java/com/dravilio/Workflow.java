package com.dravilio;

import com.dravilio.hibernate.DBContext;
import com.dravilio.organize.Department;
import com.dravilio.organize.DepartmentManage;
import com.dravilio.organize.User;
import com.dravilio.organize.UserManage;

/**
 * What the tests set up the way a caller does: users and departments with names no other test
 * uses, since every test shares the one in-memory database.
 */
public class Workflow {

	private static int count = 0;

	public static synchronized String unique(String name) {
		count++;
		return name + count + "-" + System.nanoTime();
	}

	public static User addUser(DBContext dbContext, String name) {
		User user = new User();
		user.setLoginid(unique(name));
		user.setName(name);
		user.setPassword("pw");
		user.setStatus("1");
		user.setEmail(user.getLoginid() + "@example.com");
		new UserManage(dbContext).addUser(user);
		return user;
	}

	public static Department addDepartment(DBContext dbContext, String name, long parent) {
		Department department = new Department();
		department.setName(unique(name));
		department.setParent(parent);
		new DepartmentManage(dbContext).addNewDept(department);
		return department;
	}
}
