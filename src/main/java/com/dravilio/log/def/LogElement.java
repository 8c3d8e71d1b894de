/*
 * Serializable bean that holds the fields every log entry shares: id, message, logger name, time,
 * source IP and level. The accessors write the property name in lowercase after get and set, as in
 * getloger. LogManage.write fills in the time and the logger name before storing an entry when
 * they are missing.
 */
package com.dravilio.log.def;

import java.io.Serializable;
import java.util.Date;

public class LogElement implements Serializable {
	private static final long serialVersionUID = 1L;
	private long id = 0;
	private String logmessage = null;
	private String loger = null;
	private Date logtime = null;
	private String logip = null;
	private String loglevel = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getloger() {
		return loger;
	}

	public void setloger(String loger) {
		this.loger = loger;
	}

	public String getlogip() {
		return logip;
	}

	public void setlogip(String logip) {
		this.logip = logip;
	}

	public String getloglevel() {
		return loglevel;
	}

	public void setloglevel(String loglevel) {
		this.loglevel = loglevel;
	}

	public String getlogmessage() {
		return logmessage;
	}

	public void setlogmessage(String logmessage) {
		this.logmessage = logmessage;
	}

	public Date getlogtime() {
		return logtime;
	}

	public void setlogtime(Date logtime) {
		this.logtime = logtime;
	}

}
