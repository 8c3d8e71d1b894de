/*
 * Kinds of log that LogReadWrite reads and deletes by.
 */
package com.dravilio.log.def;

public enum LogType {
	ProcessLog, ErrorLog, SystemLog;
}
