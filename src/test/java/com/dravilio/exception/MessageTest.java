/*
 * Checks Message.getMessage: a code resolves to its text after the code and a colon, with
 * arguments filling placeholders in order; a wrong argument count, an unknown code or a null code
 * raise DataNotExistException; four threads calling at once see no exception.
 */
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
		// Each row is one call: WFME0007 takes one argument and gets none, WFME0004 takes none and
		// gets one.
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

	@Test
	public void threadsAskingAtOnceAllGetTheirMessage() throws Exception {
		final Exception[] failure = new Exception[1];
		Thread[] threads = new Thread[4];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new Thread() {
				public void run() {
					try {
						for (int n = 0; n < 20000 && failure[0] == null; n++) {
							Message.getMessage("WFME0004");
						}
					} catch (Exception e) {
						failure[0] = e;
					}
				}
			};
			threads[i].start();
		}
		for (Thread thread : threads) {
			thread.join();
		}
		assertNull(failure[0]);
	}
}
