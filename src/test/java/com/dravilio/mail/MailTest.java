/*
 * Runs a GreenMail SMTP server on a free local port for each test and points the workflow's mail
 * settings at it. The tests check that server settings round-trip through constants, and that
 * moving a leave instance past "apply" mails the next task's user from an HTML template once the
 * needed constants are set. They also check that both MailLogWR write forms store a MailLog.
 * mailLogs looks MailLog rows up by receiver list through the shared dbContext session.
 */
package com.dravilio.mail;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.constant.ConstantManage;
import com.dravilio.exception.MailModuleOperateException;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.util.List;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Mail settings are set in the test's own transaction and never committed, so no other test
 * mails anything. The mail log is written in the log session's own transaction.
 */
public class MailTest extends Workflow {

	private GreenMail greenMail;
	private int port;

	@Before
	public void startGreenMail() throws Exception {
		// Port 0 makes the system pick a free port; the socket is closed so that GreenMail can
		// bind to that same port.
		ServerSocket socket = new ServerSocket(0);
		port = socket.getLocalPort();
		socket.close();
		greenMail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		greenMail.start();
		// This account matches the username and password that pointAtGreenMail saves, so the SMTP
		// login succeeds.
		greenMail.setUser("workflow@example.com", "workflow@example.com", "secret");
	}

	@After
	public void stopGreenMail() {
		greenMail.stop();
	}

	private void constant(String constantid, String value) {
		// Fixes the first argument of the inherited constant builder at "001" and saves the result
		// through ConstantManage.
		new ConstantManage(dbContext).setConstant(constant("001", constantid, value, null));
	}

	private void pointAtGreenMail() {
		MailServer mailServer = new MailServer(dbContext);
		mailServer.setServerip("127.0.0.1");
		mailServer.setServerPort(String.valueOf(port));
		mailServer.setUsername("workflow@example.com");
		mailServer.setPassword("secret");
		mailServer.save();
	}

	private List mailLogs(String receivers) {
		return dbContext.getSession().createQuery("select m from com.dravilio.mail.MailLog m where m.receivers = :receivers")
				.setString("receivers", receivers).list();
	}

	@Test
	public void serverSettingsAreSavedAsConstantsAndLoadedBack() {
		MailServer defaults = new MailServer(dbContext);
		defaults.loadMailServer();
		// Before anything is saved, loading yields an empty server address and port "25".
		assertEquals("", defaults.getServerip());
		assertEquals("25", defaults.getServerPort());

		pointAtGreenMail();
		MailServer loaded = new MailServer(dbContext);
		loaded.loadMailServer();
		assertEquals("127.0.0.1", loaded.getServerip());
		assertEquals(String.valueOf(port), loaded.getServerPort());
		assertEquals("workflow@example.com", loaded.getUsername());
		assertEquals("secret", loaded.getPassword());
	}

	@Test
	public void signalNextMailsTheUsersOfTheNextTask() throws Exception {
		File template = File.createTempFile("mail", ".html");
		template.deleteOnExit();
		FileOutputStream out = new FileOutputStream(template);
		// Placeholders in the body are separated by slashes, so the final assertions can find each
		// substituted value by position.
		out.write(("<html><head><title>待办：${applyNo}</title></head><body>${applyName}/${startUser}/${startUserDept}/"
				+ "${taskStartDate}/${applyDueEndDate}</body></html>").getBytes("UTF-8"));
		out.close();
		pointAtGreenMail();
		long leave = deployLeave(dbContext, manager, clerk);
		start(leave).signalNext(task("apply"), starter.getId());
		constant("000004", "false");
		start(leave).signalNext(task("apply"), starter.getId());
		// Neither the signal made before 000004 was set nor the one made with it at "false" sent
		// any mail.
		assertEquals(0, greenMail.getReceivedMessages().length);

		// " true ", spaces included, turns mailing on; with no template path set, the signal then
		// fails with a MailModuleOperateException as its cause.
		constant("000004", " true ");
		start(leave);
		try {
			instance.signalNext(task("apply"), starter.getId());
			fail("no template");
		} catch (RuntimeException expected) {
			assertTrue(expected.getCause() instanceof MailModuleOperateException);
		}

		constant("000006", template.getPath());
		start(leave);
		instance.setName("请假");
		instance.setInstanceNo("L-7");
		instance.setDueFinishDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-02 03:04:05"));
		instance.signalNext(task("apply"), starter.getId());
		MimeMessage[] messages = greenMail.getReceivedMessages();
		assertEquals(1, messages.length);
		assertEquals(manager.getEmail(), messages[0].getAllRecipients()[0].toString());
		// The subject shows that ${applyNo} is filled with the instance name, and the body shows
		// that ${applyName} gets the instance number L-7.
		assertEquals("待办：请假", messages[0].getSubject());
		String body = (String) ((MimeMultipart) messages[0].getContent()).getBodyPart(0).getContent();
		// After the department, the task start date only has to begin with "2", while the due date
		// must appear exactly in yyyy-MM-dd HH:mm:ss form.
		assertTrue(body, body.contains("<body>L-7/starter/" + instance.getStartDept().getName() + "/2"));
		assertTrue(body, body.endsWith("/2030-01-02 03:04:05</body></html>"));
		// Exactly one mail log is stored for the manager's address.
		assertEquals(1, mailLogs(manager.getEmail()).size());
	}

	@Test
	public void mailLogInBothForms() {
		String receivers = unique("someone") + "@example.com";
		MailLogWR mailLogWR = new MailLogWR(dbContext);
		mailLogWR.WriteLog("workflow@example.com", receivers, "title", "content");
		mailLogWR.WriteLog(7, 8, "workflow@example.com", receivers, "title", "content");
		// Both entries are still found after the test's transaction has been rolled back.
		dbContext.rollbackAndNewTransaction();
		List logs = mailLogs(receivers);
		assertEquals(2, logs.size());
		// The entry at index 1 is expected to be the one written with instance 7 and node 8.
		MailLog withIds = (MailLog) logs.get(1);
		assertEquals(7, withIds.getInstanceID());
		assertEquals(8, withIds.getNodeID());
		assertNotNull(withIds.getLogDate());
	}
}
