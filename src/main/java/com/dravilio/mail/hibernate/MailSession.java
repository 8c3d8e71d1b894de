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
		// The log is saved and committed in the log session's own transaction. A failure rolls it
		// back, opens a fresh log transaction and is rethrown unchecked.
		try
		{
			this.dbContext.getLogsession().save(maillog);
			this.dbContext.commitAndNewLogTransaction();
		}
		catch (Exception ex)
		{
			this.dbContext.rollbackAndNewLogTransaction();
			throw new RuntimeException(ex);
		}
	}
}
