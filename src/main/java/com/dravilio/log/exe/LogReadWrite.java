/*
 * Abstract store for log entries. It writes single entries, reads them by type, by type and start
 * date, or as process entries by instance id, and deletes them by type and end date.
 */
package com.dravilio.log.exe;

import com.dravilio.log.def.ISC_ProcessLog;
import com.dravilio.log.def.LogElement;
import com.dravilio.log.def.LogType;

import java.util.Date;
import java.util.List;

public abstract class LogReadWrite {

	public abstract void write(LogElement log);

	@SuppressWarnings("rawtypes")
	public abstract List read(LogType logtype);

	@SuppressWarnings("rawtypes")
	public abstract List read(LogType logtype, Date beginDate);

	public abstract List<ISC_ProcessLog> read(long instanceid);

	public abstract void delete(LogType logtype, Date endDate);

}
