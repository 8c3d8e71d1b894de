/*
 * Tests role management against a leave template that is deployed before each test with the
 * inherited manager, clerk and other users. deploy() picks out the template's role ids by name.
 * The tests check role lookups by template, task, node and user. They also check how a role's
 * members are set, added, cut, copied and deleted, and which exception each unknown user, role or
 * zero template id raises. Changes that must outlive the session are read back after reopen()
 * through a fresh ActorManage.
 */
package com.dravilio.organize;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.exception.DataNotExistException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jbpm.graph.def.ProcessDefinition;
import org.jbpm.taskmgmt.def.Task;
import org.junit.Before;
import org.junit.Test;

public class ActorManageTest extends Workflow {

	/**
	 * Id of the template deployed in deploy(). The first test rereads it to reach the template's
	 * tasks.
	 */
	private long leave;
	/**
	 * Role ids are found by name in deploy(). Any role named neither "manager" nor "clerks" lands
	 * in starterRole, and a role that is never found keeps the default 0.
	 */
	private long managerRole;
	private long clerkRole;
	private long starterRole;

	@Before
	public void deploy() throws Exception {
		leave = deployLeave(dbContext, manager, clerk, other);
		// Roles are matched by name. If there is more than one other role, only the last one seen
		// stays in starterRole.
		for (Object each : new ActorManage(dbContext).getActorByProcessDefine(leave)) {
			Actor actor = (Actor) each;
			if ("manager".equals(actor.getActorName())) {
				managerRole = actor.getActorId();
			} else if ("clerks".equals(actor.getActorName())) {
				clerkRole = actor.getActorId();
			} else {
				starterRole = actor.getActorId();
			}
		}
	}

	/**
	 * Returns a role's user ids in the order getUserByActor gives them, or an empty list when it
	 * returns null, so assertions can compare plain id lists.
	 */
	private List<Long> userIds(long actorId) {
		List<Long> ids = new ArrayList<Long>();
		List users = new ActorManage(dbContext).getUserByActor(actorId);
		for (int i = 0; users != null && i < users.size(); i++) {
			ids.add(((User) users.get(i)).getId());
		}
		return ids;
	}

	/**
	 * Turns a list of roles into their ids in the same order. A null list yields an empty one.
	 */
	private static List<Long> actorIds(List actors) {
		List<Long> ids = new ArrayList<Long>();
		for (int i = 0; actors != null && i < actors.size(); i++) {
			ids.add(((Actor) actors.get(i)).getActorId());
		}
		return ids;
	}

	@Test
	public void rolesOfTemplatesNodesAndUsers() throws Exception {
		ActorManage actorManage = new ActorManage(dbContext);
		// A role that deploy() did not find would still be 0, so this fails if any of the three is
		// missing.
		assertTrue(starterRole != 0 && managerRole != 0 && clerkRole != 0);
		assertTrue(actorIds(actorManage.getActor()).containsAll(Arrays.asList(starterRole, managerRole, clerkRole)));
		assertEquals("clerks", actorManage.loadActor(clerkRole).getActorName());
		// An id 1000 past the clerks role is taken as absent, and loadActor is expected to answer
		// null rather than throw.
		assertNull(actorManage.loadActor(clerkRole + 1000));

		ProcessDefinition definition = dbContext.getGraphSession().getProcessDefinition(leave);
		Task approve = definition.getTaskMgmtDefinition().getTask("approve");
		assertEquals(Arrays.asList(managerRole), actorIds(actorManage.getActorByNode(approve.getId())));
		// getNodeByActor takes the role name, not its id, and answers null for a name the template
		// does not use.
		assertEquals(Arrays.asList(approve), actorManage.getNodeByActor(leave, "manager"));
		assertNull(actorManage.getNodeByActor(leave, "nobody"));

		assertEquals(Arrays.asList(managerRole), actorIds(actorManage.getActorByUser(manager.getId())));
		assertEquals(Arrays.asList(clerkRole), actorIds(actorManage.getActorByUser(clerk.getId())));
		assertEquals(Arrays.asList(clerkRole), actorIds(actorManage.getActorByUser(other.getId())));
		assertEquals(Arrays.asList(manager.getId()), userIds(managerRole));
		// The expected order, clerk then other, is the order in which they were passed to
		// deployLeave.
		assertEquals(Arrays.asList(clerk.getId(), other.getId()), userIds(clerkRole));
		// A second deployment puts starter in the second position, where clerk stood in the first,
		// and starter then holds a role named "clerks".
		deployLeave(dbContext, manager, starter);
		assertEquals("clerks", ((Actor) actorManage.getActorByUser(starter.getId()).get(0)).getActorName());
		try {
			// A zero template id is refused with IllegalArgumentException rather than answered
			// with an empty list.
			actorManage.getActorByProcessDefine(0);
			fail("zero template");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void setAddCutClearAndCopyUsers() {
		ActorManage actorManage = new ActorManage(dbContext);
		User third = addUser(dbContext, "third");
		// setActorUser replaces a role's members with the list, addActorUser appends to them and
		// cutActorUser removes one user. The assertions after reopen show each effect.
		actorManage.setActorUser(starterRole, Arrays.asList(third.getId()));
		actorManage.addActorUser(managerRole, Arrays.asList(third.getId()));
		actorManage.cutActorUser(clerkRole, clerk.getId());
		reopen();
		actorManage = new ActorManage(dbContext);
		assertEquals(Arrays.asList(third.getId()), userIds(starterRole));
		assertEquals(Arrays.asList(manager.getId(), third.getId()), userIds(managerRole));
		assertEquals(Arrays.asList(other.getId()), userIds(clerkRole));

		actorManage.cutActorUser(clerkRole, other.getId());
		// copyActorUser(from, to) replaces the target's members with the source's. Here starter's
		// role loses third and takes manager's members, manager then third.
		actorManage.copyActorUser(managerRole, starterRole);
		reopen();
		actorManage = new ActorManage(dbContext);
		assertEquals(new ArrayList<Long>(), userIds(clerkRole));
		assertEquals(Arrays.asList(manager.getId(), third.getId()), userIds(starterRole));

		// Copying from the now empty clerks role empties the target, so the copy replaces even
		// with nothing. deleteActorUser clears every member of a role.
		actorManage.copyActorUser(clerkRole, starterRole);
		actorManage.deleteActorUser(managerRole);
		reopen();
		assertEquals(new ArrayList<Long>(), userIds(starterRole));
		assertEquals(new ArrayList<Long>(), userIds(managerRole));
	}

	@Test
	public void refusesUnknownUsersAndRoles() {
		ActorManage actorManage = new ActorManage(dbContext);
		try {
			// An unknown user id is refused with IllegalArgumentException, while unknown roles
			// below raise DataNotExistException.
			actorManage.setActorUser(managerRole, Arrays.asList(clerk.getId() + 1000));
			fail("unknown user");
		} catch (IllegalArgumentException expected) {
		}
		try {
			actorManage.copyActorUser(managerRole, managerRole + 1000);
			fail("unknown role");
		} catch (DataNotExistException expected) {
		}
		try {
			actorManage.getUserByActor(managerRole + 1000);
			fail("unknown role");
		} catch (DataNotExistException expected) {
		}
	}
}
