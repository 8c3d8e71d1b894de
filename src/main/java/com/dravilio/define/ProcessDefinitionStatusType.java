package com.dravilio.define;

/**
 * 
 * 流程模板状态
 * 
 */
public class ProcessDefinitionStatusType
{
	
	/**
	 * 有效
	 */
	public static String Enable = "1";
	
	/**
	 * 无效
	 */
	public static String Disable = "0";
	
}
