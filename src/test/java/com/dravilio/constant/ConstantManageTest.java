/*
 * Checks that bulk and single saves keep one row per pair of class code and constant code, that a
 * repeat save replaces value and memo, and that the rows survive a commit into a fresh DBContext.
 */
package com.dravilio.constant;

import static com.dravilio.Workflow.constant;
import static org.junit.Assert.*;

import com.dravilio.Workflow;
import com.dravilio.hibernate.DBContext;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ConstantManageTest {

	@Test
	public void setSavesNewConstantsAndOverwritesAnExistingPair() {
		// A unique class code keeps these rows apart from other tests that share the same
		// in-memory database.
		String classid = Workflow.unique("class");
		DBContext dbContext = new DBContext();
		ConstantManage constantManage = new ConstantManage(dbContext);
		constantManage.setConstants(Arrays.asList(constant(classid, "1", "a", "first"),
				constant(classid, "2", "b", null)));
		constantManage.setConstant(constant(classid, "1", "c", "changed"));
		dbContext.commitAndNewTransaction();
		dbContext.close();

		DBContext reader = new DBContext();
		try {
			ConstantManage read = new ConstantManage(reader);
			assertEquals(2, read.getConstantsInClass(classid).size());
			List constants = read.getConstant(classid, "1");
			assertEquals(1, constants.size());
			assertEquals("c", ((Constant) constants.get(0)).getValue());
			assertEquals("changed", ((Constant) constants.get(0)).getMemo());
			// An unknown constant code gives an empty list rather than an error.
			assertEquals(0, read.getConstant(classid, "3").size());
		} finally {
			reader.close();
		}
	}
}
