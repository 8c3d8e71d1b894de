/*
 * Front for a LogReadWrite that can be swapped at any time. When none is set, every call does
 * nothing: reads return null, and writes and deletes are dropped. Before it hands an entry on,
 * write fills in default values.
 */
package com.dravilio.log.exe;

import com.dravilio.log.def.LogElement;
import com.dravilio.log.def.LogType;

import java.util.Date;
import java.util.List;

public class LogManage {
	LogReadWrite logreadwrite = null;

	public LogManage(LogReadWrite logreadwrite) {
		this.logreadwrite = logreadwrite;
	}

	public LogReadWrite getLogreadwrite() {
		return logreadwrite;
	}

	public void setLogreadwrite(LogReadWrite logreadwrite) {
		this.logreadwrite = logreadwrite;
	}

	public void delete(LogType logtype, Date endDate) {
		if (logreadwrite != null) {
			logreadwrite.delete(logtype, endDate);
		}
	}

	@SuppressWarnings("rawtypes")
	public List read(LogType logtype) {
		// Stays null when no LogReadWrite is set, so callers get null rather than an empty list.
		List list = null;
		if (logreadwrite != null) {
			list = logreadwrite.read(logtype);
		}
		return list;
	}

	@SuppressWarnings("rawtypes")
	public List read(LogType logtype, Date beginDate) {
		List list = null;
		if (logreadwrite != null) {
			list = logreadwrite.read(logtype, beginDate);
		}
		return list;
	}

	@SuppressWarnings("rawtypes")
	public List read(long instanceid) {
		List list = null;
		if (logreadwrite != null) {
			list = logreadwrite.read(instanceid);
		}
		return list;
	}

	public void write(LogElement log) {
		if (logreadwrite != null) {
			// A missing time becomes the current moment, and a null or empty logger becomes
			// System; the entry passed in is changed in place.
			if (log.getlogtime() == null) {
				log.setlogtime(new Date());
			}
			if (log.getloger() == null || "".equals(log.getloger())) {
				log.setloger("System");
			}
			logreadwrite.write(log);
		}

	}

}
