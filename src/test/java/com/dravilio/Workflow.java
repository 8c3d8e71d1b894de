package com.dravilio;

import static org.junit.Assert.fail;

import com.dravilio.constant.Constant;
import com.dravilio.define.ProcessDefinitionManage;
import com.dravilio.hibernate.DBContext;
import com.dravilio.manage.ISC_ProcessInstance;
import com.dravilio.manage.ProcessTask;
import com.dravilio.organize.Department;
import com.dravilio.organize.DepartmentManage;
import com.dravilio.organize.User;
import com.dravilio.organize.UserManage;
import com.dravilio.query.ProcessInstanceManage;
import com.dravilio.query.ProcessNodeManage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;

/**
 * What the tests set up the way a caller does: a DBContext with four users and a department, and
 * names no other test uses, since every test shares the one in-memory database.
 */
public abstract class Workflow {

	private static int count = 0;

	protected DBContext dbContext;
	protected User starter;
	protected User manager;
	protected User clerk;
	protected User other;
	protected long department;
	/** the instance a test works on; reopen() loads it again */
	protected ISC_ProcessInstance instance;

	@Before
	public void open() {
		dbContext = new DBContext();
		starter = addUser(dbContext, "starter");
		manager = addUser(dbContext, "manager");
		clerk = addUser(dbContext, "clerk");
		other = addUser(dbContext, "other");
		department = addDepartment(dbContext, "dept", 0).getID();
	}

	@After
	public void close() {
		dbContext.close();
	}

	/** commits, and goes on in a new DBContext */
	protected void reopen() {
		dbContext.commitAndNewTransaction();
		dbContext.close();
		dbContext = new DBContext();
		if (instance != null) {
			instance = new ProcessInstanceManage(dbContext).loadProcessInstance(instance.getId());
		}
	}

	/** starts an instance of the definition as the starter */
	protected ISC_ProcessInstance start(long definition) {
		instance = new ProcessInstanceManage(dbContext).creatProcessInstance(definition, starter.getId(), department);
		return instance;
	}

	/** the names of the instance's active tasks, sorted */
	protected String active() {
		List<String> names = names(new ProcessNodeManage(dbContext).getActiveTask(instance.getId()));
		Collections.sort(names);
		return names.toString();
	}

	/** the names of the nodes (ProcessTask) of the list; none for null */
	protected static List<String> names(List nodes) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; nodes != null && i < nodes.size(); i++) {
			names.add(((ProcessTask) nodes.get(i)).getName());
		}
		return names;
	}

	/** the task instance id of the instance's active task of that name */
	protected long task(String name) {
		List tasks = new ProcessNodeManage(dbContext).getActiveTask(instance.getId());
		for (int i = 0; tasks != null && i < tasks.size(); i++) {
			if (name.equals(((ProcessTask) tasks.get(i)).getName())) {
				return ((ProcessTask) tasks.get(i)).getTaskInstanceID();
			}
		}
		fail("no active task " + name);
		return 0;
	}

	/** the user ends the active task of that name by the transition (null: the default), then reopen() */
	protected void signal(String name, String transition, User user) {
		instance.signalNext(task(name), transition, user.getId());
		reopen();
	}

	public static synchronized String unique(String name) {
		count++;
		return name + count + "-" + System.nanoTime();
	}

	public static Date daysFromNow(int days) {
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.DATE, days);
		return calendar.getTime();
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

	public static Constant constant(String classid, String constantid, String value, String memo) {
		Constant constant = new Constant();
		constant.setClassid(classid);
		constant.setConstantid(constantid);
		constant.setValue(value);
		constant.setMemo(memo);
		return constant;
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
