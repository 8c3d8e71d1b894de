/*
 * Writes process, error and system log entries through a LogManage over a Log4DB, then reads them
 * back by type, by type and start date, and by instance id. It also checks that deleting by type
 * and date removes only entries of that type that are older than the date. Each test opens its own
 * DBContext and closes it in a finally block. Messages are made unique, so entries left by earlier
 * runs cannot be matched.
 */
package com.dravilio.log.exe;

import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ErrorLog;
import com.dravilio.log.def.ISC_ProcessLog;
import com.dravilio.log.def.ISC_SystemLog;
import com.dravilio.log.def.LogElement;
import com.dravilio.log.def.LogType;

import java.util.List;

import org.junit.Test;

public class LogManageTest {

	/**
	 * Returns the first entry whose message equals the given one, or null when none does; the
	 * assertNull checks rely on that null.
	 */
	private static LogElement find(List logs, String message) {
		for (Object each : logs) {
			if (message.equals(((LogElement) each).getlogmessage())) {
				return (LogElement) each;
			}
		}
		return null;
	}

	@Test
	public void writesEachTypeAndReadsItBackByTypeDateAndInstance() {
		String message = Workflow.unique("message");
		// nanoTime gives an instance id that earlier entries are not expected to carry, so reading
		// by it finds only the process log written here; the error and system logs get no instance
		// id.
		long instanceId = System.nanoTime();
		DBContext dbContext = new DBContext();
		try {
			LogManage logManage = new LogManage(new Log4DB(dbContext));
			ISC_ProcessLog processLog = new ISC_ProcessLog();
			processLog.setInstanceID(instanceId);
			processLog.setlogmessage(message);
			logManage.write(processLog);
			ISC_ErrorLog errorLog = new ISC_ErrorLog();
			errorLog.setclassname("Caller");
			errorLog.setMethod("call");
			errorLog.setlogmessage(message);
			logManage.write(errorLog);
			ISC_SystemLog systemLog = new ISC_SystemLog();
			systemLog.setAction("action");
			systemLog.setlogmessage(message);
			systemLog.setloger("admin");
			logManage.write(systemLog);

			LogElement read = find(logManage.read(LogType.ProcessLog), message);
			// The process log was written without a logger name, and this shows that "System" is
			// filled in on write.
			assertEquals("System", read.getloger());
			assertNotNull(read.getlogtime());
			assertEquals("call", ((ISC_ErrorLog) find(logManage.read(LogType.ErrorLog), message)).getMethod());
			assertEquals("admin", find(logManage.read(LogType.SystemLog), message).getloger());
			// Reading from yesterday includes the entry just written and reading from tomorrow
			// excludes it, so the date is a lower bound on the log time.
			assertNotNull(find(logManage.read(LogType.SystemLog, Workflow.daysFromNow(-1)), message));
			assertNull(find(logManage.read(LogType.SystemLog, Workflow.daysFromNow(1)), message));
			List instanceLogs = logManage.read(instanceId);
			assertEquals(1, instanceLogs.size());
		} finally {
			dbContext.close();
		}
	}

	@Test
	public void deleteRemovesEntriesOfThatTypeUpToTheDate() {
		String old = Workflow.unique("old");
		String recent = Workflow.unique("recent");
		DBContext dbContext = new DBContext();
		try {
			LogManage logManage = new LogManage(new Log4DB(dbContext));
			ISC_ErrorLog oldLog = new ISC_ErrorLog();
			oldLog.setlogmessage(old);
			oldLog.setlogtime(Workflow.daysFromNow(-30));
			logManage.write(oldLog);
			ISC_ErrorLog recentLog = new ISC_ErrorLog();
			recentLog.setlogmessage(recent);
			logManage.write(recentLog);
			ISC_SystemLog oldSystemLog = new ISC_SystemLog();
			oldSystemLog.setlogmessage(old);
			oldSystemLog.setlogtime(Workflow.daysFromNow(-30));
			logManage.write(oldSystemLog);

			// Only error logs dated up to yesterday go: the 30-day-old error log, but not the
			// recent error log or the 30-day-old system log.
			logManage.delete(LogType.ErrorLog, Workflow.daysFromNow(-1));
		} finally {
			dbContext.close();
		}

		// The results are read through a new DBContext after the writing one has been closed.
		DBContext reader = new DBContext();
		try {
			LogManage logManage = new LogManage(new Log4DB(reader));
			assertNull(find(logManage.read(LogType.ErrorLog), old));
			assertNotNull(find(logManage.read(LogType.ErrorLog), recent));
			assertNotNull(find(logManage.read(LogType.SystemLog), old));
		} finally {
			reader.close();
		}
	}
}
