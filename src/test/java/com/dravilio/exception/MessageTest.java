package com.dravilio.exception;

import static org.junit.Assert.*;

import org.junit.Test;

public class MessageTest {

	@Test
	public void fillsEachPlaceholderInOrderAfterTheCode() {
		assertEquals("WFME0007:操作保存失败！", Message.getMessage("WFME0007", "保存"));
		assertEquals("WFME0004:指定的模板文件不存在！", Message.getMessage("WFME0004"));
	}

	@Test
	public void wrongArgumentCountUnknownOrMissingCodeThrow() {
		String[][] calls = { { "WFME0007" }, { "WFME0004", "extra" }, { "NOPE" }, { null } };
		for (String[] call : calls) {
			try {
				if (call.length == 1) {
					Message.getMessage(call[0]);
				} else {
					Message.getMessage(call[0], call[1]);
				}
				fail("accepted " + call[0]);
			} catch (DataNotExistException expected) {
			}
		}
	}
}
