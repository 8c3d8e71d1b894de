/*
 * Redirects System.out to a buffer while DataBakImpl.bak runs for instance 1, restores it in a
 * finally block, and checks that exactly two identical lines made only of dollar signs were
 * printed.
 */
package com.dravilio.manage;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class DataBakImplTest {

	@Test
	public void bakWritesItsTwoMarkerLines() {
		PrintStream out = System.out;
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		System.setOut(new PrintStream(written, true));
		try {
			DataBak dataBak = new DataBakImpl();
			dataBak.setProcessInstanceID(1);
			dataBak.bak();
		} finally {
			System.setOut(out);
		}
		String[] lines = written.toString().split(System.lineSeparator());
		assertEquals(2, lines.length);
		assertTrue(lines[0].matches("\\$+") && lines[0].equals(lines[1]));
	}
}
