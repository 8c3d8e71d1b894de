/*
 * Runs two units of work, each in its own DBContext that is closed in finally. The first stores a
 * department and two users, zips the leave definition into a temporary .par archive and imports
 * it. It then finds the template id by name, gives the manager role to one user, and commits. The
 * second starts an instance for the employee in that department, completes apply, and prints the
 * status, each active task with its handling users, and the process log. Locals filled in the
 * first block feed the second.
 */
package example;

import com.dravilio.ReturnType;
import com.dravilio.define.ProcessDefinitionManage;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ProcessLog;
import com.dravilio.log.exe.Log4DB;
import com.dravilio.log.exe.LogManage;
import com.dravilio.manage.ISC_ProcessInstance;
import com.dravilio.manage.ProcessTask;
import com.dravilio.organize.Actor;
import com.dravilio.organize.ActorManage;
import com.dravilio.organize.Department;
import com.dravilio.organize.DepartmentManage;
import com.dravilio.organize.User;
import com.dravilio.organize.UserManage;
import com.dravilio.query.ProcessInstanceManage;
import com.dravilio.query.ProcessNodeManage;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * What a business system does with the workflow library: a leave request from an employee that
 * the employee's manager approves. Run it with the README's command.
 */
public class Example {

	/**
	 * jPDL with an employee swimlane for apply in the start state and a manager swimlane for the
	 * approve task node, then end. The loop below expects a role named "manager".
	 */
	static final String LEAVE = "<process-definition name='leave'>"
			+ "<swimlane name='employee' /><swimlane name='manager' />"
			+ "<start-state name='start'><task name='apply' swimlane='employee' /><transition to='approve' /></start-state>"
			+ "<task-node name='approve'><task name='approve' swimlane='manager' /><transition to='end' /></task-node>"
			+ "<end-state name='end' /></process-definition>";

	public static void main(String[] args) throws Exception {
		DBContext dbContext = new DBContext();
		Department department = new Department();
		User employee;
		User manager;
		long leave;
		try {
			department.setName("Sales");
			new DepartmentManage(dbContext).addNewDept(department);
			employee = user(dbContext, "li", "Li Lei");
			manager = user(dbContext, "han", "Han Meimei");
			System.out.println("department " + department.getName() + ", users " + employee.getName() + " and " + manager.getName());

			// The archive holds a single processdefinition.xml entry written as UTF-8.
			// deleteOnExit removes the file when the JVM exits.
			File par = File.createTempFile("leave", ".par");
			par.deleteOnExit();
			ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(par));
			zip.putNextEntry(new ZipEntry("processdefinition.xml"));
			zip.write(LEAVE.getBytes("UTF-8"));
			zip.close();
			ProcessDefinitionManage processDefinitionManage = new ProcessDefinitionManage(dbContext);
			processDefinitionManage.inputProcessDefinition(par.getPath());
			// Takes the first id the name lookup returns, which needs at least one template named
			// "leave".
			leave = (Long) processDefinitionManage.getProcessDifinitionInfo(ReturnType.TypeID, 0, "leave", null).get(0);
			System.out.println("imported the template 'leave' as " + leave);

			ActorManage actorManage = new ActorManage(dbContext);
			for (Object each : actorManage.getActorByProcessDefine(leave)) {
				Actor actor = (Actor) each;
				if ("manager".equals(actor.getActorName())) {
					// setActorUser replaces the role's members with this one user.
					actorManage.setActorUser(actor.getActorId(), Arrays.asList(manager.getId()));
					System.out.println("role 'manager' given to " + manager.getName());
				}
			}
			// roles are changed by bulk updates: a new DBContext sees them once they are committed
			dbContext.commitAndNewTransaction();
		} finally {
			dbContext.close();
		}

		dbContext = new DBContext();
		try {
			// creatProcessInstance takes template id, starting user id and department id. The new
			// instance's first active task is apply.
			ISC_ProcessInstance instance = new ProcessInstanceManage(dbContext).creatProcessInstance(leave, employee.getId(), department.getID());
			instance.setName("Li Lei's leave");
			ProcessNodeManage processNodeManage = new ProcessNodeManage(dbContext);
			ProcessTask apply = (ProcessTask) processNodeManage.getActiveTask(instance.getId()).get(0);
			instance.signalNext(apply.getTaskInstanceID(), employee.getId());
			System.out.println("started '" + instance.getName() + "' as " + employee.getName() + " and moved it on from '" + apply.getName() + "'");

			// Prints "active" while the instance runs, and otherwise its raw status value.
			System.out.println("status: " + (instance.isActive() ? "active" : "status " + instance.getInstanceStatus()));
			for (Object each : processNodeManage.getActiveTask(instance.getId())) {
				ProcessTask task = (ProcessTask) each;
				System.out.print("active task '" + task.getName() + "' of role '" + task.getActor().getActorName() + "', handled by");
				// getNodeOpUser returns Long user ids, and each one is loaded for its name.
				for (Object userId : processNodeManage.getNodeOpUser(instance.getId(), task.getId())) {
					System.out.print(" " + new UserManage(dbContext).loadUser((Long) userId).getName());
				}
				System.out.println();
			}
			System.out.println("process log:");
			// Log4DB reads the log entries stored in the database for this instance.
			List logs = new LogManage(new Log4DB(dbContext)).read(instance.getId());
			for (Object each : logs) {
				ISC_ProcessLog log = (ISC_ProcessLog) each;
				System.out.println("  " + log.getlogtime() + " " + log.getloger() + ": " + log.getlogmessage());
			}
			// Commits the second unit's changes before the context is closed.
			dbContext.commitAndNewTransaction();
		} finally {
			dbContext.close();
		}
	}

	/**
	 * Stores a user with a fixed password and status "1". addUser refuses a login id that is
	 * already stored.
	 */
	static User user(DBContext dbContext, String loginid, String name) {
		User user = new User();
		user.setLoginid(loginid);
		user.setName(name);
		user.setPassword("secret");
		user.setStatus("1");
		new UserManage(dbContext).addUser(user);
		return user;
	}
}
