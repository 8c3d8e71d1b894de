/*
 * Sends mail through the SMTP server held by a MailServer that the constructor builds on the same
 * DBContext and loads at once, then records each sent mail through MailLogWR. sendmail builds a
 * JavaMail session and message, adds every recipient as TO, puts the text or HTML body and any
 * files into one multipart and sends it. setBodyCharSet and setHtmlBody only affect calls made
 * after them.
 */
package com.dravilio.mail;

import com.dravilio.exception.MailModuleOperateException;
import com.dravilio.exception.Message;
import com.dravilio.hibernate.DBContext;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * 邮件通知：通过构成表中定义的邮件服务器(SMTP)发送邮件，发送后写邮件日志
 */
public class MailNotify {

	private DBContext dbContext = null;
	//邮件服务器
	private MailServer mailServer = null;
	//邮件正文的字符集
	private String bodyCharSet = "UTF-8";
	//邮件正文是否为HTML
	private boolean htmlBody = false;

	public MailNotify(DBContext dbContext) {
		this.dbContext = dbContext;
		mailServer = new MailServer(dbContext);
		mailServer.loadMailServer();
	}

	/**
	 * 发送邮件
	 * @param recipients 收件人地址的集合
	 * @param title 邮件标题
	 * @param content 邮件正文
	 * @param attachments 附件文件路径的集合，为null时没有附件
	 */
	public void sendmail(List recipients, String title, String content, List attachments) {
		//有登录名时需要认证
		boolean auth = !"".equals(mailServer.getUsername());
		Session session = null;
		MimeMessage message = null;
		try {
			Properties props = new Properties();
			props.put("mail.smtp.host", mailServer.getServerip());
			props.put("mail.smtp.port", mailServer.getServerPort());
			// auth is true for any username but the empty string, null included, and goes into the
			// properties as the text "true" or "false".
			props.put("mail.smtp.auth", String.valueOf(auth));
			session = Session.getInstance(props);
			message = new MimeMessage(session);
			// The login username is also the From address, so a name that does not parse as an
			// address fails setup.
			message.setFrom(new InternetAddress(mailServer.getUsername()));
		} catch (Exception ex) {
			throw new MailModuleOperateException(Message.getMessage("WFME0006"), ex);
		}

		String receivers = "";
		try {
			for (int i = 0; i < recipients.size(); i++) {
				message.addRecipient(MimeMessage.RecipientType.TO,
						new InternetAddress((String) recipients.get(i)));
				// Builds the receiver text for the log, e.g. recipients [a, b] give "a,b"; an
				// empty list gives "".
				receivers += (i == 0 ? "" : ",") + recipients.get(i);
			}
			message.setSubject(title, bodyCharSet);
			Multipart multipart = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			if (htmlBody) {
				// The HTML body carries its charset in the content type; setText marks plain text
				// with the same charset.
				body.setContent(content, "text/html;charset=" + bodyCharSet);
			} else {
				body.setText(content, bodyCharSet);
			}
			multipart.addBodyPart(body);
			if (attachments != null) {
				for (int i = 0; i < attachments.size(); i++) {
					MimeBodyPart attachment = new MimeBodyPart();
					attachment.attachFile(new File((String) attachments.get(i)));
					multipart.addBodyPart(attachment);
				}
			}
			message.setContent(multipart);
			message.setSentDate(new Date());
			if (auth) {
				Transport.send(message, mailServer.getUsername(), mailServer.getPassword());
			} else {
				Transport.send(message);
			}
		} catch (Exception ex) {
			// A bad address, an unreadable attachment or a failed send all end here, so no log is
			// written for a mail that was not sent.
			throw new MailModuleOperateException(Message.getMessage("WFME0013"), ex);
		}

		//写邮件日志
		MailLogWR mailLogWR = new MailLogWR(dbContext);
		// Reached only after the send returned; the log stores the title and the original content
		// rather than the MIME message.
		mailLogWR.WriteLog(mailServer.getUsername(), receivers, title, content);
	}

	public void setBodyCharSet(String bodyCharSet) {
		this.bodyCharSet = bodyCharSet;
	}

	public void setHtmlBody(boolean htmlBody) {
		this.htmlBody = htmlBody;
	}
}
