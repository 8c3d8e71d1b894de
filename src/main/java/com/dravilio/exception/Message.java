/*
 * Formats error messages from a fixed table of codes: each "%" in a template is replaced in order
 * by one argument, and the result is prefixed with the code and a colon. The table is built once
 * by initMsgMap in the static block, and the overloads taking zero, one or two arguments wrap them
 * in an array for the array form. A null code, an unknown code or a wrong argument count ends in
 * DataNotExistException.
 */
package com.dravilio.exception;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

public final class Message implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Maps each code to its template; the number of "%" signs in a template is the exact number of
	 * arguments its callers must pass.
	 */
	private static Map msgs = new HashMap();

	static {
		// Filled once, when the class loads; afterwards every thread only reads it.
		initMsgMap();
	}

	public final static String getMessage(String messageCode) {
		String[] args = new String[0];
		return getMessage(messageCode, args);
	}

	public final static String getMessage(String messageCode, String args1) {
		String[] args = { args1 };
		return getMessage(messageCode, args);
	}

	public final static String getMessage(String messageCode, String args1,
			String args2) {
		String[] args = { args1, args2 };
		return getMessage(messageCode, args);
	}

	public final static String getMessage(String messageCode, String args[]) {
		if (messageCode != null) {
			if (args == null) {
				// A null array counts as no arguments, so it suits only templates without "%".
				args = new String[0];
			}
			if (msgs.containsKey(messageCode)) {

				String msgContext = (String) msgs.get(messageCode);
				try {
					// 统计消息中的参数占位符个数
					int argsCount = 0;
					// Counts placeholders by deleting one "%" per pass: "操作%失败！" gives 1.
					while (msgContext.contains("%")) {
						msgContext = msgContext.replaceFirst("%", "");
						argsCount = argsCount + 1;
					}
					if (args.length == argsCount) {
						// The counting loop stripped every "%" from msgContext, so the template is
						// fetched again before filling.
						msgContext = (String) msgs.get(messageCode);
						argsCount = 0;
						// Each % is filled in order. For example, WFME0007 with "保存" gives
						// "WFME0007:操作保存失败！". An argument is taken literally, "$" and "\"
						// included. A "%" inside an argument is filled again by the next argument.
						while (msgContext.contains("%")) {
							msgContext = msgContext.replaceFirst("%",
									Matcher.quoteReplacement(args[argsCount]));
							argsCount = argsCount + 1;
						}
						msgContext = messageCode + ":" + msgContext;
						return msgContext;
					} else {
						// Thrown inside the try, so the catch below prints it and replaces it with
						// the general "获取消息失败！" message; callers never see this text.
						throw new DataNotExistException("传入的消息参数个数有误！");
					}
				} catch (Exception e) {
					e.printStackTrace();
					throw new DataNotExistException("获取消息失败！");
				}
			} else {
				throw new DataNotExistException("找不到此编号对应的消息！");
			}
		} else {
			throw new DataNotExistException("消息编号不能为空！");
		}
	}

	private static void initMsgMap() {
		// Clearing first leaves the table holding exactly the entries below.
		msgs.clear();
		msgs.put("WFME0001", "指定的数据不存在：%");

		msgs.put("WFME0002", "错误的输入参数：%");

		msgs.put("WFME0003", "数据已经存在：%");

		msgs.put("WFME0004", "指定的模板文件不存在！");
		msgs.put("WFME0005", "数据提交失败！");
		msgs.put("WFME0006", "发件箱初始化错误！");
		msgs.put("WFME0007", "操作%失败！");
		msgs.put("WFME0008", "流程已结束，不能置为活动！");
		msgs.put("WFME0009", "流程已取消，不能置为结束！");
		msgs.put("WFME0010", "流程已结束，不能置为取消！");
		msgs.put("WFME0011", "上一节点为特殊节点，不能回退！");
		msgs.put("WFME0012", "该节点非活动节点，流程不能推动！");
		msgs.put("WFME0013", "发送邮件失败！");

		msgs.put("WFME0014", "流程已正常结束，不能置为强制结束！");
	}
}
