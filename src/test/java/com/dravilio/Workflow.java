package com.dravilio;

import com.dravilio.define.ProcessDefinitionManage;
import com.dravilio.hibernate.DBContext;
import com.dravilio.organize.Department;
import com.dravilio.organize.DepartmentManage;
import com.dravilio.organize.User;
import com.dravilio.organize.UserManage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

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

	/**
	 * Makes a .par file of a process definition with the given name and content, imports it and
	 * returns its id.
	 */
	public static long deploy(DBContext dbContext, String name, String content) throws IOException {
		File par = File.createTempFile("process", ".par");
		par.deleteOnExit();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(par));
		zip.putNextEntry(new ZipEntry("processdefinition.xml"));
		zip.write(("<process-definition name='" + name + "'>" + content + "</process-definition>").getBytes("UTF-8"));
		zip.close();
		ProcessDefinitionManage processDefinitionManage = new ProcessDefinitionManage(dbContext);
		processDefinitionManage.inputProcessDefinition(par.getPath());
		return (Long) processDefinitionManage.getProcessDifinitionInfo(ReturnType.TypeID, 0, name, null).get(0);
	}

	/**
	 * A leave request: the start task "apply" (role "starter", no users), "approve" (role
	 * "manager", one user) with the transitions "agree" to "record" and "reject" to the end, and
	 * "record" (role "clerks", pooled users) whose task controller has the variables "amount"
	 * (read, write, required) and "note" (read).
	 */
	public static long deployLeave(DBContext dbContext, User manager, User... clerks) throws IOException {
		String pooled = "";
		for (User clerk : clerks) {
			pooled += (pooled.length() == 0 ? "" : ",") + clerk.getId();
		}
		return deploy(dbContext, unique("leave"),
				"<swimlane name='starter' />"
				+ "<swimlane name='manager'><assignment actor-id='" + manager.getId() + "' /></swimlane>"
				+ "<swimlane name='clerks'><assignment pooled-actors='" + pooled + "' /></swimlane>"
				+ "<start-state name='start'><task name='apply' swimlane='starter' /><transition to='approve' /></start-state>"
				+ "<task-node name='approve'><task name='approve' swimlane='manager' />"
				+ "<transition name='agree' to='record' /><transition name='reject' to='end' /></task-node>"
				+ "<task-node name='record'><task name='record' swimlane='clerks'><controller>"
				+ "<variable name='amount' access='read,write,required' /><variable name='note' access='read' />"
				+ "</controller></task><transition to='end' /></task-node>"
				+ "<end-state name='end' />");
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
