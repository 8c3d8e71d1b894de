/*
 * Serializable record of one sent mail: the process instance and node ids, sender, receivers,
 * title, content and send time. The numeric ids start at 0 and the rest at null until set.
 */
package com.dravilio.mail;

import java.io.Serializable;
import java.util.Date;

/**
 * 邮件发送日志；id、实例ID和节点ID在设置前为0
 */
public class MailLog implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays 0 until setId is called; nothing in this class assigns it.
	 */
	private long id = 0;
	//流程实例ID
	private long instanceID = 0;
	//节点ID
	private long nodeID = 0;
	//发件人
	private String sender = null;
	//收件人，多个收件人用逗号分隔
	private String receivers = null;
	//邮件标题
	private String mailTitle = null;
	//邮件内容
	private String mailContent = null;
	//发送时间
	private Date logDate = null;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getInstanceID() {
		return instanceID;
	}

	public void setInstanceID(long instanceID) {
		this.instanceID = instanceID;
	}

	public long getNodeID() {
		return nodeID;
	}

	public void setNodeID(long nodeID) {
		this.nodeID = nodeID;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getReceivers() {
		return receivers;
	}

	/**
	 * Takes all receivers in one string joined by commas with no spaces, the form MailNotify
	 * builds, e.g. two receivers give "first,second".
	 */
	public void setReceivers(String receivers) {
		this.receivers = receivers;
	}

	public String getMailTitle() {
		return mailTitle;
	}

	public void setMailTitle(String mailTitle) {
		this.mailTitle = mailTitle;
	}

	public String getMailContent() {
		return mailContent;
	}

	public void setMailContent(String mailContent) {
		this.mailContent = mailContent;
	}

	public Date getLogDate() {
		return logDate;
	}

	/**
	 * Keeps the caller's Date reference, so later changes to that Date object show here too.
	 */
	public void setLogDate(Date logDate) {
		this.logDate = logDate;
	}

}
