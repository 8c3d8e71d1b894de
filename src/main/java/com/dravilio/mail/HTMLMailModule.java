/*
 * Reads an HTML mail template into one string when built, and each setVariableValue call rewrites
 * that string in place, so later replacements and the title lookup see earlier ones. getMailTitle
 * and getMailContext only read the current text.
 */
package com.dravilio.mail;

import com.dravilio.exception.MailModuleOperateException;
import com.dravilio.exception.Message;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML邮件模板：读入模板文件，以变量值替换其中的${变量名}，标题取自模板的<title>元素
 */
public class HTMLMailModule {

	//模板中的<title>元素
	private static final Pattern titlePattern = Pattern.compile("<title>(.*?)</title>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	//替换变量后的邮件内容
	private String mailContext = null;

	/**
	 * 读入邮件模板
	 * @param path 模板文件路径
	 * @param charset 模板文件的字符集，为null时按UTF-8读入
	 */
	public HTMLMailModule(String path, String charset) {
		if (charset == null) {
			charset = "UTF-8";
		}
		try {
			// Decodes the whole file with the named charset; an unknown charset name fails here
			// too and is wrapped the same way as a missing file.
			mailContext = new String(Files.readAllBytes(Paths.get(path)), charset);
		} catch (Exception ex) {
			throw new MailModuleOperateException(Message.getMessage("WFME0004"), ex);
		}
	}

	/**
	 * 以变量值替换模板中所有的${变量名}，值为null时替换为空串
	 */
	public void setVariableValue(String name, String value) {
		if (value == null) {
			value = "";
		}
		// Literal replacement, not a regular expression, so $ or braces in the value stay as they
		// are; e.g. name "user" turns every ${user} into the value.
		mailContext = mailContext.replace("${" + name + "}", value);
	}

	/**
	 * 邮件标题：<title>元素的内容，模板中没有<title>时为空串
	 */
	public String getMailTitle() {
		Matcher matcher = titlePattern.matcher(mailContext);
		if (matcher.find()) {
			return matcher.group(1).trim();
		}
		return "";
	}

	/**
	 * 邮件内容：替换变量后的整个模板
	 */
	public String getMailContext() {
		return mailContext;
	}
}
