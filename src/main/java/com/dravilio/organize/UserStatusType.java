/*
 * String codes for user status: "1" enabled, "0" disabled.
 */
package com.dravilio.organize;

public class UserStatusType {
	public static String Enable = "1";

	public static String Disable = "0";
}
