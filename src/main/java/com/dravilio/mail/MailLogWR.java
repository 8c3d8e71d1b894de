/*
 * Builds mail log records and hands each one to a MailSession created from the given DBContext.
 */
package com.dravilio.mail;

import com.dravilio.hibernate.DBContext;
import com.dravilio.mail.hibernate.MailSession;

import java.util.Date;

public class  MailLogWR {

	private MailSession mailSession = null;
	
	public MailLogWR(DBContext dbContext){
		mailSession = new MailSession(dbContext);
	}

	public void WriteLog(MailLog maillog){
		mailSession.WriteLog(maillog);
	}

	/**
	 * Stamps instance and node ids plus the current time before writing.
	 */
	public void WriteLog(long instanceid,long nodeid,String sender,String receivers,String mailTitle,String mailContent){
		MailLog maillog = new MailLog();
		maillog.setInstanceID(instanceid);
		maillog.setNodeID(nodeid);
		maillog.setSender(sender);
		maillog.setReceivers(receivers);
		maillog.setMailTitle(mailTitle);
		maillog.setMailContent(mailContent);
		maillog.setLogDate(new Date());
		mailSession.WriteLog(maillog);
	}

	/**
	 * Leaves the instance and node ids unset but still stamps the current time.
	 */
	public void WriteLog(String sender,String receivers,String mailTitle,String mailContent){
		MailLog maillog = new MailLog();
		maillog.setSender(sender);
		maillog.setReceivers(receivers);
		maillog.setMailTitle(mailTitle);
		maillog.setMailContent(mailContent);
		maillog.setLogDate(new Date());
		mailSession.WriteLog(maillog);
	}
	
}
