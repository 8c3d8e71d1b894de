/*
 * Stores and reads log entries in the database by passing each LogReadWrite call to a LogSession
 * built on the given DBContext.
 */
package com.dravilio.log.exe;

import com.dravilio.hibernate.DBContext;
import com.dravilio.log.def.ISC_ProcessLog;
import com.dravilio.log.def.LogElement;
import com.dravilio.log.def.LogType;
import com.dravilio.log.hibernate.LogSession;

import java.util.Date;
import java.util.List;

public class Log4DB extends LogReadWrite {

	LogSession logsession = null;

	public Log4DB(DBContext dbContext) {
		logsession = new LogSession(dbContext);
	}

	@Override
	public void delete(LogType logtype, Date enddate) {
		logsession.delete(logtype, enddate);
	}

	@Override
	public List read(LogType logtype) {
		return logsession.readLog(logtype);
	}

	@Override
	public List read(LogType logtype, Date beginDate) {
		return logsession.readLog(logtype, beginDate);
	}

	@Override
	public List<ISC_ProcessLog> read(long instanceid) {
		return logsession.readLog(instanceid);
	}

	@Override
	public void write(LogElement log) {
		// Every entry is passed to writeErrorLog, whatever its subclass or level.
		logsession.writeErrorLog(log);
	}

}
