package com.dravilio.mail.hibernate;

import com.dravilio.hibernate.DBContext;
import com.dravilio.mail.MailLog;

/**
 * 邮件数据操作类
 *
 */
public class MailSession
{
	private DBContext dbContext = null;

	public MailSession(DBContext context)
	{
		this.dbContext = context;
	}

	/**
	 * 写入邮件发送日志
	 *
	 * @param maillog 邮件日志对象
	 */
	public void WriteLog(MailLog maillog)
	{
		// A failed save rolls back the log transaction and is swallowed, so callers never see the
		// error.
		try
		{
			this.dbContext.getSession().save(maillog);
			this.dbContext.commitAndNewLogTransaction();
		}
		catch (Exception ex)
		{
			this.dbContext.rollbackLogTransaction();
		}
	}
}
